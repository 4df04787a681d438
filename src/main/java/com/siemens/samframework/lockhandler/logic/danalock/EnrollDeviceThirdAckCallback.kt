package com.siemens.samframework.lockhandler.logic.danalock

/**
 * Ignores the third acknowledgement status, so nothing is reported.
 */
internal object EnrollDeviceThirdAckCallback : (Int) -> Unit {
    override fun invoke(p1: Int) {
    }
}
