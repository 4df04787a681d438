package com.siemens.samframework.lockhandler.logic.danalock

import com.welviro.dmi.Dmi_AfiClient_Device
import com.siemens.samframework.helpers.Result
import com.siemens.samframework.helpers.Success

internal class EnableDfuHandler(
    private val completionHandler: (Result<String, Error>) -> Unit
) : (Result<String, Error>) -> Unit {
    /**
     * The incoming result is not checked, so DFU mode is requested and success reported either
     * way.
     */
    override fun invoke(result: Result<String, Error>) {
        Dmi_AfiClient_Device.enableDfuMode()
        completionHandler(Success("entered dfu mode"))
    }
}
