/*
 * Coordinates the library's Bluetooth LE lifecycle. It owns the adapter wrapper, the connection
 * registry, the GATT server controller and the discovery object, and keeps a single BleState that
 * all of them drive. Adapter broadcasts, mode requests, connection events and service changes each
 * set a state and call runStateMachine. That method does the work for the state, may advance to a
 * next state, reports the state to the app callback and, once idle with an enabled service,
 * restarts discovery. A requested mode is applied only when the adapter reports On and the mode is
 * supported. Calling release resets the stack and unregisters the broadcast receiver.
 */
package com.telmerex.mobile.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.telmerex.mobile.sdk.core.BleAdapter;
import com.telmerex.mobile.sdk.core.BleConnectionManager;
import com.telmerex.mobile.sdk.core.BleFeatures;
import com.telmerex.mobile.sdk.core.BleGattException;
import com.telmerex.mobile.sdk.core.GattException;
import com.telmerex.mobile.sdk.core.ServiceAlreadyExistsException;
import com.telmerex.mobile.sdk.core.ServiceBuildException;
import com.telmerex.mobile.sdk.core.ServiceNotFoundException;
import com.telmerex.mobile.sdk.core.ServiceStateException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

final class BleManager implements GattServerListener {

    static {
        BleLibLoader.getInstance();
    }

    private Context context;

    ////// Bluetooth Interface
    private BluetoothManager bluetoothManager;

    private BleAdapter adapter;

    /**
     * Holds at most one UUID, which setServiceUuid replaces; it is passed to both scanning and
     * advertising.
     */
    private ArrayList<UUID> serviceUuids;

    private BleCallback callback;

    private BleConnectionManager deviceRegistry;

    private BleLibMode mode;

    /**
     * The last adapter state seen. It starts as Unknown, so the first real adapter reading counts
     * as a change.
     */
    private BleAdapterState adapterState;

    private BleState state;

    private BleLibPowerLevel powerLevel;

    private GattServerController gattController;

    private BleDiscovery discovery;

    /**
     * Cached result of the adapter's legacy-support check, used when the platform feature check
     * fails.
     */
    private boolean legacySupport;

    /**
     * The mode asked for by setMode. It becomes the active mode only in handleAdapterChange, once
     * the adapter is on and the mode is supported.
     */
    private BleLibMode requestedMode;

