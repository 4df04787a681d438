/*
 * Reports a failed enrollment-token request as a server error once the disconnect calls back, and
 * ignores the disconnect status.
 */
package com.siemens.samframework.lockhandler.logic.danalock

import com.siemens.samframework.helpers.Failure
import com.siemens.samframework.helpers.Result
import com.siemens.samframework.lockhandler.logic.danalock.commissioning.models.DanalockEnrollmentToken
import com.siemens.samframework.model.sdk.APIError

internal class DanalockEnrollServerErrorCallback (private val completionHandler: (Result<String, Error>) -> Unit, private val res: Result<DanalockEnrollmentToken, APIError>):(Int) -> Unit {
    override fun invoke(status: Int) {
        // The cast requires res to be a Failure; a Success here would throw ClassCastException.
        completionHandler(Failure(Error("Server Error " + (res as Failure<APIError>).reason.localizedDescription)))
    }
}
