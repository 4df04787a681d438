/*
 * Checks that the activity starts with the SAMCapacitor, OpenPDFService and SendMailService
 * plugins registered on its Capacitor bridge, and that a raw bridge call to SAMCapacitor's echo
 * returns successfully.
 */
package com.siemens;

import static org.junit.Assert.*;

import com.getcapacitor.Bridge;
import com.siemens.host.AppHost;
import com.siemens.host.RecordingShadowWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingShadowWebView.class)
public class MainActivityTest {

    @Test
    public void startsWithItsPluginsAndAnswersEcho() throws Exception {
        // This start uses no seeded backend, because echo needs no server.
        AppHost host = AppHost.start();
        Bridge bridge = host.controller.get().getBridge();
        assertNotNull(bridge.getPlugin("SAMCapacitor"));
        assertNotNull(bridge.getPlugin("OpenPDFService"));
        assertNotNull(bridge.getPlugin("SendMailService"));

        // The reply is checked as raw text; null means no answer came within 20 s.
        String reply = host.call("{\"pluginId\":\"SAMCapacitor\",\"methodName\":\"echo\",\"options\":{\"value\":\"hi\"}}", 20000);
        assertNotNull("echo reply", reply);
        assertTrue(reply, reply.contains("\"success\":true"));
        // The match stops before the closing quote, so any text added after "hi" still passes.
        assertTrue(reply, reply.contains("\"value\":\"hi"));
    }
}
