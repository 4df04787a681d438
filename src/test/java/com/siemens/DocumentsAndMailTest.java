/*
 * Calls the OpenPDFService and SendMailService plugins through AppHost and checks the intent each
 * one starts. The PDF test also compares the cached file with the bundled asset, and both tests
 * check that a call missing its required option is refused with a message.
 */
package com.siemens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import com.siemens.host.AppHost;
import com.siemens.host.RecordingShadowWebView;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The OpenPDFService and SendMailService plugins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingShadowWebView.class)
public class DocumentsAndMailTest {

    /**
     * Builds the bridge message with the options inserted as raw JSON, not quoted.
     */
    private static String message(String plugin, String method, String options) {
        return "{\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}";
    }

    @Test
    public void showPdfHandsTheBundledDocumentToAViewer() throws Exception {
        AppHost host = AppHost.start();
        Application app = RuntimeEnvironment.getApplication();
        String reply = host.call(message("OpenPDFService", "showPDF", "{\"filename\":\"/public/terms-of-service\"}"), 10000);
        assertTrue(reply, reply.contains("\"success\":true"));

        Intent viewer = null;
        // Polls up to 300 times 10 ms, about 3 seconds, for the viewer to be started.
        for (int i = 0; i < 300 && viewer == null; i++) {
            host.settle(10);
            viewer = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("no viewer started", viewer);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // The viewer gets a content URI for the copy in the cache directory, with read permission
        // granted through the flag.
        assertEquals("content://com.siemens.accessmobile.provider/cache/tos.pdf", viewer.getData().toString());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream asset = app.getAssets().open("public/terms-of-service.pdf")) {
            // The cached copy must match the bundled asset byte for byte.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new File(app.getCacheDir(), "tos.pdf").toPath()));
        }

        String refused = host.call(message("OpenPDFService", "showPDF", "{}"), 10000);
        // Without a filename the call must fail with this message.
        assertTrue(refused, refused.contains("\"success\":false") && refused.contains("no filename provided"));
    }

    @Test
    public void sendMailHandsTheMailToTheMailApp() throws Exception {
        AppHost host = AppHost.start();
        Application app = RuntimeEnvironment.getApplication();
        String reply = host.call(message("SendMailService", "sendMail",
                "{\"recipient\":\"support@example.com\",\"subject\":\"Door\",\"text\":\"It sticks.\"}"), 10000);
        assertTrue(reply, reply.contains("\"success\":true"));
        // Read at once without polling, so the mail intent must already be started when the reply
        // arrives.
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The recipient is the part after the mailto scheme.
        assertEquals("support@example.com", mail.getData().getSchemeSpecificPart());
        assertEquals("Door", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("It sticks.", mail.getStringExtra(Intent.EXTRA_TEXT));

        String refused = host.call(message("SendMailService", "sendMail", "{\"subject\":\"Door\"}"), 10000);
        // Without a recipient the call must fail with this message.
        assertTrue(refused, refused.contains("\"success\":false") && refused.contains("no recipient provided"));
    }
}
