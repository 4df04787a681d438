package com.siemens.samframework.lockhandler.logic.danalock

import com.welviro.dmi.Dmi_AfiClient_Device
import com.siemens.samframework.helpers.Failure
import com.siemens.samframework.helpers.Result
import com.siemens.samframework.helpers.Success

internal class EnableDfuHandler(
    private val completionHandler: (Result<String, Error>) -> Unit
) : (Result<String, Error>) -> Unit {
    /**
     * DFU mode is requested only after a successful login; a failed login is passed on.
     */
    override fun invoke(result: Result<String, Error>) {
        if (result is Failure) {
            completionHandler(Failure(result.reason))
            return
        }
        Dmi_AfiClient_Device.enableDfuMode()
        completionHandler(Success("entered dfu mode"))
    }
}
