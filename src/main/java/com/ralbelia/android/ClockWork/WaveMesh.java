/*
 * The music wave: a ribbon drawn as a triangle strip from a start point to an end point, bent
 * sideways by the waveform samples.
 */
package com.ralbelia.android.ClockWork;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector2;

public class WaveMesh extends Mesh {
	private static final float Z = 0.5f, HALF_WIDTH = 0.03f; // in front of the gears and hands
	private final float[] vertices; // x y z u v, two vertices a point

	public WaveMesh (int n) {
		super(false, n * 2, 0, new VertexAttribute(Usage.Position, 3, "a_position"),
			new VertexAttribute(Usage.TextureCoordinates, 2, "a_texCoords"));
		vertices = new float[n * 10];
	}

	public void setPoints (float[] points, Vector2 start, Vector2 end, float pulse) {
		int n = points.length;
		float dx = end.x - start.x, dy = end.y - start.y, len = (float)Math.sqrt(dx * dx + dy * dy);
		float sx = -dy / len, sy = dx / len, height = 0.1f + 0.4f * pulse; // sideways unit vector
		for (int i = 0, v = 0; i < n; i++) {
			float t = i / (n - 1f), off = points[i] * height;
			float x = start.x + dx * t + sx * off, y = start.y + dy * t + sy * off;
			for (int side = -1; side <= 1; side += 2) {
				vertices[v++] = x + sx * HALF_WIDTH * side;
				vertices[v++] = y + sy * HALF_WIDTH * side;
				vertices[v++] = Z;
				vertices[v++] = t;
				vertices[v++] = (side + 1) / 2;
			}
		}
		setVertices(vertices, 0, n * 10);
	}

	public void render (ShaderProgram shader, Camera camera, Color color) {
		shader.begin();
		shader.setUniformMatrix("u_modelViewProject", camera.combined);
		shader.setUniformf("u_color", color.r, color.g, color.b, color.a);
		shader.setUniformi("u_diffuseMap", 0);
		render(shader, GL20.GL_TRIANGLE_STRIP);
		shader.end();
	}
}
