/*
 * Serializable pairing of a personal key with a lock id; DanalockKeySerializer converts the key,
 * and the SerialName values set the field names. Equality and hashing ignore id.
 */
package com.siemens.samframework.model.mas

import com.prirevel.keys.DLV3Key
import com.siemens.samframework.model.DanalockKeySerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PersonalKeyWithLockIdV2(
    @SerialName("Id") var id: String? = "",
    @SerialName("LockId") var lockId :String?,
    @Serializable(with = DanalockKeySerializer::class)
    @SerialName("Key") var key : DLV3Key?
) {
    override fun equals(other: Any?): Boolean {
        if (other == null){
            return false
        }
        val otherThis = other as PersonalKeyWithLockIdV2

        // Keys are compared by their string form, so distinct key objects with the same text count
        // as equal, and two null keys match.
        return otherThis.lockId == lockId &&
                otherThis.key.toString() == key.toString()
    }


    override fun toString(): String {
        return "PersonalKeyWithLockIdV2(Id=$id, LockId=$lockId, Key=$key)"
    }

    override fun hashCode(): Int {
        var result = key?.hashCode() ?: 0
        result = 31 * result +  (lockId?.hashCode() ?: 0)
        result = 31 * result +  (key?.hashCode() ?: 0)
        return result
    }
}
