/*
 * Declares the contract for lock handlers. An implementation holds four collaborators as mutable
 * properties: a Bluetooth service, a persisted store, a temporary store and an access event
 * handler. It runs a lock operation for a vendor and door and hands back the outcome through a
 * callback, not a return value. It can also send an audit trail that is built from such an
 * outcome.
 */
package com.siemens.samframework.lockhandler

import android.bluetooth.BluetoothDevice
import com.siemens.samframework.helpers.Result
import com.siemens.samframework.lockhandler.bluetooth.BluetoothService
import com.siemens.samframework.model.mas.Door
import com.siemens.samframework.model.mas.LockVendor
import com.siemens.samframework.model.mas.PersonalKeyV2
import com.siemens.samframework.servercommunication.AccessEventHandler
import com.siemens.samframework.store.PersistedStore
import com.siemens.samframework.store.TemporaryStore

interface LockHandler {
  var bluetoothService: BluetoothService
  var store: PersistedStore
  var tempStore: TemporaryStore
  var accessEventHandler: AccessEventHandler
  /**
   * Door may be null, and virtualCardKey and options default to null so callers can leave them
   * out; the success or error Result arrives only through completionHandler.
   */
  fun performLockOperation(
    operation: LockOperation,
    lockVendor: LockVendor,
    door: Door?,
    virtualCardKey: PersonalKeyV2? = null,
    options: Map<String, Any?>? = null,
    completionHandler: (Result<LockOperationResult, LockOperationError>) -> Unit,
  )

  /**
   * Takes the same Result type that performLockOperation passes to its callback, so that outcome
   * can be forwarded as is; peripheral has no default and must always be given, even as null.
   */
  fun sendAuditTrail(
    door: Door? = null,
    key: PersonalKeyV2? = null,
    peripheral: BluetoothDevice?,
    result: Result<LockOperationResult, LockOperationError>,
  )
}
