package com.telmerex.mobile.sdk.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.telmerex.mobile.sdk.core.BleAdapter;
import com.telmerex.mobile.sdk.core.BleConnectionManager;
import com.telmerex.mobile.sdk.core.BleGattException;
import com.telmerex.mobile.sdk.core.CharacteristicNotFoundException;
import com.telmerex.mobile.sdk.core.ConnectedDevice;
import com.telmerex.mobile.sdk.core.GattException;
import com.telmerex.mobile.sdk.core.ServiceAlreadyExistsException;
import com.telmerex.mobile.sdk.core.ServiceNotFoundException;
import com.telmerex.mobile.sdk.core.ServiceStateException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The GattServerController represents a GATT server that provide all
 * the BLE functionality and can communicate with the Android
 * Bluetooth stack via the Bluetooth Adapter.
 */
public final class GattServerController extends BluetoothGattServerCallback {

    static {
        // Triggers the library loader once, when the class is first loaded, before any controller
        // exists.
        BleLibLoader.getInstance();
    }

    // android gatt server handler
    private BluetoothGattServer gattServer = null;

    // the manager of the bluetooth adapter
    private BluetoothManager bluetoothManager = null;

    // the current application context
    private Context context = null;

    // bluetooth adapter providing the adapter state
    private BleAdapter adapter;

    // providing all connection relevant information
    private BleConnectionManager connectionManager;

    // internal locks for wait methods
    private final Object serverLock, serviceLock, notifyLock;

    // the listener to notify external components.
    private GattServerListener listener;

    // all modeled services.
    private List<BleServiceDefinition> services;

    // members of the currently used service
    private BleServiceDefinition currentService;

    // members of the currently used characteristic
    private BleCharacteristic readCharacteristic, writeCharacteristic;

    // state handling
    private boolean writeInProgress;
    /**
     * Set by the first prepared-write chunk. Cleared by onExecuteWrite, by a plain write that
     * interrupts the sequence, or by an error response. While set, writes are buffered but not
     * committed.
     */
    private boolean preparedWriteActive;
    private boolean readInProgress;
    /**
     * Offset of the first request of the read sequence in progress. It is passed to both
     * isReadAllowed and onCharacteristicRead.
     */
    private int readOffset;
    /**
     * The isReadAllowed answer for the first chunk, reused for every later chunk of the same read.
     */
    private boolean readAllowed;

    // temporary service add result
    private boolean serviceAddResult;


    // provide a semaphore to clearly separate Bluetooth commands sent in parallel
    // problem: service remove and service add used first, and should not happen at the same time
    private Semaphore operationLock;

    // library operation mode
    private BleLibMode mode;

    // current connection state
    private BleConnectionState connectionState;


    /**
     * Bytes carried by one read response: ATT MTU minus the one-byte opcode, so 22 for the default
     * MTU of 23.
     */
    private int mtuLimit;


    /**
     * Constructor for the Gatt server controller
     * @param context           mobile context
     * @param manager           bluetooth manager
     * @param adapter           bluetooth adapter providing the adapter state
     * @param connectionManager connection manager to provide connected device information
     * @param listener          optional gatt server listener
     */
    public GattServerController(Context context, BluetoothManager manager, BleAdapter adapter, BleConnectionManager connectionManager, GattServerListener listener) {
        gattServer = null;
        bluetoothManager = null;

        this.context = context;
        this.bluetoothManager = manager;
        this.adapter = adapter;
        this.connectionManager = connectionManager;

        this.serverLock = new Object();
        this.serviceLock = new Object();
        this.notifyLock = new Object();

        this.listener = listener;
        this.services = Collections.synchronizedList(new ArrayList<BleServiceDefinition>(50));

        this.currentService = null;
        this.readCharacteristic = null;
        this.writeCharacteristic = null;
        this.writeInProgress = false;
        this.preparedWriteActive = false;
        this.readInProgress = false;
        this.readOffset = 0;
        this.readAllowed = false;
        this.serviceAddResult = false;
        // One permit, so at most one service add or removal is under way on the stack at a time.
        this.operationLock = new Semaphore(1);
        this.mode = BleLibMode.BleLibModeMaster;
        this.connectionState = BleConnectionState.BleConnectionStateDisconnected;
        this.mtuLimit = 22;
    }

    /**
     * Acquire the bluetooth service
     * @throws GattException
     */
    private void acquireLock() throws GattException {
        // Waits at most one second. A timeout and an interrupt both surface as GattException, so a
        // late onServiceAdded blocks the next add or removal for up to that long.
        try {
            boolean acquired = operationLock.tryAcquire(1000, TimeUnit.MILLISECONDS);
            if (!acquired) {
                throw new GattException("Error while acquire the lock");
            }
        } catch (InterruptedException ex) {
            throw new GattException("Error while acquire the lock");
        }
    }

