package com.siemens.samframework.lockhandler.logic.danalock

/**
 * Ignores the acknowledgement status, so this step reports nothing.
 */
internal object EnrollDeviceAckCallback : (Int) -> Unit {
    override fun invoke(status: Int) {
    }
}

/**
 * The disconnect after a failed enroll reports nothing further, like the acknowledgement above.
 */
internal typealias EnrollFailedDisconnectCallback = EnrollDeviceAckCallback
