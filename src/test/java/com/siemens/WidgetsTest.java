/*
 * Tests the home-screen widgets as the phone would use them: placed with Widgets.place, configured
 * through their configuration screens, described as view lines, and tapped to launch an activity
 * whose intent or final text is checked. DATA seeds a user with four doors, of which only the
 * first has a key, plus a key for one door system in tenant-a and one virtual-card file in
 * tenant-b. login() signs in and syncs before most tests. The favourites widget reads its rows
 * from the stored SAM_APP_STATE_SURVIVING_LOGOUT item, and MainActivity.updateAllWidgets is called
 * to redraw widgets after that item changes.
 */
package com.siemens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.os.Bundle;
import android.widget.TextView;
import com.siemens.host.AppHost;
import com.siemens.host.Locks;
import com.siemens.host.Neon;
import com.siemens.host.RecordingShadowWebView;
import com.siemens.host.Widgets;
import com.welviro.dmi.DmiLockStandIn;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The home-screen widgets: placed, configured and tapped as on the phone, after Alice's login and sync. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingShadowWebView.class, Neon.BluetoothStack.class})
public class WidgetsTest {
    private static final String KEY = "{\\\"serial_number\\\":\\\"DA:00:00:00:00:01\\\",\\\"advertisement_key\\\":\\\"00112233445566778899aabbccddeeff\\\","
            + "\\\"login_token\\\":\\\"a1b2c3d4\\\"}";
    private static final String DATA = "{\"tenants\":[{\"tenantId\":\"tenant-a\",\"tenantName\":\"Example Offices\",\"appUsageMode\":\"UseAppSettings\"},"
            + "{\"tenantId\":\"tenant-b\",\"tenantName\":\"Example Labs\",\"appUsageMode\":\"OnExplicitRequest\"}],"
            + "\"doors\":[{\"lockId\":\"DA:00:00:00:00:01\",\"doorName\":\"Main entrance\",\"tenantId\":\"tenant-a\",\"lockVendor\":2,\"schedules\":[]},"
            + "{\"lockId\":\"DA:00:00:00:00:02\",\"doorName\":\"Side door\",\"tenantId\":\"tenant-a\",\"lockVendor\":2,\"schedules\":[]},"
            + "{\"lockId\":\"salto-door-1\",\"doorName\":\"Meeting room\",\"tenantId\":\"tenant-a\",\"lockVendor\":1,\"schedules\":[]},"
            + "{\"lockId\":\"salto-door-2\",\"doorName\":\"Workshop\",\"tenantId\":\"tenant-a\",\"lockVendor\":1,\"schedules\":[]}],"
            + "\"users\":[{\"username\":\"alice@example.com\",\"doors\":[\"DA:00:00:00:00:01\",\"DA:00:00:00:00:02\",\"salto-door-1\",\"salto-door-2\"],\"identities\":["
            + "{\"identityId\":11,\"tenantId\":\"tenant-a\",\"firstName\":\"Alice\",\"lastName\":\"Adams\",\"isServiceEngineer\":false},"
            + "{\"identityId\":12,\"tenantId\":\"tenant-b\",\"firstName\":\"Alice\",\"lastName\":\"Adams\",\"isServiceEngineer\":false}],"
            + "\"keys\":{\"Telmerex\":{\"HasVFlag\":true,\"Keys\":[{\"TenantId\":\"tenant-b\",\"Key\":\"vc-2\",\"SubProjectId\":202}]},"
            + "\"Danalock\":{\"Keys\":[{\"Id\":\"dk-1\",\"LockId\":\"DA:00:00:00:00:01\",\"Key\":\"" + KEY + "\"}]},"
            + "\"SaltoSpace\":{\"Keys\":[{\"Id\":\"sk-1\",\"Key\":\"U0FMVE8tU1BBQ0UtS0VZLUFMSUNF\",\"OfficeMode\":0,\"TenantId\":\"tenant-a\",\"InstallationId\":\"inst-1\"}]}}}],"
            + "\"appVersions\":[{\"appId\":\"sisuite-ma-android\",\"version\":\"1.17.1\",\"endOfLife\":\"2030-12-31T00:00:00.000+0000\"}],"
            + "\"telmerex\":{\"techUser\":\"sam-mobile-tech\",\"techPassword\":\"sam-mobile-tech-pw\",\"mobileAppId\":\"4711\"},"
            + "\"oauth\":{\"accessTokenLifetimeSeconds\":3600,\"clients\":[],"
            + "\"accessTokens\":[{\"token\":\"alice-token\",\"username\":\"alice@example.com\",\"expiresAt\":\"2030-01-01T00:00:00Z\"}],\"refreshTokens\":[]}}";
    // Set by login() or by a test directly; stopped after each test if set.
    private AppHost host;

