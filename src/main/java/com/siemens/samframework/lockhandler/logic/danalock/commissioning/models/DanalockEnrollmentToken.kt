/*
 * Serializable record of a serial number plus a server public key and an enrollment token, both
 * mutable and null unless supplied.
 */
package com.siemens.samframework.lockhandler.logic.danalock.commissioning.models

import kotlinx.serialization.Serializable

@Serializable
data class DanalockEnrollmentToken(
    val serial_number: String,
    var server_public_key: String? = null,
    var enrollment_token: String? = null
)
