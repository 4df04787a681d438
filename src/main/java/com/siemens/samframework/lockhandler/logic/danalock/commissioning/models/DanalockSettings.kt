/*
 * Carries optional lock settings as nullable integers, each defaulting to null, and is
 * serializable through kotlinx.serialization.
 */
package com.siemens.samframework.lockhandler.logic.danalock.commissioning.models

import kotlinx.serialization.Serializable

@Serializable
data class DanalockSettings(
    var speed: Int? = null,
    var autoLockTime: Int? = null, // Autolock Timer
    var brakeAndGoBackTime: Int? = null, // Return time
    var twistAssist: Int? = null,
    var blockedToBlockedEnabled: Int? = null
)
