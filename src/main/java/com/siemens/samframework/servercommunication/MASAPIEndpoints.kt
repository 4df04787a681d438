/*
 * Holds the relative path of each server endpoint as a constant. Parts in braces are placeholders
 * that nothing here fills in. sendRequest opens its url string exactly as given, so callers must
 * replace the placeholders and add the server base before sending. The version for each path is
 * stored in MASAPIEndpointVersions under the same name.
 */
package com.siemens.samframework.servercommunication

class MASAPIEndpoints {
    companion object {
        /**
         * This is the only path with two placeholders: both {appId} and {appVersion} must be
         * filled in.
         */
        const val appVersionCheck = "/api/app_versions/{appId}/{appVersion}"
        const val completeTelmerexRegistration = "/api/me/telmerex/registration/complete"
        const val danalockAccessEvents = "/api/danalock/access_events"
        const val danalockDiscoveries = "/api/me/danalock/discoveries"
        /**
         * This path and the two other enrollment paths that take {macAddress} need a device
         * address filled in.
         */
        const val danalockEnrollmentCompleted = "/api/me/danalock/{macAddress}/enrollment-completed"
        const val danalockEnrollmentConfirmationToken = "/api/me/danalock/{macAddress}/enrollment-confirmation-token"
        const val danalockEnrollmentKeys = "/api/me/danalock/enrollment-keys"
        const val danalockEnrollmentToken = "/api/me/danalock/{macAddress}/enrollment-token"
        const val deviceDataUpdate = "/api/me/device"
        const val doorsWithDeviceID = "/api/me/doors/{deviceId}"
        const val keysWithDeviceID = "/api/me/keys/{deviceId}"
        const val loginSuccessful = "/api/me/login"
        const val profilePictures = "/api/identities/me/images"
        const val requestTelmerexRegistrationInfo = "/api/me/telmerex/registration"
        const val saltoAccessEvents = "/api/salto/encrypted_access_events"
        const val settings = "/api/me/settings"
    }
}
