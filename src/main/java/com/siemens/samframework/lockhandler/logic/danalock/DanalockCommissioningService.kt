/*
 * Commissions a Bluetooth lock by combining three collaborators: the MAS server client for keys,
 * discovery and firmware data, the Bluetooth service for scanned peripherals and the DMI session,
 * and a temporary store that caches downloaded enrollment keys. Most lock operations go through
 * connectAndLogin, which either reuses the session already open for that lock or disconnects,
 * picks a commissioning key and hands control to a callback object that receives the login result
 * and carries the specific follow-up action. commissioningKeyForLock tries the persisted personal
 * key, then the cached enrollment keys, then a fresh download, and requires configure permission
 * at each stage. Results come back asynchronously through completion handlers rather than return
 * values.
 */
package com.siemens.samframework.lockhandler.logic.danalock

import android.util.Log

import com.welviro.dmi.Dmi_AfiClient
import com.welviro.dmi.Dmi_AfiClient_Device
import com.welviro.dmi.Dmi_SerialNumber
import com.welviro.dmi.models.TimeZoneTransition
import com.prirevel.keys.DLKey
import com.prirevel.keys.DLV3Key
import com.siemens.samframework.helpers.Failure
import com.siemens.samframework.helpers.Result
import com.siemens.samframework.helpers.Success
import com.siemens.samframework.lockhandler.bluetooth.BluetoothService
import com.siemens.samframework.lockhandler.logic.danalock.commissioning.models.DanalockDevice
import com.siemens.samframework.lockhandler.logic.danalock.commissioning.models.DanalockDiscoveriesRequest
import com.siemens.samframework.lockhandler.logic.danalock.commissioning.models.DanalockDiscoveriesResult
import com.siemens.samframework.lockhandler.logic.danalock.commissioning.models.DanalockFirmwareInfo
import com.siemens.samframework.lockhandler.logic.danalock.commissioning.models.DanalockSettings
import com.siemens.samframework.model.mas.LockVendor
import com.siemens.samframework.model.mas.PersonalKeyWithLockIdV2
import com.siemens.samframework.model.sdk.APIError
import com.siemens.samframework.servercommunication.MASAPIClient
import com.siemens.samframework.store.TemporaryStore

import java.util.Date
import java.util.TimeZone
import java.time.ZonedDateTime
import java.time.zone.ZoneOffsetTransition

class DanalockCommissioningService(val bluetoothManager: BluetoothService, val masApiClient: MASAPIClient, val tempStore: TemporaryStore) {
    var connectedLock : String? = null

    /**
     * The server result goes to DanalockLoadEnrollmentKeysCallback together with this service,
     * which then calls completionHandler; commissioningKeyForLock looks keys up in the resulting
     * map by lowercased lock id.
     */
    internal fun loadEnrollmentKeys(completionHandler: (Result<Map<String, DLV3Key>, Error>) -> Unit) {
        this.masApiClient.loadDanalockEnrollmentKeys(DanalockLoadEnrollmentKeysCallback(completionHandler, this))
    }

    /**
     * Wraps each lock id in a DanalockDevice, sends one discovery request for the whole list and
     * passes the server's value or APIError through unchanged. An empty list still produces a
     * request.
     */
    internal fun discoverDevices (lockIds: List<String>, completionHandler: (Result<DanalockDiscoveriesResult, APIError>) -> Unit) {
        val lockIdDevices = lockIds.map { lockId ->
            DanalockDevice(lockId)
        }
        val danalockDiscoveryRequest = DanalockDiscoveriesRequest(lockIdDevices)
        this.masApiClient.danalockDiscoveries(danalockDiscoveryRequest) { res ->
            when (res) {
                is Success -> {
                    completionHandler(Success(res.value))
                }
                is Failure -> {
                    completionHandler(Failure(res.reason))
                }
            }
        }
    }



