package com.siemens.host;

import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The WebView with the phone's WebView package: its class loader holds the package's support-library glue
 * (org.chromium.support_lib_glue.SupportLibReflectionUtil), which androidx.webkit asks for its features.
 */
@Implements(WebView.class)
public class InstalledShadowWebView extends RecordingShadowWebView {

    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return InstalledShadowWebView.class.getClassLoader();
    }
}
