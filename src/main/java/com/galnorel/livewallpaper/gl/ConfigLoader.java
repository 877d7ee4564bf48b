/*
 * Holds rendering and debug settings in a lazily created singleton. loadConfig reads the bitmap
 * sample size from resources, and the frame timing and test overrides from system properties.
 * loadSettings reads the rotation preference. The field defaults stay in effect until these
 * methods run.
 */
package com.galnorel.livewallpaper.gl;

import android.content.Context;
import android.os.SystemProperties;
import android.util.Log;

import com.galnorel.livewallpaper.R;

public class ConfigLoader {

	private static ConfigLoader sConfigLoader = null;
	int bitmap_sample_size = 1;

	public int fix_sec_per_frame = 50;
	public int test_default_battery = -1;
	public boolean test_force_charge = false;
	public boolean test_show_framerate = false;
	public boolean enable_rotation = true;

	public static ConfigLoader getInstance() {
		if (sConfigLoader == null) {
			sConfigLoader = new ConfigLoader();
		}

		return sConfigLoader;
	}

	public void loadConfig(Context context) {
		Log.v("ConfigLoader", "density=" + context.getResources().getDisplayMetrics().density);
		Log.v("ConfigLoader", "dpi=" + context.getResources().getDisplayMetrics().densityDpi);
		bitmap_sample_size = context.getResources().getInteger(R.integer.bitmap_sample_size);

		// Each property falls back to the same default as its field when unset, so a device
		// without these debug properties keeps 50, -1 and false.
		this.fix_sec_per_frame = (int) SystemProperties.getLong("debug.little.fix_secframe", 50);
		this.test_default_battery = (int) SystemProperties.getLong("debug.little.battery_life", -1);
		this.test_force_charge = SystemProperties.getBoolean("debug.little.force_charge", false);
		this.test_show_framerate = SystemProperties.getBoolean("debug.little.framerate", false);

	}

	public void loadSettings(Context context) {

		enable_rotation = MyWaterSettings.isEnableRotation(context);
	}

}
