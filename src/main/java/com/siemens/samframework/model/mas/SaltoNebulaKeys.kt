/*
 * Serializable wrapper for PersonalKeyV2 entries under "Keys", whose equality compares array
 * contents rather than array identity.
 */
package com.siemens.samframework.model.mas

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class SaltoNebulaKeys(
    @SerialName("Keys") var keys: Array<PersonalKeyV2>
){
    override fun equals(other: Any?): Boolean {
        if (other == null){
            return false
        }
        val otherThis = (other as SaltoNebulaKeys)

        if (otherThis.keys.contentEquals(keys)){
            return true
        }
        return false
    }

    override fun hashCode(): Int {
        // Matches contentEquals, so equal instances hash alike.
        return keys.contentHashCode()
    }
}
