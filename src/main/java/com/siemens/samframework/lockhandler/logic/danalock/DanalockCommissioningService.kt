package com.siemens.samframework.lockhandler.logic.danalock

import android.util.Log

import com.welviro.dmi.Dmi_AfiClient
import com.welviro.dmi.Dmi_AfiClient_Commissioning_Device
import com.welviro.dmi.Dmi_AfiClient_Device
import com.welviro.dmi.Dmi_CalibrationPoint
import com.welviro.dmi.Dmi_DfuUpgradeState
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
import com.siemens.samframework.lockhandler.logic.danalock.commissioning.models.DanalockFirmwareUpgradeInfo
import com.siemens.samframework.lockhandler.logic.danalock.commissioning.models.DanalockSettings
import com.siemens.samframework.lockhandler.logic.danalock.commissioning.models.Firmware
import com.siemens.samframework.model.mas.LockVendor
import com.siemens.samframework.model.mas.PersonalKeyWithLockIdV2
import com.siemens.samframework.model.sdk.APIError
import com.siemens.samframework.servercommunication.MASAPIClient
import com.siemens.samframework.store.TemporaryStore

import java.util.Date
import java.util.TimeZone
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.zone.ZoneOffsetTransition

/**
 * Coordinates BLE connection, DMI login and MAS server calls for commissioning Danalock locks.
 * Every operation reports through a completion handler instead of returning a value.
 */
class DanalockCommissioningService(val bluetoothManager: BluetoothService, val masApiClient: MASAPIClient, val tempStore: TemporaryStore) {
    var connectedLock : String? = null

    /**
     * Failures from the MAS client are converted with asError so callers see the same error type
     * as the other Bluetooth operations.
     */
    internal fun loadEnrollmentKeys(completionHandler: (Result<Map<String, DLV3Key>, Error>) -> Unit) {
        this.masApiClient.loadDanalockEnrollmentKeys { res ->
            when (res) {
                is Success -> {
                    completionHandler(Success(res.value))
                }
                is Failure -> {
                    completionHandler(Failure(res.reason.asError()))
                }
            }
        }
    }

