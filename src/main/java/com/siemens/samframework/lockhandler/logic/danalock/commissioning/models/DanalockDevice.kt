/*
 * Serializable record of one lock; only serial_number is required, and the other fields default to
 * null and stay mutable.
 */
package com.siemens.samframework.lockhandler.logic.danalock.commissioning.models

import kotlinx.serialization.Serializable

@Serializable
data class DanalockDevice(
    val serial_number: String,
    var enrolled: Boolean? = null,
    var display_name: String? = null,
    var product: DanalockProduct? = null
)
