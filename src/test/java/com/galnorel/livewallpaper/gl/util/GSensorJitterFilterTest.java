package com.galnorel.livewallpaper.gl.util;

import static org.junit.Assert.assertEquals;

import com.galnorel.livewallpaper.gl.util.MyGSensorListener.GSensorJitterFilter;

import org.junit.Test;

public class GSensorJitterFilterTest {
	private static void assertWatch(GSensorJitterFilter filter, int... inOut) {
		for (int i = 0; i < inOut.length; i += 2) {
			assertEquals("reading " + inOut[i], inOut[i + 1], filter.watch(inOut[i]));
		}
	}

	@Test
	public void smallReversalsAreHeldBackAndLargeOnesPass() {
		GSensorJitterFilter filter = new GSensorJitterFilter(1);
		// Rising, then a one-step reversal held for one sample, then the new direction.
		assertWatch(filter, 100, 100, 101, 101, 102, 102, 101, 102, 100, 100);
		// Still, then a one-step start held; a large reversal passes at once, a small one not.
		assertWatch(filter, 100, 100, 101, 100, 102, 102, 90, 90, 91, 90);
		// Across 0: 1 to 359 is a turn of -2.
		assertWatch(filter, 1, 1, 359, 359, 358, 358);
	}

	@Test
	public void unknownOrientationResetsTheFilter() {
		GSensorJitterFilter filter = new GSensorJitterFilter(1);
		assertWatch(filter, 100, 100, 101, 101, -1, -1);
		// After the reset, the output stays unknown until a move past the threshold.
		assertWatch(filter, 102, -1, 110, 110);
	}
}
