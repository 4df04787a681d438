package com.siemens.samframework.model.mas

import kotlinx.serialization.Serializable

/** Container class containing lists of accessible and commissionable [Door] s.
 * @param accessibleDoorResources List of doors which are accessible by the mobile.
 * @param commissionableDoorResources List of doors which are commissionable by the mobile.
 */
@Serializable
data class AccessibleCommissionableDoorResources(
    var accessibleDoorResources: List<Door>?,
    var commissionableDoorResources: List<CommissionableDoor>?
)
