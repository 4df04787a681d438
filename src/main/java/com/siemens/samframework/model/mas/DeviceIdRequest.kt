/*
 * Serializable request body carrying a single mutable device id string.
 */
package com.siemens.samframework.model.mas

import kotlinx.serialization.Serializable

@Serializable
data class DeviceIdRequest(
    var deviceId: String
)
