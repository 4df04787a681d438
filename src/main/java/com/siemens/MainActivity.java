/*
 * Hosts the Capacitor web app in an activity that locks to portrait on newer Android versions,
 * registers the native plugins the web layer calls, and keeps the home-screen widgets current.
 * onCreate registers the plugins and does a first widget refresh. onStart builds a fresh
 * DarkModeFixer tied to the bridge and syncs the theme, and onConfigurationChanged reuses that
 * fixer, so it relies on onStart having run first. onPause refreshes the widgets again, so they
 * reflect what changed while the app was open. The static update helpers all follow one pattern:
 * ask AppWidgetManager for every placed id of a provider class, then pass each id to that
 * provider's companion update function.
 */
package com.siemens;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.siemens.samcapacitor.SAMCapacitor;

public class MainActivity extends BridgeActivity {
    /**
     * Set in onStart rather than onCreate, so every start gets a new instance bound to the current
     * bridge; read again in onConfigurationChanged.
     */
    private DarkModeFixer darkModeFixer;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //lock the screen to portrait above Android 8.0:
        if(Build.VERSION.SDK_INT>26){
            // The test is strictly greater than 26, so API 27 and higher lock to portrait, while
            // API 26 and lower are left unlocked here.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Registers the three native plugin classes the web layer can call into through the
        // bridge.
        this.registerPlugin(SAMCapacitor.class);
        this.registerPlugin(OpenPDFService.class);
        this.registerPlugin(SendMailService.class);
        // This is a static switch, so it turns off remote inspection for every WebView in the
        // process.
        WebView.setWebContentsDebuggingEnabled(false);

        // Widgets are refreshed at launch; the same call runs again in onPause.
        MainActivity.updateAllWidgets(getApplicationContext());
    }

    @Override
    public void onStart(){
        super.onStart();
        darkModeFixer = new DarkModeFixer();
        darkModeFixer.initialize(getApplicationContext(),bridge);
        darkModeFixer.syncDarkMode();
    }
    @Override
    public void onPause(){
        super.onPause();
        MainActivity.updateAllWidgets(getApplicationContext());
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs only for configuration changes the activity handles itself; it re-syncs the theme
        // with the fixer created in onStart.
        darkModeFixer.syncDarkMode();
    }

    /**
     * Refreshes every placed instance of each widget type, in the order favorites, Danalock,
     * SALTO, Telmerex.
     */
    public static void updateAllWidgets(Context context){
        updateFavoritesWidget(context);
        updateDanalockWidgets(context);
        updateSALTOWidgets(context);
        updateTelmerexWidgets(context);
    }

    /**
     * When no widget of this type is placed, getAppWidgetIds returns an empty array and the loop
     * does nothing; the other three helpers behave the same way.
     */
    public static void updateTelmerexWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, TelmerexWidget.class);

        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int i = 0; i < allWidgetIds.length; i++) {
            // Here we update the telmerex widget...
            TelmerexWidget.Companion.updateTelmerexWidget(context, appWidgetManager, allWidgetIds[i]);
        }
    }
    public static void updateSALTOWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, SALTOWidget.class);

        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int i = 0; i < allWidgetIds.length; i++) {
            // Here we update the salto widget...
            SALTOWidget.Companion.updateSALTOWidget(context, appWidgetManager, allWidgetIds[i]);
        }
    }
    public static void updateFavoritesWidget(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, FavoritesWidget.class);

        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int i = 0; i < allWidgetIds.length; i++) {
            // Here we update the favorites widget...
            FavoritesWidget.Companion.updateFavoritesWidget(context, appWidgetManager, allWidgetIds[i]);
        }
    }
    /**
     * Multiplying by three gives each widget its own block of codes: widget id 7 passes 21 and
     * widget id 8 passes 24, so neighbouring ids never share a base.
     */
    public static void updateDanalockWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, DanalockWidgetProvider.class);

        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        // The Danalock update also receives the first of the three request codes of the widget's
        // buttons, from its id.
        for (int i = 0; i < allWidgetIds.length; i++) {
            // Here we update the danalock widget...
            DanalockWidgetProvider.Companion.updateDanalockWidget(context, appWidgetManager, allWidgetIds[i],allWidgetIds[i] * 3);
        }
    }
}
