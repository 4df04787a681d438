/*
 * Runs the app under Robolectric as a JUnit test and turns standard input into a session. Each
 * input line must be a JSON object. A line with a "host" key is handled by hostAction, which may
 * hand back a new AppHost after a restart. Any other line is posted to the bridge, and the loop
 * waits for the matching reply. After each line the app settles, and the new scripts and the
 * activities started for other apps are printed to OUT.
 */
package com.siemens.host;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the app under Robolectric from MainActivity, then reads lines from standard input
 * (messages as the web layer posts them to the bridge, or host actions: {"host": ...}) and prints every
 * reply and window event, and each activity the app starts for another app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingShadowWebView.class, Neon.BluetoothStack.class})
public class Start {
    static final PrintStream OUT = System.out;

    public static void main(String[] args) {
        // Exit status is 0 only when the JUnit run succeeds, so a crash inside run() gives 1.
        System.exit(new JUnitCore().run(Request.aClass(Start.class)).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Robolectric's log goes to standard error, which keeps standard output for replies,
        // events and host lines.
        ShadowLog.stream = System.err;
        AppHost host = AppHost.start();
        OUT.println("app started; type messages, one per line");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // The session ends at the end of input; blank lines are skipped and print nothing.
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            try {
                // A line that is not a JSON object throws here; the catch prints an "error:" line
                // and the loop goes on.
                JSONObject message = new JSONObject(line);
                if (message.has("host")) {
                    // The result is reassigned because "restart" hands back a different AppHost.
                    host = hostAction(host, message);
                } else {
                    // a reply that waits for the person is not waited for once the app shows its screen
                    int screens = Widgets.screensWaiting();
                    // The own-screen count is taken before posting; the wait then ends on a reply,
                    // on a change in that count, or after 30 s.
                    String callbackId = host.post(line);
                    long end = System.currentTimeMillis() + 30000;
                    String reply = null;
                    // Polls in 100 ms steps. If posting starts the permission screen,
                    // screensWaiting goes from 0 to 1 and the wait stops with no reply; a later
                    // {"host":"permissions"} line answers it.
                    while (reply == null && Widgets.screensWaiting() == screens && System.currentTimeMillis() < end) {
                        reply = host.awaitReply(callbackId, 100);
                    }
                }
                // Settling runs for both kinds of line, so scripts from follow-up work are printed
                // too.
                host.settle(500);
            } catch (Exception e) {
                OUT.println("error: " + e);
            }
            // This sits outside the try, so news is printed even after an error line.
            printNews(host);
        }
        // let what is still under way reach the web layer before the app stops
        host.settle(1000);
        printNews(host);
    }

    /** The replies and window events since the last line, and each activity the app started for another app. */
    private static void printNews(AppHost host) {
        for (String s : host.newScripts()) OUT.println(s);
        // startedForOtherApps removes the intents it returns, so each one is printed once.
        for (Intent intent : Widgets.startedForOtherApps()) {
            StringBuilder extras = new StringBuilder();
            Bundle bundle = intent.getExtras();
            // An intent without extras prints no key=value pairs.
            for (String key : bundle == null ? Collections.<String>emptySet() : bundle.keySet()) {
                Object value = bundle.get(key);
                // Array extras print element by element, so a String[] of one address shows as
                // [address] rather than an array identity string.
                extras.append(" ").append(key).append("=").append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
            }
            OUT.println("host: started " + intent.getAction() + " data=" + intent.getData() + " type=" + intent.getType() + extras);
        }
    }