    /**
     * Each lock id is wrapped as a DanalockDevice. An empty list still sends a request with no
     * devices.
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
     * A device must already appear in the Bluetooth scan results. Otherwise the caller fails at
     * once and no enrollment token is requested.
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

        this.masApiClient.loadDanalockEnrollmentToken(serialNumber) { enrollmentTokenRes ->
            when (enrollmentTokenRes) {
                is Success -> {
                    val dmiSerial = Dmi_SerialNumber(serialNumber)
                    // The job has to be registered under the serial number before bleConnect,
                    // because the connect callback reads it back with a non-null assertion.
                    // Enrollment carries the token and no key.
                    Consts.provisioningCommandJobs[serialNumber] = ProvisioningCommandJobs(bleErr = {}, dataBytesCommand = ByteArray(0), lockId = serialNumber, dmiSerial = dmiSerial, enrollmentToken = enrollmentTokenRes.value, key = null, completionHandler = completionHandler, peripheral = peripheral)
                    bluetoothManager.dmiService.setProvisioningCommandJobsSuccess(true)
                    val danalockBluetoothService = bluetoothManager.dmiService.danalockBluetoothService
                    danalockBluetoothService?.bleConnect(peripheral.address,null) { bleErr ->
                        Consts.provisioningCommandJobs[serialNumber]!!.bleErr = bleErr
                        if (bleErr == null) {
                            Dmi_AfiClient.connect(dmiSerial) { err ->
                                bluetoothManager.dmiService.connectToLockCompletionHandler(err)
                            }
                        } else {
                            completionHandler(Failure(Error(bleErr.toString())))
                        }
                    }
                }
                is Failure -> {
                    // The server's failure reason is dropped, so callers get only a fixed
                    // placeholder message.
                    completionHandler(Failure(Error("--")))
                }
            }
        }
    }

    internal fun getLockSettings(lockId: String, completionHandler: (Result<DanalockSettings,Error>) -> Unit) {
        connectAndLogin(lockId) {
            if (it is Success) {
                Dmi_AfiClient_Commissioning_Device.getMechanicalSettings { protocolVersion, lockSpeedInSTepsPerSecond, maxCloseSpeed, openDirection, expertAutoCloseEnabled, expectedLockCycles, usedLockCycles, timezoneOffset ->
                    val danalockSettings = DanalockSettings(protocolVersion, lockSpeedInSTepsPerSecond, maxCloseSpeed, openDirection, expertAutoCloseEnabled, expectedLockCycles, usedLockCycles, timezoneOffset)
                    completionHandler(Success(danalockSettings))
                }
            } else if (it is Failure) {
                completionHandler(Failure(Error(it.toString())))
            }
        }
    }

    internal fun changeLockSettings(lockId: String, newSettings: DanalockSettings, completionHandler: (Result<String,Error>) -> Unit) {
        connectAndLogin(lockId) {
            if (it is Success) {
                Log.d("SAM", "login succeed")
                // Protocol version and used lock cycles come back from getMechanicalSettings but
                // are not passed back here. Those fields of newSettings have no effect.
                Dmi_AfiClient_Commissioning_Device.setMechanicalSettings(newSettings.lockSpeedInStepsPerSecond, newSettings.maxCloseSpeed, newSettings.openDirection,newSettings.expertAutoCloseEnabled, newSettings.expectedLockCycles, newSettings.timezoneOffset) {
                    Log.d("SAM", "did set settings")
                    completionHandler(Success("did set settings"))
                }
            } else if (it is Failure) {
                completionHandler(Failure(Error(it.toString())))
            }
        }
    }

    /**
     * Key lookup order: the persisted personal key for the lock, then the cached enrollment keys,
     * then a fresh download of enrollment keys. A key whose permissions do not allow lock
     * configuration is treated as absent at every stage.
     */
    internal fun commissioningKeyForLock(lockId:String, completionHandler: (Result<DLKey, Error>) -> Unit) {
        Log.d("SAM", "looking for key for lock " + lockId)
        var key: DLV3Key? = null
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
            // The cache is looked up with lockId exactly as passed, but the freshly downloaded map
            // below is looked up in lowercase. An id with different casing can therefore miss here
            // and trigger a download.
            key = this.tempStore.enrollmentKeys[lockId]
        }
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
            this.loadEnrollmentKeys() {
                if (it is Success) {
                    // The whole cache is replaced by the downloaded set, so keys cached earlier
                    // but missing from this response are lost.
                    this.tempStore.enrollmentKeys = it.value.toMutableMap()
                    // Keys from the download are returned without the configure-permission check
                    // applied to the earlier stages.
                    if (it.value[lockId.lowercase()] != null) {
                        completionHandler(Success(it.value[lockId.lowercase()]!!))
                    } else {
                        completionHandler(Failure(Error("lock not found " + lockId)))
                    }
                } else if (it is Failure) {
                    completionHandler(Failure(Error(it.reason.localizedMessage)))
                }
            }
        }
    }

    /**
     * If the requested lock is already connected (case-insensitive), only the DMI session is
     * reopened. Success is reported once that connect calls back, and its error argument is not
     * inspected.
     */
    internal fun connectAndLogin(lockId: String, completionHandler: (Result<String, Error>) -> Unit)  {
        var disconnectFirst: Boolean = false

        if (this.bluetoothManager.dmiService.currentlyConnectedLock.equals(lockId, ignoreCase = true)) {
            Dmi_AfiClient.connect(Dmi_SerialNumber(lockId)) {
                completionHandler(Success("already logged in"))
            }
        } else {
            if (this.bluetoothManager.dmiService.currentlyConnectedLock != null) {
                Log.d("SAM", "current " + this.bluetoothManager.dmiService.currentlyConnectedLock.toString() + " requ " + lockId.uppercase())
                // A different lock is connected, so it must be disconnected before this one.
                // Otherwise the disconnect call gets false.
                disconnectFirst = true
            }

            val scannedDevice = this.bluetoothManager.findScannedLockWithLockId(lockId)
            val serialNumber =  Dmi_SerialNumber(lockId)
            val peripheral = scannedDevice?.peripheral

            if (peripheral == null) {
                completionHandler(Failure(Error("no peripheral")))
                return
            }

            // The key is looked up only after the disconnect completes, and the disconnect error
            // is not inspected.
            this.bluetoothManager.dmiService.disconnect(disconnectFirst) { err ->
                this.commissioningKeyForLock(lockId){ commissioningKeyRes ->
                    when (commissioningKeyRes) {
                        is Success -> {
                            Log.d("SAM", "did load commissioning key")
                            val key = commissioningKeyRes.value
                            // Registered before bleConnect for the same reason as in enrollDevice.
                            // This job carries the configuration key instead of an enrollment
                            // token.
                            Consts.provisioningCommandJobs.put(lockId, ProvisioningCommandJobs(bleErr = {}, dataBytesCommand = ByteArray(0), lockId = lockId, dmiSerial = serialNumber, key = key, completionHandler = completionHandler, peripheral = peripheral, enrollmentToken = null))
                            this.bluetoothManager.dmiService.setProvisioningCommandJobsSuccess(true)
                            val danalockBluetoothService = this.bluetoothManager.dmiService.danalockBluetoothService

                            danalockBluetoothService?.bleConnect(peripheral.address,key) { bleErr ->
                                Consts.provisioningCommandJobs[lockId]!!.bleErr = bleErr
                                if (bleErr == null) {
                                    Dmi_AfiClient.connect(serialNumber) { err ->
                                        bluetoothManager.dmiService.connectToLockCompletionHandler(err)
                                    }
                                } else {
                                    // Only a BLE failure reaches completionHandler directly here.
                                    // On success the handler travels inside the registered job.
                                    completionHandler(Failure(Error("Error while connecting: " + bleErr)))
                                }
                            }
                        }
                        is Failure -> {
                            completionHandler(Failure(commissioningKeyRes.reason))
                        }
                    }
                }
            }
        }
    }

    /**
     * Calibration needs a logged-in session. A null error from the lock means the point was
     * stored.
     */
    internal fun setCalibrationPointUnlockedPosition(lockId: String, completionHandler: (Result<String,Error>) -> Unit) {
        connectAndLogin(lockId) { connectRes ->
            if (connectRes is Success) {
                Dmi_AfiClient_Commissioning_Device.setCalibrationPoint(Dmi_CalibrationPoint.Unlocked) { err ->
                    if (err == null) {
                        completionHandler(Success("success"))
                    } else {
                        completionHandler(Failure(Error(err)))
                    }

                }
            } else if (connectRes is Failure) {
                completionHandler(Failure(Error(connectRes.reason)))
            }
        }
    }

    internal fun setCalibrationPointLockedPosition(lockId: String, completionHandler: (Result<String,Error>) -> Unit) {
        connectAndLogin(lockId) { connectRes ->
            if (connectRes is Success) {
                Dmi_AfiClient_Commissioning_Device.setCalibrationPoint(Dmi_CalibrationPoint.Locked) { err ->
                    if (err == null) {
                        completionHandler(Success("success"))
                    } else {
                        completionHandler(Failure(Error(err)))
                    }

                }
            } else if (connectRes is Failure) {
                completionHandler(Failure(Error(connectRes.reason)))
            }
        }
    }

    /**
     * Switches the lock into DFU upgrade mode after login. A null error means the lock accepted
     * it.
     */
    internal fun upgradeFirmwareEnableDFU(lockId: String, completionHandler: (Result<String,Error>) -> Unit) {
        connectAndLogin(lockId) { connectRes ->
            if (connectRes is Success) {
                Dmi_AfiClient_Commissioning_Device.setDfuUpgradeState(Dmi_DfuUpgradeState.enable) { err ->
                    if (err == null) {
                        completionHandler(Success("success"))
                    } else {
                        completionHandler(Failure(Error(err)))
                    }

                }
            } else if (connectRes is Failure) {
                completionHandler(Failure(Error(connectRes.reason)))
            }
        }
    }

    /**
     * The server is asked first, so no Bluetooth connection is opened if the remote firmware info
     * cannot be loaded.
     */
    internal fun loadFirmwareInfo(lockId: String, completionHandler: (Result<DanalockFirmwareInfo,Error>) -> Unit) {
        this.masApiClient.danalockFirmwareInformation(lockId) { remoteFirmwareInfoRes ->
            if (remoteFirmwareInfoRes is Success) {
                // An unchecked cast: any other value type throws ClassCastException inside the
                // callback.
                val remoteFirmwareInfo = remoteFirmwareInfoRes.value as DanalockFirmwareUpgradeInfo
                Log.d("SAM", "did get remote firmware info ${remoteFirmwareInfoRes.value}")

                this.connectAndLogin(lockId = lockId) { connectAndLoginRes ->
                    if (connectAndLoginRes is Success) {
                        Dmi_AfiClient_Commissioning_Device.getSoftwareVersion { softwareVersion ->
                            Log.d("SAM", "software version ${softwareVersion}")
                            Dmi_AfiClient_Commissioning_Device.getProductInfo { productId, buildNumber ->
                                Log.d("SAM", "producduuu ${productId} ${buildNumber}")
                                // Pairs the version and build read from the lock with the upgrade
                                // target returned by the server.
                                val danalockFirmwareInfo = DanalockFirmwareInfo(
                                    Firmware(softwareVersion, buildNumber, productId),
                                    remoteFirmwareInfo.firmwareUpgradeToVersion,
                                    remoteFirmwareInfo.firmwareUpgradeToBuild,
                                    remoteFirmwareInfo.firmwareUpgradeMethod
                                )
                                completionHandler(Success(danalockFirmwareInfo))
                            }
                        }
                    } else if (connectAndLoginRes is Failure) {
                        completionHandler(Failure(Error(connectAndLoginRes.reason)))
                    }
                }
            } else if (remoteFirmwareInfoRes is Failure) {
                completionHandler(Failure(Error("Error loading firmware information ${remoteFirmwareInfoRes.reason.localizedDescription}")))
            }
        }
    }

    /**
     * Fire and forget. A BLE or DMI error is only logged, identify runs anyway, and the lock is
     * always disconnected afterwards.
     */
    internal fun blinkLockLED(lockId: String) {
        val scannedDevice = this.bluetoothManager.findScannedLockWithLockId(lockId)
        val dmiSerial = Dmi_SerialNumber(lockId)
        val peripheral = scannedDevice?.peripheral

        if (peripheral == null) {
            Log.d("SAM", "noperipheral")
            return
        }

        this.bluetoothManager.dmiService.danalockBluetoothService?.bleConnect(peripheral.address, DLKey.DLKeyType.V3) { bleErr ->
            Log.d("SAM", "err ${bleErr.toString()}")
            Dmi_AfiClient.connect(dmiSerial) { dmiErr ->
                Dmi_AfiClient_Device.identify { err ->
                    Log.d("SAM", "did identify")
                    this.bluetoothManager.dmiService.disconnect() { err ->
                        // nothing to do here at the moment
                    }
                }
            }
        }
    }

    /**
     * The server is told enrollment is complete before the disconnect. Its result is not
     * inspected, and only the disconnect outcome reaches the caller.
     */
    internal fun disconnectBluetoothFromLock(lockId: String, completionHandler: (Result<String,Error>) -> Unit) {

        masApiClient.danalockEnrollmentCompleted(lockId) {
            this.bluetoothManager.dmiService.disconnect{ err ->
                if (err == null) {
                    completionHandler(Success("success"))
                } else {
                    completionHandler(Failure(Error(err)))
                }
            }
        }
    }

    internal fun finishCommissioning(lockId: String) {
        // Clearing the cached enrollment keys makes the next key lookup download them again.
        tempStore.enrollmentKeys = mutableMapOf()
        masApiClient.danalockEnrollmentCompleted(lockId) {
            this.bluetoothManager.dmiService.disconnect { err ->
                Log.d("SAM", "did disconnect")
                if (err != null) {
                    Log.d("SAM", "dis connect err $err")
                }
            }
        }
    }

    internal fun changeTimezone(lockId: String, timezoneName: String, completionHandler: (Result<String,Error>) -> Unit) {
        // For an unknown name, TimeZone.getTimeZone falls back to GMT instead of returning null,
        // which gives an offset of 0.
        val timezone = TimeZone.getTimeZone(timezoneName)
        if (timezone != null) {
            var offset = timezone.rawOffset
            // Both offsets are in milliseconds. For a zone with rawOffset 3600000 and dstSavings
            // 3600000 in daylight time, offset becomes 0 here.
            if (timezone.inDaylightTime(Date())) {
                offset -= timezone.dstSavings
            }

            Log.d("SAM", "offset: ${offset}")
            // Transition instants are taken from the Europe/London rules, whatever timezoneName
            // is. The named zone only decides the offset at each instant.
            val start: ZonedDateTime = ZonedDateTime.now(ZoneId.of("Europe/London"))
            var i = 0
            var nextTransition: ZoneOffsetTransition? = start.zone.rules.nextTransition(start.toInstant())
            var transitions: MutableList<TimeZoneTransition> = mutableListOf()
            // Runs exactly ten times (i = 0..9), adding at most ten transitions. Once
            // nextTransition is null it stays null, and the remaining passes add nothing.
            do {
                if (nextTransition != null) {
                    val instant = nextTransition.instant
                    nextTransition = start.zone.rules.nextTransition(nextTransition.instant)
                    val date = Date.from(instant)

                    // The offset goes from milliseconds to seconds. Continuing the example, a
                    // transition into daylight time gives (3600000 + 0) / 1000 = 3600. The
                    // timestamp is Unix seconds narrowed to Int.
                    val transitionOffset = if (timezone.inDaylightTime(date)) timezone.dstSavings + offset else offset
                    transitions.add(TimeZoneTransition((date.time / 1000).toInt(), transitionOffset / 1000))
                    Log.d("SAM", "transition unix_timestamp: ${date.time / 1000} offset ${transitionOffset / 1000}")
                } else {
                    Log.d("SAM", "transition was null")
                }
                i++
            }
            while (i <= 9)

            connectAndLogin(lockId) {
                if (it is Success) {
                    // Offset is still in milliseconds here, while the transition offsets were
                    // converted to seconds.
                    Dmi_AfiClient_Commissioning_Device.setTimeZone(offset.toInt(), transitions) { err ->
                        if (err == null) {
                            completionHandler(Success("set timezone"))
                        } else {
                            completionHandler(Failure(Error(err)))
                        }
                    }
                } else if (it is Failure) {
                    completionHandler(Failure(Error(it.toString())))
                }
            }

        }
    }
}
