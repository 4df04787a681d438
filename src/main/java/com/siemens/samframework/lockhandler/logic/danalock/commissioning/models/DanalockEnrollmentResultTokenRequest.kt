/*
 * Serializable request body with one required, non-null enrollment_result_token string, whose
 * property name is used as the serialized key.
 */
package com.siemens.samframework.lockhandler.logic.danalock.commissioning.models

import kotlinx.serialization.Serializable

@Serializable
data class DanalockEnrollmentResultTokenRequest(
    val enrollment_result_token: String
)
