/*
 * Serializable record pairing a serial number with a required, mutable enrollment confirmation
 * token.
 */
package com.siemens.samframework.lockhandler.logic.danalock.commissioning.models

import kotlinx.serialization.Serializable

@Serializable
data class DanalockEnrollmentTokenResponse(
    val serial_number: String,
    var enrollment_confirmation_token: String
)
