package com.siemens.samframework.model.sdk

import com.siemens.samframework.model.DateSerializer
import kotlinx.serialization.Serializable

@Serializable
data class OAuthToken(
    var token: String?,
    var refreshToken: String?,

    @Serializable(with = DateSerializer::class)
    var expiry: java.util.Date?,

    var consumerID: String?,
    var consumerSecret: String?,
    var refreshURL: String?,
    var username: String?
){
    // The token is valid while it is present and its expiry, if any, lies in the future.
    fun isTokenValid(): Boolean {
        // An empty token string is still treated as present; only null fails.
        if (token == null) {
            return false
        }
        val expiresAt = expiry ?: return true
        // An expiry equal to the current instant counts as expired, because after() is strict.
        return expiresAt.after(java.util.Date())
    }
}
