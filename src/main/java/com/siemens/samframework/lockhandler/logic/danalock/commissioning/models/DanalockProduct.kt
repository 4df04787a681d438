/*
 * Serializable product record whose name, type and version may be null, while the nested firmware
 * value must always be present.
 */
package com.siemens.samframework.lockhandler.logic.danalock.commissioning.models

import kotlinx.serialization.Serializable

@Serializable
data class DanalockProduct (
    val name: String?,
    val type: String?,
    val version: String?,
    val firmware: DanalockFirmware
)
