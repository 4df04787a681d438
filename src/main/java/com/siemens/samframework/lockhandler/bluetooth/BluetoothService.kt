/*
 * Watches Bluetooth and location availability, runs a BLE scan, and turns advertisements into lock
 * records for searches. From init, a timer polls every 5 s and records adapter and GPS status in
 * store.appStatusInformation; when Bluetooth comes back on it may restart the app or the scan.
 * Each scan result goes through BLEDeviceFound, which builds a ScannedLock, keeps it in
 * scannedLocks under the device address, and passes a LockState to tempStore and to the running
 * search. findAtLeastOne stores its parameters in the search* fields and arms timers;
 * checkFindOneDeviceLockStatus and finishFindOne use that state, and finishFindOne clears it
 * again.
 */
package com.siemens.samframework.lockhandler.bluetooth

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.util.Log
import com.welviro.dmi.Dmi_SerialNumber
import com.prirevel.blescans.DLBleScanData
import com.prirevel.blescans.DMIBleScanData
import com.siemens.samframework.helpers.Failure
import com.siemens.samframework.helpers.Result
import com.siemens.samframework.helpers.Success
import com.siemens.samframework.lockhandler.logic.danalock.DmiService
import com.siemens.samframework.model.mas.Door
import com.siemens.samframework.model.mas.LockVendor
import com.siemens.samframework.model.mas.PersonalKeyWithLockIdV2
import com.siemens.samframework.model.sdk.DanalockState
import com.siemens.samframework.model.sdk.LockState
import com.siemens.samframework.model.sdk.ScannedLock
import com.siemens.samframework.store.PersistedStore
import com.siemens.samframework.store.TemporaryStore
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask
import kotlin.system.exitProcess

class BluetoothService(context: Context, store: PersistedStore, tempStore: TemporaryStore) {
    private val DANALOCK_RESTART = "DANALOCK_RESTART"

    /**
     * Non-null only between a successful start in startBleScan and stopBleScan, so it also serves
     * as the "scan running" flag that startBleScan and findAtLeastOne check.
     */
    private var MBTLeScanner: BluetoothLeScanner? = null

    /**
     * Relaunches the app in a fresh task, finishes the current activity if the context is one, and
     * then ends the process with code 0, so nothing after a call to this runs.
     */
    fun triggerRestart() {
        val intent = getRestartIntent(mContext)
        intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        mContext.startActivity(intent)
        if (mContext is Activity) {
            (mContext as Activity).finish()
        }
        exitProcess(0)
    }

