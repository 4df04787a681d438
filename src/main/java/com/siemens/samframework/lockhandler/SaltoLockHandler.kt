/*
 * Unlocks vendor-salto doors through the JustinBle SDK and queues an access event for each
 * outcome. performLockOperation first rejects the request when the stored app status marks the
 * device not secure or the keys too old. It then accepts only unlock and presentVirtualCard, picks
 * a key and hands it to unlockSalto. unlockSalto builds the SDK key and opening parameters and
 * starts the opening, whose result comes back through JustinBleResultAndDiscoverCallbacks. The
 * wrapping callback runs sendAuditTrail before the caller's handler, so the event is queued before
 * the caller sees the result.
 */
package com.siemens.samframework.lockhandler

import android.bluetooth.BluetoothDevice
import android.content.Context

import com.oblevex.justinmobile.sdk.ble.JustinBle
import com.oblevex.justinmobile.sdk.common.LockOpeningParams
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.MobileKey
import com.siemens.samframework.helpers.Failure
import com.siemens.samframework.helpers.Result
import com.siemens.samframework.helpers.Success
import com.siemens.samframework.lockhandler.bluetooth.BluetoothService
import com.siemens.samframework.lockhandler.logic.salto.JustinBleResultAndDiscoverCallbacks
import com.siemens.samframework.model.mas.AccessEventFromApp
import com.siemens.samframework.model.mas.Door
import com.siemens.samframework.model.mas.LockVendor
import com.siemens.samframework.model.mas.PersonalKeyV2
import com.siemens.samframework.servercommunication.AccessEventHandler
import com.siemens.samframework.store.PersistedStore
import com.siemens.samframework.store.TemporaryStore

import java.util.UUID

/**
 * Every error this class builds reports LockVendor.salto, whatever lockVendor argument was passed.
 */
class SaltoLockHandler (context: Context, override var bluetoothService: BluetoothService, override var accessEventHandler: AccessEventHandler, override var store: PersistedStore, override var tempStore: TemporaryStore) : LockHandler {

    /**
     * Fetched once per handler; every opening started by this handler goes through this instance.
     */
    private var justinBle: JustinBle? = JustinBle.getInstance(context)

    companion object {
        // Options map key; only a Boolean true turns the opening into an office-mode toggle, while
        // any other value or a missing entry gives a normal opening.
        const val ENABLE_OFFICE_MODE_KEY = "officeMode"
        // Key under which resultUserInfo of a result or error carries the audit-trail payload that
        // is forwarded to the event queue.
        const val AUDIT_TRAILS_EVENT_KEY = "AuditTrailEvents"
    }



    override fun performLockOperation(
        operation: LockOperation,
        lockVendor: LockVendor,
        door: Door?,
        virtualCardKey: PersonalKeyV2?,
        options: Map<String, Any?>?,
        completionHandler: (Result<LockOperationResult, LockOperationError>) -> Unit
    ) {

        // The security gate runs before the operation is inspected, so an unsupported operation on
        // an insecure device reports notSecure, not notSupported. A null appStatusInformation lets
        // the request through.
        if (store.appStatusInformation?.deviceNotSecure == true || store.appStatusInformation?.areKeysTooOld() == true) {
            val error = LockOperationError(lockVendor = LockVendor.salto, sdkErrorCode = SDKErrorCode.notSecure, finalLockOperationState = LockOperationState.Unkown)
            completionHandler(Failure(error))
            return
        }

        when (operation) {
            LockOperation.unlock, LockOperation.presentVirtualCard -> {
                // A passed key whose key string is null falls back to the first key in the stored
                // saltoSpace list, e.g. virtualCardKey with key = null and two stored keys uses
                // the first stored one.
                val tmpVirtualCardKey = if (virtualCardKey?.key == null) store.accessData?.keysV2?.saltoSpace?.keys?.firstOrNull() else virtualCardKey

                // When both the passed and stored keys are missing, the result is noKey and no
                // audit event is queued, since sendAuditTrail is never reached.
                if (tmpVirtualCardKey?.key == null) {
                    val error = LockOperationError(lockVendor = LockVendor.salto, sdkErrorCode = SDKErrorCode.noKey, finalLockOperationState = LockOperationState.Unkown)
                    completionHandler(Failure(error))
                    return
                }

                val enableOfficeMode = options?.get(ENABLE_OFFICE_MODE_KEY) == true
                // The !! holds because the null case returned above; the audit event is queued
                // with a null peripheral, which sendAuditTrail does not read.
                unlockSalto(tmpVirtualCardKey.key!!, enableOfficeMode) { result ->
                    sendAuditTrail(door, tmpVirtualCardKey, null, result)
                    completionHandler(result)
                }
            }
            else -> {
                val error = LockOperationError(lockVendor = LockVendor.salto, sdkErrorCode = SDKErrorCode.notSupported, finalLockOperationState = LockOperationState.Unkown)
                completionHandler(Failure(error))
            }
        }
    }

    /**
     * Called directly, this skips the security and key checks of performLockOperation and queues
     * no audit event. The key string goes to MobileKey unchanged, unlike SaltoNebulaLockHandler,
     * which re-encodes it.
     */
    fun unlockSalto(key: String, toggleOfficeMode: Boolean, completionHandler: (Result<LockOperationResult, LockOperationError>) -> Unit) {
        val mobileKey = MobileKey(key)
        val lockOpeningParams = LockOpeningParams.Builder()
            .setOpeningMode(if (toggleOfficeMode) LockOpeningParams.OPENING_MODE_TOGGLE_OFFICE else LockOpeningParams.OPENING_MODE_NORMAL)
            .build()

        try {
            justinBle!!.startOpening(mobileKey,JustinBleResultAndDiscoverCallbacks(completionHandler), lockOpeningParams)
        } catch (exception: JustinException) {
            // Only a JustinException thrown by startOpening itself is caught; it becomes a Failure
            // with the SDK's error code and message and OpenLockRejected as the final state.
            completionHandler(Failure(LockOperationError(LockVendor.salto, exception.errorCode, exception.localizedMessage, LockOperationState.OpenLockRejected)))
        }
    }

    /**
     * Both branches build the same event and differ only in where the payload comes from. Each
     * event gets a fresh random UUID as eventId. A missing key gives a null tenantId and a missing
     * audit entry gives a null payload, but the event is still queued.
     */
    override fun sendAuditTrail(door: Door?, key: PersonalKeyV2?, peripheral: BluetoothDevice?, result: Result<LockOperationResult, LockOperationError>) {

        if (result is Success) {
            val accessEvent = AccessEventFromApp(payload = result.value.resultUserInfo?.get(AUDIT_TRAILS_EVENT_KEY), tenantId = key?.tenantId, eventId = UUID.randomUUID().toString(), deviceId = accessEventHandler.deviceInformation.deviceId)
            accessEventHandler.addSaltoAccessEventToQueue(accessEvent)
        } else if ( result is Failure<LockOperationError>) {
            //If there is AuditTrail data in case of a SDKError, use it as well.
            val saltoLockError = result.reason
            val accessEvent = AccessEventFromApp(payload = saltoLockError.resultUserInfo?.get(AUDIT_TRAILS_EVENT_KEY), tenantId = key?.tenantId, eventId = UUID.randomUUID().toString(), deviceId = accessEventHandler.deviceInformation.deviceId)
            accessEventHandler.addSaltoAccessEventToQueue(accessEvent)
        }
    }
}
