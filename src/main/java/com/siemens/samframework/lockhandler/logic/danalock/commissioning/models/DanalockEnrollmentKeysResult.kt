/*
 * Serializable result with two nullable string lists, where keys has no default, so decoding
 * requires it, while PLCIRS may be omitted.
 */
package com.siemens.samframework.lockhandler.logic.danalock.commissioning.models

import kotlinx.serialization.Serializable

@Serializable
data class DanalockEnrollmentKeysResult(
    val keys : MutableList<String?>? ,
    var PLCIRS : MutableList<String?>? = null)