    /**
     * Enrollment needs the lock in the Bluetooth scan results: without a scanned device that has a
     * peripheral, the handler fails at once and no server call is made. Otherwise the enrollment
     * token is fetched for the serial and DanalockEnrollDeviceCallback continues with the
     * peripheral.
     */
    fun enrollDevice(serialNumber: String, completionHandler: (Result<String, Error>) -> Unit) {

        val scannedDevice = this.bluetoothManager.findScannedLockWithLockId(serialNumber)
        Dmi_SerialNumber(serialNumber)
        val peripheral = scannedDevice?.peripheral

        if (scannedDevice == null || peripheral == null) {
            completionHandler(Failure(Error("no corresponding peripheral found")))
            Log.d("SAM", "noperipheral")
            return
        }

        this.masApiClient.loadDanalockEnrollmentToken(serialNumber, DanalockEnrollDeviceCallback(completionHandler, this, serialNumber, peripheral))
    }

    internal fun getLockSettings(lockId: String, completionHandler: (Result<DanalockSettings,Error>) -> Unit) {
        connectAndLogin(lockId, DanalockGetLockSettingsCallback(completionHandler))
    }

    /**
     * The new settings are handed to the callback, which receives connectAndLogin's result.
     */
    internal fun changeLockSettings(lockId: String, newSettings: DanalockSettings, completionHandler: (Result<String,Error>) -> Unit) {
        connectAndLogin(lockId, ChangeLockSettingsCallback(newSettings, this, completionHandler))
    }

    /**
     * Keys are chosen in three stages, stopping at the first key whose permissions allow lock
     * configuration. The order is the persisted personal key, then the cached enrollment key, then
     * a freshly downloaded one. Example: a stored personal key without configure rights is
     * dropped; if the cache has nothing usable either, the download starts.
     */
    internal fun commissioningKeyForLock(lockId:String, completionHandler: (Result<DLKey, Error>) -> Unit) {
        Log.d("SAM", "looking for key for lock " + lockId)
        var key: DLV3Key? = null
        // The as? cast yields null when the persisted store is missing or holds a different key
        // type, which sends the search on to the cache.
        val storedPersonalKeyForLock = this.masApiClient.persistedStore?.keyForLock(LockVendor.danalock, lockId) as? PersonalKeyWithLockIdV2
        if (storedPersonalKeyForLock?.key != null) {
            key = storedPersonalKeyForLock.key
            if (key != null) {
                if (key.permissions.canLockConfigure() == false) {
                    Log.d("SAM", "found key but can not configure " + lockId)
                    key = null
                } else {
                    Log.d("SAM", "found key")
                }
            }
        }
        if (key == null) {
            // The cache is keyed by the lowercased serial, as the download below is looked up.
            key = this.tempStore.enrollmentKeys[lockId.lowercase()]
        }
        // Re-checks whichever key was found. A cached key without configure permission is cleared
        // here, so the download path runs.
        if (key != null) {
            if (key.permissions.canLockConfigure() == false) {
                key = null
                Log.d("SAM", "found enrollment key but can not configure")
            } else {
                Log.d("SAM", "found enrollment key but can not configure " + lockId)
            }
        }

        if (key != null) {
            completionHandler(Success(key))
        } else {
            Log.d("SAM", "no key found, trying to load enrollment keys")
            // The download replaces the whole cache before the lookup, so later calls for other
            // locks can be served from the cache.
            this.loadEnrollmentKeys() {
                if (it is Success) {
                    this.tempStore.enrollmentKeys = it.value.toMutableMap()
                    // Keys from the download pass the same configure-permission check as the
                    // earlier stages.
                    val downloadedKey = it.value[lockId.lowercase()]
                    if (downloadedKey != null && downloadedKey.permissions.canLockConfigure() != false) {
                        completionHandler(Success(downloadedKey))
                    } else {
                        completionHandler(Failure(Error("lock not found " + lockId)))
                    }
                } else if (it is Failure) {
                    // A failed download is reported as a plain Error carrying only the message of
                    // the original reason.
                    completionHandler(Failure(Error(it.reason.localizedMessage)))
                }
            }
        }
    }

