package com.siemens.samframework.lockhandler.logic.danalock

/**
 * Ignores the second acknowledgement status, so nothing is reported.
 */
internal object EnrollDeviceSecondAckCallback : (Int) -> Unit {
    override fun invoke(status: Int) {
    }
}

/**
 * The disconnect after the result token failed to encode reports nothing further.
 */
internal typealias EnrollEncodeFailedDisconnectCallback = EnrollDeviceSecondAckCallback
