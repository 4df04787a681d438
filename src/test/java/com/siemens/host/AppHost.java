package com.siemens.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import com.prirevel.BluetoothLeEkeyService;
import com.getcapacitor.MessageHandler;
import com.siemens.MainActivity;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import com.siemens.samframework.SAM;
import com.siemens.samframework.helpers.SDKConfigurationLoader;
import com.siemens.samframework.lockhandler.logic.telmerex.TelmerexService;
import com.siemens.samframework.model.sdk.SDKConfiguration;
import com.siemens.samframework.model.sdk.TelmerexAuthInfo;
import com.siemens.samframework.model.sdk.TelmerexNeonFileAccessibility;
import server.BackendServer;

/**
 * Plays the phone around the app under Robolectric: starts MainActivity (create, start, resume), posts
 * messages to the Capacitor bridge as the web layer does, and collects what the app sends back.
 * Used by the start and by the tests; the class that uses it runs with
 * {@code @Config(shadows = RecordingShadowWebView.class)}.
 */
public class AppHost {
    private final AtomicInteger nextCallbackId = new AtomicInteger(1);
    private int seen = 0;
    private long lastIdle = System.currentTimeMillis();
    public ActivityController<MainActivity> controller;
    public MessageHandler messageHandler;

    public BackendServer backend;

    public static AppHost start() {
        resetProcess();
        Locks.clear();
        return launch();
    }

    /**
     * Starts the backend stand-in on a free port with the data file's JSON, points the SDK's configuration at
     * it, as sdk_config.json points the app at port 8443, then starts the app.
     */
    public static AppHost startWithBackend(String data) throws Exception {
        return startWithBackend(data, -1);
    }

    /** As startWithBackend(data), the backend also serving the Danalock firmware host on firmwarePort (-1: none). */
    public static AppHost startWithBackend(String data, int firmwarePort) throws Exception {
        resetProcess();
        Locks.clear();
        BackendServer backend = BackendServer.start(data, 0, firmwarePort);
        Application app = RuntimeEnvironment.getApplication();
        SDKConfiguration config = new SDKConfigurationLoader().loadSDKConfig(app);
        String hostName = "localhost:" + backend.getPort();
        config.setBackendHostName(hostName);
        config.setIdentityManagementHostName(hostName);
        TelmerexAuthInfo telmerex = config.getTelmerexAuthInfo();
        config.setTelmerexAuthInfo(new TelmerexAuthInfo("https://" + hostName + "/telmerex", telmerex.getMobileAppTechUser(),
                telmerex.getMobileAppTechUserPassword(), telmerex.getMobileAppId()));
        setUpPhone();
        SAM.Companion.configureSDK(app, config);
        AppHost host = launch();
        host.backend = backend;
        return host;
    }

