/*
 * Serializable holder for a server URL, technical user credentials and an app id; every field has
 * a default, so kotlinx.serialization can decode input that omits it.
 */
package com.siemens.samframework.model.sdk

import kotlinx.serialization.Serializable

@Serializable
data class TelmerexAuthInfo (
    val serverURL: String = "",
    val mobileAppTechUser: String = "",
    val mobileAppTechUserPassword: String = "",
    val mobileAppId: Long = 0L,
)
