/*
 * Tests behaviour that depends on the phone rather than the server: how the answer to the
 * Bluetooth permission dialog maps to the plugin's result, and how door schedules are judged
 * against the clock. The permission test answers real dialog rounds through
 * Widgets.answerPermissions. The schedule tests seed a backend whose two doors differ only in the
 * end of their schedule's validity, and they also build Schedule objects directly.
 */
package com.siemens;

import static org.junit.Assert.*;

import android.Manifest;
import com.siemens.host.AppHost;
import com.siemens.host.RecordingShadowWebView;
import com.siemens.host.Widgets;
import com.siemens.samframework.model.mas.DayOfWeek;
import com.siemens.samframework.model.mas.Schedule;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** What the phone around the app decides: the permission dialog's answer, and the clock against door schedules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingShadowWebView.class)
public class PhoneSettingsTest {
    /**
     * The same raw message is posted for each dialog round.
     */
    private static final String PERMISSIONS = "{\"pluginId\":\"SAMCapacitor\",\"methodName\":\"checkAndRequestNecessaryPermissions\",\"options\":{}}";
    private AppHost host;

    @After
    public void stop() {
        if (host != null) host.stop();
    }

    private String askPermissions(Boolean answer) throws Exception {
        // The message is posted without waiting. The 100 ms settle lets the dialog open before it
        // is answered.
        String call = host.post(PERMISSIONS);
        host.settle(100);
        // answerPermissions returns the permissions the dialog asked for. All three Bluetooth
        // permissions must be requested, in this order, every time.
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT}, Widgets.answerPermissions(answer));
        return host.awaitReply(call, 20000);
    }

    @Test
    public void onlyGrantedPermissionsAnswerTrue() throws Exception {
        host = AppHost.start();
        // Only a true answer yields a true result. A false answer and a null answer both yield
        // false.
        assertTrue(askPermissions(false).contains("\"result\":false"));
        assertTrue(askPermissions(null).contains("\"result\":false"));
        assertTrue(askPermissions(true).contains("\"result\":true"));
    }

    @Test
    public void doorWhoseScheduleEndedIsNotAccessible() throws Exception {
        // This text covers the whole day on every weekday index 0 to 6. It ends at the validToUtc
        // key so that each door can append its own end value.
        String always = "\"startTime\":\"00:00:00\",\"endTime\":\"23:59:59\",\"daysOfWeek\":[0,1,2,3,4,5,6],"
                + "\"validFromUtc\":\"2020-01-01T00:00:00.000+0000\",\"endTimeOnNextDay\":false,\"validToUtc\":";
        // The backend data is given inline. The two doors are the same except for validToUtc, one
        // in the past and one far ahead.
        host = AppHost.startWithBackend("{\"tenants\":[{\"tenantId\":\"t\",\"tenantName\":\"Offices\"}],\"doors\":["
                + "{\"lockId\":\"ended\",\"doorName\":\"Old lab\",\"tenantId\":\"t\",\"lockVendor\":1,\"schedules\":[{" + always + "\"2021-01-01T00:00:00.000+0000\"}]},"
                + "{\"lockId\":\"open\",\"doorName\":\"Lobby\",\"tenantId\":\"t\",\"lockVendor\":1,\"schedules\":[{" + always + "\"2099-01-01T00:00:00.000+0000\"}]}],"
                + "\"users\":[{\"username\":\"alice@example.com\",\"doors\":[\"ended\",\"open\"],\"identities\":[{\"identityId\":1,\"tenantId\":\"t\","
                + "\"firstName\":\"Alice\",\"lastName\":\"Adams\",\"isServiceEngineer\":false}],\"keys\":{}}],\"appVersions\":[],"
                + "\"oauth\":{\"accessTokenLifetimeSeconds\":3600,\"clients\":[],\"accessTokens\":[{\"token\":\"alice-token\","
                + "\"username\":\"alice@example.com\",\"expiresAt\":\"2030-01-01T00:00:00Z\"}],\"refreshTokens\":[]}}");
        host.sam("configureWithOAuthTokenInfo", "{\"token\":\"alice-token\",\"username\":\"alice@example.com\",\"expiry\":\"2030-01-01T00:00:00.000+0000\"}");
        JSONArray doors = null;
        // The settle sits in the update clause, so it runs after each empty try, up to 50 times.
        for (int i = 0; i < 50 && doors == null; i++, host.settle(100)) {
            doors = host.sam("synchronizeData", "{}").getJSONObject("data").getJSONObject("result").optJSONArray("doors");
        }
        JSONObject accessible = new JSONObject();
        // optBoolean defaults to true, so a door without an accessible field counts as accessible.
        // Only the ended door may be marked false.
        for (int i = 0; i < doors.length(); i++) accessible.put(doors.getJSONObject(i).getString("lockId"), doors.getJSONObject(i).optBoolean("accessible", true));
        assertEquals("{\"ended\":false,\"open\":true}", accessible.toString());
    }

    @Test
    public void overnightScheduleHoldsAfterMidnightAndScheduleDaysCompareExactly() {
        List<DayOfWeek> week = List.of(DayOfWeek.values());
        // Both schedules share the same from and to values, so only their times and days differ.
        Date from = new Date(0), to = new Date(4102444800000L);
        // The calendar is 02:00 local time today; seconds and milliseconds keep their current
        // values.
        Calendar twoAm = Calendar.getInstance();
        twoAm.set(Calendar.HOUR_OF_DAY, 2);
        twoAm.set(Calendar.MINUTE, 0);
        // The window runs from 22:00 to 06:00 with the last flag false. 02:00 comes after
        // midnight, so it falls in the part that spills into the next day.
        assertTrue(new Schedule("22:00:00", "06:00:00", week, from, to, false).isActiveAtDate(twoAm.getTime()));
        // subList(1, 6) takes indexes 1 to 5, so this schedule has five of the seven days. The two
        // schedules differ only in their days, so the inequality shows that days are compared.
        Schedule weekdays = new Schedule("07:00:00", "19:00:00", week.subList(1, 6), from, to, false);
        assertNotEquals(weekdays, new Schedule("07:00:00", "19:00:00", week, from, to, false));
    }
}
