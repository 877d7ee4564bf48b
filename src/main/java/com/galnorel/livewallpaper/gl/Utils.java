/*
 * Holds drawing helpers and system queries used by the wallpaper. Graph keeps preset bitmap
 * options and paints, and computes the box that holds a rectangle rotated about a point. System
 * reads the status bar height and display rotation, and its RotationWatcher singleton fans one
 * window-manager rotation callback out to every registered local watcher.
 */
package com.galnorel.livewallpaper.gl;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.IRotationWatcher;
import android.view.IWindowManager;
import android.view.WindowManager;

import com.galnorel.livewallpaper.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Utils {
	static final class Graph {
		static final BitmapFactory.Options sSystemBitmapOptions;
		static final Paint sSystemPaint;
		static final Paint sTmpPaint;
		static final Paint sSystemPaintLowQuality;
		static final Paint sSystemPaintHighQuality;
		static {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes bitmaps at half width and height.
			options.inSampleSize = 2;
			options.inDither = true;
			sSystemBitmapOptions = options;

			Paint p = new Paint();
			p.setAntiAlias(false);
			p.setDither(false);
			p.setFilterBitmap(true);
			sSystemPaint = p;

			p = new Paint();
			p.setAntiAlias(false);
			p.setDither(false);
			p.setFilterBitmap(false);
			sSystemPaintLowQuality = p;

			p = new Paint();
			p.setAntiAlias(false);
			p.setDither(true);
			p.setFilterBitmap(true);
			sSystemPaintHighQuality = p;

			// Copy of the low-quality paint, meant to be changed freely without touching the
			// shared preset.
			sTmpPaint = new Paint(sSystemPaintLowQuality);
		}

		/**
		 * Rotates inOriRect by -degree about (xc, yc) and writes the box that holds the result,
		 * relative to (xc, yc) because the centre is not added back.
		 */
		static void calculateBoundingRect(float xc, float yc, float degree, Rect inOriRect, Rect outNewRect) {
			degree = MyFloatMath.normalizedDegree(degree);
			float t = MyFloatMath.toRadians(-degree);
			float cosA = FloatMath.cos(t);
			float sinA = FloatMath.sin(t);
			float dl = inOriRect.left - xc;
			float dt = inOriRect.top - yc;
			float dr = inOriRect.right - xc;
			float db = inOriRect.bottom - yc;

			float l = 0.0f, t2 = 0.0f, r = 0.0f, b = 0.0f;

			// Degree is in (0, 360], so 90 selects case 1 and 360 (an input of 0) selects default;
			// each case picks the corner giving each edge for that quadrant.
			switch ((int) degree / 90) {
			default:
				l = cosA * dl + sinA * db;
				t2 = -sinA * dl + cosA * dt;
				r = cosA * dr + sinA * dt;
				b = -sinA * dr + cosA * db;
				break;
			case 1:
				l = cosA * dr + sinA * db;
				t2 = -sinA * dl + cosA * db;
				r = cosA * dl + sinA * dt;
				b = -sinA * dr + cosA * dt;
				break;
			case 2:
				l = cosA * dr + sinA * dt;
				t2 = -sinA * dr + cosA * db;
				r = cosA * dl + sinA * db;
				b = -sinA * dl + cosA * dt;
				break;
			case 3:
				l = cosA * dl + sinA * dt;
				t2 = -sinA * dr + cosA * dt;
				r = cosA * dr + sinA * db;
				b = -sinA * dl + cosA * db;
				break;
			}

			// Floor for left and top and ceil for right and bottom, so the integer box never cuts
			// into the rotated shape.
			outNewRect.set((int) FloatMath.floor(l), (int) FloatMath.floor(t2), (int) FloatMath.ceil(r), (int) FloatMath.ceil(b));
		}
	}

	static final class System {
		static final int getStatusBarHeight(Context ctx) {
			// Fallback height used when the dimension resource cannot be read.
			int h = 25;
			try {
				h = ctx.getResources().getDimensionPixelSize(R.dimen.status_bar_height);
			} catch (Exception e) {

			}
			return h;
		}

		static final int getWindowOrientation(Context ctx) {
			WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
			// Returns a Surface.ROTATION_* constant for the default display.
			return windowManager.getDefaultDisplay().getRotation();
		}

		public static final class RotationWatcher {
			public static RotationWatcher getInstance() {
				if (sSelf == null) {
					sSelf = new RotationWatcher();
				}
				return sSelf;
			}

			/**
			 * Adds the watcher, and on first use registers one remote watcher with the window
			 * manager for the default display.
			 */
			public void enable(ILocalRotationWatcher watcher) {
				mLocalWatchers.add(watcher);

				if (mRemoteWatcher == null) {
					try {
						mRemoteWatcher = new IRotationWatcher.Stub() {
							@Override
							public void onRotationChanged(int rotation) throws RemoteException {
								for (ILocalRotationWatcher w : mLocalWatchers) {
									w.onRotationChanged(rotation);
								}
							}
						};

						IWindowManager windowMgr = IWindowManager.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE));
						windowMgr.watchRotation(mRemoteWatcher, Display.DEFAULT_DISPLAY);

					} catch (Exception e) {
						Log.w("RotationWatcher", "Fail to register rotation watcher:" + e.toString());
						// Registration failed, so the remote is cleared and the next enable tries
						// again; this watcher gets no callbacks.
						mRemoteWatcher = null;
						mLocalWatchers.remove(watcher);
					}
				}
			}

			public void disable(ILocalRotationWatcher watcher) {
				// Only the local list changes; the remote watcher stays registered with the window
				// manager.
				mLocalWatchers.remove(watcher);
			}

			private List<ILocalRotationWatcher> mLocalWatchers;
			private IRotationWatcher mRemoteWatcher;
			public static RotationWatcher sSelf = null;

			public RotationWatcher() {
				mRemoteWatcher = null;
				// The remote watcher calls back on a binder thread while engines enable and
				// disable on their own, so the list is copied on each change.
				mLocalWatchers = new CopyOnWriteArrayList<ILocalRotationWatcher>();
			}

			public interface ILocalRotationWatcher {
				void onRotationChanged(int currRotation);
			}
		}
	}
}
