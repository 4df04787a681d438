/*
 * Serializable person record holding tenant and name strings plus a nullable service-engineer
 * flag. Equality compares all five fields, and hashing combines the same fields so it stays
 * consistent with equals.
 */
package com.siemens.samframework.model.mas

import kotlinx.serialization.Serializable

@Serializable
data class Identity(
    var tenantId: String = "",
    var isServiceEngineer: Boolean? = false,
    var firstName: String = "",
    var lastName: String = "",
    var tenantName: String = ""
) {
    override fun equals(other: Any?): Boolean {
        // Null or any other type is never equal.
        if (other !is Identity) return false
        return other.tenantId == tenantId &&
            other.isServiceEngineer == isServiceEngineer &&
            other.firstName == firstName &&
            other.lastName == lastName &&
            other.tenantName == tenantName
    }

    override fun hashCode(): Int {
        // Multiplying by 31 before each field makes the hash order-sensitive, so swapped first and
        // last names usually differ.
        var result = tenantId.hashCode()
        // A null flag contributes 0.
        result = result * 31 + (isServiceEngineer?.hashCode() ?: 0)
        result = result * 31 + firstName.hashCode()
        result = result * 31 + lastName.hashCode()
        result = result * 31 + tenantName.hashCode()
        return result
    }
}
