/*
 * Runs lock and unlock commands on one vendor's Bluetooth locks and reports each outcome through a
 * completion callback. performLockOperation checks app security, resolves a toggle and refuses
 * concurrent use. It then finds a key and a peripheral. performRealLockAction connects and sends
 * the command. handleDanalockResultAndDisconnect disconnects and classifies the status. It then
 * either completes at once or polls the advertised update counter until it changes. The state flag
 * in tempStore guards against a second operation starting while one runs. It is reset when an
 * operation finishes and also by a 25 second watchdog that restarts Bluetooth. Results are queued
 * as access events unless an enrollment key was used.
 */
package com.siemens.samframework.lockhandler

import android.bluetooth.BluetoothDevice
import android.util.Log
import com.welviro.dmi.Dmi_BroadcastContent
import com.prirevel.BluetoothLeEkeyService
import com.prirevel.devices.models.DLDevice
import com.prirevel.devices.models.DMILock
import com.prirevel.keys.DLKey
import com.prirevel.keys.DLV3Key
import com.siemens.samframework.helpers.Failure
import com.siemens.samframework.helpers.Result
import com.siemens.samframework.helpers.Success
import com.siemens.samframework.lockhandler.bluetooth.BluetoothService
import com.siemens.samframework.lockhandler.logic.danalock.DanalockStatusParser
import com.siemens.samframework.model.mas.DanalockAccessEventFromApp
import com.siemens.samframework.model.mas.DanalockActionState
import com.siemens.samframework.model.mas.Door
import com.siemens.samframework.model.mas.LockVendor
import com.siemens.samframework.model.mas.PersonalKeyV2
import com.siemens.samframework.model.mas.PersonalKeyWithLockIdV2
import com.siemens.samframework.model.sdk.DanalockState
import com.siemens.samframework.model.sdk.ScannedLock
import com.siemens.samframework.servercommunication.AccessEventHandler
import com.siemens.samframework.store.PersistedStore
import com.siemens.samframework.store.TemporaryStore
import java.util.Date
import java.util.Timer
import java.util.UUID
import kotlin.concurrent.fixedRateTimer

