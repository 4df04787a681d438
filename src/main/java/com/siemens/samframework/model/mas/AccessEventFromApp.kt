/*
 * Serializable event from the app, where only payload has no default value.
 */
package com.siemens.samframework.model.mas

import kotlinx.serialization.Serializable

@Serializable
data class AccessEventFromApp(

    var payload: String?,
    var tenantId: String? = "",
    var eventId: String? = "",
    var deviceId: String? = ""
)
