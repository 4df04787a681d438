package com.siemens.samframework.lockhandler.logic.danalock

import com.siemens.samframework.helpers.Failure
import com.siemens.samframework.helpers.Result
import com.siemens.samframework.lockhandler.logic.danalock.commissioning.models.DanalockEnrollmentTokenResponse
import com.siemens.samframework.model.sdk.APIError

/**
 * Reports a server error whatever status arrives. confirmTokenRes must be a Failure, or the cast
 * throws.
 */
internal class EnrollDeviceServerErrorCallback(private val completionHandler: (Result<String, Error>) -> Unit,
                                               private val confirmTokenRes: Result<DanalockEnrollmentTokenResponse, APIError>): (Int) -> Unit {
    override fun invoke(status: Int) {
        completionHandler(Failure(Error((
                "Server Error ${(confirmTokenRes as Failure).reason.localizedDescription}")
                )))
    }
}

/**
 * The disconnect after the server refused the enrollment confirmation reports that server error.
 */
internal typealias EnrollConfirmFailedDisconnectCallback = EnrollDeviceServerErrorCallback
