/*
 * Drives the wallpaper engine through the calls the wallpaper framework makes, on Robolectric. It
 * checks water, bubbles, ice cube and frame loop by reading private fields of the engine and its
 * drawer. Most tests keep the engine hidden and call the drawer's run themselves, 50 ms of test
 * clock per frame. The frame-loop tests show the engine, idle the main looper and count
 * EGLContext.sFramesShown, some with an EglHelper whose swaps fail.
 */
package com.galnorel.livewallpaper.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.IRotationWatcher;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/** The wallpaper's jobs, through the engine as the wallpaper framework drives it. */
@RunWith(RobolectricTestRunner.class)
public class GLWaterEngineTest {
	/**
	 * Values of the drawer's mCurState. NORMAL holds while the water rises, TWEEN once it reaches
	 * its height, and RESTORE after that.
	 */
	private static final int NORMAL = 0, RESTORE = 1, TWEEN = 4;
	private final Application mApp = RuntimeEnvironment.getApplication();
	private GLWaterPaperService.GLWaterEngine mEngine;
	private GLWaterDraw mDraw;
	/**
	 * Only frames moves this clock, so what the drawer does per frame does not depend on the wall
	 * clock.
	 */
	private long mTime = System.currentTimeMillis() + 1000000;
	/**
	 * Holds the bubbles in the list after the previous frame, by identity. A bubble that stays in
	 * the list is counted only in the frame it first appears.
	 */
	private Map<Bubble, Boolean> mSeen = new IdentityHashMap<>();

	/** Starts the engine on a 720 x 1280 surface, then hides it: the test runs the frames. */
	private void start() throws Throwable {
		GLWaterPaperService service = Robolectric.setupService(GLWaterPaperService.class);
		mEngine = (GLWaterPaperService.GLWaterEngine) service.onCreateEngine();
		SurfaceHolder holder = mEngine.getSurfaceHolder();
		mEngine.onCreate(holder);
		mEngine.onSurfaceCreated(holder);
		mEngine.onSurfaceChanged(holder, 0, 720, 1280);
		mEngine.onVisibilityChanged(false);
		mDraw = get(mEngine, "mGLWaterDraw", GLWaterDraw.class);
	}

	@After
	public void destroy() {
		if (mEngine != null) {
			mEngine.onDestroy();
		}
	}

	/**
	 * Reads one private field. getDeclaredField would load the type of every field, and the
	 * engine's GL field then breaks Robolectric's class loader constraint.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T get(Object o, String name, Class<?> type) throws Throwable {
		// findGetter must be given the field's declared type exactly, as float.class or
		// LinkedList.class, not a subtype or a boxed type.
		return (T) MethodHandles.privateLookupIn(o.getClass(), MethodHandles.lookup()).findGetter(o.getClass(), name, type).invoke(o);
	}

	private void battery(int level, int scale, int status) {
		mApp.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, scale).putExtra(BatteryManager.EXTRA_STATUS, status));
		// The broadcast reaches the engine's receiver only when the main looper runs, so the
		// looper is idled before the test reads the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs frames 50 ms apart and counts the bubbles of a type that appear. */
	private int frames(int count, int type) throws Throwable {
		int created = 0;
		for (int i = 0; i < count; i++) {
			mDraw.run(mTime += 50);
			Map<Bubble, Boolean> now = new IdentityHashMap<>();
			for (Bubble b : this.<LinkedList<Bubble>>get(mDraw, "mBubbleList", LinkedList.class)) {
				now.put(b, true);
				// A type of -1 matches no bubble, so frames(n, -1) only advances n frames.
				if (b.type == type && !mSeen.containsKey(b)) {
					created++;
				}
			}
			mSeen = now;
		}
		return created;
	}

	private int state() throws Throwable {
		return get(mDraw, "mCurState", int.class);
	}

	/** Runs frames until the water has risen. */
	private void rise() throws Throwable {
		// Stops after 1000 frames, 50 s of test clock, if the state never leaves NORMAL.
		for (int n = 0; state() == NORMAL && n < 1000; n++) {
			frames(1, -1);
		}
	}