    /**
     * If the requested lock is already connected (case-insensitive), only the DMI session is
     * reopened. Success is reported once that connect calls back with a zero status; otherwise the
     * link is closed and the failure reported.
     */
    internal fun connectAndLogin(lockId: String, completionHandler: (Result<String, Error>) -> Unit)  {
        // Set when some other lock is connected, so that link is closed before a new one opens.
        // With no connection, disconnect is still called, with false.
        var disconnectFirst: Boolean = false

        // currentlyConnectedLock may be null; equals then returns false and the full connect path
        // is taken.
        if (this.bluetoothManager.dmiService.currentlyConnectedLock.equals(lockId, ignoreCase = true)) {
            Dmi_AfiClient.connect(Dmi_SerialNumber(lockId)) { err ->
                if (err != 0) {
                    this.bluetoothManager.dmiService.disconnect { completionHandler(Failure(Error("dmi status not ok $err"))) }
                    return@connect
                }
                completionHandler(Success("already logged in"))
            }
        } else {
            if (this.bluetoothManager.dmiService.currentlyConnectedLock != null) {
                Log.d("SAM", "current " + this.bluetoothManager.dmiService.currentlyConnectedLock.toString() + " requ " + lockId.uppercase())
                disconnectFirst = true
            }

            // From here a scanned peripheral is required. Without one, the handler fails before
            // any disconnect, so an existing connection to another lock stays open.
            val scannedDevice = this.bluetoothManager.findScannedLockWithLockId(lockId)
            val serialNumber =  Dmi_SerialNumber(lockId)
            val peripheral = scannedDevice?.peripheral

            if (peripheral == null) {
                completionHandler(Failure(Error("no peripheral")))
                return
            }

            // The key search starts whatever status the disconnect reports.
            // ConnectAndLoginCallback receives the key result along with the peripheral and
            // serial, which it needs for the login.
            this.bluetoothManager.dmiService.disconnect(disconnectFirst) { err ->
                this.commissioningKeyForLock(lockId, ConnectAndLoginCallback(this, lockId, peripheral, completionHandler, serialNumber))
            }
        }
    }

    /**
     * Calibration needs a logged-in session. A zero status from the lock means the point was
     * stored.
     */
    internal fun setCalibrationPointUnlockedPosition(lockId: String, completionHandler: (Result<String,Error>) -> Unit) {
        connectAndLogin(lockId, CalibrationUnlockedPositionHandler(completionHandler, this))
    }

    internal fun setCalibrationPointLockedPosition(lockId: String, completionHandler: (Result<String,Error>) -> Unit) {
        // Same flow as the unlocked point, with the locked-position handler as the follow-up.
        connectAndLogin(lockId, CalibrationLockedPositionHandler(completionHandler, this))
    }

    /**
     * Switches the lock into DFU upgrade mode after login.
     */
    internal fun upgradeFirmwareEnableDFU(lockId: String, completionHandler: (Result<String,Error>) -> Unit) {
        connectAndLogin(lockId, EnableDfuHandler(completionHandler))
    }

    /**
     * Remote firmware details are fetched first, and the lock is connected only if that succeeds.
     * FirmwareInfoLoginHandler then receives both the remote info and the login result.
     */
    internal fun loadFirmwareInfo(lockId: String, completionHandler: (Result<DanalockFirmwareInfo,Error>) -> Unit) {
        this.masApiClient.danalockFirmwareInformation(lockId) { remoteFirmwareInfoRes ->
            if (remoteFirmwareInfoRes is Success) {
                val remoteFirmwareInfo = remoteFirmwareInfoRes.value
                Log.d("SAM", "did get remote firmware info ${remoteFirmwareInfoRes.value}")

                this.connectAndLogin(lockId, FirmwareInfoLoginHandler(completionHandler, remoteFirmwareInfoRes, remoteFirmwareInfo, this))
            } else if (remoteFirmwareInfoRes is Failure) {
                completionHandler(Failure(Error("Error loading firmware information ${remoteFirmwareInfoRes.reason.localizedDescription}")))
            }
        }
    }

