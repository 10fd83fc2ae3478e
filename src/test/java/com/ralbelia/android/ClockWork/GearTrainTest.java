/*
 * Builds gears and transmissions on a headless GL and checks them by geometry. The checks cover
 * how far apart added gears sit and that tooth faces gap, equal surface speed along a train and
 * into a child layer, placement bounds, and the driver speed that ClockWorkController's ratchet
 * sets. The controller's static time, gearSpeed and gearMovement are shared state, so they are
 * saved per instance and restored after each test. One GearDef is reused: def() rewrites it, and
 * each Gear copies the position and colour it keeps.
 */
package com.ralbelia.android.ClockWork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.eightbitmage.gdxlw.HeadlessGL20;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Meshing, speed ratios, layers, placement and ratchet of the gear trains. */
@RunWith(RobolectricTestRunner.class)
public class GearTrainTest {
	/**
	 * Wide enough that only overlap, never these bounds, can refuse a spot.
	 */
	private static final Circle WIDE = new Circle(0, 0, 100);
	private final float time = ClockWorkController.time, gearSpeed = ClockWorkController.gearSpeed;
	private final int gearMovement = ClockWorkController.gearMovement;
	private final GearDef def = new GearDef();

	@Before
	public void setUp() {
		GdxNativesLoader.load(); // meshes keep their vertices in native buffers
		Gdx.gl = Gdx.gl20 = HeadlessGL20.create();
	}

	@After
	public void tearDown() {
		ClockWorkController.time = time;
		ClockWorkController.gearSpeed = gearSpeed;
		ClockWorkController.gearMovement = gearMovement;
	}

	private GearDef def(int teeth, float toothHeight) {
		def.set(teeth, 0.08f, toothHeight, 0.25f, Color.WHITE, 0, 0.25f, 0, 0.25f, Vector3.Zero);
		return def;
	}

	// Where direction a (world) meets g's teeth, in pitches from a tooth centre: 0 tooth, 0.5 gap
	private static double phase(Gear g, double a) {
		// Example: angle 0, 8 teeth and a = PI / 8 give p = 0.5, a gap.
		double p = (a - g.angle()) * g.numTeeth() / (2 * Math.PI);
		return p - Math.floor(p);
	}

	// Tooth of one faces gap of the other all along the contact, for any placement angle
	private static void assertInterlocked(Gear driver, Gear gear) {
		double a = Math.atan2(gear.position.y - driver.position.y, gear.position.x - driver.position.x);
		// The gear meets the contact from the opposite direction; tooth against gap means the two
		// phases sum to 0.5 mod 1, for example 0 + 0.5.
		double sum = phase(driver, a) + phase(gear, a + Math.PI);
		assertEquals(0.5, sum - Math.floor(sum), 1e-3);
	}

	@Test
	public void addedGearMeshesWithItsDriver() {
		Transmission t = new Transmission();
		Gear a = null;
		for (int i = 0; i < 20; i++) {
			t.reset();
			a = t.addGear(def(8, 0.16f), null, WIDE);
			Gear b = t.addGear(def(32, 0.08f), null, WIDE);
			// The root radii 8 * 0.08 / PI and 32 * 0.08 / PI add to about 1.019, and a's 0.16
			// tooth height puts the centres about 1.179 apart.
			assertEquals(40 * 0.08f / Math.PI + 0.16f, b.position.dst(a.position), 1e-4);
			assertNotEquals(a.clockwise(), b.clockwise());
			assertInterlocked(a, b);
		}
		// The mesh puts tooth k's tip round local angle k * 2PI / n, as the meshing assumes
		float[] v = new float[a.getNumVertices() * 12];
		a.getVertices(v);
		boolean[] teeth = new boolean[8];
		for (int i = 0; i < v.length; i += 12) {
			if (Math.hypot(v[i], v[i + 1]) > a.toothRadius() - 1e-4) {
				double p = Math.atan2(v[i + 1], v[i]) * 8 / (2 * Math.PI);
				// Tip corners sit an eighth of a pitch either side of a tooth centre, so p lies
				// within 0.125 of a whole number; 0.126 leaves room for float error.
				assertEquals(0, p - Math.round(p), 0.126);
				// atan2 gives -PI to PI, so rounded p runs from -4 to 4; adding 8 before % 8 maps
				// negative tooth numbers into 0 to 7.
				teeth[(int) ((Math.round(p) + 8) % 8)] = true;
			}
		}
		for (boolean tooth : teeth) assertTrue(tooth);
	}

