package com.briviren.boatcoach;

//___________________________________________________________________________
// Test accelerometer readings (m/s², x along the boat, y across, z up) of a boat rowed at a
// steady 24 strokes a minute, one sample every 25 ms (the fastest rate VDB takes), for VDB's
// demo and test use. The values are generated, not recorded: on the drive the boat speeds up
// (x positive), on the recovery it slows down (x negative), so each stroke nets no change of
// speed; y is a slight sway, z gravity with a little heave.
public class TestVector {
	private static final int SAMPLES_PER_STROKE = 100; // 2.5 s at 25 ms: 24 strokes a minute
	private static final int STROKES = 8;
	private static final double DRIVE = 0.35; // part of the stroke that is the drive
	private static final double DRIVE_PEAK = 3.0; // m/s²
	private static final double GRAVITY = 9.81;

	public static float[] xTestVector = new float[SAMPLES_PER_STROKE * STROKES];
	public static float[] yTestVector = new float[SAMPLES_PER_STROKE * STROKES];
	public static float[] zTestVector = new float[SAMPLES_PER_STROKE * STROKES];

	static {
		// the recovery's peak makes the speed lost on the recovery equal the speed gained on the
		// drive (the areas of the two half sines match)
		double recoveryPeak = DRIVE_PEAK * DRIVE / (1 - DRIVE);
		for (int i = 0; i < xTestVector.length; i++) {
			double phase = (i % SAMPLES_PER_STROKE) / (double) SAMPLES_PER_STROKE; // 0..1 in a stroke
			double x;
			if (phase < DRIVE)
				x = DRIVE_PEAK * Math.sin(Math.PI * phase / DRIVE);
			else
				x = -recoveryPeak * Math.sin(Math.PI * (phase - DRIVE) / (1 - DRIVE));
			xTestVector[i] = (float) x;
			yTestVector[i] = (float) (0.3 * Math.sin(2 * Math.PI * phase));
			zTestVector[i] = (float) (GRAVITY + 0.5 * Math.sin(4 * Math.PI * phase));
		}
	}
}
