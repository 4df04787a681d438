/*
 * Holds a serializable key record whose three fields all accept null.
 */
package com.siemens.samframework.model.mas

import kotlinx.serialization.Serializable

@Serializable
data class PersonalKeyV1(
var key: String?,
var officeMode: Int?,
var tenant: String?
)
