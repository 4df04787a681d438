package com.siemens.samframework.model.mas

import kotlinx.serialization.Serializable

/**
 * Registration info holding a custom registration id and an optional token.
 */
@Serializable
data class TelmerexRegistrationInfo(
    var customRegistrationId: String,
    var token: String?
)