    /**
     * CLEAR_TASK with NEW_TASK makes the relaunch replace the existing task; a package with no
     * launch activity gets an IllegalStateException instead of a null intent.
     */
    private fun getRestartIntent(context: Context): Intent? {
        val packageName: String = context.getPackageName()
        val intent = context.packageManager.getLaunchIntentForPackage(packageName)
        if (intent != null) {
            intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            )
        } else {
            throw IllegalStateException("Could not find activity")
        }
        return intent
    }

    /**
     * Returns nothing: the result only lands in store.appStatusInformation, and only the GPS
     * provider counts, so nothing is recorded while appStatusInformation is null.
     */
    fun areLocationServicesEnabled() {
        val manager = mContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        store.appStatusInformation?.locationNotEnabled = !manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * Polled every 5 s by btCheckTimer; previouslyBluetoothEnabled holds the last poll, so actions
     * fire only on an off-to-on change. Example: polls on, off, on give a transition at the third,
     * restarting the app if a lock state is not normal and restarting the scan if one was
     * requested.
     */
    fun checkIfBluetoothIsEnabledAndTakeAppropriateActions(): Boolean {
        var bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

        if (bluetoothAdapter != null) {
            val isEnabled = bluetoothAdapter.isEnabled
            store.appStatusInformation?.bluetoothNotEnabled = !isEnabled

            // bluetoothWasEnabledOnce keeps the first enabling since start from causing an app
            // restart.
            if (bluetoothWasEnabledOnce && isEnabled && !previouslyBluetoothEnabled) {
                val hasOpenLock = tempStore.danalockState != DanalockState.normal
                if (hasOpenLock) {
                    triggerRestart()
                }
            }

            // Stop comes first because startBleScan does nothing while a scanner is still held.
            if (isEnabled && !previouslyBluetoothEnabled && didRequestScanStart) {
                stopBleScan()
                startBleScan()
            }

            previouslyBluetoothEnabled = isEnabled
            if (isEnabled) {
                bluetoothWasEnabledOnce = true
            }
            return isEnabled
        } else {
            // With no adapter the state counts as off, so the next enabled poll is treated as a
            // transition.
            previouslyBluetoothEnabled = false
            return false
        }
    }

    /**
     * Updates the same status without restart logic and leaves previouslyBluetoothEnabled as it
     * was when an adapter exists, so the periodic check can still see the off-to-on change;
     * startBleScan uses this to avoid recursive restarts.
     */
    fun checkIfBluetoothIsEnabledButDontTriggerAnyActions(): Boolean {
        var bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

        if (bluetoothAdapter != null) {
            val isEnabled = bluetoothAdapter.isEnabled
            store.appStatusInformation?.bluetoothNotEnabled = !isEnabled
            if (isEnabled) {
                bluetoothWasEnabledOnce = true
            }
            return isEnabled
        } else {
            previouslyBluetoothEnabled = false
            return false
        }
    }

    fun startBleScan() {
        // Set even when Bluetooth is off, so the periodic check starts scanning as soon as it
        // turns on.
        didRequestScanStart = true
        Log.d("SAM", "Should Start Scanning")
        if (checkIfBluetoothIsEnabledButDontTriggerAnyActions()) {

            initializeScannerCallback()

            // A second call without stopBleScan is a no-op; the scanner reference is taken fresh
            // from the adapter.
            if (MBTLeScanner == null) {
                val bluetoothManager: BluetoothManager =
                    mContext.getApplicationContext()
                        .getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

                bluetoothAdapter = bluetoothManager.adapter

                if (bluetoothAdapter != null &&
                    bluetoothAdapter!!.isEnabled()
                ) {
                    if (MBTLeScanner == null) {
                        MBTLeScanner = bluetoothAdapter!!.bluetoothLeScanner;
                    }
                    if (MBTLeScanner != null) {
                        // Uses the settings and the empty filter list made in init, so every
                        // advertisement is reported to the shared callback.
                        MBTLeScanner!!.startScan(
                            mBleScanFilters23,
                            mBleScanSettings23, mScanCallBack
                        )
                    }
                }
            }
        }
    }

    private var restartScanningTimer: Timer? = null

    /**
     * Any pending restart is cancelled first, with its timer thread, so only the last request
     * within the 10 s window runs.
     */
    fun restartScanAfterDelay() {
        // Restarts happen only after a scan was asked for; stopping first lets startBleScan create
        // a new scanner.
        if (!didRequestScanStart)
            return
        restartScanningTimer?.cancel()
        val timer = Timer("BluetoothSetup", false)
        val timerTask = object : TimerTask() {
            override fun run() {
                stopBleScan()
                startBleScan()
            }
        }
        // 10 * 1000 ms, i.e. 10 s.
        timer.schedule(timerTask, 10 * 1000)
        restartScanningTimer = timer
    }

    /**
     * Shorter 4 s retry for other scan failures, applied only until the first result arrives;
     * after that these failures do not restart the scan.
     */
    fun restartScanAfterDelayIfNoScanHasHappenedSoFar() {
        if (!didRequestScanStart)
            return

        if (@Suppress("KotlinConstantConditions") didScanSuccessfully != false) {
            return
        }
        restartScanningTimer?.cancel()
        val timer = Timer("BluetoothSetup", false)
        val timerTask = object : TimerTask() {
            override fun run() {
                stopBleScan()
                startBleScan()
            }
        }
        timer.schedule(timerTask, 4 * 1000)
        restartScanningTimer = timer
    }

    fun stopBleScan() {
        Log.d("SAM", "Stop Scanning")
        if (MBTLeScanner != null) {
            // The same callback instance used for startScan must be passed, which is why
            // mScanCallBack is created once and kept.
            MBTLeScanner!!.stopScan(mScanCallBack)
            MBTLeScanner = null
        }
    }

    /**
     * Set by the first scan result and never reset in this class.
     */
    private var didScanSuccessfully = false
    private var didRequestScanStart = false

    private var mContext: Context
    private val store: PersistedStore
    private val tempStore: TemporaryStore
    private var mBleScanSettings23: ScanSettings? = null
    /**
     * Stays an empty list, so the scan is unfiltered.
     */
    private var mBleScanFilters23: MutableList<ScanFilter>? = null

    // Scan callback instance
    private var mScanCallBack: ScanCallback? = null

    /**
     * Returns null when no scanned lock has the door's lock id.
     */
    fun findPeripheral(door: Door): BluetoothDevice? {
        // If several addresses share the lock id, the map keeps insertion order, so the earliest
        // inserted address wins.
        return scannedLocks.filterValues { scannedLock -> scannedLock.id == door.lockId }.values.firstOrNull()?.peripheral
    }

    /**
     * Holds the latest ScannedLock seen from that address; entries are replaced, never removed
     * here.
     */
    fun findScannedLockWithBluetoothAddress(bluetoothAddress: String): ScannedLock? {
        return scannedLocks[bluetoothAddress]
    }

    /**
     * Same earliest-inserted-match rule as findPeripheral.
     */
    fun findScannedLockWithLockId(lockId: String): ScannedLock? {
        // Null when no entry matches this id.
        return scannedLocks.filterValues { scannedLock -> scannedLock.id == lockId }.values.firstOrNull()
    }

    private var bluetoothWasEnabledOnce = false
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var previouslyBluetoothEnabled = false

    private val scannedLocks: MutableMap<String, ScannedLock> = mutableMapOf()

    /**
     * Gathers matching LockStates until a strong signal, the overall timeout or the
     * wait-for-others timer ends the search. Example with defaults: a lock at -50 is kept because
     * -50 > -80, is not above -30, so the 10 s deadline is swapped for a 2 s wait, and the
     * completion then gets all kept locks, strongest first.
     */
    fun findAtLeastOne(vendors: List<LockVendor>, lockId: String? = null, timeout: Long = 10000, waitForOtherLocksTimeout: Long = 2000, immediateAcceptRSSI: Double = -30.0, minRSSI: Double = -80.0, completion: (Result<List<LockState>, Error>) -> Unit) {
        // A search counts as running while either timer is set; finishFindOne clears both.
        if (searchTimeoutTimer != null || waitForOtherVendorsTimer != null) {
            completion(Failure(Error("operation already running")))
            return
        }
        foundLocks.clear()

        // Starts scanning if needed; results still arrive only while Bluetooth is on.
        if (MBTLeScanner == null) {
            startBleScan()
        }
        this.waitForOtherVendorsTimer = null
        this.searchCompletionHandler = completion
        this.searchStartedAt = System.currentTimeMillis()
        this.searchingForVendors = vendors
        this.searchLockId = lockId
        this.searchMinRSSI = minRSSI
        this.searchImmediateAcceptRSSI = immediateAcceptRSSI
        this.searchWaitForOtherLocksTimeout = waitForOtherLocksTimeout

        searchTimeoutTimer?.cancel()
        // fixedRateTimer repeats, but finishFindOne cancels it at its first firing, so it acts as
        // a one-shot deadline.
        val timer = kotlin.concurrent.fixedRateTimer("searchTimeoutTimer", false, initialDelay = timeout, period = timeout) {
            finishFindOne()
        }
        this.searchTimeoutTimer = timer
    }

    /**
     * Runs the completion once, on the thread that ends the search (a timer or the scan callback),
     * then resets the state; later calls find no handler and only reset again.
     */
    private fun finishFindOne() {
        searchCompletionHandler?.let {
            if (foundLocks.size > 0) {
                it(Success(foundLocks.sortedByDescending { l -> l.rssi }))
            } else {
                it(Failure(Error("no matching lock found")))
            }
        }
        this.searchCompletionHandler = null
        searchTimeoutTimer?.cancel()
        searchTimeoutTimer = null
        waitForOtherVendorsTimer?.cancel()
        waitForOtherVendorsTimer = null
        // searchStartedAt = -1 makes later results ignored by checkFindOneDeviceLockStatus and by
        // the raw-advertisement path until the next search.
        searchMinRSSI = -1.0
        searchingForVendors = null
        searchLockId = null
        searchStartedAt = -1
        searchWaitForOtherLocksTimeout = -1
    }

    private var searchLockId: String? = null
    private var searchStartedAt: Long = -1
    private var searchMinRSSI: Double = -1.0
    /**
     * Not reset by finishFindOne; findAtLeastOne always overwrites it.
     */
    private var searchImmediateAcceptRSSI: Double = -30.0
    private var searchWaitForOtherLocksTimeout: Long = -1
    private var searchingForVendors: List<LockVendor>? = null
    private var foundLocks = mutableListOf<LockState>()
    private var searchCompletionHandler: ((Result<List<LockState>, Error>) -> Unit)? = null
    private var searchTimeoutTimer: Timer? = null
    private var waitForOtherVendorsTimer: Timer? = null

    /**
     * Skips results for another lock id when one was given; a null vendor list lets every vendor
     * through, because null == false is false.
     */
    private fun checkFindOneDeviceLockStatus(ls: LockState) {
        if (searchLockId != null && ls.id != searchLockId) {
            return
        }
        if (searchingForVendors?.contains(ls.lockVendor) == false) {
            return
        }
        if (searchStartedAt >= 0 && ls.rssi != null) {
            // LockVendor.salto ends the search at once with only this lock, whatever its RSSI;
            // saltoNebula follows the RSSI rules.
            if (ls.lockVendor == LockVendor.salto) {
                foundLocks.clear()
                foundLocks.add(ls)
                finishFindOne()
                return
            }
            // Strictly greater: a lock at exactly -80 is dropped with the default, yet it can
            // still start the wait timer below.
            if (ls.rssi!! > searchMinRSSI) {
                foundLocks.add(ls)
            }
            // Example: -25 > -30 ends the search at once.
            if (ls.rssi!! > searchImmediateAcceptRSSI) {
                finishFindOne()
            } else if (searchWaitForOtherLocksTimeout > 0 && waitForOtherVendorsTimer == null) {
                searchTimeoutTimer?.cancel()
                searchTimeoutTimer = null
                waitForOtherVendorsTimer?.cancel()
                val timeout = searchWaitForOtherLocksTimeout
                val timer = kotlin.concurrent.fixedRateTimer("waitForOtherVendorsTimer", false, initialDelay = timeout, period = timeout) {
                    finishFindOne()
                }
                waitForOtherVendorsTimer = timer
            } else if (searchWaitForOtherLocksTimeout <= 0) {
                finishFindOne()

            }
        }
    }

    private var btCheckTimer: Timer? = null

    lateinit var dmiService: DmiService

    /**
     * Scan settings are created before anything can start scanning; the check timer fires
     * immediately and then every 5 s on a non-daemon thread.
     */
    init {
        this.store = store
        this.tempStore = tempStore
        this.mContext = context

        initializeMarshMallowScanner()
        dmiService = DmiService(this, Dmi_SerialNumber("11:22:33:44:55:66"), context)

        btCheckTimer?.cancel()
        val timer = kotlin.concurrent.fixedRateTimer("btCheckTimer", false, initialDelay = 0, period = 5000) {
            checkIfBluetoothIsEnabledAndTakeAppropriateActions()
            areLocationServicesEnabled()
        }
        btCheckTimer = timer

    }

    /**
     * Low-latency mode with an empty filter list, created only once.
     */
    private fun initializeMarshMallowScanner() {

        if (mBleScanSettings23 == null) {
            val scanSettings23 = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
            mBleScanSettings23 = scanSettings23
        }
        if (mBleScanFilters23 == null) {
            mBleScanFilters23 = ArrayList()
        }
    }

    private fun initializeScannerCallback() {

        // Created once and reused, so stopScan receives the same instance as startScan.
        if (mScanCallBack == null) {
            mScanCallBack = getScannerCallback()
        }
    }

    private fun getScannerCallback(): ScanCallback {
        return object : ScanCallback() {
            override fun onScanFailed(errorCode: Int) {
                // Too-frequent failures get the 10 s retry; other codes get the 4 s retry only if
                // no result has come in yet.
                if (errorCode == ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY) {
                    restartScanAfterDelay()
                } else {
                    restartScanAfterDelayIfNoScanHasHappenedSoFar()
                }
                super.onScanFailed(errorCode)
            }

            override fun onScanResult(callbackType: Int, r: ScanResult) {
                // A missing scan record becomes an empty array.
                val rec = if (r.scanRecord != null) r.scanRecord!!.bytes else byteArrayOf()
                BLEDeviceFound(r.device, rec, r.rssi)
            }
        }
    }

    private fun BLEDeviceFound(device: BluetoothDevice?, availableData: ByteArray?, rssi: Int) {
        // Set before the null checks, so even an unusable result counts as a successful scan.
        didScanSuccessfully = true
        bluetoothWasEnabledOnce = true
        if (device == null || availableData == null) {
            return
        }
        val scanData = DLBleScanData.parseData(availableData, device)
        if (scanData == null) {
            // Unparsed advertisements are looked at only during a search that asks for a Salto vendor.
            if (searchingForVendors?.any { it == LockVendor.salto || it == LockVendor.saltoNebula } != true) {
                return
            }
            if (searchStartedAt < 0) {
                return
            }
            // Fewer than 8 bytes gives -1; bytes 5 to 7 must match one of two fixed patterns,
            // giving 2 (saltoNebula) or 1 (salto); anything else is ignored.
            val type =
                if (availableData.size < 8) -1 else if (availableData[5] == 0x99.toByte() && availableData[6] == 0x01.toByte() && availableData[7] == 0x01.toByte()) 2 else if (availableData[5] == 0x99.toByte() && availableData[6] == 0x01.toByte() && availableData[7] == 0x02.toByte()) 1 else -1
            if (type > 0) {
                val ld = ScannedLock(if (type == 1) LockVendor.salto else LockVendor.saltoNebula,
                        device, device.address, availableData, rssi)
                // The raw bytes are kept in the ScannedLock; -1 takes the slot the other branches
                // fill with a battery level.
                val nl = LockState(ld.id, rssi, -1, false, false, if (type == 1) LockVendor.salto else LockVendor.saltoNebula, System.currentTimeMillis())
                scannedLocks[device.address] = ld
                tempStore.addLockState(nl)
                checkFindOneDeviceLockStatus(nl)
            }
            return
        }
        if (scanData is DMIBleScanData) {
            parseAndHandleDanalockScanData(scanData, device, rssi)
        }
    }

    private fun parseAndHandleDanalockScanData(scanData: DMIBleScanData, device: BluetoothDevice, rssi: Int) {
        var foundDecryptionKey = false

        // The persisted personal key is tried first; an enrollment key in tempStore, looked up by
        // lowercased id, overrides it when both exist.
        val ownLockKey = store.keyForLock(LockVendor.danalock, scanData.deviceId) as PersonalKeyWithLockIdV2?
        if (ownLockKey != null) {
            scanData.decryptionKey = ownLockKey.key?.advertisementDecryptionKey
            foundDecryptionKey = true
        }

        if (tempStore.enrollmentKeys[scanData.deviceId.lowercase()] != null) {
            scanData.decryptionKey = tempStore.enrollmentKeys[scanData.deviceId.lowercase()]?.advertisementDecryptionKey
            foundDecryptionKey = true
        }


        if (foundDecryptionKey) {
            // If the decrypted data cannot be converted, the advertisement is dropped without
            // recording anything.
            val genericScanData = scanData.asGenericV3BleScanData ?: return

            // Add ScannedLock
            val ld = ScannedLock(LockVendor.danalock, device, scanData.deviceId, genericScanData, rssi)
            scannedLocks[device.address] = ld

            // Add lock just found
            val nl = LockState(scanData.deviceId, rssi, scanData.batteryLevel, genericScanData.decodeAsLockV3()?.lockIsLocked(), false, LockVendor.danalock, System.currentTimeMillis())
            tempStore.addLockState(nl)
            checkFindOneDeviceLockStatus(nl)
        } else {
            // Without a key, only advertisements with a device id are kept, with no scan data and
            // the locked slot set to true.
            if (scanData.deviceId == null) {
                return
            }
            // Add ScannedLock
            val ld = ScannedLock(LockVendor.danalock, device, scanData.deviceId, null, rssi)
            scannedLocks[device.address] = ld

            // Add lock just found
            val nl = LockState(scanData.deviceId, rssi, -1, true, false, LockVendor.danalock, System.currentTimeMillis())
            tempStore.addLockState(nl)
            checkFindOneDeviceLockStatus(nl)
        }
    }

}
