package com.ralbelia.android.ClockWork;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;

/**
 * A toothed wheel mesh built from a GearDef, with its place, angle, direction and speed. Tooth k is
 * centred on local angle k * 2PI / n; the front face lies at z = depth, the outer wall runs from z = 0
 * to depth.
 */
public class Gear extends Mesh {
	// Screw's vertex layout, x y z u v r g b a nx ny nz, which the clock's meshes share too
	static final VertexAttributes ATTRIBUTES = new VertexAttributes(new VertexAttribute(0, 3, "a_position"), new VertexAttribute(3, 2, "a_texCoords"), new VertexAttribute(1, 4, "a_color"), new VertexAttribute(2, 3, "a_normal"));
	public Vector3 position;
	public Color color;
	public Transmission transmission = null;
	private float numTeeth, rootRadius, toothRadius, toothHeight, depth, angle, currentSpeed;
	private boolean clockwise;

	public Gear(GearDef def) {
		super(true, def.numTeeth * 20 + 1, def.numTeeth * 36, ATTRIBUTES);
		numTeeth = def.numTeeth;
		rootRadius = def.rootRadius();
		toothRadius = def.toothRadius();
		toothHeight = def.toothHeight;
		depth = def.depth;
		position = def.position.cpy();
		color = new Color(def.color);
		// Outline, counter-clockwise: per tooth root, tip, tip, root corner. The root corners sit a
		// quarter pitch either side of the tooth centre, the tip corners an eighth.
		int n = def.numTeeth * 4;
		float[] ox = new float[n], oy = new float[n], v = new float[(5 * n + 1) * 12];
		float[] corner = {-0.25f, -0.125f, 0.125f, 0.25f};
		for (int i = 0; i < n; i++) {
			float a = (i / 4 + corner[i % 4]) * MathUtils.PI2 / numTeeth, r = i % 4 == 0 || i % 4 == 3 ? rootRadius : toothRadius;
			ox[i] = r * (float) Math.cos(a);
			oy[i] = r * (float) Math.sin(a);
		}
		short[] indices = new short[9 * n];
		vertex(v, 0, def, 0, 0, depth, 0, 0, 1);
		for (int i = 0, ii = 0; i < n; i++) {
			int j = (i + 1) % n, w = 1 + n + 4 * i;
			float nx = oy[j] - oy[i], ny = ox[i] - ox[j], l = (float) Math.sqrt(nx * nx + ny * ny);
			vertex(v, 1 + i, def, ox[i], oy[i], depth, 0, 0, 1);
			vertex(v, w, def, ox[i], oy[i], depth, nx / l, ny / l, 0);
			vertex(v, w + 1, def, ox[j], oy[j], depth, nx / l, ny / l, 0);
			vertex(v, w + 2, def, ox[j], oy[j], 0, nx / l, ny / l, 0);
			vertex(v, w + 3, def, ox[i], oy[i], 0, nx / l, ny / l, 0);
			// A fan triangle of the front face, then the wall quad under outline edge i
			for (int k : new int[] {0, 1 + i, 1 + j, w + 3, w + 2, w + 1, w + 3, w + 1, w}) {
				indices[ii++] = (short) k;
			}
		}
		setVertices(v);
		setIndices(indices);
	}

	// Writes vertex k; texture coordinates map the tip circle onto the def's rectangle.
	private void vertex(float[] v, int k, GearDef d, float x, float y, float z, float nx, float ny, float nz) {
		float u = d.umin + (d.umax - d.umin) * (0.5f + 0.5f * x / toothRadius), t = d.vmin + (d.vmax - d.vmin) * (0.5f + 0.5f * y / toothRadius);
		System.arraycopy(new float[] {x, y, z, u, t, color.r, color.g, color.b, color.a, nx, ny, nz}, 0, v, k * 12, 12);
	}

	public float numTeeth() { return numTeeth; }

	public float rootRadius() { return rootRadius; }

	public float toothRadius() { return toothRadius; }

	public float toothHeight() { return toothHeight; }

	public float depth() { return depth; }

	public float angle() { return angle; }

	public void angle(float angle) { this.angle = angle; }

	public boolean clockwise() { return clockwise; }

	public void clockwise(boolean clockwise) { this.clockwise = clockwise; }

	public float currentSpeed() { return currentSpeed; }

	public void currentSpeed(float speed) { currentSpeed = speed; }

	public void turn(float amount) { angle += amount; }
}
