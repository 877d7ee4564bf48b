package com.galnorel.livewallpaper.gl;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;

import javax.microedition.khronos.egl.EGLContext;

/**
 * Starts the wallpaper as the wallpaper framework does, on Robolectric, and lets it run for a few
 * seconds of wall-clock time. Not a test: run it with -Dtest=WallpaperStart.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperStart {
	@Test
	public void run() throws InterruptedException {
		ShadowLog.stream = System.out;
		// As a device has from boot: the sticky battery state and any debug.little.* property.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 70).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
		for (String name : System.getProperties().stringPropertyNames()) {
			if (name.startsWith("debug.little.")) {
				ShadowSystemProperties.override(name, System.getProperty(name));
			}
		}

		GLWaterPaperService service = Robolectric.setupService(GLWaterPaperService.class);
		WallpaperService.Engine engine = service.onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 720, 1280);
		engine.onVisibilityChanged(true);

		// The frame loop times itself by the wall clock, so the looper is idled by the time that
		// really passed.
		long last = System.currentTimeMillis();
		long end = last + 3000;
		while (last < end) {
			Thread.sleep(5);
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
		}

		engine.onVisibilityChanged(false);
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		engine.onDestroy();
		System.out.println("Frames shown: " + EGLContext.sFramesShown);
	}
}
