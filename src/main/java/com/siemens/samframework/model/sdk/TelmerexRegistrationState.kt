/*
 * Serializable registration states from unknown through start, confirmation, their errors,
 * activation or deactivation, and automatic unregistration; constants encode by name, so renaming
 * breaks stored values.
 */
package com.siemens.samframework.model.sdk

import kotlinx.serialization.Serializable

@Serializable
enum class TelmerexRegistrationState {
    unknown,
    notRegistered,
    registrationStarted,
    confirmationStarted,
    registrationError,
    confirmationError,
    neonFileActivated,
    neonFileAvailableButDeactivated,
    automaticallyUnregistered
}
