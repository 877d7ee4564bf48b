package com.galnorel.livewallpaper.gl;

import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Opens the settings screen as the wallpaper picker does, on Robolectric, and prints what it
 * holds. Not a test: run it with -Dtest=SettingsStart.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsStart {
	@Test
	public void run() {
		MyWaterSettings settings = Robolectric.buildActivity(MyWaterSettings.class).setup().get();
		PreferenceScreen screen = settings.getPreferenceScreen();
		System.out.println(settings.getTitle());
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			Preference pref = screen.getPreference(i);
			String state = (pref instanceof CheckBoxPreference) ? " [" + (((CheckBoxPreference) pref).isChecked() ? "x" : " ") + "]" : "";
			System.out.println(pref.getKey() + ": " + pref.getTitle() + state);
		}
	}
}
