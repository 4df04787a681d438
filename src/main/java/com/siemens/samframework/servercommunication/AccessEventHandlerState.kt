/*
 * Serializable holder of access events in two mutable lists split by event type; a list missing
 * from decoded data comes back empty through its default.
 */
package com.siemens.samframework.servercommunication

import com.siemens.samframework.model.mas.AccessEventFromApp
import com.siemens.samframework.model.mas.DanalockAccessEventFromApp
import kotlinx.serialization.Serializable

@Serializable
internal data class AccessEventHandlerState(
    var saltoAccessEvents: MutableList<AccessEventFromApp> = mutableListOf(),
    var danalockAccessEvents: MutableList<DanalockAccessEventFromApp> = mutableListOf()
)
