/*
 * Holds one lock access event reported by the app as a serializable record, with its time encoded
 * through DateSerializer.
 */
package com.siemens.samframework.model.mas

import com.siemens.samframework.model.DateSerializer
import java.util.Date
import kotlinx.serialization.Serializable

/**
 * Only deviceId has a default and may be omitted; it also accepts null.
 */
@Serializable
data class DanalockAccessEventFromApp(
    var eventId: String,
    var lockId: String,
    var doorName: String,
    var tenantId: String,
    var batteryStatus: Int,
    var actionState: DanalockActionState,
    @Serializable(with = DateSerializer::class)
    var eventDateTime: Date,
    var deviceId: String? = "",
)
