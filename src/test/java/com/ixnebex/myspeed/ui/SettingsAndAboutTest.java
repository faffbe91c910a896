/*
 * Checks that the settings screen, opened from the home menu, writes the preferences the app reads
 * back through Utils. Also checks that the about screen, opened by the home screen's about image,
 * shows the app title and version text. Each test starts the harness on an LTE mobile connection
 * and closes it afterwards.
 */
package com.ixnebex.myspeed.ui;

import static com.ixnebex.myspeed.AppHarness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.SwitchPreference;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.ixnebex.myspeed.AppHarness;
import com.ixnebex.myspeed.R;
import com.ixnebex.myspeed.common.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndAboutTest {

    @Before
    public void setUp() throws Exception {
        AppHarness.start();
        AppHarness.onMobile("Jio", TelephonyManager.NETWORK_TYPE_LTE);
    }

    @After
    public void tearDown() {
        AppHarness.close();
    }

    /**
     * findPreference on a PreferenceActivity is deprecated, hence the suppression. Each read below
     * uses a default that differs from the value set, so an edit that is not stored returns the
     * default and fails the test.
     */
    @Test
    @SuppressWarnings("deprecation")
    public void settingsEditTheValuesTheAppReads() {
        MainActivity home = AppHarness.startApp();
        shadowOf(home).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = AppHarness.open(SettingsActivity.class, shadowOf(home).getNextStartedActivity());

        ListPreference upload = (ListPreference) settings.findPreference("switch_upload");
        // The upload choice starts at 2 before any edit.
        assertEquals("2", upload.getValue());
        upload.setValue("0");
        ((ListPreference) settings.findPreference("language")).setValue("hi");
        ((ListPreference) settings.findPreference("list_freq")).setValue("24");
        ((SwitchPreference) settings.findPreference("switch_deep_sleep")).setChecked(false);

        // ListPreference keeps its value as text, yet this preference reads back here as the int
        // 0.
        assertEquals(0, Utils.getIntPref(app(), "switch_upload", 2));
        assertEquals("hi", Utils.getStringPref(app(), "language", "en"));
        assertEquals("24", Utils.getStringPref(app(), "list_freq", "0"));
        assertFalse(Utils.getBooleanPref(app(), "switch_deep_sleep", true));
    }

    @Test
    public void aboutShowsTheAppAndItsVersion() {
        MainActivity home = AppHarness.startApp();
        // Tapping the about image starts the about screen, which Robolectric records and the test
        // then opens.
        home.findViewById(R.id.img_about).performClick();
        Intent about = shadowOf(home).getNextStartedActivity();
        ActivityAbout screen = AppHarness.open(ActivityAbout.class, about);

        assertEquals("MySpeed", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        assertEquals("Version: 1.0", ((TextView) screen.findViewById(R.id.version)).getText().toString());
    }
}