    /**
     * As a new process of the app would: no SDK singletons yet, nothing registered for the Application's
     * activity lifecycle callbacks. The phone (keystore, settings) stays.
     */
    public static void resetProcess() {
        ReflectionHelpers.<List<?>>getField(RuntimeEnvironment.getApplication(), "mActivityLifecycleCallbacks").clear();
        ReflectionHelpers.setStaticField(SAM.class, "INSTANCE", null);
        SAM.Companion.setSDK_CONFIG(null);
        ReflectionHelpers.setStaticField(TelmerexService.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(TelmerexService.class, "TELMEREX_NEON_FILE_ACCESSIBILITY",
                TelmerexNeonFileAccessibility.accessibleInBackgroundEvenIfLocked);
    }

    /** Lets the app's wake-up work delayed by 1.5 s run in this test, not in the next, then stops the backend. */
    public void stop() {
        try {
            settle(1600);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (backend != null) backend.stop();
    }

    /** Ends the app's process and starts the app again, as the phone would; what the app stored stays. */
    public AppHost restart() {
        controller.pause().stop().destroy();
        SDKConfiguration config = SAM.Companion.getSDK_CONFIG();
        resetProcess();
        if (backend != null) SAM.Companion.configureSDK(RuntimeEnvironment.getApplication(), config);
        AppHost again = launch();
        again.backend = backend;
        return again;
    }

    private static AppHost launch() {
        setUpPhone();
        setForeground(true);
        RecordingShadowWebView.SCRIPTS.clear();
        AppHost host = new AppHost();
        host.controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowWebView webView = shadowOf(host.controller.get().getBridge().getWebView());
        host.messageHandler = (MessageHandler) webView.getJavascriptInterface("androidBridge");
        return host;
    }

    /** The phone: a screen lock is set, Bluetooth is on, and binding the lock SDK's service connects to it. */
    private static void setUpPhone() {
        AndroidKeyStoreStandIn.install();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c41d07e5b68");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeEkeyService.class),
                Robolectric.setupService(BluetoothLeEkeyService.class).onBind(null));
    }

    /** The phone ranks the app's process in the foreground, or in the background (cached) once its screen is left. */
    public static void setForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = Process.myPid();
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    /** The person locks the phone's screen (locked false: unlocks it). */
    public static void lockScreen(boolean locked) {
        KeyguardManager keyguard = RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setIsDeviceLocked(locked);
        shadowOf(keyguard).setKeyguardLocked(locked);
    }

    /**
     * Runs the app's pending job of that id as the phone does when it is due: starts its service and calls
     * onStartJob. Gives whether the job reported finished within timeoutMs.
     */
    public boolean runPendingJob(int jobId, long timeoutMs) throws Exception {
        JobInfo job = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getPendingJob(jobId);
        if (job == null) throw new IllegalStateException("no job " + jobId + " pending");
        @SuppressWarnings("unchecked")
        JobService service = Robolectric.setupService((Class<JobService>) Class.forName(job.getService().getClassName()));
        JobParameters parameters = new JobParameters(null, null, jobId, job.getExtras(), new Bundle(), null, 0, false, false, false, null, null, null);
        if (!service.onStartJob(parameters)) return true;
        long end = System.currentTimeMillis() + timeoutMs;
        while (!shadowOf(service).getIsJobFinished() && System.currentTimeMillis() < end) settle(50);
        return shadowOf(service).getIsJobFinished();
    }

    /** Posts a message such as {"pluginId":..,"methodName":..,"options":{..}}; gives its callback id. */
    public String post(String message) throws Exception {
        JSONObject json = new JSONObject(message);
        String callbackId = json.optString("callbackId", "");
        if (callbackId.isEmpty()) {
            callbackId = "host" + nextCallbackId.getAndIncrement();
            json.put("callbackId", callbackId);
        }
        if (!json.has("options")) json.put("options", new JSONObject());
        messageHandler.postMessage(json.toString());
        return callbackId;
    }

    /** Runs the app's main thread until the reply to callbackId comes, for at most timeoutMs. */
    public String awaitReply(String callbackId, long timeoutMs) throws InterruptedException {
        String needle = "\"callbackId\":\"" + callbackId + "\"";
        return awaitScript(s -> s.startsWith("window.Capacitor.fromNative(") && s.contains(needle), timeoutMs);
    }

    /** Posts a message and waits for its reply. */
    public String call(String message, long timeoutMs) throws Exception {
        return awaitReply(post(message), timeoutMs);
    }

    /** Keeps the app's main thread running for ms milliseconds. */
    public void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
    }

    /** Calls a SAMCapacitor method with the options JSON and gives the reply's JSON (null without a reply in 30 s). */
    public JSONObject sam(String method, String options) throws Exception {
        String reply = call("{\"pluginId\":\"SAMCapacitor\",\"methodName\":\"" + method + "\",\"options\":" + options + "}", 30000);
        return reply == null ? null : payload(reply);
    }

    /** The JSON that a reply or window event script carries. */
    public static JSONObject payload(String script) throws Exception {
        return new JSONObject(script.substring(script.indexOf('{'), script.lastIndexOf('}') + 1));
    }

    /** Runs what is due on the main thread. */
    public void idle() {
        Locks.advertiseIfDue();
        // the phone's clock moves on as real time does, so what the app posts for later comes in time
        long now = System.currentTimeMillis();
        long elapsed = Math.max(0, Math.min(now - lastIdle, 1000));
        lastIdle = now;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed));
    }

    /** The scripts evaluated since the last call (replies and window events), in order. */
    public List<String> newScripts() {
        List<String> all = RecordingShadowWebView.SCRIPTS;
        List<String> out = new ArrayList<>(all.subList(seen, all.size()));
        seen = all.size();
        return out;
    }

    /** Waits for a window event of that name evaluated at any time so far, for at most timeoutMs. */
    public String awaitEvent(String name, long timeoutMs) throws InterruptedException {
        String needle = "window.Capacitor.triggerEvent(\"" + name + "\"";
        return awaitScript(s -> s.startsWith(needle), timeoutMs);
    }

    /** Runs the app's main thread until a script evaluated so far matches, for at most timeoutMs. */
    private String awaitScript(Predicate<String> matches, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            idle();
            for (String s : RecordingShadowWebView.SCRIPTS) if (matches.test(s)) return s;
            Thread.sleep(10);
        }
        return null;
    }

    /** Runs the app's main thread until the condition holds; fails after timeoutMs. */
    public void await(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call()) {
            if (System.currentTimeMillis() >= end) throw new AssertionError("timed out");
            settle(50);
        }
    }
}
