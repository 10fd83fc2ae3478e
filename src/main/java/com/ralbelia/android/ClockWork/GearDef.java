package com.ralbelia.android.ClockWork;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;

/** What a gear is to be: teeth, sizes, colour, texture rectangle and position. */
public class GearDef {
	int numTeeth;
	float toothSize, umin, umax, vmin, vmax;
	Color color;
	public float toothHeight, depth;
	public Vector3 position = new Vector3();

	public void set(int numTeeth, float toothSize, float toothHeight, float depth, Color color, float umin, float umax, float vmin, float vmax, Vector3 pos) {
		this.numTeeth = numTeeth;
		this.toothSize = toothSize;
		this.toothHeight = toothHeight;
		this.depth = depth;
		this.color = color;
		this.umin = umin;
		this.umax = umax;
		this.vmin = vmin;
		this.vmax = vmax;
		position.set(pos);
	}

	// Tooth and gap are each toothSize wide at the root, so the root circle is 2 * numTeeth * toothSize long.
	public float rootRadius() {
		return numTeeth * toothSize / MathUtils.PI;
	}

	public float toothRadius() {
		return rootRadius() + toothHeight;
	}
}
