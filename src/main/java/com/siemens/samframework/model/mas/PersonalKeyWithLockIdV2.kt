package com.siemens.samframework.model.mas

import com.prirevel.keys.DLV3Key
import com.siemens.samframework.model.DanalockKeySerializer
import kotlinx.serialization.Serializable

@Serializable
data class PersonalKeyWithLockIdV2(
    var Id: String? = "",
    var LockId :String?,
    @Serializable(with = DanalockKeySerializer::class)
    var Key : DLV3Key?
) {
    override fun equals(other: Any?): Boolean {
        if (other == null){
            return false
        }
        val otherThis = other as PersonalKeyWithLockIdV2

        // Id is ignored, so the same key for the same lock matches under any Id. Keys compare by
        // string form, so two null keys match.
        return otherThis.LockId == LockId &&
                otherThis.Key.toString() == Key.toString()
    }


    override fun toString(): String {
        return "PersonalKeyWithLockIdV2(Id=$Id, LockId=$LockId, Key=$Key)"
    }

    /**
     * Only Key and LockId feed the hash, matching equals, which ignores Id.
     */
    override fun hashCode(): Int {
        var result = Key?.hashCode() ?: 0
        result = 31 * result +  (LockId?.hashCode() ?: 0)
        result = 31 * result +  (Key?.hashCode() ?: 0)
        return result
    }
}
