// Stand-in for the Telmerex mobile SDK's manager (com.telmerex.mobile.sdk.api.TelmerexMobileSdkManager).
package com.telmerex.mobile.sdk.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.telmerex.mobile.sdk.api.exception.TelmerexMobileSdkException;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkPasswordEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkRegistrationEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkSynchronizeEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexNeonFileEventListenerV2;
import com.telmerex.mobile.sdk.api.listener.TelmerexReaderEventListenerV2;
import com.telmerex.mobile.sdk.api.types.LcConfirmationMethod;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.RfInterfaceState;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkFileAddressingMode;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileState;
import com.telmerex.mobile.sdk.ble.BleRfInterface;
import com.telmerex.mobile.sdk.core.BleGattException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the backend registration and the NEON files deployed for it, and talks to the backend
 * under serverURL:
 * POST registrations/{id}/initiate, POST registrations/{id}/register {"token"},
 * GET registrations/{id}/files [{"lcProjectId", "description"}], DELETE registrations/{id}.
 * Backend calls run one after another on the SDK's own thread, which also calls the listeners.
 * The registration and the files (with their activation) are kept in the app's SharedPreferences;
 * the RF interfaces start inactive. The BLE interface runs on the SDK's BLE package (BleRfInterface):
 * active, it serves the files to readers through a GATT service it advertises.
 */
public class TelmerexMobileSdkManager {
    private static final String PREFERENCES = "telmerex_mobile_sdk";
    private static final String REGISTRATION_ID = "registrationId";
    private static final String FILES = "files";
    private static final int TIMEOUT_MS = 15000;

