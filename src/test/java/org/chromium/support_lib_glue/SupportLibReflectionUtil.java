package org.chromium.support_lib_glue;

import android.webkit.WebSettings;
import java.lang.reflect.InvocationHandler;

/**
 * Stands in for the support-library glue of the phone's WebView package, which androidx.webkit loads by this
 * name through WebView.getWebViewClassLoader() (the host's RecordingShadowWebView). It offers force dark and
 * its strategy: the dark setting goes to the framework WebSettings; the strategy is taken and not kept.
 */
public class SupportLibReflectionUtil {

    public static InvocationHandler createWebViewProviderFactory() {
        return (factory, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures":
                    return new String[] {"FORCE_DARK", "FORCE_DARK_BEHAVIOR"};
                case "getWebkitToCompatConverter":
                    return (InvocationHandler) (converter, convert, settings) -> settings((WebSettings) settings[0]);
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
    }

    private static InvocationHandler settings(WebSettings settings) {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "setForceDark":
                    settings.setForceDark((Integer) args[0]);
                    return null;
                case "setForceDarkBehavior":
                    return null;
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
    }
}
