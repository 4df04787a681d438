/*
 * Starts lock enrollment once the server has issued an enrollment token, then hands off to
 * DanalockEnrollConfirmHandler. The steps are: decode the Base64 token, connect to the peripheral
 * by serial number and address, run Dmi_AfiClient_Authority.enroll on the lock, Base64-encode the
 * lock's result token, and post it with confirmEnrollment. The completion handler, service and
 * serial number are passed down, so whichever stage ends the flow reports to the same caller. Each
 * failure reports an Error, and all but the token-decode and connect failures also request a
 * disconnect.
 */
package com.siemens.samframework.lockhandler.logic.danalock

import android.bluetooth.BluetoothDevice
import android.util.Base64
import android.util.Log
import com.welviro.dmi.Dmi_AfiClient
import com.welviro.dmi.Dmi_AfiClient_Authority
import com.prirevel.BluetoothLeEkeyService
import com.siemens.samframework.helpers.Failure
import com.siemens.samframework.helpers.Result
import com.siemens.samframework.helpers.Success
import com.siemens.samframework.lockhandler.logic.danalock.commissioning.models.DanalockEnrollmentResultTokenRequest
import com.siemens.samframework.lockhandler.logic.danalock.commissioning.models.DanalockEnrollmentToken
import com.siemens.samframework.model.sdk.APIError

internal class DanalockEnrollDeviceCallback(private val completionHandler: (Result<String, Error>) -> Unit, private val service: DanalockCommissioningService, private val serialNumber: String, private val peripheral: BluetoothDevice):((Result<DanalockEnrollmentToken, APIError>) -> Unit) {


    override fun invoke(res: Result<DanalockEnrollmentToken, APIError>) {
        if (res is Success) {
            // A null result ends the flow before any connection is attempted, so no disconnect is
            // requested here.
            val enrollmentToken = Base64.decode(res.value?.enrollment_token, Base64.DEFAULT)
            if (enrollmentToken == null) {
                Log.d("SAM", "Failed to create enrollment data, please try again.")
                completionHandler(Failure(Error("Failed to create enrollment data, please try again.")))
                return
            }

            service.bluetoothManager.dmiService.connect(serialNumber,peripheral.address,
                connectionHandler@{
                    // Any status other than the three listed errors counts as connected. A null
                    // status also passes the check, so enrollment proceeds.
                    status: BluetoothLeEkeyService.BleStatus? ->
                    if (status != BluetoothLeEkeyService.BleStatus.BleStackError &&
                        status != BluetoothLeEkeyService.BleStatus.NotEnabled &&
                        status != BluetoothLeEkeyService.BleStatus.Disconnected) {
                        Dmi_AfiClient_Authority.enroll(enrollmentToken,
                            enrollmentResult@{
                                statusCode: Int,
                                enrollResultToken: ByteArray? ->
                                if (statusCode != 0) {
                                    // On a non-zero status the failure is reported first and the
                                    // disconnect is requested afterwards. The library's last error
                                    // is appended to the message.
                                    completionHandler(Failure(Error("Failed to enroll device, please try again. " + Dmi_AfiClient.lastAfiError() +" >"+enrollmentToken)))
                                    service.bluetoothManager.dmiService.disconnect { EnrollFailedDisconnectCallback(it) }
                                    return@enrollmentResult
                                }

                                // The DEFAULT flag inserts line breaks into the encoded text, and
                                // the request below carries that text unchanged.
                                val encodedToken = Base64.encodeToString(enrollResultToken, Base64.DEFAULT)
                                if (encodedToken == null) {
                                    Log.d("SAM", "Failed to create enrollment data2, please try again.")
                                    completionHandler(Failure(Error("Failed to create enrollment data2, please try again.")))
                                    service.bluetoothManager.dmiService.disconnect { EnrollEncodeFailedDisconnectCallback(it) }
                                    return@enrollmentResult
                                }

                                // No disconnect is requested here, because the confirm handler
                                // requests one for each of its outcomes.
                                service.masApiClient.confirmEnrollment(serialNumber,  DanalockEnrollmentResultTokenRequest(encodedToken), DanalockEnrollConfirmHandler(completionHandler, service, serialNumber));
                            }
                        )
                    } else {
                        completionHandler(Failure(Error("failed to connect: " + status)))
                    }
        })
        } else if (res is Failure) {
            // A failed token request still requests a disconnect, even though no connection has
            // been made yet. It reports through DanalockEnrollServerErrorCallback.
            service.bluetoothManager.dmiService.disconnect { DanalockEnrollServerErrorCallback(completionHandler, res)(it) }
        }
    }
}
