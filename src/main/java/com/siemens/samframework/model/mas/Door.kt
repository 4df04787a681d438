/*
 * Represents a serializable door record that ties a lock, tenant, vendor and schedules together,
 * with equality and hashing written out over its fields.
 */
package com.siemens.samframework.model.mas

import kotlinx.serialization.Serializable

/**
 * Schedules has no default value, so decoding fails when the input lacks it, while the other
 * fields fall back to their defaults.
 */
@Serializable
data class Door(

    var description: String? = "",
    var doorName: String = "",
    var lockId: String = "",
    var tenantId: String = "",
    var lockVendor: LockVendor = LockVendor.unknown,
    var schedules: List<Schedule>?,
    var accessible: Boolean? = true
) {

    override fun equals(other: Any?): Boolean {
        if (other !is Door) {
            return false
        }
        // Schedules compare element by element in order, and a null list never equals an empty
        // one.
        return other.description == description && other.doorName == doorName &&
            other.lockId == lockId && other.tenantId == tenantId &&
            other.lockVendor == lockVendor && other.schedules == schedules &&
            other.accessible == accessible
    }

    override fun hashCode(): Int {
        var result = description?.hashCode() ?: 0
        result = result * 31 + doorName.hashCode()
        result = result * 31 + lockId.hashCode()
        result = result * 31 + tenantId.hashCode()
        result = result * 31 + lockVendor.hashCode()
        result = result * 31 + lockId.hashCode()
        result = result * 31 + (schedules?.hashCode() ?: 0)
        result = result * 31 + (accessible?.hashCode() ?: 0)
        return result
    }
}