    /** What a person does with the phone, e.g. {"host":"danalock","serial":"da-1","address":"DA:..","keys":[..]}. */
    private static AppHost hostAction(AppHost host, JSONObject action) throws Exception {
        switch (action.getString("host")) {
            case "danalock": {
                // "keys" is optional here and gives an empty array when absent; rssi defaults to
                // -60, and locked and enrolled default to true.
                JSONArray keys = action.optJSONArray("keys");
                String[] keyJsons = new String[keys == null ? 0 : keys.length()];
                for (int i = 0; i < keyJsons.length; i++) keyJsons[i] = keys.getString(i);
                Locks.danalock(action.getString("serial"), action.getString("address"), action.optInt("rssi", -60),
                        action.optBoolean("locked", true), action.optBoolean("enrolled", true), keyJsons);
                break;
            }
            case "salto": {
                // Unlike danalock, "keys" is required: getJSONArray throws when it is absent,
                // which ends in an error line.
                JSONArray keys = action.getJSONArray("keys");
                String[] keyStrings = new String[keys.length()];
                for (int i = 0; i < keyStrings.length; i++) keyStrings[i] = keys.getString(i);
                Locks.salto(action.optBoolean("nebula"), action.getString("address"), action.optInt("rssi", -60), keyStrings);
                break;
            }
            case "outOfRange": Locks.clear(); break;
            case "locks": for (String lock : Locks.describe()) OUT.println("host: " + lock); break;
            case "placeWidget": OUT.println("host: widget " + Widgets.place(action.getString("provider"))); break;
            case "configureWidget": {
                // "checks" may be absent; a missing "choice" becomes null, which makes configure
                // press cancel.
                JSONArray checks = action.optJSONArray("checks");
                String[] names = new String[checks == null ? 0 : checks.length()];
                for (int i = 0; i < names.length; i++) names[i] = checks.getString(i);
                OUT.println("host: configured " + Widgets.configure(action.getInt("id"), action.optString("choice", null), names));
                break;
            }
            case "showWidget": OUT.println("host: " + Widgets.describe(action.getInt("id"))); break;
            case "tapWidget": {
                ActivityController<Activity> screen = Widgets.tap(action.getInt("id"), action.getString("view"));
                // Waits up to 40 s for the screen to finish. "nothing shown" covers both a screen
                // that did not close in time and one that showed no new toast.
                String shown = screen == null ? null : Widgets.awaitClose(screen, 40000);
                OUT.println("host: " + (screen == null ? "nothing started" : shown == null ? "nothing shown" : "shown: " + shown));
                break;
            }
            case "permissions": {
                // has() is checked first so that an absent "granted" passes null (dismissed)
                // instead of making getBoolean throw.
                String[] asked = Widgets.answerPermissions(action.has("granted") ? action.getBoolean("granted") : null);
                OUT.println("host: " + (asked.length == 0 ? "nothing asked" : "asked " + String.join(",", asked)));
                break;
            }
            case "nightMode": {
                Widgets.nightMode(host, action.getBoolean("on"));
                // Reads force dark back from the bridge's WebView settings after the change; any
                // value other than ON or OFF prints as auto.
                int dark = host.controller.get().getBridge().getWebView().getSettings().getForceDark();
                OUT.println("host: WebView force dark " + (dark == WebSettings.FORCE_DARK_ON ? "on" : dark == WebSettings.FORCE_DARK_OFF ? "off" : "auto"));
                break;
            }
            case "screenLock": AppHost.lockScreen(action.getBoolean("on")); break;
            case "backgroundSync":
                OUT.println("host: background job " + (host.runPendingJob(11, 60000) ? "finished" : "not finished in 60 s"));
                break;
            case "reader": {
                JSONArray ids = action.getJSONArray("lcProjectIds");
                long[] projects = new long[ids.length()];
                for (int i = 0; i < projects.length; i++) projects[i] = ids.getLong(i);
                OUT.println("host: reader read " + Neon.bringReaderNear(projects));
                break;
            }
            case "pause": AppHost.setForeground(false); host.controller.pause().stop(); break;
            case "resume": AppHost.setForeground(true); host.controller.start().resume(); break;
            // Returns at once, so a restart prints no "done" line, and the caller keeps the new
            // host.
            case "restart": return host.restart();
            // There is no break, but default is the last case, so an unknown action still prints
            // its "done" line.
            default: OUT.println("host: unknown action " + action.getString("host"));
        }
        OUT.println("host: " + action.getString("host") + " done");
        return host;
    }
}
