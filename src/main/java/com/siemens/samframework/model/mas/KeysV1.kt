/*
 * Holds a serializable set of door-key arrays and two Telmerex flags, and overrides equality and
 * hashing so that arrays are compared by content.
 */
package com.siemens.samframework.model.mas

import kotlinx.serialization.Serializable

@Serializable
data class KeysV1(
    var telmerexVirtualCards: Array<TelmerexVirtualCardV1>,
    var telmerexVFlag: Boolean = false,
    var hasTelmerexRegistration: Boolean = false,
    var saltoKeys: Array<PersonalKeyV1>,
    var danalockKeyV1s: Array<PersonalKeyWithLockIdV1>
) {
    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        val v = other as KeysV1
        // Arrays are compared element by element with contentEquals, so copies holding equal keys
        // count as equal.
        return v.telmerexVFlag == telmerexVFlag && v.hasTelmerexRegistration == hasTelmerexRegistration &&
            v.telmerexVirtualCards.contentEquals(telmerexVirtualCards) &&
            v.danalockKeyV1s.contentEquals(danalockKeyV1s) && v.saltoKeys.contentEquals(saltoKeys)
    }

    override fun hashCode(): Int {
        // Folds all five fields with the multiplier 31, using contentHashCode for arrays, so
        // instances equal under equals get equal hashes.
        return (((telmerexVFlag.hashCode() * 31 + saltoKeys.contentHashCode()) * 31 + danalockKeyV1s.contentHashCode()) * 31 +
            telmerexVirtualCards.contentHashCode()) * 31 + hasTelmerexRegistration.hashCode()
    }
}
