/*
 * The clock face in front of the gears: a back, hour, minute and second hands turning about the
 * origin (pointing up +y at 12, clockwise seen from +z) and an optional pendulum below the centre.
 */
package com.ralbelia.android.ClockWork;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix3;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import java.util.TimeZone;

public class Clock {
	// hardware.dat's second hands reach this far up +y; its pendulums hang at this z
	static final float SECOND_HAND_LENGTH = 2.1f, PENDULUM_Z = -0.4f;
	private final Color color = new Color();
	private Mesh back, hour, minute, second, pendulum;
	private int pendulumType, movement;
	// hands in degrees clockwise from 12, the pendulum's swing or turn in degrees
	private float hourAngle, minuteAngle, secondAngle, pendulumAngle;
	private final Matrix4 matA = new Matrix4(), matB = new Matrix4();
	private final Matrix3 mat3 = new Matrix3();

	public void setColor(int rgb888) {
		Color.rgb888ToColor(color, rgb888);
	}

	public void setMeshes(Mesh back, Mesh hour, Mesh minute, Mesh second, Mesh pendulum) {
		this.back = back;
		this.hour = hour;
		this.minute = minute;
		this.second = second;
		this.pendulum = pendulum;
	}

	public void setPendulumType(int type) {
		pendulumType = type;
	}

	public void setMovement(int movement) {
		this.movement = movement;
	}

	public void update(long millis, Vector2 waveStart, Vector2 waveEnd) {
		long t = millis + TimeZone.getDefault().getOffset(millis);
		hourAngle = t % 43200000 / 120000f;
		minuteAngle = t % 3600000 / 10000f;
		secondAngle = (movement == 0 ? t % 60000 / 1000 * 1000 : t % 60000) * 0.006f;
		// one beat a second: a full swing there and back takes two
		pendulumAngle = MathUtils.sin(t % 2000 * MathUtils.PI / 1000) * (pendulumType == 0 ? 15 : 90);
		waveStart.set(0, SECOND_HAND_LENGTH).rotateDeg(-secondAngle);
		waveEnd.set(0, 0);
	}

	public void render(ShaderProgram shader, Camera camera) {
		draw(shader, camera, back, matA.idt());
		draw(shader, camera, hour, matA.setToRotation(Vector3.Z, -hourAngle));
		draw(shader, camera, minute, matA.setToRotation(Vector3.Z, -minuteAngle));
		draw(shader, camera, second, matA.setToRotation(Vector3.Z, -secondAngle));
		// type 0 swings about z, type 1 turns about the vertical through the pendulum itself
		draw(shader, camera, pendulum, matA.setToTranslation(0, 0, PENDULUM_Z).rotate(pendulumType == 0 ? Vector3.Z : Vector3.Y, pendulumAngle).translate(0, 0, -PENDULUM_Z));
	}

	private void draw(ShaderProgram shader, Camera camera, Mesh mesh, Matrix4 modelView) {
		if (mesh == null) return;
		shader.setUniformf("u_color", color.r, color.g, color.b);
		shader.setUniformf("u_attr", 0f, 0f, 0f);
		shader.setUniformMatrix("u_normalMatrix", mat3.set(modelView));
		shader.setUniformMatrix("u_modelView", modelView);
		shader.setUniformMatrix("u_modelViewProject", matB.set(camera.combined).mul(modelView));
		mesh.render(shader, GL20.GL_TRIANGLES);
	}
}
