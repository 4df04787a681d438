/*
 * Passes a device discovery result, success or failure, to completionHandler unchanged. It adds no
 * handling of its own between the discovery step and the caller.
 */
package com.siemens.samframework.lockhandler.logic.danalock

import com.siemens.samframework.helpers.Result
import com.siemens.samframework.lockhandler.logic.danalock.commissioning.models.DanalockDiscoveriesResult
import com.siemens.samframework.model.sdk.APIError

internal class DiscoverDevicesCallback(private val completionHandler: (Result<DanalockDiscoveriesResult, APIError>) -> Unit)
    : (Result<DanalockDiscoveriesResult,APIError>) -> Unit {
    override fun invoke(res: Result<DanalockDiscoveriesResult,APIError>) {
         completionHandler(res)
    }
}
