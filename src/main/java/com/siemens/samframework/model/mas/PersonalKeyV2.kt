package com.siemens.samframework.model.mas

import kotlinx.serialization.Serializable

@Serializable
data class PersonalKeyV2(
    var Id: String? = "",
    var Key: String?,
    var OfficeMode: Int? = 0,
    var TenantId: String?,
    var InstallationId: String? = ""
){
    // Id is not part of equality
    override fun equals(other: Any?): Boolean{

        if(other == null)
            return false
        else
        {
            val myObj = other as PersonalKeyV2
            return  myObj.Key == this.Key &&
                    myObj.OfficeMode == this.OfficeMode &&
                    myObj.TenantId == this.TenantId &&
                    myObj.InstallationId == this.InstallationId
        }

    }
    /**
     * Hashes exactly the four fields equals compares, with null counting as 0, so keys that differ
     * only in Id share a hash; all-null fields give 0.
     */
    override fun hashCode(): Int {
        var result = Key?.hashCode() ?: 0
        result = 31 * result + (OfficeMode?.hashCode() ?: 0)
        result = 31 * result + (TenantId?.hashCode() ?: 0)
        result = 31 * result + (InstallationId?.hashCode() ?: 0)
        return result
    }
}
