/*
 * Checks the music probe against a Visualizer fed by Robolectric, and the wave strip's layout.
 */
package com.ralbelia.android.ClockWork;

import static org.junit.Assert.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.SharedLibraryLoader;
import com.eightbitmage.gdxlw.HeadlessGL20;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVisualizer;

@RunWith(RobolectricTestRunner.class)
public class EnergyProbeTest {
	private final byte[] wave = new byte[1024], fft = new byte[1024];
	private EnergyProbe probe;

	@Before
	public void setUp () {
		probe = new EnergyProbe(null, 0);
		ShadowVisualizer shadow = Shadow.extract(probe.visualizer);
		shadow.setSource(new ShadowVisualizer.VisualizerSource() {
			@Override public int getSamplingRate () { return 32000000; } // 32 kHz in milliHertz
			@Override public int getWaveForm (byte[] b) { System.arraycopy(wave, 0, b, 0, b.length); return 0; }
			@Override public int getFft (byte[] b) { System.arraycopy(fft, 0, b, 0, b.length); return 0; }
		});
	}

	@Test
	public void energyIsTheMagnitudeAtTheFrequencysBin () {
		int dc = probe.addFrequency(10), tone = probe.addFrequency(1000);
		fft[0] = -7; // DC, real only
		fft[1] = 9; // Nyquist, real only
		fft[64] = 3; // 1000 Hz * 1024 / 32000 Hz = bin 32: real fft[64], imaginary fft[65]
		fft[65] = 4;
		probe.capture();
		assertEquals(7, probe.getEnergy(dc), 1e-6f);
		assertEquals(5, probe.getEnergy(tone), 1e-6f);
	}

	@Test
	public void captureTellsSilenceAndWavePointsDownSample () {
		probe.trackWave(4);
		Arrays.fill(wave, (byte)128);
		assertFalse(probe.capture());
		for (int i = 0; i < 1024; i++) wave[i] = (byte)(i / 256 * 64); // four flat quarters
		assertTrue(probe.capture());
		assertArrayEquals(new float[] {-1, -0.5f, 0, 0.5f}, probe.wavePoints(), 1e-6f);
	}

	@Test
	public void waveRunsFromStartToEndBentSidewaysMoreWithPulse () {
		new SharedLibraryLoader().load("gdx"); // vertex buffers are native
		Gdx.gl = Gdx.gl20 = HeadlessGL20.create();
		WaveMesh mesh = new WaveMesh(3);
		float[] v = new float[30], w = new float[30];
		Vector2 start = new Vector2(1, 1), end = new Vector2(3, 1);
		mesh.setPoints(new float[] {0, 1, 0}, start, end, 0);
		mesh.getVertices(v);
		mesh.setPoints(new float[] {0, 1, 0}, start, end, 1);
		mesh.getVertices(w);
		// each point is the midpoint of its two vertices (x y z u v each)
		assertEquals(1, (v[0] + v[5]) / 2, 1e-6f);
		assertEquals(1, (v[1] + v[6]) / 2, 1e-6f);
		assertEquals(3, (v[20] + v[25]) / 2, 1e-6f);
		assertEquals(1, (v[21] + v[26]) / 2, 1e-6f);
		assertEquals(2, (v[10] + v[15]) / 2, 1e-6f);
		assertTrue(Math.abs(w[11] + w[16] - 2) > Math.abs(v[11] + v[16] - 2)); // the middle y moves off 1
		mesh.dispose();
	}
}
