// Stand-in for the Telmerex mobile SDK's manager factory (com.telmerex.mobile.sdk.api.TelmerexMobileSdkManagerFactory).
package com.telmerex.mobile.sdk.api;

import android.content.Context;

public final class TelmerexMobileSdkManagerFactory {
    private static TelmerexMobileSdkManager instance;

    private TelmerexMobileSdkManagerFactory() {
    }

    /**
     * One manager per application; a new application (an app restart) gets a new manager, which
     * finds the registration and files the previous one kept in the app's SharedPreferences.
     */
    public static synchronized TelmerexMobileSdkManager getInstance(Context context) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != application) {
            instance = new TelmerexMobileSdkManager(application);
        }
        return instance;
    }
}
