package com.siemens.samframework.lockhandler.logic.danalock

import com.welviro.dmi.Dmi_AfiClient

// Interprets the numeric status and last AFI error codes reported by the DMI library
class DanalockStatusParser {
    companion object {
        fun nothingChangedOnLock(): Boolean {
            return this.lastAfiClientError == 7
        }

        fun isBusy(status: Int): Boolean {
            // Busy means status 4, or status 18 together with last AFI error 5. The && binds
            // tighter than ||.
            return status == 4 ||
                    status == 18 &&
                    this.lastAfiClientError == 5
        }

        fun isDefaultError(status: Int): Boolean {
            // Any nonzero status counts as a default error unless the last AFI error is 16.
            return status != 0 && this.lastAfiClientError != 16
        }

        /**
         * Read from the library on every access, so it reflects the most recent call.
         */
        val lastAfiClientError: Int
            get() = Dmi_AfiClient.lastAfiError()
    }
}