    /**
     * Has no completion handler, and a missing peripheral only logs. It opens a BLE link with the
     * V3 key type, opens the DMI session, calls identify and then disconnects through
     * BlinkLockLedCallback.
     */
    internal fun blinkLockLED(lockId: String) {
        val scannedDevice = this.bluetoothManager.findScannedLockWithLockId(lockId)
        val dmiSerial = Dmi_SerialNumber(lockId)
        val peripheral = scannedDevice?.peripheral

        if (peripheral == null) {
            Log.d("SAM", "noperipheral")
            return
        }

        // Because of the ?. call, nothing happens, not even a log, when danalockBluetoothService
        // is null.
        this.bluetoothManager.dmiService.danalockBluetoothService?.bleConnect(peripheral.address, DLKey.DLKeyType.V3) { bleErr ->
            Log.d("SAM", "err ${bleErr.toString()}")
            Dmi_AfiClient.connect(dmiSerial) { dmiErr ->
                Dmi_AfiClient_Device.identify { err ->
                    Log.d("SAM", "did identify")
                    this.bluetoothManager.dmiService.disconnect(completionHandler = BlinkLockLedCallback)
                }
            }
        }
    }

    /**
     * The server is told that enrollment finished before the link is dropped. The caller's handler
     * is wrapped, so it fires from the disconnect callback.
     */
    internal fun disconnectBluetoothFromLock(lockId: String, completionHandler: (Result<String,Error>) -> Unit) {

        masApiClient.danalockEnrollmentCompleted(lockId) {
            this.bluetoothManager.dmiService.disconnect(completionHandler = DisconnectBluetoothFromLockCallback(completionHandler))
        }
    }

    /**
     * Clears the cached enrollment keys first, so a later run must download them again unless a
     * stored personal key with configure rights exists. It then reports completion to the server
     * and disconnects, only logging a nonzero status.
     */
    internal fun finishCommissioning(lockId: String) {
        tempStore.enrollmentKeys = mutableMapOf()
        masApiClient.danalockEnrollmentCompleted(lockId) {
            this.bluetoothManager.dmiService.disconnect { err ->
                Log.d("SAM", "did disconnect")
                if (err != 0) {
                    Log.d("SAM", "dis connect err $err")
                }
            }
        }
    }

    /**
     * Prepares the lock's local-time data: the standard offset in seconds and up to ten upcoming
     * offset transitions. These are passed to ChangeTimezoneCallback after login. A zone without
     * transitions yields an empty list.
     */
    internal fun changeTimezone(lockId: String, timezoneName: String, completionHandler: (Result<String,Error>) -> Unit) {
        val timezone = TimeZone.getTimeZone(timezoneName)
        if (timezone != null) {
            // rawOffset is the zone's standard offset in milliseconds, without daylight saving.
            var offset = timezone.rawOffset

            Log.d("SAM", "offset: ${offset}")
            // Transition instants are taken from the rules of the named zone.
            val start: ZonedDateTime = ZonedDateTime.now(timezone.toZoneId())
            var i = 0
            var nextTransition: ZoneOffsetTransition? = start.zone.rules.nextTransition(start.toInstant())
            var transitions: MutableList<TimeZoneTransition> = mutableListOf()
            // Each pass records the current transition and advances to the one after it. Once the
            // rules run out, nextTransition stays null and the remaining passes only log.
            do {
                if (nextTransition != null) {
                    val instant = nextTransition.instant
                    nextTransition = start.zone.rules.nextTransition(nextTransition.instant)
                    val date = Date.from(instant)

                    // The offset goes from milliseconds to seconds: for a zone with rawOffset
                    // 3600000 and dstSavings 3600000, a transition into daylight time gives
                    // (3600000 + 3600000) / 1000 = 7200. The timestamp is Unix seconds narrowed
                    // to Int.
                    val transitionOffset = if (timezone.inDaylightTime(date)) timezone.dstSavings + offset else offset
                    transitions.add(TimeZoneTransition((date.time / 1000).toInt(), transitionOffset / 1000))
                    Log.d("SAM", "transition unix_timestamp: ${date.time / 1000} offset ${transitionOffset / 1000}")
                } else {
                    Log.d("SAM", "transition was null")
                }
                i++
            }
            // i counts passes, not recorded transitions, so values 0 through 9 give ten attempts.
            while (i <= 9)

            // The standard offset is passed in seconds, and the TimeZone object travels along with
            // the transition list.
            connectAndLogin(lockId, ChangeTimezoneCallback(offset / 1000, transitions, completionHandler, timezone))

        }
    }
}
