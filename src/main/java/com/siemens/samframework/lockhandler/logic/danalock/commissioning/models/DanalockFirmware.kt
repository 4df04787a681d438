/*
 * Serializable firmware details with every field nullable; property names are the snake_case
 * serialized keys.
 */
package com.siemens.samframework.lockhandler.logic.danalock.commissioning.models

import kotlinx.serialization.Serializable

@Serializable
data class DanalockFirmware (
    val firmware_version: String?,
    val variation: String?,
    val pcb_version: String?,
    val updates: Boolean?
)
