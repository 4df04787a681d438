/*
 * Holds the key array serialized under the "Keys" field.
 */
package com.siemens.samframework.model.mas

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class DanalockKeys(
    @SerialName("Keys") var keys: Array<PersonalKeyWithLockIdV2>
) {
    /**
     * Arrays compare by reference, so contentEquals and contentHashCode below make instances with
     * the same keys in the same order equal and hash alike.
     */
    override fun equals(other: Any?): Boolean {
        when (other) {
            null -> return false
            is DanalockKeys -> {
                if (other.keys.contentEquals(this.keys)) {
                    return true
                }
            }
        }
        return false
    }

    override fun hashCode(): Int {
        return keys.contentHashCode()
    }
}
