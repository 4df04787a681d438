/*
 * Opens locks through the JustinBle SDK for keys stored under saltoNebula, following the same
 * gate-then-unlock path as SaltoLockHandler. performLockOperation rejects requests while the
 * device is flagged not secure or its keys too old. It accepts only unlock and presentVirtualCard,
 * resolves a key and calls unlockSalto. The stored key is Base64 text, which unlockSalto converts
 * to lowercase hex before building the MobileKey. No audit event is queued for any outcome, and
 * the result reaches the caller through JustinBleResultAndDiscoverCallbacks or, for a thrown
 * JustinException, as a Failure.
 */
package com.siemens.samframework.lockhandler

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.util.Base64

import com.oblevex.justinmobile.sdk.ble.JustinBle
import com.oblevex.justinmobile.sdk.common.LockOpeningParams
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.MobileKey
import com.siemens.samframework.helpers.Failure
import com.siemens.samframework.helpers.Result
import com.siemens.samframework.lockhandler.bluetooth.BluetoothService
import com.siemens.samframework.lockhandler.logic.salto.JustinBleResultAndDiscoverCallbacks
import com.siemens.samframework.model.mas.Door
import com.siemens.samframework.model.mas.LockVendor
import com.siemens.samframework.model.mas.PersonalKeyV2
import com.siemens.samframework.servercommunication.AccessEventHandler
import com.siemens.samframework.store.PersistedStore
import com.siemens.samframework.store.TemporaryStore

class SaltoNebulaLockHandler (context: Context, override var bluetoothService: BluetoothService, override var accessEventHandler: AccessEventHandler, override var store: PersistedStore, override var tempStore: TemporaryStore) :
    LockHandler {

    private var justinBle: JustinBle? = JustinBle.getInstance(context)

    companion object {
        // Same option key name as SaltoLockHandler; only a Boolean true enables the office-mode
        // toggle.
        const val ENABLE_OFFICE_MODE_KEY = "officeMode"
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

        // Checked before the operation type, so notSecure wins over notSupported; a null
        // appStatusInformation passes.
        if (store.appStatusInformation?.deviceNotSecure == true || store.appStatusInformation?.areKeysTooOld() == true) {
            val error = LockOperationError(lockVendor = LockVendor.salto, sdkErrorCode = SDKErrorCode.notSecure, finalLockOperationState = LockOperationState.Unkown)
            completionHandler(Failure(error))
            return
        }

        when (operation) {
            LockOperation.unlock, LockOperation.presentVirtualCard -> {

                // The fallback reads the saltoNebula list, not saltoSpace; a passed key whose key
                // string is null is replaced by the first stored key.
                val tmpVirtualCardKey: PersonalKeyV2? = if (virtualCardKey?.key == null)
                    store.accessData?.keysV2?.saltoNebula?.keys?.firstOrNull()
                else
                    virtualCardKey

                // Errors from this handler report LockVendor.salto, the same as SaltoLockHandler.
                if (tmpVirtualCardKey?.key == null) {
                    val error = LockOperationError(
                        lockVendor = LockVendor.salto,
                        sdkErrorCode = SDKErrorCode.noKey,
                        finalLockOperationState = LockOperationState.Unkown
                    )
                    completionHandler(Failure(error))
                    return
                }

                val enableOfficeMode = options?.get(ENABLE_OFFICE_MODE_KEY) == true
                // The result is forwarded unchanged; no audit event is queued on this path.
                unlockSalto(tmpVirtualCardKey.key!!, enableOfficeMode) { result ->
                    completionHandler(result)
                }
            }
            else -> {
                val error = LockOperationError(
                    lockVendor = LockVendor.salto,
                    sdkErrorCode = SDKErrorCode.notSupported,
                    finalLockOperationState = LockOperationState.Unkown
                )
                completionHandler(Failure(error))
            }
        }
    }


    /**
     * Each byte becomes two lowercase hex digits. Java's formatter treats a negative Byte as
     * unsigned for %x, so 0xFF gives "ff" with no sign, e.g. [0x0A, 0xFF] gives "0aff". As a
     * member extension, it can be called only within this class's scope.
     */
    fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }

    /**
     * Same opening flow as SaltoLockHandler.unlockSalto, except that the key is converted from
     * Base64 to hex first.
     */
    fun unlockSalto(
        key: String,
        toggleOfficeMode: Boolean,
        completionHandler: (Result<LockOperationResult, LockOperationError>) -> Unit
    ) {

        // Malformed Base64 makes decode throw IllegalArgumentException, which the JustinException
        // catch below does not cover. For example, "Cv8=" decodes to bytes 0x0A 0xFF, which the
        // next step turns into "0aff".
        val keyByteArray: ByteArray = Base64.decode(key, Base64.DEFAULT)
        val lockKey = keyByteArray.toHex()
        val mobileKey = MobileKey(lockKey)
        val lockOpeningParams = LockOpeningParams.Builder()
            .setOpeningMode(if (toggleOfficeMode) LockOpeningParams.OPENING_MODE_TOGGLE_OFFICE else LockOpeningParams.OPENING_MODE_NORMAL)
            .build()

        try {
            justinBle!!.startOpening(
                mobileKey,
                JustinBleResultAndDiscoverCallbacks(completionHandler),
                lockOpeningParams
            )
        } catch (exception: JustinException) {
            // An exception thrown by startOpening is reported with its own error code and message
            // and OpenLockRejected as the final state.
            completionHandler(
                Failure(
                    LockOperationError(
                        LockVendor.salto,
                        exception.errorCode,
                        exception.localizedMessage,
                        LockOperationState.OpenLockRejected
                    )
                )
            )
        }
    }

    /**
     * All parameters are ignored, so results from this handler never reach AccessEventHandler.
     */
    override fun sendAuditTrail(
        door: Door?,
        key: PersonalKeyV2?,
        peripheral: BluetoothDevice?,
        result: Result<LockOperationResult, LockOperationError>
    ) {
        //Not used
    }

}
