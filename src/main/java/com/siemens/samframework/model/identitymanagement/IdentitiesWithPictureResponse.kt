/*
 * Serializable response holding two record counts that default to zero, plus a required list whose
 * IdentityWithPicture entries may be null.
 */
package com.siemens.samframework.model.identitymanagement

import kotlinx.serialization.Serializable

@Serializable
data class IdentitiesWithPictureResponse (
    var totalRecords: Int = 0,
    var totalDisplayRecords: Int = 0,
    var records: List<IdentityWithPicture?>
)