	@Test
	public void screwMeshHoldsPositionColourAndNormalOfEachVertex() {
		Screw screw = new Screw(0.1f, 0.05f, 8, Color.RED, 0, 1, 0, 1);
		// Each vertex uses the shared 12-float layout: position at 0 to 2, colour at 5 to 8,
		// normal at 9 to 11.
		assertEquals(20, screw.getNumVertices());
		float[] v = new float[20 * 12];
		screw.getVertices(v);
		for (int i = 0; i < v.length; i += 12) {
			assertEquals(0.1f, Vector3.len(v[i], v[i + 1], 0), 1e-5f);
			assertEquals(Color.RED, new Color(v[i + 5], v[i + 6], v[i + 7], v[i + 8]));
			assertEquals(1, Vector3.len(v[i + 9], v[i + 10], v[i + 11]), 1e-5f);
		}
	}

	@Test
	public void speedsAlongATrainFollowRootRadii() {
		// A small gear can only mesh with the big one here, so the list order is the train order
		Transmission t = new Transmission();
		t.addGear(def(8, 0.16f), null, WIDE);
		t.addGear(def(32, 0.16f), null, WIDE);
		t.addGear(def(8, 0.16f), null, WIDE);
		assertEquals(3, t.numGears());
		t.driverSpeed(2);
		float[] before = new float[3];
		for (int i = 0; i < 3; i++) before[i] = t.getGear(i).angle();
		t.update(0.1f);
		// The driver may turn either way, so only the size of its speed is fixed.
		assertEquals(2, Math.abs(t.getGear(0).currentSpeed()), 1e-5);
		for (int i = 0; i < 3; i++) {
			Gear g = t.getGear(i);
			assertEquals(before[i] + g.currentSpeed() * 0.1f, g.angle(), 1e-5);
			if (i > 0) {
				Gear d = t.getGear(i - 1);
				// Equal and opposite surface speed: the 8-tooth gear at 2 turns the 32-tooth gear,
				// with four times its root radius, at -0.5, and that gear turns the last one back
				// at 2.
				assertEquals(-d.currentSpeed() * d.rootRadius(), g.currentSpeed() * g.rootRadius(), 1e-4);
				assertInterlocked(d, g);
			}
		}
	}

	@Test
	public void childLayerFollowsItsParentsDriver() {
		Transmission parent = new Transmission(), child = new Transmission();
		parent.addGear(def(24, 0.16f), null, WIDE);
		Gear small = parent.addGear(def(8, 0.16f), null, WIDE);
		// connect returns the parent gear the child layer hangs on, and the layer sits that gear's
		// depth behind it.
		assertEquals(small, child.connect(parent));
		assertEquals(-small.depth(), child.position.z, 0);
		def(30, 0.16f).position.set(small.position);
		Gear g = child.addGear(def, null, WIDE);
		parent.driverSpeed(1);
		// The 99 must not show: g turns with small, its sign set by g's clockwise flag.
		child.driverSpeed(99);
		parent.update(0.1f);
		child.update(0.1f);
		assertEquals((g.clockwise() ? 1 : -1) * small.currentSpeed(), g.currentSpeed(), 1e-5);
		// The 24-tooth driver at 1 turns the 8-tooth gear at 24 / 8 = 3.
		assertEquals(3, Math.abs(small.currentSpeed()), 1e-4);
	}

	@Test
	public void addGearRejectsSpotsOutOfBoundsOrOverlapping() {
		Transmission t = new Transmission();
		t.addGear(def(8, 0.16f), null, WIDE);
		// A circle of radius 0.01 about the origin leaves no room for a second gear.
		assertNull(t.addGear(def(8, 0.16f), null, new Circle(0, 0, 0.01f)));
		assertNull(t.addGear(def, new Rectangle(-0.01f, -0.01f, 0.02f, 0.02f), null));
		Gear b = t.addGear(def, new Rectangle(-100, -100, 200, 200), null);
		assertNotNull(b);
		// With b moved onto the first gear every spot round either one overlaps the other
		b.position.set(t.getGear(0).position);
		assertNull(t.addGear(def, null, WIDE));
		assertEquals(2, t.numGears());
	}

	@Test
	public void ratchetSwingsTheDriverSpeed() {
		ClockWorkController controller = new ClockWorkController(RuntimeEnvironment.getApplication());
		Transmission t = new Transmission();
		controller.transmissions = new Transmission[] {t};
		ClockWorkController.gearSpeed = 2;
		float[] times = {0.25f, 0.75f}, ratchet = {-5.2f, 1.2f};
		for (int i = 0; i < 2; i++) {
			ClockWorkController.time = times[i];
			ClockWorkController.gearMovement = 0;
			// With gearMovement 0 the driver runs at -gearSpeed at both times; with 1 it ratchets,
			// giving -5.2 at 0.25 and 1.2 at 0.75.
			controller.updateMechanicalSystem(0);
			assertEquals(-2, t.driverSpeed(), 1e-4);
			ClockWorkController.gearMovement = 1;
			controller.updateMechanicalSystem(0);
			assertEquals(ratchet[i], t.driverSpeed(), 1e-4);
		}
	}
}
