/*
 * Pairs server and local device firmware versions; identifiers and downloadURL stay mutable, while
 * versions are fixed at construction.
 */
package com.siemens.samframework.lockhandler.logic.danalock.commissioning.models

import kotlinx.serialization.Serializable

@Serializable
data class DanalockFirmwareInfo (
    val serverFirmwareVersion: String,
    var serverFirmwareIdentifier: String,
    var downloadURL: String,
    val localDeviceFirmwareVersion: String,
    var localDeviceFirmwareIdentifier: String
)
