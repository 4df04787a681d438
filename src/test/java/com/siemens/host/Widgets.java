package com.siemens.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.siemens.DanalockWidgetConfigActivity;
import com.siemens.SALTOWidgetConfigureActivity;
import com.siemens.samframework.helpers.RequestBluetoothPermissionsActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The home screen around the app's widgets: places a widget as a launcher does (binds a new widget id
 * to the provider and sends the provider its update), runs its configuration screen, tells what the
 * widget shows, taps its buttons and runs the screen the tap starts. Also the system's night mode and
 * the permission dialog.
 */
public class Widgets {
    private static int nextId = 1;
    private static Application seenApp;
    private static int delivered;
    private static Toast toastBeforeTap;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static AppWidgetManager manager() {
        return AppWidgetManager.getInstance(app());
    }

    /** Places a widget of the provider class (simple name in com.siemens); gives its widget id. */
    public static int place(String provider) throws Exception {
        ComponentName component = new ComponentName(app(), "com.siemens." + provider);
        int id = nextId++;
        idle();
        shadowOf(manager()).bindAppWidgetId(id, component);
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        idle();
        return id;
    }

    /**
     * The system's side of widget updates: each update broadcast goes to the one provider it names
     * (Robolectric would hand it to every provider in the manifest).
     */
    static void idle() {
        Locks.advertiseIfDue();
        shadowOf(Looper.getMainLooper()).idle();
        if (seenApp != app()) {
            seenApp = app();
            delivered = 0;
            for (ShadowApplication.Wrapper receiver : shadowOf(app()).getRegisteredReceivers()) {
                if (receiver.broadcastReceiver instanceof AppWidgetProvider) app().unregisterReceiver(receiver.broadcastReceiver);
            }
        }
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        while (delivered < sent.size()) {
            Intent intent = sent.get(delivered++);
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()) && intent.getComponent() != null) {
                try {
                    ((AppWidgetProvider) Class.forName(intent.getComponent().getClassName()).getDeclaredConstructor().newInstance())
                            .onReceive(app(), intent);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int id(String name) throws Exception {
        return com.siemens.R.id.class.getField(name).getInt(null);
    }

    /**
     * Runs the widget's configuration screen: picks the spinner entry with that text, sets the switches
     * and radio buttons named in checks ("show_toggle_button", "saltoNebula", ...; a leading '-'
     * clears one), then presses save (or cancel when choice is null). Gives the screen's result code.
     */
    public static int configure(int id, String choice, String... checks) throws Exception {
        Class<? extends Activity> screen = providerOf(id).equals("DanalockWidgetProvider")
                ? DanalockWidgetConfigActivity.class : SALTOWidgetConfigureActivity.class;
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app(), screen)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        Activity activity = controller.get();
        if (activity.isFinishing()) return shadowOf(activity).getResultCode();
        View root = activity.getWindow().getDecorView();
        Spinner spinner = (Spinner) find(root, view -> view instanceof Spinner);
        if (choice != null) {
            for (int i = 0; i < spinner.getCount(); i++) {
                if (choice.equals(String.valueOf(spinner.getItemAtPosition(i)))) spinner.setSelection(i);
            }
            idle();
        }
        for (String check : checks) {
            boolean on = !check.startsWith("-");
            View view = activity.findViewById(id(check.replace("-", "")));
            ((CompoundButton) view).setChecked(on);
        }
        String button = choice == null ? "danalock_widget_config_cancel_button"
                : screen == DanalockWidgetConfigActivity.class ? "danalock_widget_config_save_button" : "add_button";
        activity.findViewById(id(button)).performClick();
        idle();
        return shadowOf(activity).getResultCode();
    }

    private static String providerOf(int id) {
        for (String name : Arrays.asList("FavoritesWidget", "DanalockWidgetProvider", "SALTOWidget", "TelmerexWidget")) {
            for (int placed : manager().getAppWidgetIds(new ComponentName(app(), "com.siemens." + name))) {
                if (placed == id) return name;
            }
        }
        return "";
    }

    /** What the widget shows: each visible named view, with its text, and "*" when it can be tapped. */
    public static String describe(int id) {
        StringBuilder out = new StringBuilder();
        describe(shadowOf(manager()).getViewFor(id), out);
        return out.toString().trim();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view.getId() != View.NO_ID) {
            out.append(view.getResources().getResourceEntryName(view.getId()));
            if (view instanceof TextView) out.append("=").append(((TextView) view).getText());
            if (view.hasOnClickListeners()) out.append("*");
            out.append("\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), out);
        }
    }

    /**
     * Taps the widget's view of that id name, when it shows, and opens the screen the tap starts, as the phone
     * does. Gives that screen's controller (null when the tap started nothing).
     */
    public static ActivityController<Activity> tap(int id, String viewIdName) throws Exception {
        View root = shadowOf(manager()).getViewFor(id);
        View view = root.findViewById(id(viewIdName));
        for (View shown = view; shown != null; shown = shown == root ? null : (View) shown.getParent()) {
            if (shown.getVisibility() != View.VISIBLE) return null;
        }
        toastBeforeTap = ShadowToast.getLatestToast();
        view.performClick();
        idle();
        Intent started = shadowOf(app()).getNextStartedActivity();
        if (started == null) return null;
        @SuppressWarnings("unchecked")
        Class<Activity> screen = (Class<Activity>) Class.forName(started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup();
    }

    /** Runs the screen until it closes, for at most timeoutMs; gives the last toast shown since the tap (null: none). */
    public static String awaitClose(ActivityController<Activity> screen, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!screen.get().isFinishing() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
        idle();
        return screen.get().isFinishing() && ShadowToast.getLatestToast() != toastBeforeTap ? ShadowToast.getTextOfLatestToast() : null;
    }

    /** Switches the system's night mode on or off; the running app gets the configuration change. */
    public static void nightMode(AppHost host, boolean night) {
        RuntimeEnvironment.setQualifiers(night ? "+night" : "+notnight");
        host.controller.configurationChange(app().getResources().getConfiguration());
        idle();
    }

    /**
     * Answers the permission dialog that the app's permission screen opened: granted, denied, or
     * (null) dismissed without a decision. Gives the permissions that were asked (none when nothing was asked).
     */
    public static String[] answerPermissions(Boolean granted) throws Exception {
        Intent started = shadowOf(app()).getNextStartedActivity();
        if (started == null) return new String[0];
        ActivityController<RequestBluetoothPermissionsActivity> controller =
                Robolectric.buildActivity(RequestBluetoothPermissionsActivity.class, started).setup();
        RequestBluetoothPermissionsActivity activity = controller.get();
        shadowOf(app()).clearNextStartedActivities();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) return new String[0];
        String[] asked = request.requestedPermissions;
        int[] results = new int[granted == null ? 0 : asked.length];
        Arrays.fill(results, Boolean.TRUE.equals(granted) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (Boolean.TRUE.equals(granted)) shadowOf(app()).grantPermissions(asked);
        activity.onRequestPermissionsResult(request.requestCode, asked, results);
        idle();
        return asked;
    }

    /** The activities the app started for other apps (a viewer, the mail app) since the last call; the phone opens them. */
    public static List<Intent> startedForOtherApps() {
        List<Intent> others = new ArrayList<>();
        for (Intent intent : started()) if (!ownScreen(intent)) others.add(intent);
        started().removeAll(others);
        return others;
    }

    /** How many screens of the app's own were started and wait to be opened (the permission screen). */
    public static int screensWaiting() {
        int screens = 0;
        for (Intent intent : started()) if (ownScreen(intent)) screens++;
        return screens;
    }

    private static List<Intent> started() {
        return ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "startedActivities");
    }

    private static boolean ownScreen(Intent intent) {
        return intent.getComponent() != null && intent.getComponent().getPackageName().equals(app().getPackageName());
    }

    private static View find(View view, java.util.function.Predicate<View> test) {
        if (test.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

}
