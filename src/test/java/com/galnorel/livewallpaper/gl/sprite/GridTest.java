/*
 * Draws each sprite on a proxy GL10 that records the vertex buffer and the index buffer and count
 * given to glDrawElements, and does nothing for any other call. assertCovers rebuilds the
 * triangles from those buffers in the x-y plane and checks that their areas add up to the sprite's
 * box. When box is true, it also checks that each of 100 points spread over the box lies in some
 * triangle.
 */
package com.galnorel.livewallpaper.gl.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/** Each sprite draws its whole mesh through Grid, on a GL that records the mesh it is given. */
public class GridTest {
	private FloatBuffer mVertices;
	private CharBuffer mIndices;
	private int mCount;
	private int mDraws;

	private final GL10 mGL = (GL10) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {GL10.class},
			(proxy, method, args) -> {
				if (method.getName().equals("glVertexPointer")) {
					mVertices = (FloatBuffer) args[3];
				} else if (method.getName().equals("glDrawElements")) {
					mDraws++;
					mCount = (int) args[1];
					mIndices = (CharBuffer) (Buffer) args[3];
				}
				return null;
			});

	private float[] triangle(int k) {
		float[] t = new float[6];
		for (int i = 0; i < 3; i++) {
			// The vertex number times 3 gives its x, the next float is its y, and z is ignored.
			t[2 * i] = mVertices.get(mIndices.get(k + i) * 3);
			t[2 * i + 1] = mVertices.get(mIndices.get(k + i) * 3 + 1);
		}
		return t;
	}

	private static float cross(float[] t, int a, int b, float px, float py) {
		// Twice the signed area of a, b and the point. Its sign tells which side of edge a-to-b
		// the point is on, with a and b as offsets 0, 2 or 4 into t.
		return (t[b] - t[a]) * (py - t[a + 1]) - (t[b + 1] - t[a + 1]) * (px - t[a]);
	}

	/** The triangles drawn add up to the sprite's area and cover every point of its w x h box. */
	private void assertCovers(GLSprites sprite, float left, float bottom, float w, float h, boolean box) {
		mDraws = 0;
		sprite.draw(mGL, 7);
		assertEquals(1, mDraws);
		float area = 0;
		for (int k = 0; k < mCount; k += 3) {
			float[] t = triangle(k);
			area += Math.abs(cross(t, 0, 2, t[4], t[5])) / 2;
		}
		assertEquals(w * h, area, w * h * 1e-4f);
		for (int x = 0; box && x < 10; x++) {
			for (int y = 0; y < 10; y++) {
				float px = left + w * (x + 0.3f) / 10, py = bottom + h * (y + 0.6f) / 10;
				boolean in = false;
				for (int k = 0; k < mCount && !in; k += 3) {
					float[] t = triangle(k);
					float c1 = cross(t, 0, 2, px, py), c2 = cross(t, 2, 4, px, py), c3 = cross(t, 4, 0, px, py);
					in = (c1 >= 0 && c2 >= 0 && c3 >= 0) || (c1 <= 0 && c2 <= 0 && c3 <= 0);
				}
				assertTrue(px + "," + py, in);
			}
		}
	}

	@Test
	public void everySpriteDrawsItsWholeMesh() {
		assertCovers(new GLBackgroundItem(), 0, -1280, 1280, 1280, true);
		assertCovers(new GLIceItem(), -162, -113, 324, 226, true);
		assertCovers(new GLBubbleItem(42f, 40f), -21, -20, 42, 40, true);
		GLWaterBodyItem body = new GLWaterBodyItem();
		body.setBoundaryHeight(1);
		// With a boundary height of 1, the water body fills 2272 x 1235 down from y 0.
		assertCovers(body, -1136, -1235, 2272, 1235, true);

		GLSurfaceItem surface = new GLSurfaceItem();
		surface.prepareHorizonMesh(0.1f, 5f);
		surface.loadMesh(false);
		// The surface's top follows its wave heights, so only its area is checked here. Each of
		// its 41 x 2 vertices is then checked on its own: x steps by 40 from -800 to 800, and y is
		// its mVerts height less 60.
		assertCovers(surface, -800, -60, 1600, 60, false);
		for (int j = 0; j < 2; j++) {
			for (int i = 0; i <= 40; i++) {
				int v = j * 41 + i;
				assertEquals(1600f * (i - 20) / 40, mVertices.get(v * 3), 0.001f);
				assertEquals(surface.mVerts[v * 2 + 1] - 60f, mVertices.get(v * 3 + 1), 0.001f);
			}
		}
	}
}