class DanaLockHandler(
    persistedStore: PersistedStore,
    temporaryStore: TemporaryStore,
    bluetoothService: BluetoothService,
    accessEventHandler: AccessEventHandler
) : LockHandler {
    override var accessEventHandler: AccessEventHandler = accessEventHandler
    override var bluetoothService: BluetoothService = bluetoothService
    override var store: PersistedStore = persistedStore
    override var tempStore: TemporaryStore = temporaryStore
    /**
     * Watchdog for the current operation. Each startTimeoutTimer call replaces it, and
     * cancelTimeoutTimerAndSetDanalockStateToNormal stops it.
     */
    private var timeoutTimer: Timer? = null
    private val LOCK_ACCEPTED_STATUS: String = "ACCEPTED"
    /**
     * Upper bound for polling the update counter after an accepted command. With the 200 ms step
     * below, this allows at most 30 sleeps before the accepted result is reported anyway.
     */
    private val LOCK_HANDLING_TIMEOUT_MS: Int = 6000
    private val LOCK_RETRY_TIME_MS: Int = 200

    /**
     * Called on the paths that end an operation, so the busy check in performLockOperation lets
     * the next request through.
     */
    fun cancelTimeoutTimerAndSetDanalockStateToNormal() {
        timeoutTimer?.cancel()
        tempStore.danalockState = DanalockState.normal
    }

    /**
     * Cancels any earlier watchdog before creating a new one, so repeated starts do not stack
     * timers. fixedRateTimer repeats every 25 seconds until cancelled, so a stalled operation
     * keeps resetting the state to normal and asking the Bluetooth service to restart on each
     * period.
     */
    fun startTimeoutTimer() {
        timeoutTimer?.cancel()
        val self = this
        // The timer thread is not a daemon, so it stays alive until the timer is cancelled.
        timeoutTimer = fixedRateTimer(
            name = "btCheckTimer",
            daemon = false,
            initialDelay = 25000,
            period = 25000
        ) {
            self.tempStore.danalockState = DanalockState.normal
            self.bluetoothService.triggerRestart()
        }
    }


    /**
     * Perform lock operations on a specific vendor's lock.
     *
     * @param operation The operation to perform.
     * @param door The door/lock type instance that has to be locked/unlocked.
     * @param options (Optional) include options that are required for specific implementations.
     * @param completionHandler Completion block that is executed when a lock operation is completed successfully or unsuccessfully.
     */
    override fun performLockOperation(
        operation: LockOperation,
        lockVendor: LockVendor,
        door: Door?,
        virtualCardKey: PersonalKeyV2?,
        options: Map<String, Any?>?,
        completionHandler: (Result<LockOperationResult, LockOperationError>) -> Unit
    ) {
        // Elvis binds tighter than ==, so a missing appStatusInformation counts as secure and
        // fresh. The request fails as notSecure when the device is flagged not secure or the keys
        // are too old. The state is Unkown because no lock or unlock has been chosen yet.
        if (
            (
                    store.appStatusInformation?.deviceNotSecure ?: false == false
                            && store.appStatusInformation?.areKeysTooOld() ?: false == false
                    )
            == false) {
            completionHandler(
                Failure(
                    LockOperationError(
                        LockVendor.danalock,
                        SDKErrorCode.notSecure,
                        LockOperationState.Unkown
                    )
                )
            )
            return
        }

        // A toggle becomes unlock only when the cached state for this lock says locked. An
        // unlocked or unknown state, such as no entry in lockStates, becomes lock. Without a door
        // the toggle is left as it is and the request fails as noDoor below.
        val operation =
            if (door != null && operation == LockOperation.toggle) {
                val lockState = tempStore.lockStates.get(door.lockId)
                if (lockState?.locked == true) LockOperation.unlock else LockOperation.lock
            } else {
                operation
            }

        // Rejected state reported on every failure of this request. Any operation other than lock,
        // including an unresolved toggle, maps to OpenLockRejected.
        val finalLockState =
            if (operation == LockOperation.lock) {
                LockOperationState.CloseLockRejected
            } else {
                LockOperationState.OpenLockRejected
            }

        // Do nothing if a Danalock operation is ongoing at the moment
        if (tempStore.danalockState != DanalockState.normal) {
            completionHandler(
                Failure(
                    LockOperationError(LockVendor.danalock, SDKErrorCode.busy, finalLockState)
                )
            )
            return
        }

        if (door ==null) {
            completionHandler(
                Failure(
                    LockOperationError(LockVendor.danalock, SDKErrorCode.noDoor, finalLockState)
                )
            )
            return
        }

        var isEnrollmentKey = false

        // A persisted personal key for this lock is used first. The enrollment keys, stored under
        // the lowercased lock id, are consulted only when no personal key exists.
        var key: DLV3Key? =
            (store.keyForLock(LockVendor.danalock, door.lockId) as PersonalKeyWithLockIdV2?)?.key

        if (key == null) {
            // check for an enrollment key
            // enrollment keys do not send audit trail events
            key = tempStore.enrollmentKeys[door.lockId.lowercase()]
            if (key != null) {
                isEnrollmentKey = true
            }
        }

        if (key == null) {
            completionHandler(
                Failure(
                    LockOperationError(
                        LockVendor.danalock,
                        SDKErrorCode.noKey,
                        finalLockState
                    )
                )
            )
            return
        }

        // The watchdog starts before the peripheral lookup, so each early failure from here on has
        // to cancel it again.
        startTimeoutTimer()

        val peripheral = bluetoothService.findPeripheral(door)

        if (peripheral == null) {
            cancelTimeoutTimerAndSetDanalockStateToNormal()
            completionHandler(
                Failure(
                    LockOperationError(
                        LockVendor.danalock,
                        SDKErrorCode.deviceNotFound,
                        finalLockState
                    )
                )
            )
            return
        }
        performRealLockAction(
            operation,
            door,
            key,
            peripheral,
            isEnrollmentKey,
            completionHandler
        )
    }

    private fun performRealLockAction(
        operation: LockOperation,
        door: Door,
        key: DLV3Key,
        peripheral: BluetoothDevice,
        doNotSendAuditTrailEvents: Boolean,
        completionHandler: (Result<LockOperationResult, LockOperationError>) -> Unit
    ) {
        val finalLockState =
            if (operation == LockOperation.lock) {
                LockOperationState.CloseLockRejected
            } else {
                LockOperationState.OpenLockRejected
            }

        // Until a reset, any new performLockOperation call now fails as busy.
        tempStore.danalockState = DanalockState.connecting

        val device = DLDevice.getDevice(key)

        // Everything below runs only when the vendor Bluetooth service is present. The connection
        // status arrives asynchronously in the bleConnect callback.
        bluetoothService.dmiService.danalockBluetoothService?.let { danalockService ->
            danalockService.bleConnect(peripheral.address, DLKey.DLKeyType.V3){
                when (it) {
                    // These three connection statuses end the operation with
                    // bluetoothNotAvailable. Every other status is treated as connected.
                    BluetoothLeEkeyService.BleStatus.BleStackError,
                    BluetoothLeEkeyService.BleStatus.NotEnabled,
                    BluetoothLeEkeyService.BleStatus.Disconnected -> {
                        this.cancelTimeoutTimerAndSetDanalockStateToNormal()
                        completionHandler(
                            Failure(
                                LockOperationError(
                                    LockVendor.danalock,
                                    SDKErrorCode.bluetoothNotAvailable,
                                    finalLockState
                                )
                            )
                        )
                        return@bleConnect
                    }
                    else -> {
                        if (device is DMILock) {
                            // The advertised update counter is read before the command is sent.
                            // Later polling compares against it to see the lock's change.
                            val originalChangeCounter = this.updateCountForPeripheral(peripheral)
                            if (operation == LockOperation.lock) {
                                // The result code is passed on as its enum ordinal, which
                                // DanalockStatusParser and the 0x10 check interpret.
                                device.lock { code ->
                                    handleDanalockResultAndDisconnect(
                                        door = door,
                                        peripheral = peripheral,
                                        operation = operation,
                                        status = code.ordinal,
                                        lockOperationError = null,
                                        waitForLockChange = true,
                                        originalChangeCounter = originalChangeCounter,
                                        doNotSendAuditTrailEvents = doNotSendAuditTrailEvents,
                                        completionHandler = completionHandler
                                    )
                                }
                            } else {
                                device.unlock { code ->
                                    handleDanalockResultAndDisconnect(
                                        door = door,
                                        peripheral = peripheral,
                                        operation = operation,
                                        status = code.ordinal,
                                        lockOperationError = null,
                                        waitForLockChange = true,
                                        originalChangeCounter = originalChangeCounter,
                                        doNotSendAuditTrailEvents = doNotSendAuditTrailEvents,
                                        completionHandler = completionHandler
                                    )
                                }
                            }

                        }
                    }
                }
            }
        }
    }

    private fun handleDanalockResultAndDisconnect(
        door: Door,
        peripheral: BluetoothDevice,
        operation: LockOperation,
        status: Int?,
        lockOperationError: LockOperationError? = null,
        waitForLockChange: Boolean = false,
        originalChangeCounter: Int = 0,
        doNotSendAuditTrailEvents: Boolean = false,
        completionHandler: (Result<LockOperationResult, LockOperationError>) -> Unit
    ) {

        val finalLockState =
            if (operation == LockOperation.lock) {
                LockOperationState.CloseLockRejected
            } else {
                LockOperationState.OpenLockRejected
            }

        // The connection is closed first on every path, before the status is examined.
        bluetoothService.dmiService.danalockBluetoothService?.bleDisconnect()

        // An error supplied by the caller takes precedence over any status and is reported without
        // an audit event.
        if (lockOperationError != null) {
            cancelTimeoutTimerAndSetDanalockStateToNormal()
            completionHandler(Failure(lockOperationError))
            return
        }

        var result: Result<LockOperationResult, LockOperationError>

        /* some failing cases fail right away:
         * - busy
         * - default error, unless nothing changes on the lock anyway
         */
        if (status != null && DanalockStatusParser.isBusy(status)) {
            // Busy and default errors become a Failure carrying the raw status. They are audited
            // unless an enrollment key was used.
            cancelTimeoutTimerAndSetDanalockStateToNormal()
            result =
                Failure(
                    LockOperationError(LockVendor.danalock, status, null, finalLockState)
                )

            if (!doNotSendAuditTrailEvents) {
                sendAuditTrail(door, null, peripheral, result)
            }
            completionHandler(result)
            return
        }
        if (status != null
            && !DanalockStatusParser.nothingChangedOnLock()
            && DanalockStatusParser.isDefaultError(status)
        ) {
            cancelTimeoutTimerAndSetDanalockStateToNormal()
            result =
                Failure(
                    LockOperationError(LockVendor.danalock, status, null, finalLockState)
                )
            if (!doNotSendAuditTrailEvents) {
                sendAuditTrail(door, null, peripheral, result)
            }
            completionHandler(result)
            return
        }

        val state =
            if (operation == LockOperation.lock) {
                LockOperationState.CloseLockAccepted
            } else {
                LockOperationState.OpenLockAccepted
            }
        // Accepted result with the fixed ACCEPTED status. It is reported whether the wait below
        // ends with a counter change or a timeout.
        val interimResult = LockOperationResult(1, LOCK_ACCEPTED_STATUS, null, state)

        // The accepted audit event is queued before any waiting, so it records that the command
        // was accepted, not that the lock was seen to change.
        if (!doNotSendAuditTrailEvents) {
            result = Success(interimResult)
            sendAuditTrail(door, null, peripheral, result)
        }
        // Waiting is skipped when the caller did not ask for it, when the status equals 0x10, or
        // when nothingChangedOnLock() is true. A null status still waits. In the waiting branch
        // the method returns early, and the handler is called later from a polling thread.
        result =
            if (waitForLockChange
                && (status == null || status != 0x10)
                && !(DanalockStatusParser.nothingChangedOnLock())
            ) {
                waitForLockChangeCounterToIncrease(
                    peripheral,
                    originalChangeCounter,
                    LOCK_HANDLING_TIMEOUT_MS,
                    interimResult,
                    completionHandler
                )
                return
            } else {
                // no waiting for the lock change here
                cancelTimeoutTimerAndSetDanalockStateToNormal()
                Success(interimResult)
            }
        completionHandler(result)
    }

    private fun waitForLockChangeCounterToIncrease(
        peripheral: BluetoothDevice,
        originalChangeCounter: Int,
        timeout: Int,
        result: LockOperationResult,
        completionHandler: (Result<LockOperationResult, LockOperationError>) -> Unit
    ) {
        Log.d("SAM", "danalock busy:$timeout")
        // Running out of time is not a failure here: the accepted result is still reported as
        // Success.
        if (timeout <= 0) {
            cancelTimeoutTimerAndSetDanalockStateToNormal()
            completionHandler(Success(result))
            return
        }

        // Any difference counts, not only an increase. For example, an original of 7 and a current
        // 8 ends the wait.
        if (originalChangeCounter != updateCountForPeripheral(peripheral)) {
            cancelTimeoutTimerAndSetDanalockStateToNormal()
            completionHandler(Success(result))
            return
        }

        // Each poll sleeps 200 ms on a new thread and recurses with the timeout reduced by 200,
        // e.g. 6000, 5800, … 200, 0. The completion handler therefore runs on a background thread,
        // not the caller's.
        Thread {
            val newTimeout = timeout - LOCK_RETRY_TIME_MS
            Thread.sleep(LOCK_RETRY_TIME_MS.toLong())
            waitForLockChangeCounterToIncrease(
                peripheral,
                originalChangeCounter,
                newTimeout,
                result,
                completionHandler
            )
        }
            .start()
    }

    /**
     * Reads the advertisement captured by the most recent scan. The values are only as fresh as
     * that scan. Null when no advertisement of it was read with a key.
     */
    private fun broadcastContentForPeripheral(peripheral: BluetoothDevice):
        Dmi_BroadcastContent.Dmi_BroadcastContent_Generic? {
        val scanResult: ScannedLock? =
            bluetoothService.findScannedLockWithBluetoothAddress(peripheral.address)

        return scanResult?.parsedAdvertisement as? Dmi_BroadcastContent.Dmi_BroadcastContent_Generic
    }

    /** -1 while no advertisement was read, so the first one read counts as a change. */
    private fun updateCountForPeripheral(peripheral: BluetoothDevice): Int {
        return broadcastContentForPeripheral(peripheral)?.updateCounter() ?: -1
    }

    /*
     * Helper function to send the required data to the access event handler.
     * We have no return from the audit trail event
     */
    override fun sendAuditTrail(
        door: Door?,
        key: PersonalKeyV2?,
        peripheral: BluetoothDevice?,
        result: Result<LockOperationResult, LockOperationError>
    ) {
        // A battery level of -1 means no peripheral was given or no advertisement of it was read.
        val batteryLevel: Int =
            if (peripheral != null) {
                broadcastContentForPeripheral(peripheral)?.powerSourceLevel() ?: -1
            } else {
                -1
            }
        // Stays unkown for a Failure without a final state. Otherwise the final state's raw value
        // is mapped to the action state.
        var lockActionState = DanalockActionState.unkown

        if (result is Success) {
            lockActionState = DanalockActionState.from(result.value.finalLockOperationState.rawValue)
        } else if (result is Failure) {
            if (result.reason.finalLockOperationState != null) {
                lockActionState =
                    DanalockActionState.from(result.reason.finalLockOperationState!!.rawValue)
            }
        }

                // Without a door no event is queued. Each event gets a random UUID, the current
                // time and this device's id.
                if (door != null) {
                    val accessEvent =
                        DanalockAccessEventFromApp(
                            UUID.randomUUID().toString(),
                            door.lockId,
                            door.doorName,
                            door.tenantId,
                            batteryLevel,
                            lockActionState,
                            Date(),
                            accessEventHandler.deviceInformation.deviceId
                        )
                    accessEventHandler.addDanalockAccessEventToQueue(accessEvent)
                }

    }

}
