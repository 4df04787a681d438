/*
 * Holds one lock's reported state as a mutable serializable record, where every field except id
 * and lockVendor may be null.
 */
package com.siemens.samframework.model.sdk

import com.siemens.samframework.model.mas.LockVendor
import kotlinx.serialization.Serializable

@Serializable
data class LockState(
    var id: String,
    var rssi: Int?,
    var battery: Int?,
    var locked: Boolean?,
    var busy: Boolean?,
    var lockVendor: LockVendor,
    var lastSeen: Long?
)
