package com.siemens.samframework.model.sdk

import kotlinx.serialization.Serializable

/**
 * Contains the information required to initiate the login process.
 */
@Serializable
data class OAuthConfiguration(val oauthHost: String = "",
                              val tenant: String = "",
                              val scope: String = "",
                              val clientId: String = "",
                              val loginCallbackURL: String = "",
                              val logoutCallbackURL: String = "",
                              val siemensIdMainTenant: String = "",
                              val siemensIdSubTenant: String = "",
                              val siemensIdSubTenantClientId: String = "")
