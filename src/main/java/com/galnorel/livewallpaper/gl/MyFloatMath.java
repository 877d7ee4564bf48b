/*
 * Float and int helpers for degree wrapping, signed angle differences and range clamping.
 */
package com.galnorel.livewallpaper.gl;

public class MyFloatMath {
	static float toRadians(float angdeg) {
		return angdeg / 180 * 3.1415927f;
	}

	static final float normalizedDegree(float degree) {
		// Result lies in (0, 360]: -90 gives 270, and both 0 and 720 give 360.
		degree = degree % 360;
		if (degree <= 0) {
			degree += 360;
		}

		return degree;
	}

	static final float getCircleDegreeDiffer(float tar, float base) {
		// Signed shortest turn in (-180, 180]: tar 10, base 350 gives -340, normalized to 20.
		tar = normalizedDegree(tar - base);
		if (tar > 180) {
			tar -= 360;
		}

		return tar;
	}

	static final float bound(float tar, float lower, float upper) {
		if (tar < lower) {
			tar = lower;
		} else if (tar > upper) {
			tar = upper;
		}
		return tar;
	}

	/**
	 * Scales deg by sensitivity, then clamps its size into [minDeg, maxDeg] and keeps the sign of
	 * deg; with max 5 and min 1, -0.2 becomes -1.
	 */
	static float getAppropriateIncValue(float deg, float maxDeg, float minDeg, float sensitivity) {
		float ret = deg * sensitivity;
		if (deg >= 0) {
			if (ret > maxDeg) {
				ret = maxDeg;
			} else if (ret < minDeg) {
				ret = minDeg;
			}
		} else {
			if (ret < -maxDeg) {
				ret = -maxDeg;
			} else if (ret > -minDeg) {
				ret = -minDeg;
			}
		}

		return ret;
	}

	static int bound(int tar, int lower, int upper) {
		if (tar < lower) {
			tar = lower;
		} else if (tar > upper) {
			tar = upper;
		}
		return tar;
	}
}