	private void touch(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Each pair in xy is one pointer, with ids 0, 1 and so on in order. x and y precision are
		// 1 and every other field of the event is zero.
		mEngine.onTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void framesRunWhileVisibleAndStopWhenHidden() throws Throwable {
		start();
		rise();
		mEngine.onVisibilityChanged(true);
		int shown = EGLContext.sFramesShown;
		// Once shown, the engine draws on the main looper, so 500 ms of idling must show more than
		// five frames.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(EGLContext.sFramesShown > shown + 5);

		mEngine.onVisibilityChanged(false);
		shown = EGLContext.sFramesShown;
		// A surface change while hidden, as a rotation with an app in front, leaves it hidden.
		mEngine.onSurfaceChanged(mEngine.getSurfaceHolder(), 0, 1280, 720);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Not one frame is shown in the second after hiding, even though the surface changed.
		assertEquals(shown, EGLContext.sFramesShown);
	}

	@Test
	public void lostContextRebuildsEglAndReloadsTextures() throws Throwable {
		start();
		// A helper whose first swap fails and reports EGL_CONTEXT_LOST; every later swap goes to
		// EGL.
		mEngine.mEglHelper = new EglHelper(null) {
			private boolean mLost = true;

			@Override
			public boolean swap() {
				if (mLost) {
					mLost = false;
					return false;
				}
				return super.swap();
			}

			@Override
			public int getErrorCode() {
				return EGL11.EGL_CONTEXT_LOST;
			}
		};
		int texture = GLWaterDraw.sBackTexture;
		mEngine.onVisibilityChanged(true);
		// Checked before any idling: showing the engine has already met the lost context and
		// loaded the background texture again under a new id.
		assertNotEquals(texture, GLWaterDraw.sBackTexture);
		int shown = EGLContext.sFramesShown;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(EGLContext.sFramesShown > shown);
	}

	@Test
	public void badSurfaceIsRemadeOrStopsTheFrames() throws Throwable {
		start();
		// bad makes the next swap fail with EGL_BAD_SURFACE, once. window decides whether
		// createSurface makes a surface or returns null, and made counts createSurface calls.
		final boolean[] bad = {true}, window = {true};
		final int[] made = {0};
		mEngine.mEglHelper = new EglHelper(null) {
			@Override
			public boolean swap() {
				boolean ok = !bad[0] && super.swap();
				bad[0] = false;
				return ok;
			}

			@Override
			public int getErrorCode() {
				return EGL10.EGL_BAD_SURFACE;
			}

			@Override
			public GL createSurface(SurfaceHolder holder) {
				made[0]++;
				return window[0] ? super.createSurface(holder) : null;
			}
		};
		// The fake's createSurface calls the real one, which needs the display, config and context
		// that start makes.
		mEngine.mEglHelper.start();
		int texture = GLWaterDraw.sBackTexture;
		mEngine.onVisibilityChanged(true);
		assertEquals(1, made[0]);
		int shown = EGLContext.sFramesShown;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(EGLContext.sFramesShown > shown);
		// A bad surface rebuilds no context: frames go on and the background texture keeps its id.
		assertEquals(texture, GLWaterDraw.sBackTexture);

		bad[0] = true;
		window[0] = false;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		shown = EGLContext.sFramesShown;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(2, made[0]);
		// Exactly one more createSurface call, and no frame shown in the following second, once
		// the remade surface comes back null.
		assertEquals(shown, EGLContext.sFramesShown);
	}

	@Test
	public void waterRisesToTheBatteryLevelThenSettles() throws Throwable {
		start();
		// mBatteryLife is the level as a percent of scale, held between 5 and 96. For example, 1
		// of 100 reads 5, 100 of 100 reads 96, and 45 of 50 reads 90.
		battery(1, 100, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertEquals(5, mDraw.mScreen.mBatteryLife);
		battery(100, 100, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertEquals(96, mDraw.mScreen.mBatteryLife);
		battery(45, 50, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertEquals(90, mDraw.mScreen.mBatteryLife);

		// 800 x 1280 world: 640 + (640 - 25 - 30) * 40 / 50 = 1108 above the bottom.
		float height = 0;
		while (state() == NORMAL) {
			frames(1, -1);
			float next = 1280 - this.<Float>get(mDraw, "mHorizonY", float.class);
			// The height grows on every frame while the state is NORMAL. Only the frame that ends
			// the rise may keep it the same.
			assertTrue(next > height || state() != NORMAL);
			height = next;
		}
		assertEquals(TWEEN, state());
		assertEquals(1108, 1280 - this.<Float>get(mDraw, "mHorizonY", float.class), 0.01f);
		// 101 frames move TWEEN on to RESTORE without moving the surface.
		frames(101, -1);
		assertEquals(RESTORE, state());
		assertEquals(1108, 1280 - this.<Float>get(mDraw, "mHorizonY", float.class), 0.01f);
	}

	@Test
	public void chargingMakesRowsOfBubblesUntilFull() throws Throwable {
		start();
		rise();
		battery(50, 100, BatteryManager.BATTERY_STATUS_CHARGING);
		// Charging brings a row of more than one type-0 bubble at once, then none for 7 frames,
		// then the same row on the 8th. That is a row every 8 frames, or 400 ms.
		int row = frames(1, 0);
		assertTrue(row > 1);
		assertEquals(0, frames(7, 0));
		assertEquals(row, frames(1, 0));

		battery(100, 100, BatteryManager.BATTERY_STATUS_FULL);
		// A full battery starts no rows in 40 frames, or 2 s.
		assertEquals(0, frames(40, 0));
	}

	@Test
	public void randomBubblesComeInBurstsOfFiveEveryThreeSeconds() throws Throwable {
		start();
		rise();
		// There are no type-1 bubbles in frames 1 to 59 and five in frames 60 to 66. None follow
		// until frames 120 to 126 bring five more: a burst every 60 frames, or 3 s.
		assertEquals(0, frames(59, 1));
		assertEquals(5, frames(7, 1));
		assertEquals(0, frames(53, 1));
		assertEquals(5, frames(7, 1));
	}

	@Test
	public void fingersMakeBubblesUnderThemUntilLifted() throws Throwable {
		start();
		rise();
		touch(MotionEvent.ACTION_DOWN, 360, 1200);
		// One type-2 bubble per frame while the finger is down.
		assertEquals(8, frames(8, 2));
		for (Bubble b : this.<LinkedList<Bubble>>get(mDraw, "mBubbleList", LinkedList.class)) {
			// Screen x 360 of 720 lands at 400 in the drawer's 800-wide world, give or take 16.
			assertEquals(400, b.x, 16);
		}
		touch(MotionEvent.ACTION_UP, 360, 1200);
		assertEquals(0, frames(8, 2));

		// A move with two fingers gives one bubble under each in a single frame. The second
		// finger, at screen x 90, lands near 100.
		touch(MotionEvent.ACTION_MOVE, 360, 1200, 90, 1100);
		assertEquals(2, frames(1, 2));
		boolean second = false;
		for (Bubble b : this.<LinkedList<Bubble>>get(mDraw, "mBubbleList", LinkedList.class)) {
			second |= Math.abs(b.x - 100) <= 16;
		}
		assertTrue(second);
	}

	@Test
	public void tiltTurnsTheWaterUnlessRotationIsOff() throws Throwable {
		SensorManager sensors = (SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		start();
		rise();
		frames(101, -1);
		// Gravity along -x: the device turned 90 degrees.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {-9.8f, 0, 0}).build());
		// The turn's faster wave starts with the sensor reading, before any frame runs.
		assertEquals(0.035f, this.<Float>get(mDraw, "mTimePeriodInc", float.class), 0.0001f);
		frames(150, -1);
		// 150 frames, or 7.5 s, carry the turn to 90 degrees and bring the state back to RESTORE.
		assertEquals(90, this.<Float>get(mDraw, "mDegree", float.class), 0.01f);
		assertEquals(RESTORE, state());

		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("rotate", false).commit();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, -9.8f, 0}).build());
		frames(150, -1);
		// With rotation off, the water is settled at 0 degrees 150 frames after an upright
		// reading.
		assertEquals(0, this.<Float>get(mDraw, "mDegree", float.class), 0.01f);
		assertEquals(RESTORE, state());
		// Tilting with rotation off starts no turn, nor a turn's faster wave.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {-9.8f, 0, 0}).build());
		assertTrue(this.<Float>get(mDraw, "mTimePeriodInc", float.class) < 0.035f);
		assertEquals(RESTORE, state());
	}

	@Test
	public void screenRotationResetsTheWater() throws Throwable {
		start();
		rise();
		// The watcher the rotation singleton registered, called here as the system would call it.
		IRotationWatcher watcher = get(Utils.System.RotationWatcher.getInstance(), "mRemoteWatcher", IRotationWatcher.class);
		watcher.onRotationChanged(Surface.ROTATION_90);
		// Surface.ROTATION_90 is stored as 270, and the water starts over: the state is back to
		// NORMAL, and one frame later the surface sits 4 above the bottom.
		assertEquals(270, mDraw.mScreen.mScreenRotation);
		assertEquals(NORMAL, state());
		frames(1, -1);
		assertEquals(4, 1280 - this.<Float>get(mDraw, "mHorizonY", float.class), 0.01f);
	}

	@Test
	public void homeScreenScrollMovesTheIceCube() throws Throwable {
		start();
		rise();
		mEngine.onOffsetsChanged(0.5f, 0, 0.25f, 0, 0, 0);
		// With an offset step of 0.25, offset 0.75 puts the ice cube at x 50 and offset 0.25 puts
		// it at -50.
		mEngine.onOffsetsChanged(0.75f, 0, 0.25f, 0, 0, 0);
		frames(1, -1);
		assertEquals(50, this.<Float>get(mDraw, "mIceX", float.class), 0.01f);
		mEngine.onOffsetsChanged(0.25f, 0, 0.25f, 0, 0, 0);
		frames(1, -1);
		assertEquals(-50, this.<Float>get(mDraw, "mIceX", float.class), 0.01f);
	}

	@Test
	public void debugPropertiesSetTheConfig() throws Throwable {
		ShadowSystemProperties.override("debug.little.fix_secframe", "33");
		ShadowSystemProperties.override("debug.little.battery_life", "20");
		ShadowSystemProperties.override("debug.little.force_charge", "true");
		ShadowSystemProperties.override("debug.little.framerate", "true");
		start();
		ConfigLoader config = ConfigLoader.getInstance();
		assertEquals(33, config.fix_sec_per_frame);
		assertTrue(config.test_show_framerate);
		battery(80, 100, BatteryManager.BATTERY_STATUS_DISCHARGING);
		// battery_life 20 overrides the reported 80 percent.
		assertEquals(20, mDraw.mScreen.mBatteryLife);
		rise();
		// force_charge brings charging bubbles although the battery reports discharging.
		assertTrue(frames(1, 0) > 0);
	}
}
