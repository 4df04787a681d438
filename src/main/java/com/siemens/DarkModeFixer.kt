package com.siemens

import android.content.Context
import android.content.res.Configuration
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import com.getcapacitor.Bridge

/**
 * Keeps the bridge WebView's force-dark setting in sync with the system night mode.
 *
 * Call [syncDarkMode] after [initialize] whenever the setting should be re-applied.
 */
class DarkModeFixer {
    private var context: Context? = null
    private var bridge: Bridge? = null

    fun initialize(context: Context?, bridge: Bridge?) {
        this.context = context
        this.bridge = bridge
    }

    fun syncDarkMode() {
        // Does nothing until initialize has supplied a bridge that has a WebView.
        val settings = bridge?.webView?.settings ?: return

        // Detect system dark mode from the configuration's night mode bits
        val uiMode = context?.resources?.configuration?.uiMode
            ?: Configuration.UI_MODE_NIGHT_NO
        // uiMode also carries the UI type bits, so only the night bits are compared.
        val isDark = (uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

        // Toggle FORCE_DARK based on actual night mode, where supported
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            WebSettingsCompat.setForceDark(
                settings,
                if (isDark) WebSettingsCompat.FORCE_DARK_ON else WebSettingsCompat.FORCE_DARK_OFF
            )
        }

        // Use web-theme-only darkening where supported
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
            // Applied whether or not isDark is set. It limits darkening to pages that declare a
            // dark theme.
            WebSettingsCompat.setForceDarkStrategy(
                settings,
                WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY
            )
        }
    }
}
