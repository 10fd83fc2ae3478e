/*
 * Checks the clock's rules (local time, clockwise hands, tick or sweep, pendulum types) by the
 * model matrices it hands the shader, and the hardware.dat format and the shipped file.
 */
package com.ralbelia.android.ClockWork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.eightbitmage.gdxlw.HeadlessGL20;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * JUnit builds a fresh instance for each test, but the default zone and the pedantic flag are
 * JVM-wide, so setUp sets them and tearDown puts them back.
 */
@RunWith(RobolectricTestRunner.class)
public class ClockTest {
	/**
	 * A half-hour offset moves the minute hand as well as the hour hand, so a clock reading UTC
	 * would fail both checks: 03:15 here is 21:45 UTC.
	 */
	private static final TimeZone ZONE = TimeZone.getTimeZone("GMT+05:30");
	private final TimeZone savedZone = TimeZone.getDefault();
	/**
	 * Clock reuses one matrix for every draw, so each entry must be a copy, or all of them would
	 * end up holding the last value.
	 */
	private final ArrayList<Matrix4> drawn = new ArrayList<>();
	private final Camera camera = new PerspectiveCamera();
	private ShaderProgram shader;

	@Before
	public void setUp() {
		GdxNativesLoader.load();
		Gdx.gl = Gdx.gl20 = HeadlessGL20.create();
		// ShaderProgram keys itself by Gdx.app
		Gdx.app = (Application) Proxy.newProxyInstance(Application.class.getClassLoader(), new Class<?>[] {Application.class},
				(p, m, a) -> m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? 0 : null);
		// Clock still sets u_color, u_attr and the Matrix3 normal matrix through the real
		// ShaderProgram; with pedantic off, uniforms the empty sources lack are ignored instead of
		// throwing.
		ShaderProgram.pedantic = false;
		shader = new ShaderProgram("", "") {
			@Override
			public void setUniformMatrix(String name, Matrix4 m) {
				// Only u_modelView is recorded, so the checks see the model rotation without the
				// camera; u_modelViewProject passes through here as well and is dropped.
				if (name.equals("u_modelView")) drawn.add(m.cpy());
			}
		};
		TimeZone.setDefault(ZONE);
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(savedZone);
		ShaderProgram.pedantic = true;
	}

