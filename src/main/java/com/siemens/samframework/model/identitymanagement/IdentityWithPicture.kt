/*
 * Serializable record tying an identity id and a tenant id to a profile picture.
 */
package com.siemens.samframework.model.identitymanagement

import kotlinx.serialization.Serializable

@Serializable
data class IdentityWithPicture(
    var identityId: Int = 0,
    var tenantId: String = "",
    var image: IdentityProfilePicture
) {
    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        // Objects of any other type fail the safe cast, so they compare unequal.
        val picture = other as? IdentityWithPicture ?: return false
        return picture.identityId == identityId && picture.tenantId == tenantId && picture.image == image
    }
}