    @After
    public void stop() {
        if (host != null) host.stop();
    }

    private void login() throws Exception {
        // configureSDK is not called here before signing in.
        host = AppHost.startWithBackend(DATA);
        host.sam("configureWithOAuthTokenInfo", "{\"token\":\"alice-token\",\"username\":\"alice@example.com\","
                + "\"expiry\":\"2030-01-01T00:00:00.000+0000\"}");
        // Each loop condition runs a sync, and the loop ends as soon as the result has doors,
        // after at most 50 tries.
        for (int i = 0; i < 50 && !host.sam("synchronizeData", "{}").getJSONObject("data").getJSONObject("result").has("doors"); i++) {
            host.settle(100);
        }
    }

    @Test
    public void beforeLoginEachWidgetShowsTheOpenAppPrompt() throws Exception {
        host = AppHost.startWithBackend(DATA);
        // Before login, each of the four providers shows the same single prompt line.
        for (String provider : new String[] {"FavoritesWidget", "DanalockWidgetProvider", "SALTOWidget", "TelmerexWidget"}) {
            assertEquals(provider, "open_app_once=Open the app once to sign in", Widgets.describe(Widgets.place(provider)));
        }
    }

    @Test
    public void configuredDanalockWidgetLocksTheLockInRange() throws Exception {
        login();
        DmiLockStandIn lock = Locks.danalock("DA:00:00:00:00:01", "DA:00:00:00:00:01", -50, false, KEY.replace("\\", ""));
        int id = Widgets.place("DanalockWidgetProvider");
        // Before configuration the widget shows only its title, "-".
        assertEquals("danalock_widget\ndanalock_widget_title=-", Widgets.describe(id));

        assertEquals(Activity.RESULT_OK, Widgets.configure(id, "Main entrance"));
        // Configuring with a door name sets the title and adds the lock and unlock buttons.
        assertEquals("danalock_widget\ndanalock_widget_title=Main entrance\nlock_button*\nunlock_button*", Widgets.describe(id));
        // A second widget, for a door out of range, keeps its buttons to itself.
        Widgets.configure(Widgets.place("DanalockWidgetProvider"), "Side door");

        // tap() returns the controller of the launched activity. Its text shows Working… at first,
        // and awaitClose returns the final text, Success.
        ActivityController<Activity> screen = Widgets.tap(id, "lock_button");
        assertEquals("Working…", ((TextView) screen.get().findViewById(R.id.textView)).getText().toString());
        assertEquals("Success", Widgets.awaitClose(screen, 30000));
        assertTrue(lock.isLocked());
    }

    @Test
    public void nearestLockWithNoLockInRangeEndsInError() throws Exception {
        login();
        int id = Widgets.place("DanalockWidgetProvider");
        Widgets.configure(id, "Nearest lock", "show_toggle_button");
        assertTrue(Widgets.describe(id), Widgets.describe(id).contains("danalock_widget_title=Nearest lock\nlock_button*\nunlock_button*\ntoggle_button*"));
        assertEquals("Error", Widgets.awaitClose(Widgets.tap(id, "toggle_button"), 30000));
    }

