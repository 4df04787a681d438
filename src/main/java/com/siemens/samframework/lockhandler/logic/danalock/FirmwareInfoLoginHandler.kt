/*
 * After a successful login, reads the lock's device information and combines its firmware version
 * with the server firmware upgrade info into a DanalockFirmwareInfo. The handler serves as the
 * login callback. A failed login or a nonzero device-query status ends in a Failure. A successful
 * read disconnects the lock before the result is delivered.
 */
package com.siemens.samframework.lockhandler.logic.danalock

import android.util.Log
import com.welviro.dmi.Dmi_AfiClient_Device
import com.siemens.samframework.helpers.Failure
import com.siemens.samframework.helpers.Result
import com.siemens.samframework.helpers.Success
import com.siemens.samframework.lockhandler.logic.danalock.commissioning.models.DanalockFirmwareInfo
import com.siemens.samframework.lockhandler.logic.danalock.commissioning.models.DanalockFirmwareUpgradeInfo
import com.siemens.samframework.model.sdk.APIError

internal class FirmwareInfoLoginHandler(
    private val completionHandler: (Result<DanalockFirmwareInfo, Error>) -> Unit,
    private val remoteFirmwareInfoRes: Result<DanalockFirmwareUpgradeInfo, APIError>,
    private val remoteFirmwareInfo: DanalockFirmwareUpgradeInfo?,
    private val service: DanalockCommissioningService
): (Result<String, Error>) -> Unit {
    override fun invoke(res: Result<String, Error>) {
        when (res) {
            is Success -> {
                Log.d("SAM", "did login for firmware info ")
                // Only board type and the firmware fields are named. The three underscore
                // parameters are ignored, and board type is not used below.
                Dmi_AfiClient_Device.getDeviceInformation { status: Int,
                                       boardType: Int,
                                       _,
                                       _,
                                       _,
                                       firmwareMajorVersion: Int,
                                       firmwareMinorVersion: Int,
                                       firmwarePatchVersion: Int,
                                       firmwareIdentifier: String? ->
                    if (status != 0) {
                        // A failed device query reports a fixed message without disconnecting,
                        // unlike the success path.
                        val error = Error("Failed to get Firmware Info")
                        completionHandler(
                            Failure(
                                error
                            )
                        )
                        return@getDeviceInformation
                    }
                    // The Success cast feeds only the log line. The returned info is built from
                    // remoteFirmwareInfo.
                    val firmwareUpdateSuccess = (remoteFirmwareInfoRes as Success)
                    val firmwareInfo: DanalockFirmwareUpgradeInfo = firmwareUpdateSuccess.value
                    Log.d("SAM", "device firmware: $firmwareMajorVersion.$firmwareMinorVersion.$firmwarePatchVersion remote firmware: ${firmwareInfo.version}")
                    // Missing server fields or identifier fall back to "N/A". The local version is
                    // joined as major.minor.patch, so 2, 1 and 13 give "2.1.13".
                    val phoneFirmwareInfo = DanalockFirmwareInfo(
                        serverFirmwareVersion = remoteFirmwareInfo?.version ?: "N/A",
                        serverFirmwareIdentifier = remoteFirmwareInfo?.firmware_identifier ?: "N/A",
                        downloadURL = remoteFirmwareInfo?.url ?: "N/A",
                        localDeviceFirmwareVersion = "${firmwareMajorVersion}.${firmwareMinorVersion}.${firmwarePatchVersion}",
                        localDeviceFirmwareIdentifier = firmwareIdentifier ?: "N/A"
                    )
                    // The result is delivered only from the disconnect callback, after the link is
                    // closed, and the disconnect status is not checked.
                    service.bluetoothManager.dmiService.disconnect {
                        completionHandler(Success(phoneFirmwareInfo))
                    }

                }
            }
            is Failure -> {
                // A login failure is rewrapped as a new Error holding only the original localized
                // message.
                completionHandler(
                    Failure(
                        Error(res.reason.localizedMessage)
                    )
                )
            }
        }
    }
}
