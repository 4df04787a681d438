/*
 * Serializable pairing of a lock id with a DLV3Key, whose key is written and read through
 * DanalockKeySerializer; equality matches the lock id and the key's string form.
 */
package com.siemens.samframework.model.mas

import com.prirevel.keys.DLV3Key
import com.siemens.samframework.model.DanalockKeySerializer
import kotlinx.serialization.Serializable

@Serializable
data class PersonalKeyWithLockIdV1(
    var lockId: String?,
    @Serializable(DanalockKeySerializer::class)
    var key: DLV3Key?
){
    // Keys are compared by their string form
    override fun equals(other: Any?): Boolean{

        if(other == null)
            return false
        else
        {
            val myObj = other as PersonalKeyWithLockIdV1
            // String interpolation turns a null key into the text null, so two records with null
            // keys compare equal on the key.
            return  myObj.lockId == this.lockId &&
                    "${myObj.key}" == "$key"
        }

    }
    override fun hashCode(): Int {
        var result = key?.hashCode()?: 0
        result = 31 * result + (lockId?.hashCode() ?: 0)
        result = 31 * result + (key?.hashCode() ?: 0)
        return result
    }
}
