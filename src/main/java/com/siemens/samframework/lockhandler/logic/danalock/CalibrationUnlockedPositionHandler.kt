/*
 * Does the same for the unlocked calibration point: when invoked with a successful previous
 * result, it asks the lock to store its unlocked position and passes success or failure to the
 * completion handler.
 */
package com.siemens.samframework.lockhandler.logic.danalock

import com.welviro.dmi.Dmi_AfiClient_Lock
import com.siemens.samframework.helpers.Failure
import com.siemens.samframework.helpers.Result
import com.siemens.samframework.helpers.Success

internal class CalibrationUnlockedPositionHandler(
    private val completionHandler: (Result<String, Error>) -> Unit,
    private val service: DanalockCommissioningService
) : (Result<String, Error>) -> Unit {
    override fun invoke(res: Result<String, Error>) {
        when (res) {
            is Success -> {
                Dmi_AfiClient_Lock.setCalibrationPoint_UnlockedPosition { status ->
                    if (status != 0) {
                        // On a nonzero status the DMI and BLE link is dropped first, and failure
                        // is reported only from the disconnect callback, with the status in the
                        // message.
                        service.bluetoothManager.dmiService.disconnect {
                            completionHandler(
                                Failure(
                                    Error(
                                        "dmi status not ok $status"
                                    )
                                )
                            )
                        }
                        return@setCalibrationPoint_UnlockedPosition
                    }
                    // On status 0 no disconnect is made here, so the connection stays open for
                    // whatever runs next.
                    completionHandler(Success("did change calibration point unlocked position"))
                }
            }
            is Failure -> {
                // Failures from the earlier step are forwarded with their localized message, and
                // the lock is not touched.
                completionHandler(Failure(Error(res.reason.localizedMessage)))
            }
        }
    }
}