    final Context context;
    private final SharedPreferences preferences;
    private final ExecutorService backend = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "TelmerexMobileSdk");
        thread.setDaemon(true);
        return thread;
    });

    private long mobileAppId;
    private String techUser;
    private String techUserPassword;
    private String serverURL;

    private String registrationId;
    private String initiatedRegistrationId;
    private final Map<Long, TelmerexNeonFile> files = new LinkedHashMap<>();
    private final EnumSet<RfInterface> activeRfInterfaces = EnumSet.noneOf(RfInterface.class);
    private final BleRfInterface ble;

    private final CopyOnWriteArrayList<TelmerexMobileSdkEventListener> sdkListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<TelmerexMobileSdkSynchronizeEventListener> synchronizeListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<TelmerexMobileSdkRegistrationEventListener> registrationListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<TelmerexReaderEventListenerV2> readerListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<TelmerexNeonFileEventListenerV2> fileListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<TelmerexMobileSdkPasswordEventListener> passwordListeners = new CopyOnWriteArrayList<>();

    TelmerexMobileSdkManager(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        this.ble = new BleRfInterface(context, this);
        registrationId = preferences.getString(REGISTRATION_ID, null);
        try {
            JSONArray stored = new JSONArray(preferences.getString(FILES, "[]"));
            for (int i = 0; i < stored.length(); i++) {
                JSONObject file = stored.getJSONObject(i);
                long lcProjectId = file.getLong("lcProjectId");
                files.put(lcProjectId, new TelmerexNeonFile(lcProjectId, file.optString("description"),
                        TelmerexNeonFileState.DEPLOYED, file.optBoolean("activated")));
            }
        } catch (JSONException e) {
            files.clear();
        }
    }

    public synchronized void start(long mobileAppId, String techUser, String techUserPassword, String serverURL) {
        this.mobileAppId = mobileAppId;
        this.techUser = techUser;
        this.techUserPassword = techUserPassword;
        this.serverURL = serverURL;
    }

    public synchronized boolean isRegisteredToBackend() {
        return registrationId != null;
    }

    public synchronized List<TelmerexNeonFile> getAllFiles() {
        return new ArrayList<>(files.values());
    }

    public synchronized List<TelmerexNeonFile> getAllFilesWithState(TelmerexNeonFileState state) {
        List<TelmerexNeonFile> result = new ArrayList<>();
        for (TelmerexNeonFile file : files.values()) {
            if (file.getState() == state) {
                result.add(file);
            }
        }
        return result;
    }

    public void activateFile(TelmerexNeonFile file) throws TelmerexMobileSdkException {
        setActivated(file, true);
    }

    public void deactivateFile(TelmerexNeonFile file) throws TelmerexMobileSdkException {
        setActivated(file, false);
    }

    private synchronized void setActivated(TelmerexNeonFile file, boolean activated) throws TelmerexMobileSdkException {
        TelmerexNeonFile held = files.get(file.getLcProjectId());
        if (held == null) {
            throw new TelmerexMobileSdkException("Unknown NEON file " + file.getLcProjectId());
        }
        files.put(held.getLcProjectId(), new TelmerexNeonFile(held.getLcProjectId(), held.getDescription(), held.getState(), activated));
        persist();
    }

    public synchronized boolean isRfInterfaceSupported(RfInterface rfInterface) {
        return rfInterface == RfInterface.BLE || rfInterface == RfInterface.NFC_HCE;
    }

    public synchronized boolean isRfInterfaceActive(RfInterface rfInterface) {
        return activeRfInterfaces.contains(rfInterface);
    }

    public void activateRfInterface(RfInterface rfInterface) throws TelmerexMobileSdkException {
        setRfInterfaceActive(rfInterface, true);
    }

    public void deactivateRfInterface(RfInterface rfInterface) throws TelmerexMobileSdkException {
        setRfInterfaceActive(rfInterface, false);
    }

    private void setRfInterfaceActive(RfInterface rfInterface, boolean active) throws TelmerexMobileSdkException {
        synchronized (this) {
            if (!isRfInterfaceSupported(rfInterface)) {
                throw new TelmerexMobileSdkException("RF interface not supported: " + rfInterface);
            }
            if (activeRfInterfaces.contains(rfInterface) == active) {
                return;
            }
        }
        if (rfInterface == RfInterface.BLE) {
            try {
                if (active) {
                    ble.start();
                } else {
                    ble.stop();
                }
            } catch (BleGattException e) {
                throw new TelmerexMobileSdkException("BLE interface: " + e);
            }
        }
        synchronized (this) {
            if (!(active ? activeRfInterfaces.add(rfInterface) : activeRfInterfaces.remove(rfInterface))) {
                return;
            }
        }
        for (TelmerexMobileSdkEventListener listener : sdkListeners) {
            listener.sdkRfInterfaceChangeEvent(rfInterface, active ? RfInterfaceState.ACTIVATED : RfInterfaceState.DEACTIVATED);
        }
    }

    public void initiateRegistration(String customRegistrationId, LcConfirmationMethod confirmationMethod) {
        backend.execute(() -> {
            TelmerexMobileSdkStatus status;
            try {
                Response response = request("POST", "/registrations/" + encode(customRegistrationId) + "/initiate", "{}");
                if (response.code == HttpURLConnection.HTTP_OK) {
                    synchronized (this) {
                        initiatedRegistrationId = customRegistrationId;
                    }
                    status = TelmerexMobileSdkStatus.success();
                } else {
                    status = TelmerexMobileSdkStatus.failure(response.code, response.body);
                }
            } catch (IOException e) {
                status = TelmerexMobileSdkStatus.failure(TelmerexMobileSdkStatus.BACKEND_UNREACHABLE, e.toString());
            }
            for (TelmerexMobileSdkRegistrationEventListener listener : registrationListeners) {
                listener.backendRegistrationStartDoneEvent(status);
            }
        });
    }

    public void register(String token) {
        backend.execute(() -> {
            TelmerexMobileSdkStatus status;
            String initiated;
            synchronized (this) {
                initiated = initiatedRegistrationId;
            }
            if (initiated == null) {
                status = TelmerexMobileSdkStatus.failure(TelmerexMobileSdkStatus.REGISTRATION_NOT_INITIATED, "No registration initiated");
            } else {
                try {
                    JSONObject body = new JSONObject();
                    body.put("token", token == null ? JSONObject.NULL : token);
                    Response response = request("POST", "/registrations/" + encode(initiated) + "/register", body.toString());
                    if (response.code == HttpURLConnection.HTTP_OK) {
                        synchronized (this) {
                            registrationId = initiated;
                            initiatedRegistrationId = null;
                            files.clear();
                            persist();
                        }
                        status = TelmerexMobileSdkStatus.success();
                    } else {
                        status = TelmerexMobileSdkStatus.failure(response.code, response.body);
                    }
                } catch (IOException | JSONException e) {
                    status = TelmerexMobileSdkStatus.failure(TelmerexMobileSdkStatus.BACKEND_UNREACHABLE, e.toString());
                }
            }
            for (TelmerexMobileSdkRegistrationEventListener listener : registrationListeners) {
                listener.backendRegistrationFinishedDoneEvent(status);
            }
        });
    }

    /**
     * Fetches the files the backend deploys for this registration: new files are added inactive,
     * files the backend no longer deploys are dropped, and each change is reported.
     */
    public void synchronizeWithBackend() {
        backend.execute(() -> {
            for (TelmerexMobileSdkSynchronizeEventListener listener : synchronizeListeners) {
                listener.backendSynchronizeStartEvent();
            }
            TelmerexMobileSdkStatus status;
            List<TelmerexNeonFile> changed = new ArrayList<>();
            String registered;
            synchronized (this) {
                registered = registrationId;
            }
            if (registered == null) {
                status = TelmerexMobileSdkStatus.failure(TelmerexMobileSdkStatus.NOT_REGISTERED, "Not registered");
            } else {
                try {
                    Response response = request("GET", "/registrations/" + encode(registered) + "/files", null);
                    if (response.code == HttpURLConnection.HTTP_OK) {
                        JSONArray deployed = new JSONArray(response.body);
                        synchronized (this) {
                            Map<Long, TelmerexNeonFile> remaining = new LinkedHashMap<>(files);
                            for (int i = 0; i < deployed.length(); i++) {
                                JSONObject entry = deployed.getJSONObject(i);
                                long lcProjectId = entry.getLong("lcProjectId");
                                String description = entry.optString("description");
                                TelmerexNeonFile held = remaining.remove(lcProjectId);
                                if (held == null || !description.equals(held.getDescription())) {
                                    TelmerexNeonFile file = new TelmerexNeonFile(lcProjectId, description,
                                            TelmerexNeonFileState.DEPLOYED, held != null && held.isActivated());
                                    files.put(lcProjectId, file);
                                    changed.add(file);
                                }
                            }
                            for (TelmerexNeonFile removed : remaining.values()) {
                                files.remove(removed.getLcProjectId());
                                changed.add(new TelmerexNeonFile(removed.getLcProjectId(), removed.getDescription(), removed.getState(), false));
                            }
                            persist();
                        }
                        status = TelmerexMobileSdkStatus.success();
                    } else if (response.code == HttpURLConnection.HTTP_NOT_FOUND) {
                        status = TelmerexMobileSdkStatus.failure(TelmerexMobileSdkStatus.NOT_REGISTERED, response.body);
                    } else {
                        status = TelmerexMobileSdkStatus.failure(response.code, response.body);
                    }
                } catch (IOException | JSONException e) {
                    status = TelmerexMobileSdkStatus.failure(TelmerexMobileSdkStatus.BACKEND_UNREACHABLE, e.toString());
                }
            }
            for (TelmerexNeonFile file : changed) {
                for (TelmerexNeonFileEventListenerV2 listener : fileListeners) {
                    listener.backendFileChangedEvent(file);
                }
            }
            for (TelmerexMobileSdkSynchronizeEventListener listener : synchronizeListeners) {
                listener.backendSynchronizeDoneEvent(status);
            }
        });
    }

    /** Ends the registration at the backend, then forgets it and its files. */
    public void unregister() {
        backend.execute(() -> {
            TelmerexMobileSdkStatus status;
            String registered;
            synchronized (this) {
                registered = registrationId;
            }
            try {
                int code = registered == null ? HttpURLConnection.HTTP_OK
                        : request("DELETE", "/registrations/" + encode(registered), null).code;
                if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_NOT_FOUND) {
                    synchronized (this) {
                        registrationId = null;
                        files.clear();
                        persist();
                    }
                    status = TelmerexMobileSdkStatus.success();
                } else {
                    status = TelmerexMobileSdkStatus.failure(code, "Unregister refused");
                }
            } catch (IOException e) {
                status = TelmerexMobileSdkStatus.failure(TelmerexMobileSdkStatus.BACKEND_UNREACHABLE, e.toString());
            }
            for (TelmerexMobileSdkRegistrationEventListener listener : registrationListeners) {
                listener.backendUnregisterDoneEvent(status);
            }
        });
    }

    /**
     * A reader connects over an RF interface (over BLE, through BleRfInterface). It reaches the
     * phone only while that interface is active; the listeners are told and true is returned.
     */
    public boolean readerConnect(long identifier, int readerType, RfInterface rfInterface) {
        if (!isRfInterfaceActive(rfInterface)) {
            return false;
        }
        for (TelmerexReaderEventListenerV2 listener : readerListeners) {
            listener.readerConnectEvent(identifier, TelmerexMobileSdkFileAddressingMode.LC_PROJECT_ID, readerType, rfInterface);
        }
        return true;
    }

    /**
     * A connected reader reads the file of an LC project. Only an activated file is given out (and
     * reported to the listeners); otherwise null.
     */
    public TelmerexNeonFile readerReadFile(long lcProjectId, RfInterface rfInterface) {
        TelmerexNeonFile file;
        synchronized (this) {
            file = activeRfInterfaces.contains(rfInterface) ? files.get(lcProjectId) : null;
        }
        if (file == null || !file.isActivated()) {
            return null;
        }
        for (TelmerexReaderEventListenerV2 listener : readerListeners) {
            listener.readerReadFileEvent(file, rfInterface);
        }
        return file;
    }

    public void registerForSdkEvents(TelmerexMobileSdkEventListener listener) {
        sdkListeners.addIfAbsent(listener);
    }

    public void registerForSynchronizeEvents(TelmerexMobileSdkSynchronizeEventListener listener) {
        synchronizeListeners.addIfAbsent(listener);
    }

    public void registerForRegistrationEvents(TelmerexMobileSdkRegistrationEventListener listener) {
        registrationListeners.addIfAbsent(listener);
    }

    public void registerForReaderEvents(TelmerexReaderEventListenerV2 listener) {
        readerListeners.addIfAbsent(listener);
    }

    public void registerForFileEvents(TelmerexNeonFileEventListenerV2 listener) {
        fileListeners.addIfAbsent(listener);
    }

    public void registerForPasswordEvents(TelmerexMobileSdkPasswordEventListener listener) {
        passwordListeners.addIfAbsent(listener);
    }

    private void persist() {
        JSONArray stored = new JSONArray();
        try {
            for (TelmerexNeonFile file : files.values()) {
                stored.put(new JSONObject()
                        .put("lcProjectId", file.getLcProjectId())
                        .put("description", file.getDescription())
                        .put("activated", file.isActivated()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        preferences.edit().putString(REGISTRATION_ID, registrationId).putString(FILES, stored.toString()).apply();
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    }

    private Response request(String method, String path, String body) throws IOException {
        String url;
        String credentials;
        long appId;
        synchronized (this) {
            if (serverURL == null) {
                throw new IOException("SDK not started");
            }
            url = serverURL + path;
            credentials = techUser + ":" + techUserPassword;
            appId = mobileAppId;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            connection.setRequestProperty("X-Mobile-App-Id", Long.toString(appId));
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            InputStream in = code < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = stream.read(buffer)) > 0; ) {
                        text.write(buffer, 0, n);
                    }
                }
            }
            return new Response(code, text.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    private static final class Response {
        final int code;
        final String body;

        Response(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }
}
