/*
 * Turns the server's list of JSON key strings into DLV3Key objects keyed by serial number. The map
 * is then stored in service.tempStore and the same map is passed to the completion handler. A null
 * key list fails with "no keys loaded", while an empty list yields an empty map reported as
 * success.
 */
package com.siemens.samframework.lockhandler.logic.danalock

import com.prirevel.keys.DLKey
import com.prirevel.keys.DLV3Key
import com.siemens.samframework.helpers.Failure
import com.siemens.samframework.helpers.Result
import com.siemens.samframework.helpers.Success
import com.siemens.samframework.lockhandler.logic.danalock.commissioning.models.DanalockEnrollmentKeysResult
import com.siemens.samframework.model.sdk.APIError

import java.util.LinkedHashMap

import org.json.JSONObject

internal class DanalockLoadEnrollmentKeysCallback (private val completionHandler: (Result<Map<String, DLV3Key>, Error>) -> Unit, private val service: DanalockCommissioningService):((Result<DanalockEnrollmentKeysResult?, APIError>) -> Unit) {
    override fun invoke(res: Result<DanalockEnrollmentKeysResult?, APIError>) {
        if (res is Success) {
            val keys = LinkedHashMap<String, DLV3Key>()
            val jsonKeys = res.value?.keys
            if (jsonKeys == null) {
                completionHandler(Failure(Error("no keys loaded")))
                return
            }

            // Null entries are skipped. A repeated serial number replaces the earlier key. The map
            // is keyed by the lowercased serial number, as its readers look it up.
            for (jsonKey in jsonKeys) {
                if (jsonKey == null) {
                    continue
                }

                // An entry without serial_number makes getString throw JSONException, and this
                // method does not catch it.
                val snr = JSONObject(jsonKey).getString("serial_number")
                val key = DLV3Key.getInstance(jsonKey, snr, null, DLKey.DLKeyType.V3) as DLV3Key

                keys[snr.lowercase()] = key
            }

            // The map is stored before completion is signalled, so the handler can already read it
            // from tempStore.
            service.tempStore.enrollmentKeys = keys
            completionHandler(Success(keys))
        } else if (res is Failure) {
            System.out.print("error loading enrollment keys")
            completionHandler(Failure(res.reason.asError()))
        }
    }
}
