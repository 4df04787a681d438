/*
 * Takes a status code from the lock and discards it, doing nothing.
 */
package com.siemens.samframework.lockhandler.logic.danalock

internal object  BlinkLockLedCallback : (Int) -> Unit {
    override fun invoke(status: Int) {
    }
}
