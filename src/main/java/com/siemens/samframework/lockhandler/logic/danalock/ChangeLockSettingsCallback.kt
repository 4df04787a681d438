/*
 * Runs once an earlier step reports its result. On success, it writes the non-null fields of a
 * DanalockSettings to the lock and then sets the lock clock to the phone's current UTC time. Every
 * path disconnects before calling completionHandler. A failure of the earlier step or of the save
 * ends as a Failure with a message.
 */
package com.siemens.samframework.lockhandler.logic.danalock

import android.util.Log
import com.welviro.dmi.Dmi_AfiClient_Lock
import com.welviro.dmi.Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING
import com.welviro.dmi.Dmi_AfiClient_Time
import com.siemens.samframework.helpers.Failure
import com.siemens.samframework.helpers.Result
import com.siemens.samframework.helpers.Success
import com.siemens.samframework.lockhandler.logic.danalock.commissioning.models.DanalockSettings

internal class ChangeLockSettingsCallback(private val newSettings: DanalockSettings,
                                         private val service: DanalockCommissioningService,
                                         private val completionHandler: (Result<String, Error>) -> Unit)
    : (Result<String,Error>) -> Unit {
    override fun invoke(res: Result<String,Error>) {
        when(res)
        {
            is Success -> {

                // Only non-null settings are added to the map. A DanalockSettings with just speed
                // set sends one entry, and one with every field null sends an empty map.
                val settingsToChange = mutableMapOf<AFI_LOCK_MECHANISM_SETTING,Int>()
                newSettings.speed?.let {
                    settingsToChange[AFI_LOCK_MECHANISM_SETTING.SPEED] = it
                }
                newSettings.autoLockTime?.let {
                    settingsToChange[AFI_LOCK_MECHANISM_SETTING.AUTO_LATCH] = it
                }
                newSettings.brakeAndGoBackTime?.let {
                    settingsToChange[AFI_LOCK_MECHANISM_SETTING.BRAKE_AND_GO_BACK] = it
                }
                newSettings.twistAssist?.let {
                    settingsToChange[AFI_LOCK_MECHANISM_SETTING.TWIST_ASSIST] = it
                }
                newSettings.blockedToBlockedEnabled?.let {
                    settingsToChange[AFI_LOCK_MECHANISM_SETTING.BLOCKED_TO_BLOCKED] = it
                }
                // Status 0 means the save worked. Any other value is logged and then reported as a
                // Failure.
                Dmi_AfiClient_Lock.setSettings(settingsToChange){ status ->

                    if(status != 0)
                    {
                        Log.d("SAM","failed to save settings. status: $status")

                        // completionHandler is called only from inside the disconnect callback, so
                        // the caller gets the result after disconnect has called back.
                        service.bluetoothManager.dmiService.disconnect {

                            completionHandler(Failure(Error("failed to save settings. status: $status")))
                        }

                    }
                    else {
                        //update time
                        Dmi_AfiClient_Time.setUtcTime((System.currentTimeMillis()/1000).toInt()){
                            // The time is sent in whole seconds: 1700000000123 ms becomes
                            // 1700000000. The callback takes no status, so success rests on the
                            // settings save alone.
                            service.bluetoothManager.dmiService.disconnect {
                                completionHandler(Success("successfully changed settings"))
                            }
                        }
                    }
                }
            }
            is Failure -> {

                // If the earlier step failed, no settings are sent, but the connection is still
                // closed before the failure is reported.
                service.bluetoothManager.dmiService.disconnect {
                    completionHandler(Failure(Error("error chaning settings")))
                }

            }
        }
    }
}
