/*
 * Settings screen that loads its preferences from an XML resource and opens an About dialog
 * showing the app version. isEnableRotation lets other code read the rotation switch, defaulting
 * to enabled when no context or preferences are available.
 */
package com.galnorel.livewallpaper.gl;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.galnorel.livewallpaper.R;

public class MyWaterSettings extends PreferenceActivity {
    static String KEY_ENABLE_ROTATION = "rotate";
    static String KEY_ABOUT = "about";

    static int DIALOG_ABOUT = 1;

    /**
     * Returns true unless the stored "rotate" preference is false; a null context also gives true.
     */
    public static boolean isEnableRotation(Context ctx) {
        boolean enable = true;
        if (ctx != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
            if (sp != null) {
                enable = sp.getBoolean(KEY_ENABLE_ROTATION, true);
            }
        }
        return enable;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        getActionBar().setDisplayShowHomeEnabled(false);
        addPreferencesFromResource(R.xml.mywater_settings);
        // The About entry handles its own click and opens the dialog through the activity's
        // managed dialog calls, which end in onCreateDialog.
        Preference pref_about = findPreference(KEY_ABOUT);
        pref_about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showDialog(DIALOG_ABOUT);
                return true;
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == DIALOG_ABOUT) {
            View about_view = View.inflate(this, R.layout.about, null);

            StringBuilder versionText = new StringBuilder(getString(R.string.version)).append(" ");
            // Reads versionName from this package's info; any exception falls back to a fixed
            // version string.
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo("com.galnorel.livewallpaper",
                        PackageManager.GET_SIGNATURES);
                versionText.append(packageInfo.versionName);
            } catch (Exception e) {
                versionText.append("1.0.1");
            }
            ((TextView) about_view.findViewById(R.id.version)).setText(versionText.toString());

            // The OK button has no listener, so pressing it just closes the dialog.
            dialog = new AlertDialog.Builder(MyWaterSettings.this)
                    .setTitle(R.string.app_name)
                    .setView(about_view)
                    .setPositiveButton(android.R.string.yes, null)
                    .create();
        }
        return dialog;
    }
}