    /**
     * Release the bluetooth service
     * @throws GattException
     */
    private void releaseLock() throws GattException {
        try {
            // A semaphore has no owner, so a permit taken in addGattService can be returned here
            // from onServiceAdded on another thread.
            operationLock.release();
        } catch (Exception ex) {
            throw new GattException("Error while release the lock");
        }
    }

    /**
     * Set library operation mode
     * @param mode the mode to be set
     */
    public void setMode(BleLibMode mode) {
        this.mode = mode;
    }

    /**
     * @param service {@link BleServiceDefinition} to be added.
     * @throws ServiceAlreadyExistsException
     */
    public void addService(BleServiceDefinition service) throws ServiceAlreadyExistsException {
        // check if service already added
        boolean serviceExists = false;
        // Services are keyed by service UUID. A second definition with the same UUID is rejected
        // whatever its state.
        synchronized (serviceLock) {
            for (BleServiceDefinition addedService : services) {
                if (addedService.getServiceUuid().equals(service.getServiceUuid())) {
                    serviceExists = true;
                }
            }
            if (serviceExists) {
                throw new ServiceAlreadyExistsException("Service already found.");
            }

            // Added only means listed here. Nothing reaches the Bluetooth stack until
            // enableService.
            service.setState(BleServiceState.ServiceStateAdded);
            services.add(service);
        }
    }

    /**
     * Remove enabled services
     * @throws BleGattException
     */
    public void removeEnabledServices() throws BleGattException {
        if (gattServer == null) {
            throw new GattException("No Valid GATT Server found");
        }

        ArrayList<BleServiceDefinition> servicesToDisable = new ArrayList<BleServiceDefinition>(10);
        synchronized (serviceLock) {
            for (BleServiceDefinition service : services) {
                if (service.getState() == BleServiceState.ServiceStateEnabled) {
                    servicesToDisable.add(service);
                }
            }
        }

        for (BleServiceDefinition service : servicesToDisable) {
            disableService(service.getServiceUuid());
        }

        synchronized (serviceLock) {
            services.clear();
        }
    }

    /**
     * Close server
     */
    public void closeServer() {
        synchronized (serverLock) {
            if (gattServer == null) {
                return;
            }

            try {
                // Errors from close are ignored, so the reference and state are always cleared and
                // a later openServer creates a new server.
                gattServer.close();
            } catch (Exception ex) { }

            connectionState = BleConnectionState.BleConnectionStateDisconnected;
            gattServer = null;
        }
    }

    /**
     * Remove single service
     * @param serviceUuid   service id
     * @throws BleGattException
     */
    public void removeService(UUID serviceUuid) throws BleGattException {
        synchronized (serviceLock) {
            BleServiceDefinition bleService = findService(serviceUuid);
            if (bleService == null) {
                throw new ServiceNotFoundException("Service not found");
            }

            // Only a service in the Enabled state is taken off the stack first. A service in any
            // other state is just dropped from the list.
            if (bleService.getState() == BleServiceState.ServiceStateEnabled) {
                disableService(serviceUuid);
            }
            services.remove(bleService);
        }
    }

    /**
     * Commit the enabled services
     * @throws BleGattException
     */
    public void commitEnablingServices() throws BleGattException {
        //unlock service, if in enabling state

        ArrayList<BleServiceDefinition> serviceToUnlock = new ArrayList<BleServiceDefinition>(10);

        // Promotes services that onServiceAdded moved to Enabling. Listeners are called after
        // serviceLock is left, not while the list is locked.
        synchronized (serviceLock) {
            for (BleServiceDefinition service : services) {
                if (service.getState() == BleServiceState.ServiceStateEnabling) {
                    service.setState(BleServiceState.ServiceStateEnabled);
                    serviceToUnlock.add(service);
                }
            }
        }

        for (BleServiceDefinition service : serviceToUnlock) {
            if (listener != null) {
                listener.onServiceEnabled(service);
            }
        }
    }

    /**
     * Provide the connected device uuid
     * @return  the device uuid if available
     */
    public UUID getDeviceUuid() {
        return connectionManager.getDeviceUuid();
    }

    /**
     * @return list of {@link BleServiceDefinition}
     */
    public List<BleServiceDefinition> getServices() {
        synchronized (serviceLock) {
            // Returns the live list, not a copy, so callers see later changes and their own
            // changes affect the server.
            return services;
        }
    }

