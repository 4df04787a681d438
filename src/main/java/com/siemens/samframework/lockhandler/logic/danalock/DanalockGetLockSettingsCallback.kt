/*
 * Reads five mechanism settings from the lock after an earlier String-returning step succeeds, and
 * packs them into a DanalockSettings for the completion handler. The incoming String value is
 * never used; only its success gates the read. A failure at either stage reports an Error, and
 * only a failed lock read includes its status code in the message.
 */
package com.siemens.samframework.lockhandler.logic.danalock

import com.welviro.dmi.Dmi_AfiClient_Lock
import com.welviro.dmi.Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING
import com.siemens.samframework.helpers.Failure
import com.siemens.samframework.helpers.Result
import com.siemens.samframework.helpers.Success
import com.siemens.samframework.lockhandler.logic.danalock.commissioning.models.DanalockSettings

import java.util.LinkedHashSet

internal class DanalockGetLockSettingsCallback(private val completionHandler: (Result<DanalockSettings, Error>) -> Unit):((Result<String, Error>) -> Unit) {
    override fun invoke(res: Result<String, Error>) {
        if (res is Success) {
            // LinkedHashSet keeps the settings in the order they are added below, and that is the
            // order passed to getSettings.
            val setting = LinkedHashSet<AFI_LOCK_MECHANISM_SETTING>()

            setting.add(AFI_LOCK_MECHANISM_SETTING.SPEED)
            setting.add(AFI_LOCK_MECHANISM_SETTING.AUTO_LATCH)
            setting.add(AFI_LOCK_MECHANISM_SETTING.BRAKE_AND_GO_BACK)
            setting.add(AFI_LOCK_MECHANISM_SETTING.TWIST_ASSIST)
            setting.add(AFI_LOCK_MECHANISM_SETTING.BLOCKED_TO_BLOCKED)

            Dmi_AfiClient_Lock.getSettings(setting, settingsCallback@ { statusCode: Int, values: Map<AFI_LOCK_MECHANISM_SETTING, Int> ->
                // Only a status of zero carries the settings.
                if (statusCode != 0) {
                    completionHandler(Failure(Error("could not retrieve settings. status: $statusCode")))
                    return@settingsCallback
                }
                val danalockSettings = DanalockSettings()

                // A setting missing from values leaves its field null, because map lookups return
                // null for absent keys.
                danalockSettings.speed = values[AFI_LOCK_MECHANISM_SETTING.SPEED]
                danalockSettings.autoLockTime = values[AFI_LOCK_MECHANISM_SETTING.AUTO_LATCH]
                danalockSettings.brakeAndGoBackTime = values[AFI_LOCK_MECHANISM_SETTING.BRAKE_AND_GO_BACK]
                danalockSettings.twistAssist = values[AFI_LOCK_MECHANISM_SETTING.TWIST_ASSIST]
                danalockSettings.blockedToBlockedEnabled = values[AFI_LOCK_MECHANISM_SETTING.BLOCKED_TO_BLOCKED]

                completionHandler(Success(danalockSettings))
            })
        } else if (res is Failure) {
            // The incoming failure's reason is dropped and only this fixed message is reported.
            completionHandler(Failure(Error("could not retrieve settings")))
        }
    }
}
