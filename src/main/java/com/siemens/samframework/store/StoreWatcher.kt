package com.siemens.samframework.store

import android.content.Context
import com.siemens.samframework.lockhandler.logic.telmerex.TelmerexService
import com.siemens.samframework.model.mas.Door
import com.siemens.samframework.model.mas.Identity
import com.siemens.samframework.model.mas.KeysV2
import com.siemens.samframework.model.sdk.OAuthToken
import com.siemens.samframework.servercommunication.MASAPIClient

/**
 * Only key changes are acted on. lastVFlagState stops the same TELMEREX call from repeating when
 * identical key updates arrive.
 */
class StoreWatcher(private val context: Context, private val masApiClient: MASAPIClient): StoreStateDelegate {
    /*
     * -1 = undefined
     * 1 = register
     * 2 = unregister
     * 3 = reregister
     */
    private var lastVFlagState = -1

    override fun resetState() {
        lastVFlagState = -1
    }

    override fun keysChanged(keys: KeysV2) {
        if(keys.telmerex == null){
            log("keys are null")
            lastVFlagState = -1
            return
        }
        val hasVFlag = keys.telmerex.hasVFlag
        val hasTelmerexRegistration = keys.telmerex.hasRegistration

        log("keys changed vflag: $hasVFlag hasTelmerexRegistration: $hasTelmerexRegistration")

        // Example: in state 3, an update with registration and vFlag resets to -1. The next
        // identical update then registers again and sets state 1.
        if(hasTelmerexRegistration && hasVFlag && (lastVFlagState == 3 || lastVFlagState == 2)) {
            resetState()
            return
        }
        
        // Reregisters once while the registration is missing. State 3 blocks repeats until it
        // appears.
        if (!hasTelmerexRegistration && hasVFlag && lastVFlagState != 3) {
            log("reregistering telmerex due to missing hasTelmerexRegistration")
            lastVFlagState = 3
            TelmerexService.shared(context, masApiClient).takeCareOfTelmerexRegistration()
            return
        }

        if (hasVFlag && lastVFlagState != 1 && lastVFlagState != 3){
            log("registering telmerex due to enabled vFlag")
            lastVFlagState = 1
            TelmerexService.shared(context, masApiClient).takeCareOfTelmerexRegistration()
            return
        }

        // Unregisters once each time the vFlag goes from present to absent.
        if (!hasVFlag && lastVFlagState != 2) {
            lastVFlagState = 2
            log("unregistering telmerex due to missing vflag")
            TelmerexService.shared(context, masApiClient).unregisterFromTelmerexBackend()
        }
    }

    fun log(message: String) {
        masApiClient.persistedStore?.appStatusInformation?.addLogMessage(message)
    }

    // We don't need to do anything on door changes
    override fun doorsChanged(doors: MutableList<Door>) {}

    // We don't need to do anything on identity changes
    override fun identitiesChanged(identities: MutableList<Identity>) {}

    // We don't want to care about changed oauth tokens
    override fun oAuthInfoChanged(oAuthToken: OAuthToken?) { }

    // We don't want to care about changed generic data
    override fun generalDataChanged(generalData: MutableMap<String, String>) { }
}
