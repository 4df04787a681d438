/*
 * Holds the API version string for each endpoint, under the same names as MASAPIEndpoints. Callers
 * pass it to sendRequest, which puts it into Content-Type and Accept as
 * application/json;version=<value>.
 */
package com.siemens.samframework.servercommunication

class MASAPIEndpointVersions {
    companion object {
        const val appVersionCheck = "1"
        const val completeTelmerexRegistration = "1"
        const val danalockAccessEvents = "1"
        const val danalockDiscoveries = "1"
        const val danalockEnrollmentCompleted = "1"
        const val danalockEnrollmentConfirmationToken = "1"
        const val danalockEnrollmentKeys = "1"
        const val danalockEnrollmentToken = "1"
        const val deviceDataUpdate = "1"
        const val doorsWithDeviceID = "1"
        /**
         * This is the only endpoint on version 2; every other one uses 1.
         */
        const val keysWithDeviceID = "2"
        const val loginSuccessful = "1"
        const val profilePictures = "1"
        const val requestTelmerexRegistrationInfo = "1"
        const val saltoAccessEvents = "1"
        const val settings = "1"
    }
}
