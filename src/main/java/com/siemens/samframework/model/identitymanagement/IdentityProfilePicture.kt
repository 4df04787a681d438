/*
 * Serializable picture model with an integer type and string content; both have defaults, so
 * decoding still succeeds when either field is missing.
 */
package com.siemens.samframework.model.identitymanagement

import kotlinx.serialization.Serializable

@Serializable
data class IdentityProfilePicture (
    var type: Int = 0,
    var content: String = ""
)
