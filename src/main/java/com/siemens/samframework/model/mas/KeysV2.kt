/*
 * Groups the key sets of four lock systems under their serialized names, and the two Salto sets
 * may be null.
 */
package com.siemens.samframework.model.mas

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class KeysV2(
    @SerialName("Telmerex") var telmerex: TelmerexKeys,
    @SerialName("Danalock") var danalock: DanalockKeys,
    @SerialName("SaltoSpace") var saltoSpace: SaltoSpaceKeys?,
    @SerialName("SaltoNebula") var saltoNebula: SaltoNebulaKeys?
) {
    override fun equals(other: Any?): Boolean {
        if (other !is KeysV2) return false
        // Null or other types are unequal, and telmerex equality follows TelmerexKeys, which
        // compares Keys by content.
        return other.telmerex == telmerex && other.danalock == danalock &&
            other.saltoSpace == saltoSpace && other.saltoNebula == saltoNebula
    }
}
