package com.siemens.samframework.lockhandler

import kotlinx.serialization.Serializable

/**
 * The class that represents result of lock operation
 *
 * @property resultID Integer id for the result, can indicate success or failure
 * @property resultString String message denoting result of the lock operation
 * @property resultUserInfo Additional vendor specific information associated with the lock operation
 * @property finalLockOperationState Final state of the lock after completion of lock operation
 */
@Serializable
data class LockOperationResult (
    var resultID: Int?,
    var resultString: String?,
    var resultUserInfo: Map<String, String>?,
    var finalLockOperationState: LockOperationState
)
