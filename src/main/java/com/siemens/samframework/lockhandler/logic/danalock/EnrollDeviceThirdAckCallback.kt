package com.siemens.samframework.lockhandler.logic.danalock

/**
 * Ignores the third acknowledgement status, so nothing is reported.
 */
internal object EnrollDeviceThirdAckCallback : (Int) -> Unit {
    override fun invoke(status: Int) {
    }
}

/**
 * The disconnect after the confirmation token failed to decode reports nothing further.
 */
internal typealias DanalockEnrollTokenDisconnectCallback = EnrollDeviceThirdAckCallback
