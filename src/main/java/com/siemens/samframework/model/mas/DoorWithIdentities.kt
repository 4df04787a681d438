/*
 * Serializable holder that pairs a nullable list of doors with a nullable list of identities. Its
 * equality and hashing both go through the lists' own element-by-element equality and hash.
 */
package com.siemens.samframework.model.mas

import kotlinx.serialization.Serializable

@Serializable
data class DoorWithIdentities(
    var accessibleDoors: List<Door>?,
    var identities: List<Identity>?
) {
    // Equal when both lists match this one's; null matches only null
    override fun equals(other: Any?): Boolean {
        if (other !is DoorWithIdentities) return false
        return other.accessibleDoors == accessibleDoors &&
            other.identities == identities
    }

    override fun hashCode(): Int {
        // A null list adds 0, so an instance with both lists null hashes to 0. Equal instances
        // always get equal sums.
        return (accessibleDoors?.hashCode() ?: 0) + (identities?.hashCode() ?: 0)
    }
}