    @Test
    public void favoritesShowTheFavouriteDoorsAndEachButtonKeepsItsDoor() throws Exception {
        login();
        // State that holds only a language gives the favourites widget no rows, just its title.
        host.sam("setItem", "{\"key\":\"SAM_APP_STATE_SURVIVING_LOGOUT\",\"value\":\"{\\\"language\\\":\\\"en\\\"}\",\"survivesLogout\":true}");
        int favorites = Widgets.place("FavoritesWidget");
        assertEquals("favorites_widget\nfavorites_title=Favorites", Widgets.describe(favorites));
        // An empty state string, once the widgets are redrawn, still leaves only the title.
        host.sam("setItem", "{\"key\":\"SAM_APP_STATE_SURVIVING_LOGOUT\",\"value\":\"\",\"survivesLogout\":true}");
        MainActivity.updateAllWidgets(host.controller.get());
        assertEquals("favorites_widget\nfavorites_title=Favorites", Widgets.describe(favorites));

        // salto-door-1 is listed first in the favourites map, yet the expected rows put Main
        // entrance first. This follows the order of the backend's door list.
        host.sam("setItem", "{\"key\":\"SAM_APP_STATE_SURVIVING_LOGOUT\",\"value\":\"{\\\"favorites\\\":"
                + "{\\\"salto-door-1\\\":true,\\\"DA:00:00:00:00:01\\\":true}}\",\"survivesLogout\":true}");
        // A Danalock widget is placed and configured between the changes. The favourites
        // description below shows it does not add to the favourites rows.
        int danalock = Widgets.place("DanalockWidgetProvider");
        MainActivity.updateAllWidgets(host.controller.get());
        Widgets.configure(danalock, "Main entrance", "show_toggle_button");
        assertEquals("favorites_widget\nfavorites_title=Favorites\nfav1\nfavorite_1_title=Main entrance\nlock_fav1_button*\nunlock_fav1_button*"
                + "\nfav2\nfavorite_2_title=Meeting room\nlock_fav2_button*\nunlock_fav2_button*", Widgets.describe(favorites));

        ActivityController<Activity> screen = Widgets.tap(favorites, "lock_fav2_button");
        // Tapping the second row's lock button must launch with that row's own door, so each row's
        // buttons carry their own lock id.
        assertEquals("lock_door salto-door-1", screen.getIntent().getStringExtra("lockAction") + " " + screen.getIntent().getStringExtra("lockId"));

        // Four favourites fill four rows, and a resize on the home screen keeps them.
        host.sam("setItem", "{\"key\":\"SAM_APP_STATE_SURVIVING_LOGOUT\",\"value\":\"{\\\"favorites\\\":{\\\"salto-door-1\\\":true,"
                + "\\\"salto-door-2\\\":true,\\\"DA:00:00:00:00:01\\\":true,\\\"DA:00:00:00:00:02\\\":true}}\",\"survivesLogout\":true}");
        MainActivity.updateAllWidgets(host.controller.get());
        String four = Widgets.describe(favorites);
        assertTrue(four, four.endsWith("\nfav4\nfavorite_4_title=Workshop\nlock_fav4_button*\nunlock_fav4_button*"));
        AppWidgetManager manager = AppWidgetManager.getInstance(host.controller.get());
        // The options change uses an empty Bundle. After the view is rebuilt as on rotation, the
        // description must be identical to the four-row one.
        new FavoritesWidget().onAppWidgetOptionsChanged(host.controller.get(), manager, favorites, new Bundle());
        shadowOf(manager).reconstructWidgetViewAsIfPhoneWasRotated(favorites);
        assertEquals(four, Widgets.describe(favorites));
    }

    @Test
    public void saltoWidgetPresentsTheConfiguredTenantsCard() throws Exception {
        login();
        int salto = Widgets.place("SALTOWidget");
        // Configuring with the tenant's name and the office mode switch decides the lockAction and
        // the tenant id in the tap intent below.
        assertEquals(Activity.RESULT_OK, Widgets.configure(salto, "Example Offices", "office_mode_switch"));
        // A second widget of another kind is placed, and the first widget's description must stay
        // the same.
        Widgets.place("TelmerexWidget");
        assertEquals("salto_widget_main*\nsalto_main_image\nsalto_widget_title=SALTO\nsalto_widget_usage_description=Tap to open"
                + "\nsalto_configuration_text=Example Offices", Widgets.describe(salto));

        ActivityController<Activity> screen = Widgets.tap(salto, "salto_widget_main");
        assertEquals("unlock_salto_width_office_mode tenant-a space", screen.getIntent().getStringExtra("lockAction") + " "
                + screen.getIntent().getStringExtra("lockId") + " " + screen.getIntent().getStringExtra("systemType"));
    }

    @Test
    public void telmerexWidgetOpensTheNeonFilesForItsWindow() throws Exception {
        login();
        // The test waits up to 150 × 100 ms, 15 s, for the status to list any files.
        for (int i = 0; i < 150 && status().optJSONObject("telmerexActivatedNeonFiles") == null; i++) host.settle(100);
        int id = Widgets.place("TelmerexWidget");
        // File 202 belongs to an explicit-request tenant, so no reader gets it before the tap.
        assertTrue(Neon.bringReaderNear(202).isEmpty());

        ActivityController<Activity> screen = Widgets.tap(id, "telmerex_widget");
        // After the tap and a 300 ms settle, one file is readable. Once the screen has closed,
        // none is.
        host.settle(300);
        assertEquals(1, Neon.bringReaderNear(202).size());
        Widgets.awaitClose(screen, 10000);
        assertTrue(screen.get().isFinishing());
        assertTrue(Neon.bringReaderNear(202).isEmpty());
    }

    private JSONObject status() throws Exception {
        // The result is a JSON string inside the reply and has to be parsed again.
        return new JSONObject(host.sam("requestCurrentState", "{}").getJSONObject("data").getString("result"));
    }
}
