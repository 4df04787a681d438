/*
 * After an earlier step succeeds, sends the default offset and the upcoming transitions to the
 * lock and reports success naming the timezone. A failure is passed on with its localized message.
 */
package com.siemens.samframework.lockhandler.logic.danalock

import com.welviro.dmi.Dmi_AfiClient_Time
import com.welviro.dmi.models.TimeZoneTransition
import com.siemens.samframework.helpers.Failure
import com.siemens.samframework.helpers.Result
import com.siemens.samframework.helpers.Success
import java.util.TimeZone

internal class ChangeTimezoneCallback(private val defaultOffset: Int,
                                                     private val upcomingTimezoneTransitions: List<TimeZoneTransition>,
                                                     private val completionHandler: (Result<String, Error>) -> Unit, private val timezone: TimeZone)
    : (Result<String,Error>) -> Unit {
    override fun invoke(res: Result<String, Error>) {
        when (res) {
            is Success ->{
                // This call is given no callback, so success is reported at once without any lock
                // status. The timezone appears only in the message, through TimeZone.toString().
                Dmi_AfiClient_Time.setTimeZoneInformation(defaultOffset,upcomingTimezoneTransitions )
                completionHandler(Success("timezone changed to $timezone"))
            }
            is Failure -> {
                completionHandler(Failure(Error(res.reason.localizedMessage)))
            }
        }
    }
}
