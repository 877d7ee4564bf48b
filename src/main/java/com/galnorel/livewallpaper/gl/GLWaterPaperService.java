/*
 * Runs a live wallpaper whose engine draws an OpenGL water scene in a loop on a Handler and feeds
 * it battery, touch, tilt, rotation, scroll and preference events. Each engine builds a
 * GLWaterDraw in onCreate, creates the EGL surface and loads bitmaps in onSurfaceCreated, and
 * sizes the scene in onSurfaceChanged. The frame Runnable reposts itself only while the engine is
 * visible, so onVisibilityChanged both starts and stops drawing. Listeners registered in onCreate
 * are removed again in onDestroy.
 */
package com.galnorel.livewallpaper.gl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.galnorel.livewallpaper.gl.util.MyGSensorListener;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class GLWaterPaperService extends WallpaperService {
	/**
	 * Created with the service and shared by every engine, so all frame posts and removals go
	 * through one queue.
	 */
	private final Handler mHandler = new Handler();

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public Engine onCreateEngine() {
		return new GLWaterEngine();
	}

	public class GLWaterEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener,
			Utils.System.RotationWatcher.ILocalRotationWatcher {
		/**
		 * Context used for registering and unregistering receivers, sensors and preference
		 * listeners, so both calls use the same object.
		 */
		private final Context mContext = getApplicationContext();
		private GLWaterDraw mGLWaterDraw;

		private boolean mVisible;
		private SurfaceHolder mHolder;
		/**
		 * Owns the EGL display, context and surface; mGL is the GL handle from its latest
		 * createSurface call.
		 */
		EglHelper mEglHelper;
		GL mGL = null;
		/**
		 * Home orientation in degrees (0, 90, 180 or 270), derived from the display rotation.
		 */
		private int mHomeOrientation = 0;
		private int mStatusBarHeight = 25;

		private final OrientationEventListener mListener = new MyGSensorListener(mContext, SensorManager.SENSOR_DELAY_UI) {
			@Override
			public void onOrientationChangedWithFilter(int orientation) {
				mGLWaterDraw.mScreen.onSensorOrientationChanged(orientation);
			}
		};
		/**
		 * Turns each battery broadcast into a percentage and a charging flag for the scene.
		 */
		private final BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
					int rawLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
					int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
					int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
					boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING);
					// Scales the raw level to a percentage: raw 90 with scale 200 gives 45; a
					// missing scale counts as 100.
					int level = (rawLevel * 100) / scale;

					mGLWaterDraw.setContinueCreateChargingBubble(isCharging);
					mGLWaterDraw.mScreen.onBatteryChanged(level);
				}
			}
		};

		/**
		 * One frame per call: step the scene, draw, swap, then schedule the next call.
		 */
		private final Runnable mPaintingThread = new Runnable() {
			private long mFPS;
			private long mPreviousTime;

			@Override
			public void run() {
				long currentTime = System.currentTimeMillis();
				// Keeps time strictly increasing, so the scene always advances and the FPS divisor
				// below stays positive.
				if (currentTime <= mPreviousTime) {
					currentTime = mPreviousTime + 1;
				}
				mGLWaterDraw.run(currentTime);
				mGLWaterDraw.drawFrame((GL10) mGL);

				if (!mEglHelper.swap()) {
					// A lost context needs a full EGL restart, which discards textures, so bitmaps
					// are loaded again before resizing.
					if (mEglHelper.getErrorCode() == EGL11.EGL_CONTEXT_LOST) {
						mEglHelper.destroySurface();
						mEglHelper.finish();
						mEglHelper.start();
						mGL = mEglHelper.createSurface(mHolder);
						mGLWaterDraw.loadBitmap(GLWaterPaperService.this, (GL10) mGL);
						mGLWaterDraw.resize((GL10) mGL, mGLWaterDraw.mScreen.mDisplayWidth, mGLWaterDraw.mScreen.mDisplayHeight);
					} else if (mEglHelper.getErrorCode() == EGL10.EGL_BAD_SURFACE) {
						mGL = mEglHelper.createSurface(mHolder);
						if (mGL == null) {
							Log.e("GLWater", "createWindowSurface returned EGL_BAD_NATIVE_WINDOW.");
							// Nothing is posted after this return, so drawing stays stopped until
							// a later visibility change runs the frame again.
							return;
						}
						mGLWaterDraw.resize((GL10) mGL, mGLWaterDraw.mScreen.mDisplayWidth, mGLWaterDraw.mScreen.mDisplayHeight);
					}
				}

				// onVisibilityChanged calls run() directly, so a frame may already be queued;
				// removing it first keeps a single loop.
				mHandler.removeCallbacks(mPaintingThread);

				long endTime = System.currentTimeMillis();
				// Remaining frame budget: with fix_sec_per_frame 33 and 10 ms spent drawing, the
				// next frame is posted after 23 ms.
				long delay = ConfigLoader.getInstance().fix_sec_per_frame - (endTime - currentTime);

				if (mVisible) {
					if (delay > 0 && mGLWaterDraw.getIsDelayFPS()) {
						mHandler.postDelayed(mPaintingThread, delay);
					} else {
						mHandler.post(mPaintingThread);
					}
				}

				mFPS = 1000 / (currentTime - mPreviousTime);
				mPreviousTime = currentTime;

				if (ConfigLoader.getInstance().test_show_framerate) {
					Log.d("GLWater", "*** FPS : " + mFPS + "*** ");
				}
			}
		};

		public GLWaterEngine() {
			super();

			// Init mEglHelper
			mEglHelper = new EglHelper(null);

			ConfigLoader.getInstance().loadConfig(mContext);
			ConfigLoader.getInstance().loadSettings(mContext);

			mLastPointerCount = 0;
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);

			mGLWaterDraw = new GLWaterDraw(GLWaterPaperService.this);

			setTouchEventsEnabled(true);
			// Tilt updates reach mGLWaterDraw, which is only set a line above, so listeners start
			// after it exists.
			mListener.enable();

			mContext.registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

			Utils.System.RotationWatcher.getInstance().enable(this);

			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
			sp.registerOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();

			mListener.disable();
			mContext.unregisterReceiver(mBatInfoReceiver);
			mHandler.removeCallbacks(mPaintingThread);

			Utils.System.RotationWatcher.getInstance().disable(this);

			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
			sp.unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Every changed key reloads all settings.
			ConfigLoader.getInstance().loadSettings(mContext);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);

			// Frames pause while the screen size and GL viewport change, then restart if the
			// wallpaper was visible, so the next frame uses the new size.
			boolean visible = mVisible;
			onVisibilityChanged(false);

			mStatusBarHeight = Utils.System.getStatusBarHeight(mContext);
			mGLWaterDraw.mScreen.onSurfaceChanged(width, height, mHomeOrientation, mStatusBarHeight);

			mGLWaterDraw.resize((GL10) mGL, width, height);

			onVisibilityChanged(visible);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);

			mHolder = holder;
			int rotation = Utils.System.getWindowOrientation(mContext);
			// Turns Surface.ROTATION_* into degrees with 90 and 270 swapped: ROTATION_90 (1)
			// becomes 3, so 270 degrees; ROTATION_180 gives 180.
			if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
				rotation = 4 - rotation;
			}
			mHomeOrientation = 90 * rotation;
			mGLWaterDraw.mScreen.onSurfaceCreated(mHomeOrientation);

			// The GL surface has to exist before bitmaps can be loaded into it.
			startEGL();

			mGLWaterDraw.loadBitmap(GLWaterPaperService.this, (GL10) mGL);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);

			// Frames stop before EGL is torn down, so no queued frame draws on a finished context.
			mHandler.removeCallbacks(mPaintingThread);

			stopEGL();
		}

		@Override
		public void onRotationChanged(int rotation) {
			// Same mapping as onSurfaceCreated, applied to rotations reported by the rotation
			// watcher.
			int orientation = rotation;
			if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) {
				orientation = 4 - orientation;
			}
			mHomeOrientation = 90 * orientation;
			mGLWaterDraw.mScreen.onScreenRotationChanged(90 * orientation);
		}

		int mLastPointerCount; // For track touch status

		@Override
		public void onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);

			int x = (int) event.getX();
			int y = (int) event.getY();
			int action = event.getAction();

			switch (action) {
			case MotionEvent.ACTION_DOWN:
				// A first finger sets where touch bubbles appear.
				mGLWaterDraw.setTouchBubbleCreatePosition(x, y, action);
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mGLWaterDraw.setContinueCreateTouchBubble(false);
				mGLWaterDraw.setContinueCreate2ndTouchBubble(false);
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_MOVE:
				mGLWaterDraw.setTouchBubbleCreatePosition(x, y, action);

				// With two or more pointers, pointer index 1 drives the second bubble, always
				// reported as a move.
				if (event.getPointerCount() > 1) {
					x = (int) event.getX(1);
					y = (int) event.getY(1);
					action = MotionEvent.ACTION_MOVE;
					mGLWaterDraw.set2ndTouchBubbleCreatePosition(x, y, action);
				} else {
					// ACTION_UP ends the second bubble when one finger remains.
					mGLWaterDraw.set2ndTouchBubbleCreatePosition(0, 0, MotionEvent.ACTION_UP);
				}
				break;
			}

			mLastPointerCount = event.getPointerCount();
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			// Maps the 0 to 1 horizontal page offset onto -100 to 100; xOffset 0.5 gives 0.
			mGLWaterDraw.moveIcePosition((200.0f * xOffset) - 100.0f);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);

			mVisible = visible;
			// Becoming visible draws one frame at once, and that frame schedules the rest.
			if (visible) {
				mPaintingThread.run();
			} else {
				mHandler.removeCallbacks(mPaintingThread);
			}
		}

		public void startEGL() {
			mEglHelper.start();
			mGL = mEglHelper.createSurface(mHolder);
		}

		public void stopEGL() {
			mEglHelper.finish();
		}
	}
}
