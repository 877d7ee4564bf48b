/*
 * Opens the settings activity on Robolectric and checks two things. Switching the rotate checkbox
 * must change enable_rotation in the shared ConfigLoader while an engine exists. The about entry
 * must open a dialog that shows the app's title and version.
 */
package com.galnorel.livewallpaper.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.service.wallpaper.WallpaperService;
import android.widget.TextView;

import com.galnorel.livewallpaper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MyWaterSettingsTest {
	@Test
	public void rotateCheckboxReachesTheRunningEngine() {
		// The engine is created before the settings activity and destroyed at the end, so it is
		// live while the checkbox changes.
		WallpaperService.Engine engine = Robolectric.setupService(GLWaterPaperService.class).onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		MyWaterSettings settings = Robolectric.buildActivity(MyWaterSettings.class).setup().get();
		CheckBoxPreference rotate = (CheckBoxPreference) settings.findPreference("rotate");
		assertTrue(rotate.isChecked());
		assertTrue(ConfigLoader.getInstance().enable_rotation);

		rotate.setChecked(false);
		assertFalse(ConfigLoader.getInstance().enable_rotation);
		rotate.setChecked(true);
		assertTrue(ConfigLoader.getInstance().enable_rotation);
		engine.onDestroy();
	}

	@Test
	public void aboutShowsTheAppNameAndVersion() {
		MyWaterSettings settings = Robolectric.buildActivity(MyWaterSettings.class).setup().get();
		Preference about = settings.findPreference("about");
		// Calls the click listener directly, as a tap on the entry would.
		about.getOnPreferenceClickListener().onPreferenceClick(about);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Water Wallpaper", shadowOf(dialog).getTitle().toString());
		// The version text is read from the view with id version inside the dialog's own layout.
		assertEquals("Version 1.0.1", ((TextView) dialog.findViewById(R.id.version)).getText().toString());
	}
}