    /**
     * Remove all services, errors of single removals are ignored
     */
    public void removeAllServices() {
        synchronized (serviceLock) {
            // UUIDs are copied first because removeService removes from the same list being
            // iterated. serviceLock is reentrant, so the nested locking in removeService is
            // allowed.
            ArrayList<UUID> serviceUuids = new ArrayList<UUID>(services.size());
            for (BleServiceDefinition service : services) {
                serviceUuids.add(service.getServiceUuid());
            }
            for (UUID serviceUuid : serviceUuids) {
                try {
                    // A failure for one service does not stop removal of the rest.
                    removeService(serviceUuid);
                } catch (BleGattException ex) {
                }
            }
        }
    }


    /**
     * Serves one chunk of a possibly long read. The listener is asked once, on the first chunk,
     * and told once, after the last. A missing device or connection gets no response at all. Any
     * GattException sends an ATT error and drops the link.
     */
    @Override
    public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
        // check connection and device availability
        ConnectedDevice cd = connectionManager.getConnectedDevice();
        if (cd == null) {
            return;
        }
        if (device == null) {
            return;
        }
        // read only if device is consistent
        try {
            // check if calling device is connected device
            if (!cd.getDevice().equals(device)) {
                // A request from a device other than the connected one is refused and, through
                // sendErrorResponse, disconnected.
                throw new GattException(AttError.AttErrorInsufficientResources);
            }
            // try to extract the characteristic if exists.
            BleServiceDefinition service = findServiceCached(characteristic.getService().getUuid());
            if (service == null) {
                throw new GattException(AttError.AttErrorInvalidHandle);
            }
            // check state
            if (service.getState() != BleServiceState.ServiceStateEnabled) {
                throw new GattException(AttError.AttErrorInvalidHandle);
            }

            // try to lookup characteristic
            BleCharacteristic bleChar = findReadCharacteristic(service, characteristic.getUuid());
            if (bleChar == null) {
                throw new GattException(AttError.AttErrorInvalidHandle);
            }
            // keep references to the current service and characteristic
            currentService = service;
            // Cached so that later chunks skip the lookups. Every error response clears these
            // caches.
            readCharacteristic = bleChar;

            // check if read offset allowed
            if (!isOffsetValid(offset, bleChar.getValueLength())) {
                // An offset equal to the value length is accepted; only offsets beyond it are
                // refused.
                throw new GattException(AttError.AttErrorInvalidOffset);
            }

            // more data remains after this chunk
            boolean isLongRead = hasMoreChunks(offset, bleChar.getValueLength());
            // inform the listener
            if (!readInProgress || offset == 0) {
                // keep info about pending read
                readInProgress = true;
                // Recorded once per sequence; a read at offset 0 starts a new one. Later chunks keep
                // the first offset and the first isReadAllowed answer.
                readOffset = offset;

                if (listener != null) {
                    readAllowed = listener.isReadAllowed(service, bleChar, cd.getUuid(), readOffset);
                } else {
                    readAllowed = false;
                }
            }

            if (!readAllowed) {
                // A denied read is answered with success and no data rather than an ATT error, so
                // the link is not cancelled. The sequence state is cleared, so the next read asks
                // again.
                sendResponse(requestId, null);

                // reset the pending read op
                readInProgress = false;
                readAllowed = false;
                readOffset = 0;
                return;
            }

            // sendResponse always addresses the connected device; the check above ensures it is
            // the requester.
            sendResponse(requestId, bleChar.getValue(offset));
            // isLongRead holds while offset + mtuLimit <= length, meaning another request is
            // expected. With length 50 and mtuLimit 22, offsets 0 and 22 keep the read open, and
            // offset 44 sends the last 6 bytes and closes it. With length 44, offset 22 still
            // counts as long, so the sequence ends at offset 44.
            if (!isLongRead) {
                if (listener != null) {
                    listener.onCharacteristicRead(service, bleChar, cd.getUuid(), readOffset);
                }

                // indicate that no read is in progress
                readInProgress = false;
                readAllowed = false;
                readOffset = 0;
            }
        } catch (GattException ex) {
            sendErrorResponse(requestId, device, ex.getError().getCode());
        }
    }


    /**
     * Handles plain and prepared writes. A prepared chunk only fills the characteristic's buffer;
     * commit and onCharacteristicWritten follow in onExecuteWrite. Any GattException aborts the
     * characteristic's write, sends an ATT error and drops the link.
     */
    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic,
                                             boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {

        if (device == null) {
            return;
        }
        // check if device is already connected
        if (connectionManager.getConnectedDevice() == null) {
            // let the connection get established implicitly
            connectionManager.attachDevice(device);
        }
        // A write from an unknown device attaches it as the connected device, whereas a read
        // requires an existing connection.
        BleCharacteristic bleChar = null;
        ConnectedDevice cd = connectionManager.getConnectedDevice();

        // write only if device is consistent
        if (cd == null) {
            return;
        }

        try {
            // check if calling device is connected device
            if (!cd.getDevice().equals(device)) {
                // no connected device exists
                throw new GattException(AttError.AttErrorWriteNotPermitted);
            }
            // try to extract the characteristic if exists.
            BleServiceDefinition service = findServiceCached(characteristic.getService().getUuid());
            if (service == null) {
                throw new GattException(AttError.AttErrorInvalidHandle);
            }

            // check state
            if (service.getState() != BleServiceState.ServiceStateEnabled) {
                throw new GattException(AttError.AttErrorInvalidHandle);
            }

            // try to lookup characteristic
            bleChar = findWriteCharacteristic(service, characteristic.getUuid());
            if (bleChar == null) {
                throw new GattException(AttError.AttErrorInvalidHandle);
            }

            // keep references to the current service and char
            currentService = service;
            writeCharacteristic = bleChar;

            // check if we break a pending prepared write and force the drop of the current buffer in order to accept the new one
            if (!preparedWrite && preparedWriteActive) {
                // A plain write arriving mid-sequence discards the partial prepared data, so the
                // new value starts from an empty buffer.
                writeInProgress = false;
                preparedWriteActive = false;
                bleChar.resetBuffer();
            }

            // check if we run a prepared write
            if (preparedWrite) {
                // check if this is the first prepared write
                if (!writeInProgress) {
                    // Only the first prepared chunk sets the flags; later chunks keep adding to
                    // the buffer until execute.
                    writeInProgress = true;
                    preparedWriteActive = true;
                }
            }

            // check given parameters
            if (value.length + offset > bleChar.getMaxLength()) {
                // Example: maxLength 20, offset 16 and 6 bytes give 22 > 20, so the write is
                // refused with InvalidHandle.
                throw new GattException(AttError.AttErrorInvalidHandle);
            }

            // Plain writes also go through the buffer and are committed just below.
            bleChar.setValue(value, offset);

            // send response
            sendResponse(requestId, value);

            // Commits only a plain write with no prepared sequence open. The listener receives
            // this write's offset.
            if (!preparedWrite && !preparedWriteActive) {
                bleChar.commitValue();

                if (listener != null) {
                    listener.onCharacteristicWritten(service, bleChar, cd.getUuid(), offset);
                }

            }
        } catch (GattException ex) {
            if (bleChar != null) {
                // Drops what this request buffered before the error is sent.
                bleChar.abortWrite();
            }
            sendErrorResponse(requestId, device, ex.getError().getCode());
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        // Exceptions are swallowed so nothing propagates back into the Bluetooth callback.
        try {
            if (mode == BleLibMode.BleLibModeSlave) {
                // release current connection
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    ConnectedDevice cd =  connectionManager.getConnectedDevice();
                    if (cd != null && device.equals(cd.getDevice())) {
                        // dc and release device
                        connectionManager.releaseDevice();
                    }
                } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // A second central connecting while one link is established is ignored: no
                    // state change and no listener call.
                    if (connectionState == BleConnectionState.BleConnectionStateConnected && connectionManager.getConnectedDevice() != null) {
                        // already one connection established
                        return;
                    }
                }
            }

            ConnectedDevice cd =  connectionManager.getConnectedDevice();
            // Once a valid device is held, events from any other device are ignored.
            if (cd != null && cd.isValid()) {
                if (!cd.getDevice().equals(device)) {
                    return;
                }
            }

            // A failed status leaves connectionState unchanged and the listener uninformed.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }

            // Every link starts with the default ATT MTU of 23, so the chunk size returns to 22
            // until onMtuChanged reports more.
            mtuLimit = 22;
            // perform service update
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Connecting and disconnecting leave the state as it is, yet the listener below is
                // still called with it.
                connectionState = BleConnectionState.BleConnectionStateDisconnected;
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionState = BleConnectionState.BleConnectionStateConnected;
            }

            if (listener != null) {
                listener.onConnectionStateChanged(connectionState);
            }
        } catch (Exception ex) { }
    }


    /**
     * Ends a prepared-write sequence. With execute false the flags are dropped without committing.
     * Otherwise the buffered value is committed and reported with offset 0.
     */
    @Override
    public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
        if (!execute) {
            preparedWriteActive = false;
            writeInProgress = false;
            sendResponse(requestId, null);
            return;
        }

        // No prepared sequence is open, so there is nothing to commit.
        if (!preparedWriteActive) {
            //cancel
            preparedWriteActive = false;
            writeInProgress = false;
            sendResponse(requestId, null);
            return;
        }

        if (writeCharacteristic == null) {
            preparedWriteActive = false;
            writeInProgress = false;
            return;
        }

        // Any failure here, including a missing connected device, is swallowed. The finally block
        // always clears the prepared-write flags.
        try {
            ConnectedDevice cd = connectionManager.getConnectedDevice();

            // Commit comes before the response, so the value is in place when the client learns
            // the write succeeded.
            writeCharacteristic.commitValue();
            sendResponse(requestId, null);
            if (listener != null) {
                listener.onCharacteristicWritten(currentService, writeCharacteristic, cd.getUuid(),0);
            }
        }
        catch (Exception ex) {
        } finally {
            preparedWriteActive = false;
            writeInProgress = false;
        }
    }

    @Override
    public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
    }

    @Override
    public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
    }

    @Override
    public void onNotificationSent(BluetoothDevice device, int status) {
    }


    @Override
    public void onMtuChanged(BluetoothDevice device, int mtu) {
        // Only the connected device's MTU is taken.
        ConnectedDevice cd =  connectionManager.getConnectedDevice();
        if (cd == null) {
            return;
        }

        if (device == null) {
            return;
        }

        if (!cd.getDevice().equals(device)) {
            return;
        }

        // One byte of each ATT response is the opcode, so mtu 185 gives 184-byte read chunks.
        mtuLimit = mtu - 1;
    }

    /**
     * Counterpart of addGattService: returns the permit kept after a successful addService and
     * wakes enableService. The service moves to Enabling, and commitEnablingServices later makes
     * it Enabled.
     */
    @Override
    public void onServiceAdded(int status, BluetoothGattService service) {
        try {
            // release operation lock
            try {
                // Released first, so the permit is returned even when the lookup below fails.
                releaseLock();
            } catch (GattException ex) { }

            if (status != BluetoothGatt.GATT_SUCCESS) {
                throw new Exception("Service add failed with status " + status);
            }

            // notify the library that the service has been added to the stack
            BleServiceDefinition bleService;
            synchronized (serviceLock) {
                // retrieve current service
                bleService = findService(service.getUuid());
                if (bleService == null) {
                    throw new Exception("getService is null");
                }

                // set the current state to enabling (used for unlock)
                bleService.setState(BleServiceState.ServiceStateEnabling);
            }

            if (listener != null) {
                listener.onServiceAdded(bleService);
            }
            serviceAddResult = true;
        } catch (Exception ex) {
            serviceAddResult = false;
        }

        // Wakes enableService, which waits up to one second on notifyLock.
        synchronized (notifyLock) {
            notifyLock.notifyAll();
        }
    }

    // lookup by service UUID
    private BleServiceDefinition findServiceCached(UUID serviceUuid) {
        // check service cache
        if (currentService != null && currentService.getServiceUuid().equals(serviceUuid)) {
            // currentService is the last service a request resolved to. It is cleared by every
            // error response, by reset and by clearPendingRequests. Callers still check its state.
            return currentService;
        }

        return findService(serviceUuid);
    }

    /**
     * @param serviceUuid UUID of service
     * @return null if {@link BleServiceDefinition} not found.
     */
    private BleServiceDefinition findService(UUID serviceUuid) {
        // search for service in synchronized list
        synchronized (serviceLock) {
            for (BleServiceDefinition service : services) {
                if (service.getServiceUuid().equals(serviceUuid)) {
                    return service;
                }
            }
        }
        return null;
    }

    /**
     * Creates and initialises an instance of GattServer.
     *
     * @throws GattException
     */
    public void openServer() throws GattException {
        synchronized (serverLock) {
            // Set to Disconnected even when the server is already open.
            connectionState = BleConnectionState.BleConnectionStateDisconnected;

            if (gattServer != null) {
                return;
            }

            // openGattServer may return null. There are at most five calls, with a 100 ms pause
            // after the third and fourth; that pause also runs when the call succeeded.
            int tryCount = 0;
            while (gattServer == null) {
                try {
                    gattServer = bluetoothManager.openGattServer(context, this);
                    tryCount++;

                    if (tryCount <= 4) {
                        if (tryCount > 2) {
                            // sleep after 3 tries
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ex) {
                            }
                        }
                    } else {
                        // give up if there is no server after 4 tries
                        break;
                    }
                } catch (Exception ex) {
                    throw new GattException(ex);
                }
            }

            if (gattServer == null) {
                throw new GattException("No Gatt Server found");
            }

            // Starts from an empty service table, so services have to be added again through
            // enableService.
            gattServer.clearServices();
        }
    }

    /**
     * De-registers a GATT service from GattServer
     * @param service
     * @return
     * @throws GattException
     */
    private boolean removeGattService(BleServiceDefinition service) throws GattException {
        synchronized (serverLock) {
            boolean result = false;
            // Holds the permit for the whole removal so it cannot overlap a pending add. It
            // waits up to one second for one.
            acquireLock();
            try {
                // remove service from stack
                result = gattServer.removeService(service.getGattService());
                if (!result) {
                    throw new GattException("Error during Gatt Service removal");
                }
                if (listener != null) {
                    listener.onServiceRemoved(service);
                }
            } catch (Exception ex) {
                // A false result and listener exceptions are both rethrown as GattException. The
                // permit is released in finally either way.
                throw new GattException(ex);
            } finally {
                releaseLock();
            }

            return result;
        }
    }

    /**
     * Disconnects the current device
     * @throws GattException
     */
    public void disconnect() throws GattException {
        ConnectedDevice cd =  connectionManager.getConnectedDevice();
        if (gattServer == null) {
            throw new GattException("No Valid GATT Server found");
        }
        if (cd == null) {
            throw new GattException("No Valid device found");
        }
        if (!cd.isValid()) {
            throw new GattException("No Valid device found");
        }
        try {
            // The device is released only when cancelConnection did not throw.
            gattServer.cancelConnection(cd.getDevice());
        } catch (Exception ex) {
            throw new GattException(ex);
        }
        connectionManager.releaseDevice();
    }

    /**
     * Check if there is already an enabled GATT service
     * @return  true, if it exists, false if no service is enabled
     */
    public boolean hasEnabledService() {
        synchronized (serviceLock) {
            for (BleServiceDefinition service : services) {
                if (service.getState() == BleServiceState.ServiceStateEnabled) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Enable the given service, if the adapter is on and the server is open
     * @param servicesUuid  service uuid
     * @return the enabler execution result
     * @throws GattException
     * @throws ServiceNotFoundException
     * @throws ServiceStateException
     * @throws ServiceNotReadyException
     */
    public boolean enableService(UUID servicesUuid) throws GattException, ServiceNotFoundException, ServiceStateException, ServiceNotReadyException {
        synchronized (serverLock) {
            // validate service
            BleServiceDefinition service = findService(servicesUuid);
            if (service == null) {
                throw new ServiceNotFoundException("Service " + servicesUuid + "not found");
            }

            BleServiceState currentState = service.getState();
            // Enabled is accepted again. addGattService then returns false if the GATT service is
            // already registered.
            if (!(currentState == BleServiceState.ServiceStateAdded
                    || currentState == BleServiceState.ServiceStateDisabled
                    || currentState == BleServiceState.ServiceStateEnabled
                    || currentState == BleServiceState.ServiceStateEnabled_BLE_not_ready)) {
                throw new ServiceStateException("Service in wrong state: " + currentState);
            }

            // check bluetooth on
            if (!isAdapterOn()) {
                // Marked for retryPendingServices, which runs this method again once the adapter
                // is on.
                service.setState(BleServiceState.ServiceStateEnabled_BLE_not_ready);
                return false;
            }

            // check server opened
            if (!isServerOpen()) {
                service.setState(BleServiceState.ServiceStateEnabled_BLE_not_ready);
                return false;
            }

            // Cleared before the add, so a true left by an earlier onServiceAdded is not taken as
            // this result.
            serviceAddResult = false;
            boolean result = addGattService(service);
            if (!result) {
                return false;
            }

            // wait for the service added callback
            if (!serviceAddResult) {
                // Skipped when onServiceAdded has already run. The wait ends after one second or
                // on notify, and the result is whatever the callback stored by then.
                try {
                    synchronized (notifyLock) {
                        notifyLock.wait(1000);
                    }
                } catch (Exception ex) {
                    // return false if we fail
                    serviceAddResult = false;
                }
            }

            result = serviceAddResult;
            // Reset, so the next enable starts from false.
            serviceAddResult = false;
            return result;
        }
    }

    /**
     * Updates the local value of the characteristic.
     *
     * @param serviceUuid                 UUID of the service
     * @param characteristicUuid          UUID of the characteristic
     * @param value                       New value for the characteristic
     * @param offset                      Offset at which the value is written
     * @return always true
     * @throws ServiceNotFoundException the operation cannot be carried because the service is not found
     * @throws ServiceStateException    the service is not in a proper state to carry the operation
     * @throws CharacteristicNotFoundException the characteristic has not been found
     */
    public boolean setCharacteristicValue(UUID serviceUuid, UUID characteristicUuid, byte[] value, int offset) throws ServiceNotFoundException, ServiceStateException, CharacteristicNotFoundException {
        // Local update: the value is written and committed at once, without buffering and without
        // a listener call.
        BleServiceDefinition service = findService(serviceUuid);
        if (service == null) {
            throw new ServiceNotFoundException("Service not found");
        }
        if (service.getState() != BleServiceState.ServiceStateEnabled) {
            throw new ServiceStateException("Service in wrong state");
        }

        ArrayList<BleCharacteristic> bleChars = service.getCharacteristics();
        BleCharacteristic targetChar = null;
        // The first characteristic with a matching UUID is used.
        for (BleCharacteristic curChar : bleChars) {

            if (curChar.getUuid().equals(characteristicUuid)) {
                targetChar = curChar;
                break;
            }
        }

        if (targetChar == null) {
            throw new CharacteristicNotFoundException("Characteristic not found");
        }

        targetChar.setValue(value, offset);
        targetChar.commitValue();
        return true;
    }

    /**
     * Connect to the device with potential known BLE address
     * @param device    Connected device structure
     * @return          true if connection established, false otherwise
     * @throws GattException
     */
    public boolean connect(ConnectedDevice device) throws GattException {
        if (gattServer == null) {
            throw new GattException("No Valid GATT Server found");
        }
        if (device == null) {
            throw new GattException("No Valid device found");
        }
        if (!device.isValid()) {
            throw new GattException("No Valid device found");
        }
        boolean result = false;
        try {
            // autoConnect false requests a direct connection attempt.
            result = gattServer.connect(device.getDevice(), false);
        } catch (Exception ex) {
            throw new GattException(ex);

        }
        // The device is recorded only after connect returned true. The listener is not informed.
        if (!result) {
            throw new GattException("Error while connecting to device.");
        }
        // do not inform the listener
        connectionManager.setConnectedDevice(device);
        return result;
    }

    private boolean hasMoreChunks(int offset, int length) {
        // True while another chunk should follow this one. Example: offset 0, mtuLimit 22, length
        // 30 gives 22 <= 30, true; offset 22 gives 44 > 30, false.
        return (offset + mtuLimit <= length);
    }

    private void sendResponse(int requestId, byte[] data) {
        // Always answers the connected device with success and offset 0; callers have checked that
        // the requester matches.
        gattServer.sendResponse(connectionManager.getConnectedDevice().getDevice(), requestId, BluetoothGatt.GATT_SUCCESS,
                0, data);
    }

    /**
     * Reset the pending operations, send an error response and drop the connection
     * @param requestId request id
     * @param device    the requesting device
     * @param errorCode ATT error code
     */
    private void sendErrorResponse(int requestId, BluetoothDevice device, int errorCode) {
        // All read and write sequence state is dropped, since the link is cancelled below.
        writeCharacteristic = null;
        readCharacteristic = null;
        currentService = null;
        writeInProgress = false;
        readInProgress = false;
        preparedWriteActive = false;
        readAllowed = false;
        readOffset = 0;
        gattServer.sendResponse(device, requestId, errorCode, 0, new byte[0]);
        try {
            // Gives the error response time to go out before cancelConnection drops the link.
            Thread.sleep(100);
        } catch (InterruptedException ex) {
        }
        gattServer.cancelConnection(device);
    }

    private BleCharacteristic findCharacteristic(BleServiceDefinition service, UUID characteristicUuid) {
        for (BleCharacteristic bleChar : service.getCharacteristics()) {
            if (bleChar.getUuid().equals(characteristicUuid)) {
                return bleChar;
            }
        }

        return null;
    }

    private BleCharacteristic findReadCharacteristic(BleServiceDefinition service, UUID characteristicUuid) {
        // check characteristic cache
        if (readCharacteristic != null && readCharacteristic.getUuid().equals(characteristicUuid)) {
            // ensure that cache is consistent with service
            if (service.getCharacteristics().contains(readCharacteristic)) {
                return readCharacteristic;
            }
        }
        return findCharacteristic(service, characteristicUuid);
    }

    private BleCharacteristic findWriteCharacteristic(BleServiceDefinition service, UUID characteristicUuid) {
        // check characteristic cache
        if (writeCharacteristic != null && writeCharacteristic.getUuid().equals(characteristicUuid)) {

            // ensure that cache is consistent with service
            if (service.getCharacteristics().contains(writeCharacteristic)) {
                return writeCharacteristic;
            }
        }
        return findCharacteristic(service, characteristicUuid);
    }

    /**
     * Checks if the local Bluetooth adapter is enabled and ready to use.
     */
    public boolean isAdapterOn() {
        return (adapter.getState() == BleAdapterState.BleAdapterStateOn);
    }

    /**
     * Checks if the Gatt Server is open.
     */
    public boolean isServerOpen() {
        return (gattServer != null);
    }

    /**
     * Clear pending operations
     */
    public void clearPendingRequests() {
        readCharacteristic = null;
        writeCharacteristic = null;
        currentService = null;
    }

    /**
     * Validate if read offset is valid
     * @param offset    read offset
     * @param expected  expected length
     * @return  true, if valid, false otherwise
     */
    private boolean isOffsetValid(int offset, int expected) {
        // An offset equal to the length is accepted, so a read whose length is a multiple of
        // mtuLimit can finish at the end of the value.
        return (offset <= expected);
    }

    /**
     * Reset the server
     */
    public void reset() {
        // Clears request and connection state but keeps services and their states. Only pending
        // write buffers are flushed.
        currentService = null;
        readCharacteristic = null;
        writeCharacteristic = null;
        writeInProgress = false;
        preparedWriteActive = false;
        readInProgress = false;
        readOffset = 0;
        readAllowed = false;
        mtuLimit = 22;
        connectionState = BleConnectionState.BleConnectionStateDisconnected;

        // flush all existing pending writes
        synchronized (serviceLock) {
            for (BleServiceDefinition service : services) {
                for (BleCharacteristic bleChar : service.getCharacteristics()) {
                    bleChar.resetBuffer();
                }
            }
        }
    }

    /**
     * Restore services
     * @throws BleGattException
     */
    public void restoreServices() throws BleGattException {
        // start services reset
        try {
            // Taking and returning the permit waits up to one second for a pending add or removal
            // before services are taken off the stack.
            acquireLock();
            releaseLock();
        } catch (GattException ex) {
        }

        // re-enable services
        synchronized (serviceLock) {
            for (BleServiceDefinition service : services) {
                if (service.getState() == BleServiceState.ServiceStateEnabled) {
                    // disableService sets Disabled and removes the service from the stack. The
                    // state is then overridden so retryPendingServices adds it again.
                    // disableService also takes serviceLock, which is reentrant.
                    this.disableService(service.getServiceUuid());
                    service.setState(BleServiceState.ServiceStateEnabled_BLE_not_ready);
                }
            }
        }
    }

    /**
     * Disable given service
     * @param serviceUUID   the service to be disabled
     * @return  true if successful, false otherwise
     * @throws BleGattException
     */
    public boolean disableService(UUID serviceUUID) throws BleGattException {
        synchronized (serverLock) {
            BleServiceDefinition service = findService(serviceUUID);
            if (service == null) {
                // An unknown UUID is not an error here.
                return false;
            }
            // The state changes even when no server is open, so retryPendingServices will not pick
            // this service up.
            service.setState(BleServiceState.ServiceStateDisabled);

            // if there is no server, return false
            if (!isServerOpen())
            {
                return false;
            }

            return removeGattService(service);
        }
    }

    /**
     * Retry adding service, if they are not yet enabled
     * @throws BleGattException
     */
    public void retryPendingServices() throws BleGattException {
        synchronized (serverLock) {
            if (!isAdapterOn()) {
                return;
            }
            // UUIDs are collected first so that enableService runs outside serviceLock.
            ArrayList<UUID> services_to_enable = new ArrayList<UUID>(10);
            synchronized (serviceLock) {
                for (BleServiceDefinition service : services) {
                    if (service.getState() == BleServiceState.ServiceStateEnabled_BLE_not_ready) {
                        services_to_enable.add(service.getServiceUuid());
                    }
                }
            }
            for (UUID serviceUUID : services_to_enable) {
                try {
                    // Only ServiceNotReadyException is caught. Any other failure stops the loop
                    // and propagates.
                    this.enableService(serviceUUID);
                } catch (ServiceNotReadyException ex) {
                }
            }
        }
    }

    /**
     * Add service to the Gatt server; on success the operation lock is released in the service added callback
     * @param service   the service to add
     */
    private boolean addGattService(BleServiceDefinition service) throws GattException {
        synchronized (serverLock) {
            // On success the permit stays held until onServiceAdded releases it, so a second add
            // waits for that callback. Every other exit releases it here.
            acquireLock();
            try {
                // retrieve Android framework service
                BluetoothGattService gattService = service.getGattService();
                if (gattService == null) {
                    throw new GattException("Gatt service is null");
                }

                // skip if the service is already registered
                if (gattServer.getServices().contains(gattService)) {
                    // An already registered service counts as failure, so enableService returns
                    // false for it.
                    releaseLock();
                    return false;
                }

                boolean result = gattServer.addService(gattService);
                if (!result) {
                    releaseLock();
                }
                return result;
            } catch (Exception ex) {
                releaseLock();
                throw new GattException(ex);
            }
        }
    }
}
