/*
 * Serializable holder for a mutable list of discovered DanalockDevice entries, left null when the
 * field is absent.
 */
package com.siemens.samframework.lockhandler.logic.danalock.commissioning.models

import kotlinx.serialization.Serializable

@Serializable
data class DanalockDiscoveriesResult(
    var devices : MutableList<DanalockDevice>? = null)
