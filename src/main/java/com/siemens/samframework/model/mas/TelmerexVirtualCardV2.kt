package com.siemens.samframework.model.mas

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so input missing any field still decodes.
 */
@Serializable
data class TelmerexVirtualCardV2(
    var TenantId: String = "",
    var Key: String = "",
    var SubProjectId: Long = -1
)
