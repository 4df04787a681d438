/*
 * Connects the SDK to the backend and to Danalock commissioning: it reports device information,
 * records the app version expiry, routes a nearest-door toggle to the matching vendor operation
 * and forwards each commissioning step. Backend results go through the MAS API client and are
 * written into the persisted store. Each commissioning method builds a new
 * DanalockCommissioningService from the same Bluetooth service, API client and temporary store,
 * then drops it after the call, so any state that must last between steps can only live in those
 * shared objects. Several paths go through SAM.shared(); when it returns null they do nothing, and
 * their completion handler is never called.
 */
package com.siemens.samframework.internal

import com.siemens.samframework.SAM
import com.siemens.samframework.helpers.Failure
import com.siemens.samframework.helpers.Result
import com.siemens.samframework.helpers.Success
import com.siemens.samframework.lockhandler.LockOperation
import com.siemens.samframework.lockhandler.LockOperationError
import com.siemens.samframework.lockhandler.LockOperationResult
import com.siemens.samframework.lockhandler.LockOperationState
import com.siemens.samframework.lockhandler.SDKErrorCode
import com.siemens.samframework.lockhandler.bluetooth.BluetoothService
import com.siemens.samframework.lockhandler.logic.danalock.DanalockCommissioningService
import com.siemens.samframework.lockhandler.logic.danalock.commissioning.models.DanalockDiscoveriesResult
import com.siemens.samframework.lockhandler.logic.danalock.commissioning.models.DanalockFirmwareInfo
import com.siemens.samframework.lockhandler.logic.danalock.commissioning.models.DanalockSettings
import com.siemens.samframework.model.mas.AppEndOfLifeDate
import com.siemens.samframework.model.mas.Door
import com.siemens.samframework.model.mas.LockVendor
import com.siemens.samframework.model.sdk.APIError
import com.siemens.samframework.model.sdk.LockState
import com.siemens.samframework.servercommunication.MASAPIClient
import com.siemens.samframework.store.PersistedStore
import com.siemens.samframework.store.TemporaryStore
import java.util.Date
import java.util.Locale

/**
 * Holds the two stores, the API client and the Bluetooth service that every method below either
 * uses directly or passes to a new commissioning service.
 */
