package com.siemens.samframework.model.mas

import kotlinx.serialization.Serializable

@Serializable
data class DoorWithIdentities(
    var accessibleDoors: List<Door>?,
    var identities: List<Identity>?
) {
    // Equal only when both lists of the other instance are non-null and match this one's
    override fun equals(other: Any?): Boolean {
        // Casting throws for a null or non-DoorWithIdentities argument instead of returning false.
        other as DoorWithIdentities
        return other.accessibleDoors?.equals(accessibleDoors) == true &&
            other.identities?.equals(identities) == true
    }

    override fun hashCode(): Int {
        // A null list adds 0 to the sum.
        return (accessibleDoors?.hashCode() ?: 0) + (identities?.hashCode() ?: 0)
    }
}
