/*
 * Describes a failed lock operation as one serializable record, tagged as either an SDK error or a
 * vendor error, along with the lock vendor and the final operation state.
 */
package com.siemens.samframework.lockhandler

import com.siemens.samframework.model.mas.LockVendor
import kotlinx.serialization.Serializable

/**
 * Every property is nullable and mutable; the secondary constructors set type to match which error
 * fields they fill.
 */
@Serializable
data class LockOperationError (
    var vendorErrorCode: Int?,
    var vendorErrorMessage: String?,
    var resultUserInfo: Map<String, String>?,
    var sdkErrorCode: SDKErrorCode?,
    var type: ErrorType?,
    var lockVendor: LockVendor?,
    var finalLockOperationState: LockOperationState?
) {

    /**
     * SDK error: the vendor code, message and user info stay null.
     */
    constructor(lockVendor: LockVendor?, sdkErrorCode: SDKErrorCode?, finalLockOperationState: LockOperationState?) : this(null, null, null, sdkErrorCode, ErrorType.sdk, lockVendor, finalLockOperationState) {
    }

    /**
     * Vendor error with no extra details, so resultUserInfo and sdkErrorCode are null.
     */
    constructor(lockVendor: LockVendor?, vendorErrorCode: Int?, vendorErrorMessage: String?, finalLockOperationState: LockOperationState?) : this(vendorErrorCode, vendorErrorMessage, null, null, ErrorType.vendor, lockVendor, finalLockOperationState) {
    }

    /**
     * Like the vendor constructor above, but also keeps the vendor's result user info map.
     */
    constructor(lockVendor: LockVendor?, vendorErrorCode: Int?, vendorErrorMessage: String?, resultUserInfo: Map<String, String>?, finalLockOperationState: LockOperationState?) : this(vendorErrorCode, vendorErrorMessage, resultUserInfo, null, ErrorType.vendor, lockVendor, finalLockOperationState) {
    }
}
