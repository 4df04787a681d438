package com.siemens.samframework.model.mas

import kotlinx.serialization.Serializable

/**
 * Serializable model of the "Telmerex Virtual Card v1" format.
 */
@Serializable
data class TelmerexVirtualCardV1(
    var tenantId: String = "",
    var virtualCard: String = "",
    var subProjectId: Long = -1,
) {
    // Compares field by field, without an identity shortcut.
    override fun equals(other: Any?): Boolean {
        // Null or any other type is never equal.
        if (other !is TelmerexVirtualCardV1) return false
        return other.tenantId == tenantId && other.virtualCard == virtualCard &&
            other.subProjectId == subProjectId
    }

    /**
     * Hashes exactly the fields equals compares, so equal cards always share a hash code.
     */
    override fun hashCode(): Int =
        (tenantId.hashCode() * 31 + virtualCard.hashCode()) * 31 + subProjectId.hashCode()
}
