/*
 * Checks that the web view's force-dark setting tracks the system night mode, both when it
 * switches while running and when the app starts in night mode.
 */
package com.siemens;

import static org.junit.Assert.assertEquals;

import android.webkit.WebSettings;
import androidx.webkit.WebSettingsCompat;
import com.siemens.host.AppHost;
import com.siemens.host.RecordingShadowWebView;
import com.siemens.host.Widgets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingShadowWebView.class)
public class DarkModeTest {

    /**
     * Reads the settings of the web view behind the running activity's bridge.
     */
    private static WebSettings settings(AppHost host) {
        return host.controller.get().getBridge().getWebView().getSettings();
    }

    @Test
    public void webViewDarkSettingFollowsTheSystemNightMode() {
        AppHost host = AppHost.start();
        WebSettings settings = settings(host);
        // Switching back and forth checks that both directions of the change are applied to the
        // same settings.
        Widgets.nightMode(host, true);
        assertEquals(WebSettingsCompat.FORCE_DARK_ON, settings.getForceDark());
        Widgets.nightMode(host, false);
        assertEquals(WebSettingsCompat.FORCE_DARK_OFF, settings.getForceDark());
    }

    @Test
    @Config(qualifiers = "night")
    public void startsDarkInNightMode() {
        assertEquals(WebSettingsCompat.FORCE_DARK_ON, settings(AppHost.start()).getForceDark());
    }
}
