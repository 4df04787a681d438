/*
 * Serializable wrapper for a "Keys" array of PersonalKeyV2, with equality and hashing based on the
 * array's elements rather than the array reference.
 */
package com.siemens.samframework.model.mas

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class SaltoSpaceKeys(
    @SerialName("Keys") var keys: Array<PersonalKeyV2>
){
    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        val saltoSpaceKeyObject = other as SaltoSpaceKeys
        if (saltoSpaceKeyObject.keys.contentEquals(keys)) return true
        return false
    }

    override fun hashCode(): Int {
        // Hashing the contents keeps hashCode consistent with equals, so equal key sets hash
        // alike.
        return keys.contentHashCode()
    }
}
