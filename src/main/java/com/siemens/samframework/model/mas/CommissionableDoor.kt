/*
 * Serializable door record; every field defaults to null, so any may be omitted.
 */
package com.siemens.samframework.model.mas

import kotlinx.serialization.Serializable

@Serializable
data class CommissionableDoor(
    var description: String? = null,
    var doorName: String? = null,
    var lockId: String? = null,
    var commissioningStatus: CommissioningStatus? = null
)