    public BleManager(Context context, BleCallback callback) throws BleGattException {
        this.context = context;

        // The context is checked before use because getSystemService and registerReceiver are
        // called on it.
        if (this.context == null) {
            throw new BleGattException("Context not valid");
        }

        this.serviceUuids = new ArrayList<UUID>(1);

        this.bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (this.bluetoothManager == null) {
            throw new BleGattException("No Bluetooth Support found");
        }

        this.adapter = new BleAdapter(this.bluetoothManager);

        this.deviceRegistry = new BleConnectionManager();

        this.gattController = new GattServerController(this.context, bluetoothManager, this.adapter, this.deviceRegistry, this);

        this.callback = callback;

        // The callback is checked after the controller is built, so a null callback throws before
        // the receiver is registered.
        if (this.callback == null) {
            throw new BleGattException("Callback Object is not valid");
        }

        // Start Adapter Listener
        this.context.registerReceiver(this.adapterReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // Init State
        this.mode = BleLibMode.BleLibModeMaster; // Default Mode
        this.requestedMode = this.mode;
        this.powerLevel = BleLibPowerLevel.BleLibPowerLevelHigh;
        this.state = BleState.BleStateWaitForRadio;
        this.adapterState = BleAdapterState.BleAdapterStateUnknown;

        // Init Legacy Support
        this.legacySupport = adapter.checkLegacySupport(this.context);

        // Init Discovery Object
        this.discovery = new BleDiscovery(this, this.deviceRegistry, this.adapter, this.gattController, this.mode, this.powerLevel);
    }

    // Adapter Listener
    private BroadcastReceiver adapterReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The machine runs only for ACTION_STATE_CHANGED, and only when handleAdapterChange
            // saw a new adapter state. A receiver cannot throw, so an error from the machine moves
            // the state to ErrorGeneral.
            if (intent != null) {
                String action = intent.getAction();

                if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED) && handleAdapterChange()) {
                    try {
                        runStateMachine();
                    } catch (BleGattException ex) {
                        updateState(BleState.BleStateErrorGeneral);
                    }
                }
            }
        }
    };

    /**
     * Does the work for the current state, then commits nextState if one was set; states that
     * assign this.state directly, such as TurningOffForced, leave nextState unset. For example,
     * BleAdapterReady opens the server and advances to InitDone, which is reported, and a later
     * run turns InitDone into Idle. Every exception is wrapped as BleGattException.
     */
    private void runStateMachine() throws BleGattException {
        BleState nextState = BleState.BleStateUnknown;

        try {
            switch (this.state) {
                case BleStateDisabled:
                    discovery.applyMode();
                    break;

                case BleStateInitDone:
                    nextState = BleState.BleStateIdle;
                    break;

                case BleStateBleAdapterReady:
                    gattController.openServer();

                    nextState = BleState.BleStateInitDone;
                    break;

                // The adapter is already off. Services are restored and discovery is refreshed
                // with GattException ignored, the server is always closed, and the state becomes
                // ErrorNotActivated.
                case BleStateTurningOffForced:
                    try {
                        gattController.restoreServices();
                        discovery.refresh();
                    } catch (GattException e) {
                    } finally {
                        gattController.closeServer();
                    }

                    this.state = BleState.BleStateErrorNotActivated;
                    break;

                // The adapter is turning off. Unlike the forced case, a GattException here is not
                // caught: it closes the server in finally and leaves through the outer handler as
                // BleGattException.
                case BleStateTurningOff:
                    try {
                        gattController.restoreServices();
                        discovery.refresh();
                        discovery.closeConnection();
                    } finally {
                        gattController.closeServer();
                    }
                    break;

                // Tears the stack down while ignoring GattException, then returns to WaitForRadio
                // so the stack can start again when the adapter is ready.
                case BleStateReset: {
                    try {
                        gattController.removeEnabledServices();

                        discovery.refresh();

                        discovery.closeConnection();

                        gattController.closeServer();
                    } catch (GattException e) {
                    } finally {
                        gattController.closeServer();
                    }

                    nextState = BleState.BleStateWaitForRadio;

                    break;
                }

                // On connection, scanning pauses in master mode and the controller's pending
                // requests are cleared.
                case BleStateConnected:
                    discovery.pauseScanning();

                    gattController.clearPendingRequests();
                    break;

                default:
                    break;
            }

            if (nextState != BleState.BleStateUnknown) {
                state = nextState;
            }

            if (callback != null) {
                callback.onStateChanged(state);
            }

            // Disconnected is reported to the callback first and then replaced by Idle, so the
            // Idle check below restarts discovery in the same run.
            if (state == BleState.BleStateDisconnected) {
                this.state = BleState.BleStateIdle;
            }

            // restart discovery once idle with an enabled service
            if(state == BleState.BleStateIdle && isControllerReady()) {
                discovery.startDiscovery(serviceUuids);
            }

        } catch (GattException e) {
            throw new BleGattException(e);
        } catch (ServiceNotFoundException e) {
            throw new BleGattException(e);
        } catch (ServiceStateException e) {
            throw new BleGattException(e);
        } catch (Exception e) {
            throw new BleGattException(e);
        }
    }

    /**
     * Falls to Disabled, which stops scanning or advertising according to the mode, only when no
     * enabled service is left.
     */
    private void handleControllerDown() throws BleGattException {
        if (!gattController.hasEnabledService()) {
            this.state = BleState.BleStateDisabled;

            runStateMachine();
        }
    }

    public void removeService(UUID serviceUuid) throws BleGattException {
        gattController.removeService(serviceUuid);
    }

    /**
     * Rejects null; otherwise the list is cleared first so that only the newest UUID is used.
     */
    public void setServiceUuid(UUID serviceUuid) throws BleGattException {
        if (serviceUuid == null) {
            throw new BleGattException("Scanning or Adv data must not be null");
        }
        this.serviceUuids.clear();
        this.serviceUuids.add(serviceUuid);
    }

    protected BleState getState() throws BleGattException {
        return this.state;
    }

    public BleLibMode getMode() {
        return this.mode;
    }

    public UUID getDeviceUuid() {
        return this.gattController.getDeviceUuid();
    }

    public BleLibPowerLevel getPowerLevel() {
        return this.discovery.getPowerLevel();
    }

    public int getRssiThreshold() {
        return this.discovery.getRssiThreshold();
    }

    public List<BleServiceDefinition> getServices() {
        return this.gattController.getServices();
    }

    public boolean isAdapterOn() {
        return (adapter.getAdapterState() == BleAdapterState.BleAdapterStateOn);
    }

    public boolean isControllerReady() {
        return gattController.hasEnabledService();
    }

    /**
     * The platform check wins, and the cached legacy check is the fallback.
     */
    public boolean isBleSupported() {
        if (BleFeatures.isPlatformSupported()) {
            return true;
        } else {
            return (legacySupport);
        }
    }

    public void release() throws BleGattException {
        this.state = BleState.BleStateReset;
        runStateMachine();

        this.context.unregisterReceiver(this.adapterReceiver);
    }

    public void disconnect() throws BleGattException {
        gattController.disconnect();
    }

    /**
     * Pending services are committed first, and discovery starts only if at least one service
     * ended up enabled.
     */
    private void restartScan() throws BleGattException {
        gattController.commitEnablingServices();

        if (gattController.hasEnabledService()) {
            discovery.startDiscovery(serviceUuids);
        }
    }

    public void setPowerLevel(BleLibPowerLevel powerLevel) {
        this.discovery.setPowerLevel(powerLevel);
    }

    /**
     * Stores the request and runs the state machine only if the adapter state has changed since it
     * was last seen; otherwise the new mode waits for the next adapter broadcast.
     */
    public void setMode(BleLibMode mode) throws BleGattException {
        this.requestedMode = mode;

        if(handleAdapterChange()) {
            runStateMachine();
        }
    }

    public void setRssiThreshold(int threshold) {
        this.discovery.setRssiThreshold(threshold);
    }

    public void addService(UUID serviceUuid, ArrayList<BleCharacteristic> characteristics, UUID caCertificate) throws ServiceAlreadyExistsException, ServiceBuildException {
        final BleServiceDefinition service = new BleServiceDefinition(serviceUuid, characteristics, caCertificate);

        gattController.addService(service);
    }

    public void start() throws BleGattException {
        gattController.retryPendingServices();
    }

    /**
     * Master mode needs only an adapter that is on and has BLE support. Slave mode also needs
     * Android 5.0 or newer and advertising support on the adapter.
     */
    private boolean isModeSupported(BleLibMode mode) {
        if (!isAdapterOn())
            return false;

        if (!isBleSupported())
            return false;

        switch (mode) {
            case BleLibModeMaster:
                return true;

            case BleLibModeSlave:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    return false;
                }

                return adapter.isAdvertisingSupported();

            default:
                break;
        }

        return false;
    }

    /**
     * Returns true when the adapter state differs from the last one seen, after choosing the next
     * BleState. Without BLE support, any changed adapter state leads to ErrorNotSupported.
     */
    private boolean handleAdapterChange() {
        BleAdapterState currentState = adapter.getAdapterState();
        if(currentState == adapterState) {
            return false;
        }

        adapterState = currentState;

        if (!isBleSupported()) {
            this.state = BleState.BleStateErrorNotSupported;
            return true;
        }

        switch (currentState) {
            case BleAdapterStateOn:
                // The requested mode is copied to discovery and the controller and reported to the
                // app before the state becomes BleAdapterReady.
                if (this.mode != this.requestedMode && isModeSupported(this.requestedMode)) {
                    this.mode = this.requestedMode;

                    this.discovery.setMode(this.mode);
                    this.gattController.setMode(this.mode);

                    if (this.callback != null) {
                        this.callback.onModeChanged(this.mode);
                    }
                }

                this.state = BleState.BleStateBleAdapterReady;
                break;

            // An Off that follows TurningOff ends in ErrorNotActivated, while an Off with no
            // TurningOff before it is treated as forced.
            case BleAdapterStateOff:
                if (this.state == BleState.BleStateTurningOff) {
                    if (this.state == BleState.BleStateTurningOffForced) {
                        return true;
                    }

                    this.state = BleState.BleStateErrorNotActivated;
                } else {
                    this.state = BleState.BleStateTurningOffForced;
                }

                break;

            case BleAdapterStateTurningOff:
                this.state = BleState.BleStateTurningOff;
                break;

            case BleAdapterStateTurningOn:
                this.state = BleState.BleStateWaitForRadio;
                break;

            default:
                break;
        }

        return true;
    }

    // ============================================================================
    // GattServerListener
    // ============================================================================
    @Override
    public void onServiceAdded(BleServiceDefinition service) {
        try {
            restartScan();
        } catch (BleGattException e) {
            updateState(BleState.BleStateErrorGeneral);
        }
    }

    @Override
    public void onServiceEnabled(BleServiceDefinition service) {
        if (this.callback != null) {
            this.callback.onServiceAdded(service);
        }
    }

    @Override
    public void onServiceRemoved(BleServiceDefinition service) {
        if (this.callback != null) {
            this.callback.onServiceRemoved(service);
        }

        // While resetting, only the app is notified; the controller-down check is skipped so that
        // Reset is not replaced by Disabled.
        if (this.state == BleState.BleStateReset) {
            return;
        }

        try {
            handleControllerDown();
        } catch (BleGattException e) {
            updateState(BleState.BleStateErrorGeneral);
        }
    }

    /**
     * Compares against the device UUID held by the connection registry; a null argument throws
     * NullPointerException.
     */
    public boolean isDeviceReady(UUID deviceUuid) throws BleGattException {
        return deviceUuid.equals(deviceRegistry.getDeviceUuid());
    }

    public boolean writeCharacteristic(UUID serviceUuid, UUID characteristicUuid, byte[] data, int offset) throws BleGattException {
        return gattController.setCharacteristicValue(serviceUuid, characteristicUuid, data, offset);
    }

    public boolean enableService(UUID serviceUuid) throws BleGattException,
            ServiceNotReadyException {
        return gattController.enableService(serviceUuid);
    }

    /**
     * Sets the state and runs the machine, dropping any BleGattException. Callers that cannot
     * throw use it, mostly to reach ErrorGeneral.
     */
    protected void updateState(BleState state) {
        this.state = state;
        try {
            runStateMachine();
        } catch (BleGattException e) {
        }
    }

    /**
     * Same as updateState, but lets BleGattException propagate to the caller.
     */
    protected void transitionTo(BleState state) throws BleGattException {
        this.state = state;
        runStateMachine();
    }

    /**
     * Only Connected and Disconnected change the state; any other value reruns the machine with
     * the current state. A Disconnected event is reported and then becomes Idle, which restarts
     * discovery.
     */
    @Override
    public void onConnectionStateChanged(BleConnectionState connectionState) {
        switch (connectionState) {
            case BleConnectionStateConnected:
                this.state = BleState.BleStateConnected;
                break;

            case BleConnectionStateDisconnected:
                this.state = BleState.BleStateDisconnected;
                break;

            default:
                break;
        }

        try {
            runStateMachine();
        } catch (BleGattException e) {
            updateState(BleState.BleStateErrorGeneral);
        }
    }

    @Override
    public void onCharacteristicRead(BleServiceDefinition service, BleCharacteristic characteristic, UUID deviceUuid, int offset) {
        if (this.callback != null) {
            this.callback.onCharacteristicRead(service, characteristic, deviceUuid, offset);
        }
    }

    @Override
    public void onCharacteristicWritten(BleServiceDefinition service, BleCharacteristic characteristic, UUID deviceUuid, int offset) {
        if (this.callback != null) {
            this.callback.onCharacteristicWrite(service, characteristic, deviceUuid, offset);
        }
    }

    /**
     * Read permission is delegated to the app's onCharacteristicAccess, and reads are denied when
     * there is no callback.
     */
    @Override
    public boolean isReadAllowed(BleServiceDefinition service, BleCharacteristic characteristic, UUID deviceUuid, int offset) {
        if (this.callback != null) {
            return this.callback.onCharacteristicAccess(service, characteristic, deviceUuid, offset);
        }

        return false;
    }
}