internal class SAMInternal(
    private var temporaryStore: TemporaryStore,
    private var persistedStore: PersistedStore,
    private var apiClient: MASAPIClient,
    private var bluetoothService: BluetoothService
) {
    /**
     * Runs only when the SAM device information has a device id. A failed post is dropped with no
     * retry or callback.
     */
    internal fun postDeviceInformation() {
        SAM.shared()?.deviceInformation()?.deviceId?.let { deviceId ->
            SAM.shared()?.deviceInformation()?.let { deviceInformation ->
                apiClient.postLoginSuccessful(
                    deviceInformation
                ) { deviceDetailsResult: Result<String, APIError> ->
                    if (deviceDetailsResult is Success) {
                        // The encrypted preferences service may be null; in that case the flag is
                        // not written, but the data sync below still runs.
                        persistedStore.encryptedPreferencesService?.setItem(
                            PersistedStore.SAM_DEVICE_DETAILS_POSTED,
                            deviceId
                        )
                        // The sync starts only after the post succeeds and the flag write has been
                        // attempted, and its completion is ignored.
                        SAM.shared()?.synchronizeData {}
                    }
                }
            }

        }
    }

    /**
     * Sends an update only for a device that already has an id, and discards the server result.
     */
    internal fun postDeviceDataUpdate() {
        SAM.shared()?.deviceInformation()?.let { deviceInformation ->
            if (deviceInformation.deviceId != null) {
                // The payload is read again from SAM rather than reused from the outer lambda.
                SAM.shared()?.deviceInformation()?.let { deviceInformation ->
                    apiClient.postDeviceDataUpdate(
                        deviceInformation
                    ) { _: Result<String, APIError> -> }
                }
            }

        }
    }


    /**
     * On success, stores the end-of-life date as epoch milliseconds (Date.time); for example, a
     * date of 1_700_000_000_000 ms is stored as that Long. A failure, a null value or a missing
     * date leaves the stored expiry unchanged.
     */
    internal fun loadAndHandleAppVersionExpiry() {
        apiClient.loadAppVersionExpiry { expiryRes: Result<AppEndOfLifeDate, APIError> ->
            when (expiryRes) {
                is Success -> {
                    expiryRes.value?.endOfLife?.let { eol: Date ->
                        persistedStore.appStatusInformation?.appVersionExpiry = eol.time
                    }
                }
                is Failure -> {
                }
            }
        }
    }

    /**
     * Finds the door, picks the vendor operation for it, and always reports back through
     * completionHandler unless SAM.shared() is null. Example: with doors [A salto, B danalock id
     * "x", C salto], a Salto state selects C, and a state with id "x" selects B.
     */
    internal fun reallyToggleNearestDoor(nearestLockState: LockState, completionHandler: (Result<LockOperationResult, LockOperationError>) -> Unit) {
        // Salto doors are matched by vendor alone, so the state's id is not used and the last
        // Salto door in the list wins.
        val doorToToggle: Door? = if (nearestLockState.lockVendor == LockVendor.salto) {
            persistedStore.accessData?.doors?.findLast { d: Door ->
                d.lockVendor == LockVendor.salto
            }
        } else {
            // danalock or unknown --> find
            persistedStore.accessData?.doors?.findLast { d: Door ->
                d.lockId == nearestLockState.id
            }
        }

        doorToToggle?.let {
            // The branch is chosen from the found door's vendor, which can differ from the vendor
            // of the nearest lock state on the id-matched path.
            if (doorToToggle.lockVendor == LockVendor.salto) {
                // Salto doors present the virtual card instead of running a toggle.
                SAM.shared()?.performLockOperation(
                    operation = LockOperation.presentVirtualCard,
                    lockVendor = LockVendor.salto,
                    door = doorToToggle,
                    completionHandler = completionHandler
                )
            } else if (doorToToggle.lockVendor == LockVendor.danalock) {
                SAM.shared()?.performLockOperation(
                    operation = LockOperation.toggle,
                    lockVendor = LockVendor.danalock,
                    door = doorToToggle,
                    completionHandler = completionHandler
                )
            } else {
                // Any vendor other than Salto or Danalock fails with notSupported and carries the
                // door's own vendor.
                completionHandler(Failure(LockOperationError(doorToToggle.lockVendor, SDKErrorCode.notSupported, LockOperationState.Unkown)))
            }
        } ?: run {
            // Reached when there is no access data, no door list, or no door that matches.
            completionHandler(
                Failure(
                    LockOperationError(
                        LockVendor.unknown,
                        SDKErrorCode.unknownError,
                        LockOperationState.Unkown
                    )
                )
            )
        }
    }

    /**
     * Lock ids are lowercased with Locale.ROOT, so "AB12" and "ab12" give the same key on any
     * device locale. Keys already in the temporary store answer at once; otherwise the keys are
     * loaded and the returned map is checked.
     */
    fun isEnrollmentKeyAvailableForLock(
        lockId: String,
        completionHandler: (Result<Boolean, Error>) -> Unit
    ) {
        if (temporaryStore.enrollmentKeys[lockId.lowercase(Locale.ROOT)] != null) {
            completionHandler(Success(true))
        } else {
            DanalockCommissioningService(bluetoothService, apiClient, temporaryStore).loadEnrollmentKeys { res ->
                when (res) {
                    is Success -> {
                        if (res.value[lockId.lowercase(Locale.ROOT)] != null) {
                            completionHandler(Success(true))
                        } else {
                            completionHandler(Success(false))
                        }
                    }
                    is Failure -> {
                        // The failure reason is reduced to a plain Error that carries only its
                        // localized message.
                        completionHandler(Failure(Error(res.reason.localizedMessage)))
                    }
                }
            }
        }

    }

    /**
     * The list of ids and the handler are passed straight to the discovery call.
     */
    fun startDanalockDiscovery(
        lockIds: List<String>,
        completionHandler: (Result<DanalockDiscoveriesResult, APIError>) -> Unit
    ) {
        DanalockCommissioningService(bluetoothService, apiClient, temporaryStore).discoverDevices(
            lockIds,
            completionHandler
        )
    }

    fun startDanalockEnrollment(
        lockId: String,
        completionHandler: (Result<String, Error>) -> Unit
    ) {
        // Enrollment starts when the permission callback fires, whatever value granted has.
        SAM.shared()
            ?.checkAndRequestNecessaryPermissions { granted: Boolean ->
                DanalockCommissioningService(
                    bluetoothService,
                    apiClient,
                    temporaryStore
                ).enrollDevice(lockId, completionHandler)
            }

    }

    /**
     * Success("succ") is reported as soon as blinkLockLED returns. It does not depend on any reply
     * from the lock.
     */
    fun blinkDanalock(
        lockId: String,
        completionHandler: (Result<String, Error>) -> Unit
    ) {
        DanalockCommissioningService(
            bluetoothService,
            apiClient,
            temporaryStore
        ).blinkLockLED(lockId)

        completionHandler(Success("succ"))
    }

    /**
     * The timezone is passed through as given, defaulting to the IANA id "Europe/Berlin", and its
     * result callback is empty.
     */
    fun changeDanalockTimezone(lockId: String, timezone: String = "Europe/Berlin") {
        DanalockCommissioningService(
            bluetoothService,
            apiClient,
            temporaryStore
        ).changeTimezone(lockId, timezone) {}
    }

    /**
     * Records the current position as the unlocked calibration point; the result comes through the
     * handler.
     */
    fun setCalibrationPointUnlockedPosition(
        lockId: String,
        completionHandler: (Result<String, Error>) -> Unit
    ) {
        DanalockCommissioningService(
            bluetoothService,
            apiClient,
            temporaryStore
        ).setCalibrationPointUnlockedPosition(lockId, completionHandler)
    }


    /**
     * Records the current position as the locked calibration point; the result comes through the
     * handler.
     */
    fun setCalibrationPointLockedPosition(
        lockId: String,
        completionHandler: (Result<String, Error>) -> Unit
    ) {
        DanalockCommissioningService(
            bluetoothService,
            apiClient,
            temporaryStore
        ).setCalibrationPointLockedPosition(lockId, completionHandler)
    }

    /**
     * Reads the lock's settings and returns them as DanalockSettings through the handler.
     */
    fun loadDanalockSettings(
        lockId: String,
        completionHandler: (Result<DanalockSettings, Error>) -> Unit
    ) {
        DanalockCommissioningService(
            bluetoothService,
            apiClient,
            temporaryStore
        ).getLockSettings(lockId, completionHandler)
    }


    /**
     * Writes the given settings to the lock and reports the outcome through the handler.
     */
    fun saveDanalockSettings(
        lockId: String,
        danalockSettings: DanalockSettings,
        completionHandler: (Result<String, Error>) -> Unit
    ) {
        DanalockCommissioningService(
            bluetoothService,
            apiClient,
            temporaryStore
        ).changeLockSettings(lockId, danalockSettings, completionHandler)
    }


    /**
     * Fetches the firmware information for the lock and returns it through the handler.
     */
    fun loadDanalockFirmwareInfo(
        lockId: String,
        completionHandler: (Result<DanalockFirmwareInfo, Error>) -> Unit
    ) {
        DanalockCommissioningService(
            bluetoothService,
            apiClient,
            temporaryStore
        ).loadFirmwareInfo(lockId, completionHandler)
    }


    /**
     * Puts the lock into firmware-update mode; the outcome comes through the handler.
     */
    fun upgradeFirmwareEnableDFU(
        lockId: String,
        completionHandler: (Result<String, Error>) -> Unit
    ) {
        DanalockCommissioningService(
            bluetoothService,
            apiClient,
            temporaryStore
        ).upgradeFirmwareEnableDFU(lockId, completionHandler)
    }

    /**
     * Gives no callback, so the caller cannot tell when commissioning has finished.
     */
    fun finishCommissioning(lockId: String) {
        DanalockCommissioningService(
            bluetoothService,
            apiClient,
            temporaryStore
        ).finishCommissioning(lockId)
    }

    /**
     * Disconnects the lock and discards the result.
     */
    fun disconnectBluetoothFromLock(lockId: String) {
        DanalockCommissioningService(
            bluetoothService,
            apiClient,
            temporaryStore
        ).disconnectBluetoothFromLock(lockId) {}
    }

}
