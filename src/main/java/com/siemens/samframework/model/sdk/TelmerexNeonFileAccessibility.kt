/*
 * Serializable set of four file accessibility levels; each constant is encoded by its exact name,
 * so renaming one changes the stored form.
 */
package com.siemens.samframework.model.sdk

import kotlinx.serialization.Serializable

@Serializable
enum class TelmerexNeonFileAccessibility {
    accessibleInBackgroundButRequiresUnlock,
    accessibleInBackgroundEvenIfLocked,
    accessibleWhenAppIsActive,
    accessibleOnlyOnExplicitRequest
}
