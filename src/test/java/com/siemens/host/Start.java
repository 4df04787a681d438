package com.siemens.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the app under Robolectric from MainActivity, then reads lines from standard input
 * (messages as the web layer posts them to the bridge) and prints every reply and window event.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingShadowWebView.class)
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
                String id = host.post(line);
                host.awaitReply(id, 30000);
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
}
