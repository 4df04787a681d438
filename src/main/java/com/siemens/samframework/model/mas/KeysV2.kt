package com.siemens.samframework.model.mas

import kotlinx.serialization.Serializable

@Serializable
data class KeysV2(
    var Telmerex: TelmerexKeys,
    var Danalock: DanalockKeys,
    var SaltoSpace: SaltoSpaceKeys?,
    var SaltoNebula: SaltoNebulaKeys?
) {
    override fun equals(other: Any?): Boolean {
        // Two values are equal only when all four fields match; a null Salto field matches only
        // another null.
        if (other !is KeysV2) return false
        return other.Telmerex == Telmerex && other.Danalock == Danalock &&
            other.SaltoSpace == SaltoSpace && other.SaltoNebula == SaltoNebula
    }
}
