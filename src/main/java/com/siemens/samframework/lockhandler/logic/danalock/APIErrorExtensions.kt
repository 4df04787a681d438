package com.siemens.samframework.lockhandler.logic.danalock

import com.siemens.samframework.model.sdk.APIError

/**
 * Turns a MAS client error into the Error type the Bluetooth operations report, keeping its
 * description as the message.
 */
internal fun APIError.asError(): Error = Error(this.localizedDescription)
