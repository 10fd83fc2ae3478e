/*
 * The clock's meshes by name, read from models/hardware.dat: a big-endian int mesh count, then per
 * mesh a UTF name, an int vertex count, 12 floats a vertex (x y z u v r g b a nx ny nz), an int
 * index count and that many shorts, three a triangle.
 */
package com.ralbelia.android.ClockWork;

import com.badlogic.gdx.graphics.Mesh;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;

public class Hardware {
	private final HashMap<String, Mesh> meshes = new HashMap<>();

	public Hardware(byte[] data) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			for (int n = in.readInt(); n > 0; n--) {
				String name = in.readUTF();
				float[] vertices = new float[in.readInt() * 12];
				for (int i = 0; i < vertices.length; i++) vertices[i] = in.readFloat();
				short[] indices = new short[in.readInt()];
				for (int i = 0; i < indices.length; i++) indices[i] = in.readShort();
				Mesh mesh = new Mesh(true, vertices.length / 12, indices.length, Gear.ATTRIBUTES);
				mesh.setVertices(vertices);
				mesh.setIndices(indices);
				meshes.put(name, mesh);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public Mesh getMesh(String name) {
		return meshes.get(name);
	}

	public void dispose() {
		for (Mesh mesh : meshes.values()) mesh.dispose();
	}
}
