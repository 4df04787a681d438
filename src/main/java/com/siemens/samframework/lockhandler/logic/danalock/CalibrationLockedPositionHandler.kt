/*
 * Writes the locked calibration point to the lock after the preceding step succeeds and reports
 * the outcome to its completion handler. Because it is a function type, it can be passed as
 * another step's result callback.
 */
package com.siemens.samframework.lockhandler.logic.danalock

import com.welviro.dmi.Dmi_AfiClient_Lock
import com.siemens.samframework.helpers.Failure
import com.siemens.samframework.helpers.Result
import com.siemens.samframework.helpers.Success

internal class CalibrationLockedPositionHandler(
    private val completionHandler: (Result<String, Error>) -> Unit,
    private val service: DanalockCommissioningService
) : (Result<String, Error>) -> Unit {
    override fun invoke(res: Result<String, Error>) {
        when (res) {
            is Success -> {
                // The DMI call is asynchronous. A status of 0 means success, and any other value
                // closes the session before failure is reported.
                Dmi_AfiClient_Lock.setCalibrationPoint_LockedPosition { status ->
                    if (status != 0) {
                        service.bluetoothManager.dmiService.disconnect {
                            completionHandler(
                                Failure(
                                    Error(
                                        "dmi status not ok $status"
                                    )
                                )
                            )
                        }
                        // Returning here keeps the success report below from also running, so the
                        // handler is called once per outcome.
                        return@setCalibrationPoint_LockedPosition
                    }
                    completionHandler(Success("did change calibration point locked position"))
                }
            }
            is Failure -> {
                // An earlier failure skips the write and passes on only its message, wrapped in a
                // new Error.
                completionHandler(
                    Failure(
                        Error(res.reason.message)
                    )
                )
            }
        }
    }
}
