package com.siemens.samframework.model.sdk

import kotlinx.serialization.Serializable

/**
 * Constants serialize by name, so renaming one changes stored or sent values.
 */
@Serializable
enum class SynchronizationState {

    unknown,
    /**
     * data is up to date
     */
    normal,
    /**
     * sync is currently running
     */
    synchronizing,
    /**
     * error in sync process
     */
    syncError,
    /**
     * user authorization failed
     */
    authError,
    /**
     * app offline
     */
    noInternetConnection,
    /**
     * data was never synced successfully
     */
    neverSynced
}
