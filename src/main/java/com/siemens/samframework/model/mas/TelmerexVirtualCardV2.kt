/*
 * Serializes tenant, key and sub-project under capitalized names; fields missing from the input
 * default to empty strings or -1.
 */
package com.siemens.samframework.model.mas

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TelmerexVirtualCardV2(
    @SerialName("TenantId") var tenantId: String = "",
    @SerialName("Key") var key: String = "",
    @SerialName("SubProjectId") var subProjectId: Long = -1
)
