/*
 * Serializable response holding a nullable list of per-tenant app settings.
 */
package com.siemens.samframework.model.mas

import kotlinx.serialization.Serializable

@Serializable
data class AppSettingsResponse(var tenantSettings: List<TenantAppSettings>?)
