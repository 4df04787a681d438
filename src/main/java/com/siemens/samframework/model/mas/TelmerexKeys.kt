package com.siemens.samframework.model.mas

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TelmerexKeys(
    @SerialName("Keys") var keys: Array<TelmerexVirtualCardV2>,
    @SerialName("HasVFlag") var hasVFlag: Boolean = false,
    @SerialName("HasRegistration") var hasRegistration: Boolean = false
) {
    // Keys is compared by content, so equals and hashCode are written out
    override fun equals(other: Any?): Boolean {
        if (other !is TelmerexKeys) return false
        return other.hasVFlag == hasVFlag && other.hasRegistration == hasRegistration && other.keys.contentEquals(keys)
    }

    /**
     * Hashes the same three fields equals compares, so TelmerexKeys with equal Keys contents hash
     * alike and behave in sets and maps.
     */
    override fun hashCode(): Int {
        var result = hasVFlag.hashCode()
        result = 31 * result + hasRegistration.hashCode()
        result = 31 * result + keys.contentHashCode()
        return result
    }
}
