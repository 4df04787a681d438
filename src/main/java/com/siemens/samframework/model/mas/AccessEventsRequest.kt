package com.siemens.samframework.model.mas

import kotlinx.serialization.Serializable

/** Request container for sending access events to a MAS.
 * @param accessEvents List of access events which will be send to the MAS.
 */
@Serializable
data class AccessEventsRequest(
    var accessEvents: List<AccessEventFromApp>?,
)
