/*
 * Serializable key record whose JSON field names are mapped through SerialName, with value
 * equality that leaves out id, so records with the same key, office mode, tenant and installation
 * match even when their ids differ.
 */
package com.siemens.samframework.model.mas

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PersonalKeyV2(
    @SerialName("Id") var id: String? = "",
    @SerialName("Key") var key: String?,
    @SerialName("OfficeMode") var officeMode: Int? = 0,
    @SerialName("TenantId") var tenantId: String?,
    @SerialName("InstallationId") var installationId: String? = ""
){
    // Id is not part of equality
    override fun equals(other: Any?): Boolean{

        if(other == null)
            return false
        else
        {
            val myObj = other as PersonalKeyV2
            return  myObj.key == this.key &&
                    myObj.officeMode == this.officeMode &&
                    myObj.tenantId == this.tenantId &&
                    myObj.installationId == this.installationId
        }

    }
    override fun hashCode(): Int {
        // The hash mixes the same four fields that equals compares and leaves out id, so equal
        // records hash alike; a null field adds 0.
        var result = key?.hashCode() ?: 0
        result = 31 * result + (officeMode?.hashCode() ?: 0)
        result = 31 * result + (tenantId?.hashCode() ?: 0)
        result = 31 * result + (installationId?.hashCode() ?: 0)
        return result
    }
}
