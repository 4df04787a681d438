/*
 * Turns the lock SDK's BLE callbacks into exactly one call of a completion handler carrying
 * Result<LockOperationResult, LockOperationError>. onSuccess passes the SDK result to
 * produceSDKResultForSaltoResult, which picks Success or Failure by the group of the result code.
 * onFailure maps an SDK exception straight to a rejected Failure. onPeripheralFound does nothing,
 * so discovery never reaches the handler. The two message helpers turn a result code into a
 * readable sentence and a stable key: the key becomes vendorErrorMessage, while the sentence goes
 * only into resultUserInfo on failures.
 */
package com.siemens.samframework.lockhandler.logic.salto

import com.oblevex.justinmobile.sdk.ble.IJustinBleResultAndDiscoverCallbacks
import com.oblevex.justinmobile.sdk.common.OpResult
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.Result as SaltoResult
import com.siemens.samframework.helpers.Failure
import com.siemens.samframework.helpers.Result
import com.siemens.samframework.helpers.Success
import com.siemens.samframework.lockhandler.LockOperationError
import com.siemens.samframework.lockhandler.LockOperationResult
import com.siemens.samframework.lockhandler.LockOperationState
import com.siemens.samframework.model.mas.LockVendor

/**
 * The only state this class keeps is the handler. It is called once from each onSuccess or
 * onFailure callback the SDK makes, and never from discovery.
 */
