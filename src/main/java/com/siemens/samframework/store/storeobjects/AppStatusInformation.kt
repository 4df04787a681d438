/*
 * Holds the app's status flags, sync time, Telmerex state and a rolling log, and reports changes
 * to a delegate through appStatusInfoDidChange. Most setters store the value and call the delegate
 * only when it differs from the old one; syncState always calls it, and logMessage and
 * telmerexActivatedNeonFiles use their own checks. Setting syncState also rewrites
 * lastSuccessfulSync, which areKeysTooOld reads. The formatter and delegate are @Transient, so a
 * deserialized instance has no delegate until one is assigned.
 */
package com.siemens.samframework.store.storeobjects

import com.siemens.samframework.SAM
import com.siemens.samframework.model.sdk.TelmerexRegistrationState
import com.siemens.samframework.model.sdk.SynchronizationState
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Object which holds information about the current app status
 */
@Serializable
class AppStatusInformation {

    /**
     * Stamps each entry that addLogMessage appends, as hour:minute:second.millis, day-month.
     */
    @Transient
    val dateFormatter: SimpleDateFormat = SimpleDateFormat("HH:mm:ss.SSS, dd-MM")

    /**
     * Gets this instance after each notifying change; while null, changes are stored without any
     * callback.
     */
    @Transient
    var delegate: AppStatusInformationDelegate? = null

    /**
     * Like the setters below, this one stores and notifies only when the value differs, so setting
     * the same value again is silent.
     */
    var appVersionExpiry: Long = -1
        set(value) {
            if (value != field) {
                field = value
                delegate?.appStatusInfoDidChange(this)
            }
        }

    //-------------------------------------
    // SYNCHRONIZATION
    //-------------------------------------

    var lastSuccessfulSync: Long = -1L
        set(value) {
            if (value != field) {
                field = value
                delegate?.appStatusInfoDidChange(this)
            }
        }

    var syncState: SynchronizationState = SynchronizationState.neverSynced
        set(value) {
            // The setter notifies even when the state is unchanged. Its writes to
            // lastSuccessfulSync go through that setter, so one call can notify twice, and the
            // first callback still sees the old syncState.
            if (value == SynchronizationState.neverSynced) {
                lastSuccessfulSync = -1L
            }
            if (value == SynchronizationState.normal) {
                lastSuccessfulSync = System.currentTimeMillis()
            }
            field = value
            delegate?.appStatusInfoDidChange(this)
        }

    //-------------------------------------
    // ANDROID PLATFORM DEPENDENT STATE
    //-------------------------------------

    var permissionsNotGranted: Boolean = false
        set(value) {
            if (value != field) {
                field = value
                delegate?.appStatusInfoDidChange(this)
            }
        }

    var deviceNotSecure: Boolean = false
        set(value) {
            if (value != field) {
                field = value
                delegate?.appStatusInfoDidChange(this)
            }
        }

    //-------------------------------------
    // TELMEREX
    //-------------------------------------

    var telmerexRegistrationState: TelmerexRegistrationState = TelmerexRegistrationState.unknown
        set(value) {
            if (value != field) {
                field = value
                delegate?.appStatusInfoDidChange(this)
            }
        }

    var telmerexActivatedNeonFiles: Map<String, Int>? = mapOf()
        set(value) {
            // check if equal
            if (value === field) {
                return
            }
            // A size mismatch, including null against a map, means a change. Otherwise each entry
            // is looked up in the old map: old {a=1} and new {a=2} have equal sizes, but a maps to
            // 1, not 2, so the delegate is notified.
            var changeObjectAnyway = value?.size != field?.size

            if (!changeObjectAnyway && value != null) {
                for (check in value) {
                    val checkKey = check.key
                    val checkValue = check.value
                    if (field?.get(checkKey) != checkValue) {
                        changeObjectAnyway = true
                        break
                    }
                }
            }
            // The new map is stored even when no change was found.
            field = value

            if (changeObjectAnyway) {
                delegate?.appStatusInfoDidChange(this)
            }
        }

    var telmerexBluetoothNotAvailable: Boolean = false
        set(value) {
            if (value != field) {
                field = value
                delegate?.appStatusInfoDidChange(this)
            }
        }

    var bluetoothNotEnabled: Boolean = false
        set(value) {
            if (value != field) {
                field = value
                delegate?.appStatusInfoDidChange(this)
            }
        }

    var locationNotEnabled: Boolean = false
        set(value) {
            if (value != field) {
                field = value
                delegate?.appStatusInfoDidChange(this)
            }
        }

    var shouldImmediatelyLogoutAndClearState: Boolean = false
        set(value) {
            if (value != field) {
                field = value
                delegate?.appStatusInfoDidChange(this)
            }
        }

    var hasValidOAuthToken: Boolean = false
        set(value) {
            if (value != field) {
                field = value
                delegate?.appStatusInfoDidChange(this)
            }
        }

    var loggingEnabled: Boolean = false // default value
        set(value) {
            if (value != field) {
                field = value
                delegate?.appStatusInfoDidChange(this)
            }
        }

    //-------------------------------------
    // LOGGING
    //-------------------------------------

    var logMessage: String = String()
        set(value) {
            // check if equal
            if (value === field) {
                return
            }

            // notify only when the log grew by more than 300 characters
            var changeObjectAnyway = false

            // Only growth counts. Going from 1000 to 1250 characters stores the log without
            // notifying, and a shorter log, such as one cut by addLogMessage, never notifies.
            if (value.length - field.length > 300) {
                changeObjectAnyway = true
            }
            field = value

            if (changeObjectAnyway) {
                delegate?.appStatusInfoDidChange(this)
            }
        }

    /**
     * These writes run through the setters while the delegate is still null, so they fire no
     * callbacks. loggingEnabled, permissionsNotGranted, locationNotEnabled and
     * telmerexActivatedNeonFiles keep their initializers.
     */
    constructor() {
        lastSuccessfulSync = -1
        syncState = SynchronizationState.neverSynced
        deviceNotSecure = false
        bluetoothNotEnabled = false
        hasValidOAuthToken = false
        shouldImmediatelyLogoutAndClearState = false
        logMessage = String()
        telmerexRegistrationState = TelmerexRegistrationState.unknown
        telmerexBluetoothNotAvailable = false
        appVersionExpiry = -1
    }

    //-------------------------------------
    // FUNCTIONS
    //-------------------------------------

    fun addLogMessage(logMessage: String?) {
        // A call with logging off or a null message changes nothing.
        if (loggingEnabled) {
            if (logMessage != null) {
                var currentLog = this.logMessage
                // A log of 60010 characters is cut to its last 50000 before the new line is added.
                // The result is shorter than before, so the logMessage setter does not notify.
                if (currentLog.length > 60000) {
                    // remove some log content when there are too many messages
                    currentLog = currentLog.takeLast(50000)
                }
                // Each entry is a newline, the timestamp, ": " and the message.
                this.logMessage = StringBuilder().append(currentLog).append("\n").append(dateFormatter.format(Date())).append(": ").append(logMessage).toString()
            }
        }
    }

    fun areKeysTooOld(): Boolean {
        val currentTimeMs = System.currentTimeMillis()
        // Both checks read this one copy. A value of -1, set when syncState is neverSynced, always
        // gives false.
        val lastSuccessfulSyncCopy = lastSuccessfulSync
        return currentTimeMs - lastSuccessfulSyncCopy > SAM.MAX_KEY_AGE && lastSuccessfulSyncCopy > -1
    }


}
