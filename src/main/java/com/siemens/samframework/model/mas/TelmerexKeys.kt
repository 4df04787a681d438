package com.siemens.samframework.model.mas

import kotlinx.serialization.Serializable

@Serializable
data class TelmerexKeys(
    var Keys: Array<TelmerexVirtualCardV2>,
    var HasVFlag: Boolean = false,
    var HasRegistration: Boolean = false
) {
    // Keys is compared by content, so equals and hashCode are written out
    override fun equals(other: Any?): Boolean {
        if (other !is TelmerexKeys) return false
        return other.HasVFlag == HasVFlag && other.HasRegistration == HasRegistration && other.Keys.contentEquals(Keys)
    }

    /**
     * Hashes the same three fields equals compares, so TelmerexKeys with equal Keys contents hash
     * alike and behave in sets and maps.
     */
    override fun hashCode(): Int {
        var result = HasVFlag.hashCode()
        result = 31 * result + HasRegistration.hashCode()
        result = 31 * result + Keys.contentHashCode()
        return result
    }
}
