/*
 * Turns the status from a disconnect into a Success reading "disconnected", whatever status code
 * arrives.
 */
package com.siemens.samframework.lockhandler.logic.danalock

import com.siemens.samframework.helpers.Result
import com.siemens.samframework.helpers.Success

internal class DisconnectBluetoothFromLockCallback(private val completionHandler: (Result<String, Error>) -> Unit) : (Int) -> Unit {
    override fun invoke(status: Int) {
        completionHandler(Success("disconnected"))
    }
}
