/*
 * Wraps a batch of app-reported lock access events for serialization; the list itself may be null.
 */
package com.siemens.samframework.model.mas

import kotlinx.serialization.Serializable

@Serializable
data class DanalockAccessEventsRequest(
    var danalockAccessEvents: List<DanalockAccessEventFromApp>?,
)
