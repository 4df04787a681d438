package com.siemens.host;

import android.app.Activity;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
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
 * reply and window event.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingShadowWebView.class, Neon.BluetoothStack.class})
public class Start {
    static final PrintStream OUT = System.out;

    public static void main(String[] args) {
        System.exit(new JUnitCore().run(Request.aClass(Start.class)).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.err;
        AppHost host = AppHost.start();
        OUT.println("app started; type messages, one per line");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            try {
                JSONObject message = new JSONObject(line);
                if (message.has("host")) {
                    host = hostAction(host, message);
                } else {
                    host.awaitReply(host.post(line), 30000);
                }
                host.settle(500);
            } catch (Exception e) {
                OUT.println("error: " + e);
            }
            for (String s : host.newScripts()) OUT.println(s);
        }
        // let what is still under way reach the web layer before the app stops
        host.settle(1000);
        for (String s : host.newScripts()) OUT.println(s);
    }

    /** What a person does with the phone, e.g. {"host":"danalock","serial":"da-1","address":"DA:..","keys":[..]}. */
    private static AppHost hostAction(AppHost host, JSONObject action) throws Exception {
        switch (action.getString("host")) {
            case "danalock": {
                JSONArray keys = action.optJSONArray("keys");
                String[] keyJsons = new String[keys == null ? 0 : keys.length()];
                for (int i = 0; i < keyJsons.length; i++) keyJsons[i] = keys.getString(i);
                Locks.danalock(action.getString("serial"), action.getString("address"), action.optInt("rssi", -60),
                        action.optBoolean("locked", true), keyJsons);
                break;
            }
            case "salto": {
                JSONArray keys = action.getJSONArray("keys");
                String[] keyStrings = new String[keys.length()];
                for (int i = 0; i < keyStrings.length; i++) keyStrings[i] = keys.getString(i);
                Locks.salto(action.optBoolean("nebula"), action.getString("address"), action.optInt("rssi", -60), keyStrings);
                break;
            }
            case "outOfRange": Locks.clear(); break;
            case "placeWidget": OUT.println("host: widget " + Widgets.place(action.getString("provider"))); break;
            case "configureWidget": {
                JSONArray checks = action.optJSONArray("checks");
                String[] names = new String[checks == null ? 0 : checks.length()];
                for (int i = 0; i < names.length; i++) names[i] = checks.getString(i);
                OUT.println("host: configured " + Widgets.configure(action.getInt("id"), action.optString("choice", null), names));
                break;
            }
            case "showWidget": OUT.println("host: " + Widgets.describe(action.getInt("id"))); break;
            case "tapWidget": {
                ActivityController<Activity> screen = Widgets.tap(action.getInt("id"), action.getString("view"));
                OUT.println("host: " + (screen == null ? "nothing started" : "shown: " + Widgets.awaitClose(screen, 40000)));
                break;
            }
            case "permissions":
                OUT.println("host: asked " + String.join(",", Widgets.answerPermissions(action.has("granted") ? action.getBoolean("granted") : null)));
                break;
            case "nightMode": Widgets.nightMode(host, action.getBoolean("on")); break;
            case "reader": {
                JSONArray ids = action.getJSONArray("lcProjectIds");
                long[] projects = new long[ids.length()];
                for (int i = 0; i < projects.length; i++) projects[i] = ids.getLong(i);
                OUT.println("host: reader read " + Neon.bringReaderNear(projects));
                break;
            }
            case "pause": host.controller.pause().stop(); break;
            case "resume": host.controller.start().resume(); break;
            case "restart": return host.restart();
            default: OUT.println("host: unknown action " + action.getString("host"));
        }
        OUT.println("host: " + action.getString("host") + " done");
        return host;
    }
}
