/*
 * Checks the helpers the motion rests on against worked values: degree wrapping and steps, the
 * bounding box of a turned rectangle, the bubble pool, and the ice cube's sideways limit.
 */
package com.galnorel.livewallpaper.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.graphics.Rect;

import com.galnorel.livewallpaper.gl.sprite.GLIceItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/** The rules that the wallpaper's motion rests on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Test
	public void degreeArithmetic() {
		// normalizedDegree maps into (0, 360], so 0 becomes 360.
		assertEquals(360, MyFloatMath.normalizedDegree(0), 0);
		assertEquals(270, MyFloatMath.normalizedDegree(-90), 0);
		assertEquals(90, MyFloatMath.normalizedDegree(450), 0);

		// The signed shorter turn from the second angle to the first, in (-180, 180]. For example,
		// 10 from 350 is +20 and 190 from 0 is -170, while exactly 180 stays positive.
		assertEquals(20, MyFloatMath.getCircleDegreeDiffer(10, 350), 0);
		assertEquals(-20, MyFloatMath.getCircleDegreeDiffer(350, 10), 0);
		assertEquals(180, MyFloatMath.getCircleDegreeDiffer(180, 0), 0);
		assertEquals(-170, MyFloatMath.getCircleDegreeDiffer(190, 0), 0);

		// The difference is scaled by the last argument, and its size is held between the other
		// two with its sign kept. For example, 10 x 0.13 = 1.3, 90 x 0.13 = 11.7 is cut to 10, 1 x
		// 0.13 is raised to 0.5, and 0 gives +0.5.
		assertEquals(10, MyFloatMath.getAppropriateIncValue(90, 10, 0.5f, 0.13f), 0);
		assertEquals(1.3f, MyFloatMath.getAppropriateIncValue(10, 10, 0.5f, 0.13f), 1e-6f);
		assertEquals(0.5f, MyFloatMath.getAppropriateIncValue(1, 10, 0.5f, 0.13f), 0);
		assertEquals(0.5f, MyFloatMath.getAppropriateIncValue(0, 10, 0.5f, 0.13f), 0);
		assertEquals(-0.5f, MyFloatMath.getAppropriateIncValue(-1, 10, 0.5f, 0.13f), 0);
		assertEquals(-10, MyFloatMath.getAppropriateIncValue(-90, 10, 0.5f, 0.13f), 0);
	}

	@Test
	public void boundingRectOfARotatedRectInEachQuadrant() {
		Rect rect = new Rect(0, 0, 100, 50);
		for (int degree : new int[] {30, 120, 210, 300, 360}) {
			double t = Math.toRadians(degree);
			double l = Double.MAX_VALUE, top = Double.MAX_VALUE, r = -Double.MAX_VALUE, b = -Double.MAX_VALUE;
			for (int[] c : new int[][] {{0, 0}, {100, 0}, {0, 50}, {100, 50}}) {
				// The reference turns each corner about the pivot (40, 20) and widens the extremes
				// outward to whole pixels; the helper may differ from it by 1.
				double x = c[0] - 40, y = c[1] - 20;
				double rx = Math.cos(t) * x - Math.sin(t) * y, ry = Math.sin(t) * x + Math.cos(t) * y;
				l = Math.min(l, rx);
				r = Math.max(r, rx);
				top = Math.min(top, ry);
				b = Math.max(b, ry);
			}
			Rect out = new Rect();
			Utils.Graph.calculateBoundingRect(40, 20, degree, rect, out);
			String at = degree + " degrees: " + out;
			assertEquals(at, Math.floor(l), out.left, 1);
			assertEquals(at, Math.floor(top), out.top, 1);
			assertEquals(at, Math.ceil(r), out.right, 1);
			assertEquals(at, Math.ceil(b), out.bottom, 1);
		}
	}

	@Test
	public void bubblePoolTakesABubbleOnceAndKeepsAtMost200() {
		Bubble once = Bubble.obtain(0, 0, 0, 0, 0);
		once.recycle();
		// Recycling twice still pools the bubble once: one obtain returns it, and the next obtain
		// returns another object.
		once.recycle();
		assertSame(once, Bubble.obtain(0, 0, 0, 0, 0));
		assertNotSame(once, Bubble.obtain(0, 0, 0, 0, 0));

		List<Bubble> bubbles = new ArrayList<>();
		for (int i = 0; i < 250; i++) {
			bubbles.add(Bubble.obtain(0, 0, 0, 0, 0));
		}
		Set<Bubble> recycled = Collections.newSetFromMap(new IdentityHashMap<>());
		for (Bubble b : bubbles) {
			b.recycle();
			recycled.add(b);
		}
		int reused = 0;
		for (int i = 0; i < 250; i++) {
			reused += recycled.contains(Bubble.obtain(0, 0, 0, 0, 0)) ? 1 : 0;
		}
		// Of 250 recycled bubbles only 200 come back, so the pool keeps at most 200.
		assertEquals(200, reused);
	}

	@Test
	public void iceCubeStaysOnTheWater() {
		GLIceItem ice = new GLIceItem();
		// calculateIceX limits the offset to 247 either way on 720 x 1280 and on 1280 x 720 alike.
		// An offset of 100 passes unchanged.
		assertEquals(247, ice.calculateIceX(720, 1280, 1000), 0);
		assertEquals(-247, ice.calculateIceX(1280, 720, -1000), 0);
		assertEquals(100, ice.calculateIceX(720, 1280, 100), 0);
	}
}
