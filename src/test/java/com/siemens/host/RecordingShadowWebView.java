package com.siemens.host;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Keeps every script the app evaluates in its WebView (the bridge's replies and window events), and gives
 * the phone's WebView package (org.chromium.support_lib_glue.SupportLibReflectionUtil stands in for it).
 */
@Implements(WebView.class)
public class RecordingShadowWebView extends ShadowWebView {
    public static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        SCRIPTS.add(script);
    }

    /** The phone's WebView package: its class loader holds the package's support-library glue. */
    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return RecordingShadowWebView.class.getClassLoader();
    }
}
