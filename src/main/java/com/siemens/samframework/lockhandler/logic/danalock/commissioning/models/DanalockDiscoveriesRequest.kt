/*
 * Serializable wrapper around a list of DanalockDevice records; the list may be null.
 */
package com.siemens.samframework.lockhandler.logic.danalock.commissioning.models

import kotlinx.serialization.Serializable

@Serializable
data class DanalockDiscoveriesRequest(
    var devices: List<DanalockDevice>? = null
)