	// hardware.dat bytes: one triangle a name, mesh k's floats counting up from 36 k
	private static byte[] dat(String... names) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(names.length);
		for (int k = 0; k < names.length; k++) {
			out.writeUTF(names[k]);
			out.writeInt(3);
			for (int i = 0; i < 36; i++) out.writeFloat(36 * k + i);
			out.writeInt(3);
			// Indices are written reversed, 2 1 0, so reading them back shows their order is kept.
			for (int i = 0; i < 3; i++) out.writeShort(2 - i);
		}
		return bytes.toByteArray();
	}

	// 2024-01-01 03:15:ss.ms local time
	private static long at(int seconds, int millis) {
		Calendar c = Calendar.getInstance(ZONE);
		// clear() zeroes the fields taken from the current time before the date is set; month 0 is
		// January.
		c.clear();
		c.set(2024, 0, 1, 3, 15, seconds);
		c.set(Calendar.MILLISECOND, millis);
		return c.getTimeInMillis();
	}

	// A hand drawn with this matrix points the given degrees clockwise from 12, seen from +z.
	private static void assertHand(Matrix4 m, double degrees) {
		// For example, 90 degrees must take +y to (1, 0), a hand pointing at 3.
		Vector3 up = new Vector3(0, 1, 0).rot(m);
		assertEquals(Math.sin(Math.toRadians(degrees)), up.x, 1e-4);
		assertEquals(Math.cos(Math.toRadians(degrees)), up.y, 1e-4);
	}

	@Test
	public void handsShowLocalTimeClockwiseTickingOrSweeping() throws IOException {
		Hardware hardware = new Hardware(dat("back", "hour", "min", "sec"));
		Clock clock = new Clock();
		// With no pendulum mesh only four matrices are drawn: back, hour, minute and second, in
		// that order.
		clock.setMeshes(hardware.getMesh("back"), hardware.getMesh("hour"), hardware.getMesh("min"), hardware.getMesh("sec"), null);
		Vector2 start = new Vector2(), end = new Vector2(1, 1);
		for (int movement = 0; movement < 2; movement++) {
			clock.setMovement(movement);
			clock.update(at(15, 500), start, end);
			drawn.clear();
			clock.render(shader, camera);
			// 03:15:15.5: hour and minute hands past their marks, the second hand at 15 s (tick) or 15.5 s (sweep)
			double second = movement == 0 ? 90 : 93;
			// Hour: (3 + 15.258 / 60) * 30 = 97.63 degrees; minute: 15.258 * 6 = 91.55 degrees.
			assertHand(drawn.get(1), (3 + (15 + 15.5 / 60) / 60) * 30);
			assertHand(drawn.get(2), (15 + 15.5 / 60) * 6);
			assertHand(drawn.get(3), second);
			// update puts the wave start at the tip of the second hand and the end at the centre;
			// end began at (1, 1), so a zero length shows it was overwritten.
			assertEquals(Clock.SECOND_HAND_LENGTH * Math.sin(Math.toRadians(second)), start.x, 1e-4);
			assertEquals(Clock.SECOND_HAND_LENGTH * Math.cos(Math.toRadians(second)), start.y, 1e-4);
			assertEquals(0, end.len(), 0);
		}
	}

	@Test
	public void pendulumSwingsOrTurnsOneBeatASecondOrIsLeftOut() throws IOException {
		Clock clock = new Clock();
		Mesh pendulum = new Hardware(dat("pendulum")).getMesh("pendulum");
		for (int type = 0; type < 2; type++) {
			clock.setMeshes(null, null, null, null, pendulum);
			clock.setPendulumType(type);
			drawn.clear();
			for (int s = 15; s < 17; s++) {
				// The zone is a whole number of minutes from UTC, so t % 2000 is 1250 at 15.25 s
				// and 250 at 16.25 s; sin gives -0.707, then +0.707, which is about -10.6, then
				// +10.6 degrees for type 0.
				clock.update(at(s, 250), new Vector2(), new Vector2());
				clock.render(shader, camera);
			}
			// a swing keeps z (stays in the clock's plane), a turn keeps the vertical y
			Vector3 axis = type == 0 ? Vector3.Z : Vector3.Y, side = type == 0 ? Vector3.Y : Vector3.X, off = type == 0 ? Vector3.X : Vector3.Z;
			// Vector3.rot applies only the rotation part of the matrix, so the translations to
			// PENDULUM_Z and back do not affect this check.
			assertTrue(axis.cpy().rot(drawn.get(0)).epsilonEquals(axis, 1e-5f));
			// one beat a second: a second later it is as far out the other way
			float out = side.cpy().rot(drawn.get(0)).dot(off);
			// Keeps a zero angle from passing the next check trivially; type 0's 10.6 degrees
			// gives about 0.18.
			assertTrue(Math.abs(out) > 0.1f);
			assertEquals(-out, side.cpy().rot(drawn.get(1)).dot(off), 1e-4);
		}
		clock.setMeshes(null, null, null, null, null);
		// A type other than 0 takes the turning branch; with every mesh null, render draws nothing
		// and must not fail.
		clock.setPendulumType(-2);
		drawn.clear();
		clock.render(shader, camera);
		assertEquals(0, drawn.size());
	}

	@Test
	public void hardwareReadsNamedMeshesAndRefusesATruncatedFile() throws IOException {
		byte[] data = dat("a", "b");
		Mesh b = new Hardware(data).getMesh("b");
		float[] vertices = b.getVertices(new float[36]);
		for (int i = 0; i < 36; i++) assertEquals(36 + i, vertices[i], 0);
		short[] indices = new short[3];
		b.getIndices(indices);
		assertEquals("[2, 1, 0]", Arrays.toString(indices));
		// Dropping the last byte cuts the final short, and the resulting IOException comes out
		// wrapped in a RuntimeException.
		assertThrows(RuntimeException.class, () -> new Hardware(Arrays.copyOf(data, data.length - 1)));
	}

	@Test
	public void shippedHardwareHoldsEveryMeshTheControllerAsks() throws IOException {
		Hardware hardware = new Hardware(getClass().getResourceAsStream("/models/hardware.dat").readAllBytes());
		for (int i = 0; i < 5; i++) {
			for (String name : new String[] {"hand_hour", "hand_min", "clockback", "pendulum"}) {
				// Hands are checked for all five variants, backs and pendulums only for variants 0
				// and 1.
				if (i < 2 || name.startsWith("hand")) assertNotNull(name + i, hardware.getMesh(name + i));
			}
			// the wave starts where the second hand ends
			Mesh second = hardware.getMesh("hand_sec" + i);
			float[] v = second.getVertices(new float[second.getNumVertices() * 12]);
			float tip = 0;
			// Starting at 1 with a stride of 12 visits each vertex's y; the largest is the tip of
			// the hand.
			for (int k = 1; k < v.length; k += 12) tip = Math.max(tip, v[k]);
			assertEquals(Clock.SECOND_HAND_LENGTH, tip, 1e-5f);
		}
	}
}
