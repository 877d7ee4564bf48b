/*
 * Keeps a pool of Bubble objects in a singly linked free list guarded by a static lock, so obtain
 * reuses a recycled instance before allocating a new one. recycle pushes an instance onto the list
 * until 200 are held, and drops it otherwise.
 */
package com.galnorel.livewallpaper.gl;

public class Bubble {
	private static int sCacheUsed = 0;
	private static int[] sCacheLock = new int[1];
	private static Bubble sCache = null;

	public static int[] BUBBLEIDS = {
		0, 1, 2, 3, 4, 5,
	};

	/**
	 * Later ids repeat more often, from 6 appearing once to 11 appearing six times.
	 */
	public static int[] CHARGEBUBBLEIDS = {
		6,
		7, 7,
		8, 8, 8,
		9, 9, 9, 9,
		10, 10, 10, 10,
		11, 11, 11, 11, 11, 11,
	};

	private boolean	mRecycled	= false;
	private Bubble	mNext	= null;
	public float	id	= 0f;
	public int		type	= 0;
	public int		bitmapid	= 0;

	public float	x	= 0f;
	public float	y	= 0f;
	public float	tX	= 0f;
	public float	tY	= 0f;
	public float	speed	= 0f;
	public float	offset	= 0f;
	public float	shift	= 0.5f;

	public static Bubble obtain(float id, float x, float y, int type, int bitmapid) {
		Bubble tmp = null;
		synchronized (sCacheLock) {
			if (sCache == null) {
				tmp = new Bubble(id, x, y, type, bitmapid);
			} else {
				tmp = sCache;
				sCache = tmp.mNext;
				sCacheUsed--;
				tmp.mNext = null;
				tmp.mRecycled = false;
				tmp.id = id;
				tmp.bitmapid = bitmapid;
				tmp.x = x;
				tmp.y = y;
				tmp.type = type;
				tmp.speed = 0f;
				tmp.offset = 0f;
				tmp.shift = 0.5f;
			}
		}
		return tmp;
	}

	private Bubble(float id, float x, float y, int type, int bitmapid) {
		this.id = id;
		this.x = x;
		this.y = y;
		this.type = type;
		this.speed = 0f;
		this.offset = 0f;
		this.shift = 0.5f;
		this.bitmapid = bitmapid;
	}

	public void recycle() {
		// Without this guard a second recycle would push the same instance again and make the free
		// list loop back on itself.
		if (mRecycled) {
			return;
		}
		synchronized (sCacheLock) {
			// When the pool is full, mRecycled stays false, so a later recycle call can still add
			// this instance.
			if (sCacheUsed < 200) { // cache 200 at most
				sCacheUsed++;
				mRecycled = true;
				mNext = sCache;
				sCache = this;
			}
		}
	}

	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void setTranslate(float x, float y) {
		this.tX = x;
		this.tY = y;
	}
}
