/*
 * Holds the SDK's host, auth and persistence settings as one mutable value object that
 * kotlinx.serialization can encode and decode.
 */
package com.siemens.samframework.model.sdk

import kotlinx.serialization.Serializable

/**
 * Decoding fails unless appIdentifier and appVersion are present, since they alone have no
 * defaults; every other property falls back to its default when absent.
 */
@Serializable
data class SDKConfiguration(

    var keychainGroup: String? = null,
    var backendHostName: String? = "",
    var apiPath: String? = "",
    var identityManagementHostName: String? = "",

    var telmerexAuthInfo: TelmerexAuthInfo? = null,
    var oauthConfiguration: OAuthConfiguration? = null,
    var persistFileName: String? =  "SAM",
    var appIdentifier: String,
    var appVersion: String
)
