/*
 * Handles the server's reply to the enroll result and runs the second, on-lock confirmation step
 * of enrollment. A successful reply's Base64 confirmation token is decoded and passed to the lock
 * through Dmi_AfiClient_Authority.enrollConfirm. Every outcome requests dmiService.disconnect. A
 * confirmed enrollment gives the completion handler the serial number passed in at construction,
 * and any failure gives it an Error.
 */
package com.siemens.samframework.lockhandler.logic.danalock

import android.util.Base64
import android.util.Log
import com.welviro.dmi.Dmi_AfiClient_Authority
import com.siemens.samframework.helpers.Failure
import com.siemens.samframework.helpers.Result
import com.siemens.samframework.helpers.Success
import com.siemens.samframework.lockhandler.logic.danalock.commissioning.models.DanalockEnrollmentTokenResponse
import com.siemens.samframework.model.sdk.APIError

internal class DanalockEnrollConfirmHandler(private val completionHandler: (Result<String, Error>) -> Unit, private val service: DanalockCommissioningService, private val serialNumber: String ):((Result<DanalockEnrollmentTokenResponse, APIError>) -> Unit) {


    override fun invoke(confirmTokenRes: Result<DanalockEnrollmentTokenResponse, APIError>) {
        if (confirmTokenRes is Success) {
            Log.d("SAM","successfully confirmed step 1")
            // The token is decoded with Base64.DEFAULT, the same flag the enroll callback used to
            // encode the lock's result token.
            val confirmToken = Base64.decode(confirmTokenRes.value?.enrollment_confirmation_token, Base64.DEFAULT)
            if (confirmToken == null) {
                Log.d("SAM", "Failed to create enrollment token, please try again.")
                completionHandler(Failure(Error("Failed to create enrollment token2, please try again.")))
                service.bluetoothManager.dmiService.disconnect { DanalockEnrollTokenDisconnectCallback(it) }
                return
            }


            // Only a status code of zero counts as a confirmed enrollment.
            Dmi_AfiClient_Authority.enrollConfirm(confirmToken,
                enrollConfirmationResult@{
                    statusCode ->
                        if (statusCode != 0) {
                            // The link left open by the enroll step is closed before the failure
                            // is reported.
                            service.bluetoothManager.dmiService.disconnect { completionHandler(Failure(Error("Failed to confirm enrollment, please try again."))) }
                            return@enrollConfirmationResult
                        }

                        // Success is reported from inside the disconnect callback, so the caller
                        // learns of it only once disconnect calls back.
                        service.bluetoothManager.dmiService.disconnect { completionHandler(Success(serialNumber)) }
                    }
            )
        } else if (confirmTokenRes is Failure) {
            // A server failure also requests the disconnect first, and the disconnect status and
            // the original failure then go to EnrollConfirmFailedDisconnectCallback.
            service.bluetoothManager.dmiService.disconnect { EnrollConfirmFailedDisconnectCallback(completionHandler, confirmTokenRes)(it) }
        }
    }
}
