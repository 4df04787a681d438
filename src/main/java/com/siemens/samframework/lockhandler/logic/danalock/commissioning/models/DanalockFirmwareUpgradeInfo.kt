/*
 * Serializable record of one firmware upgrade, made up of its version, identifier, download URL
 * and maturity, all required non-null strings.
 */
package com.siemens.samframework.lockhandler.logic.danalock.commissioning.models

import kotlinx.serialization.Serializable

@Serializable
data class DanalockFirmwareUpgradeInfo (
    val version: String,
    var firmware_identifier: String,
    var url: String,
    var maturity: String,
)
