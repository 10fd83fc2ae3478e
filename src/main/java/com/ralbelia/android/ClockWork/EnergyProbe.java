/*
 * Listens to the audio output through android.media.audiofx.Visualizer: reports whether sound is
 * playing, the FFT energy at chosen frequencies and the waveform down-sampled for drawing.
 */
package com.ralbelia.android.ClockWork;

import android.content.Context;
import android.media.audiofx.Visualizer;

import com.badlogic.gdx.utils.IntArray;

public class EnergyProbe {
	// Fixed because getCaptureSizeRange() is native and may answer nothing.
	private static final int CAPTURE_SIZE = 1024;

	final Visualizer visualizer;
	private final byte[] wave = new byte[CAPTURE_SIZE], fft = new byte[CAPTURE_SIZE];
	private final IntArray frequencies = new IntArray();
	private float[] points = new float[0];

	public static void checkAvailable () throws ClassNotFoundException {
		Class.forName("android.media.audiofx.Visualizer");
	}

	public EnergyProbe (Context context, int session) {
		visualizer = new Visualizer(session);
		visualizer.setCaptureSize(CAPTURE_SIZE);
		visualizer.setEnabled(true);
	}

	public void trackWave (int n) {
		points = new float[n];
	}

	public int addFrequency (int hz) {
		frequencies.add(hz);
		return frequencies.size - 1;
	}

	/** Returns false when every sample sits at 128, the unsigned 8-bit silence level. */
	public synchronized boolean capture () {
		visualizer.getWaveForm(wave);
		visualizer.getFft(fft);
		for (byte b : wave) if (b != (byte)128) return true;
		return false;
	}

	public float getEnergy (int index) {
		// The sampling rate is in milliHertz. Bin 0 (DC) and bin n/2 (Nyquist) are real only, in
		// fft[0] and fft[1]; bin k otherwise has real fft[2k] and imaginary fft[2k + 1].
		int k = frequencies.get(index) * CAPTURE_SIZE / (visualizer.getSamplingRate() / 1000);
		if (k == 0) return Math.abs(fft[0]);
		if (k * 2 >= CAPTURE_SIZE) return Math.abs(fft[1]);
		return (float)Math.hypot(fft[2 * k], fft[2 * k + 1]);
	}

	public synchronized float[] wavePoints () {
		for (int i = 0; i < points.length; i++)
			points[i] = ((wave[i * CAPTURE_SIZE / points.length] & 0xff) - 128) / 128f;
		return points;
	}

	public synchronized void release () {
		visualizer.release();
	}
}