internal class JustinBleResultAndDiscoverCallbacks(
    callbackHandler: (Result<LockOperationResult, LockOperationError>) -> Unit
): IJustinBleResultAndDiscoverCallbacks {
    /**
     * This is the only exit for results. Both the success path and the exception path end by
     * invoking it.
     */
    private val completionHandler: (Result<LockOperationResult, LockOperationError>) -> Unit = callbackHandler

    /**
     * A device to connect to has been found.
     */
    override fun onPeripheralFound() {
        // nothing todo
    }

    /**
     * A successful result was received from the lock
     * @param result operation result containing: OpResult Code and optional audit trail events
     */
    override fun onSuccess(result: SaltoResult) {
        // collect audit trail events
        if (result.auditTrailEvents != null) {
            val additionalInfo: MutableMap<String, String> = mutableMapOf()
            additionalInfo["AuditTrailEvents"] = result.auditTrailEvents!!
        }
        // call completion handler to signal the result
        completionHandler(produceSDKResultForSaltoResult(result))
    }

    /**
     * An exception was received
     * @param e exception that appeared while connecting or sending a command to the lock
     */
    override fun onFailure(e: JustinException) {
        // Every exception, whether from connecting or from sending a command, ends as
        // OpenLockRejected. The state alone does not separate a transport fault from a refusal by
        // the lock; only the SDK's errorCode and its localized message do.
        completionHandler(Failure(LockOperationError(
            lockVendor = LockVendor.salto,
            vendorErrorCode = e.errorCode,
            vendorErrorMessage = e.localizedMessage,
            finalLockOperationState = LockOperationState.OpenLockRejected
        )))
    }

    /**
     * Only the ACCEPTED group gives Success. FAILURE, REJECTED and any other group give Failure
     * with the raw opResult as vendorErrorCode and its message key as vendorErrorMessage.
     */
    private fun produceSDKResultForSaltoResult(saltoResult: SaltoResult): Result<LockOperationResult, LockOperationError> {
        // include audit trail to the additional information, if available; a failure always gets
        // the map, for its result group and error message
        val group = OpResult.getGroup(saltoResult.opResult)
        // The map exists when audit events are present or when the group is not ACCEPTED. An
        // ACCEPTED result without events gives null resultUserInfo. An ACCEPTED result with events
        // gives a map holding only "AuditTrailEvents". Any other group always gets a map, even
        // with no events, so the ?.put calls in those branches always store their values.
        val additionalInfo: MutableMap<String, String>? = if (saltoResult.auditTrailEvents != null || group != OpResult.Group.ACCEPTED) {
            mutableMapOf<String, String>().apply {
                saltoResult.auditTrailEvents?.let { put("AuditTrailEvents", it) }
            }
        } else {
            null
        }
        // The group is computed once above and reused here, so the map decision and the branch
        // taken always agree.
        return when(group) {
            OpResult.Group.ACCEPTED -> {
                // resultID is always 1 here. The SDK code reaches the caller only as the group
                // name in resultString.
                Success(
                    LockOperationResult(
                        resultID = 1,
                        resultString = mapResultStatus(saltoResult),
                        resultUserInfo = additionalInfo,
                        finalLockOperationState = LockOperationState.OpenLockAccepted
                    )
                )
            }
            OpResult.Group.FAILURE -> {
                // In a FAILURE result the map holds resultGroup "FAILURE", the readable
                // errorMessage, and AuditTrailEvents if present. vendorErrorCode keeps the raw
                // integer code, so callers can still match exact codes.
                val resultGroup = "FAILURE"
                additionalInfo?.put("resultGroup", resultGroup)
                additionalInfo?.put("errorMessage", messageForSaltoResultCode(saltoResult.opResult))
                Failure(
                    LockOperationError(
                        lockVendor = LockVendor.salto,
                        vendorErrorCode = saltoResult.opResult,
                        vendorErrorMessage = messageKeyForSaltoResultCode(saltoResult.opResult),
                        resultUserInfo = additionalInfo,
                        finalLockOperationState = LockOperationState.OpenLockRejected
                    )
                )
            }
            OpResult.Group.REJECTED -> {
                // This branch builds its result the same way as the FAILURE branch, apart from the
                // resultGroup value. Both end in OpenLockRejected.
                val resultGroup = "REJECTED"
                additionalInfo?.put("resultGroup", resultGroup)
                additionalInfo?.put("errorMessage", messageForSaltoResultCode(saltoResult.opResult))
                Failure(
                    LockOperationError(
                        lockVendor = LockVendor.salto,
                        vendorErrorCode = saltoResult.opResult,
                        vendorErrorMessage = messageKeyForSaltoResultCode(saltoResult.opResult),
                        resultUserInfo = additionalInfo,
                        finalLockOperationState = LockOperationState.OpenLockRejected
                    )
                )
            }
            else -> {
                // This branch catches any group other than the three named ones. Consumers that
                // compare resultGroup must match this literal exactly as written.
                val resultGroup = "UNKOWN"
                additionalInfo?.put("resultGroup", resultGroup)
                additionalInfo?.put("errorMessage", messageForSaltoResultCode(saltoResult.opResult))
                Failure(
                    LockOperationError(
                        lockVendor = LockVendor.salto,
                        vendorErrorCode = saltoResult.opResult,
                        vendorErrorMessage = messageKeyForSaltoResultCode(saltoResult.opResult),
                        resultUserInfo = additionalInfo,
                        finalLockOperationState = LockOperationState.OpenLockRejected
                    )
                )
            }
        }
    }

    // MARK: Helpers
    internal fun messageForSaltoResultCode(resultCode: Int) = when(resultCode) {
        // Each of the eleven listed codes maps to a fixed English sentence, and any other code
        // falls through to the generic else text. The sentence is stored in resultUserInfo under
        // "errorMessage" and is never used as an error code.
        OpResult.AUTH_SUCCESS_ACCESS_GRANTED -> "Successful authentication and access granted (lock opened)."
        OpResult.AUTH_SUCCESS_ACCESS_REJECTED -> "Successful authentication and access rejected."
        OpResult.AUTH_SUCCESS_CANCELLED_KEY -> "Successful authentication, access rejected and key should be deleted."
        OpResult.AUTH_SUCCESS_END_OFFICE -> " Successful authentication and door closed with office mode removed."
        OpResult.AUTH_SUCCESS_DOOR_IN_OFFICE -> "Successful authentication and door opened with office mode set."
        OpResult.AUTH_SUCCESS_OPENING_ROLLER -> "Successful authentication and opening roller."
        OpResult.AUTH_SUCCESS_CLOSING_ROLLER -> "Successful authentication and closing roller."
        OpResult.AUTH_SUCCESS_STOP_ROLLER -> "Successful authentication and stop roller."
        OpResult.AUTH_SUCCESS_KEY_PROCESSED -> "Successful authentication, key data was processed successfully. Doesn't imply any further outcome."
        OpResult.AUTH_SUCCESS_PIN_REQUIRED -> "Successful authentication, access rejected, PIN required. Introduce PIN before key."
        OpResult.AUTH_SUCCESS_WAIT_SECOND_CARD -> "Successful authentication and waiting for a second valid key for opening."
        else -> "Successful authentication but no information about the operation result."
    }

    /**
     * This helper returns the name of each listed OpResult constant as a string, so
     * vendorErrorMessage carries a stable key rather than prose. Any unlisted code gives
     * "AUTH_SUCCESS_UNKNOWN_RESULT".
     */
    internal fun messageKeyForSaltoResultCode(resultCode: Int) = when(resultCode) {
        OpResult.AUTH_SUCCESS_ACCESS_GRANTED -> "AUTH_SUCCESS_ACCESS_GRANTED"
        OpResult.AUTH_SUCCESS_ACCESS_REJECTED -> "AUTH_SUCCESS_ACCESS_REJECTED"
        OpResult.AUTH_SUCCESS_CANCELLED_KEY -> "AUTH_SUCCESS_CANCELLED_KEY"
        OpResult.AUTH_SUCCESS_END_OFFICE -> "AUTH_SUCCESS_END_OFFICE"
        OpResult.AUTH_SUCCESS_DOOR_IN_OFFICE -> "AUTH_SUCCESS_DOOR_IN_OFFICE"
        OpResult.AUTH_SUCCESS_OPENING_ROLLER -> "AUTH_SUCCESS_OPENING_ROLLER"
        OpResult.AUTH_SUCCESS_CLOSING_ROLLER -> "AUTH_SUCCESS_CLOSING_ROLLER"
        OpResult.AUTH_SUCCESS_STOP_ROLLER -> "AUTH_SUCCESS_STOP_ROLLER"
        OpResult.AUTH_SUCCESS_KEY_PROCESSED -> "AUTH_SUCCESS_KEY_PROCESSED"
        OpResult.AUTH_SUCCESS_PIN_REQUIRED -> "AUTH_SUCCESS_PIN_REQUIRED"
        OpResult.AUTH_SUCCESS_WAIT_SECOND_CARD -> "AUTH_SUCCESS_WAIT_SECOND_CARD"
        else -> "AUTH_SUCCESS_UNKNOWN_RESULT"
    }

    /**
     * This method recomputes the group from the code and names it. It is called only from the
     * ACCEPTED branch, where it yields "ACCEPTED". A null result takes the elvis path and gives
     * "UNKNOWN_RESULT".
     */
    private fun mapResultStatus(saltoResult: SaltoResult?) = saltoResult?.opResult?.let { opResult ->
        when (OpResult.getGroup(opResult)) {
            OpResult.Group.ACCEPTED -> "ACCEPTED"
            OpResult.Group.REJECTED -> "REJECTED"
            OpResult.Group.FAILURE -> "FAILURE"
            else -> "UNKNOWN_RESULT"
        }
    } ?: "UNKNOWN_RESULT"
}
