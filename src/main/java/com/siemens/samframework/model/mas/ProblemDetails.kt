/*
 * Holds nullable type, title, status, detail and instance error fields.
 */
package com.siemens.samframework.model.mas

data class ProblemDetails(
    var type: String?,
    var title: String?,
    var status: Int?,
    var detail: String?,
    var instance: String?
)
