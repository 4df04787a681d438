/*
 * Implements LockHandler and keeps its four collaborators as lateinit properties, which whoever
 * creates the handler assigns before calling either operation.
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

class TelmerexLockHandler : LockHandler {
  /**
   * Reading any lateinit property before it is assigned throws
   * UninitializedPropertyAccessException, so all four must be set first.
   */
  override lateinit var bluetoothService: BluetoothService
  override lateinit var store: PersistedStore
  override lateinit var tempStore: TemporaryStore
  override lateinit var accessEventHandler: AccessEventHandler

  /**
   * The null defaults for virtualCardKey and options come from LockHandler, because a Kotlin
   * override inherits default values and may not redeclare them.
   */
  override fun performLockOperation(
    operation: LockOperation, lockVendor: LockVendor, door: Door?, virtualCardKey: PersonalKeyV2?, options: Map<String, Any?>?,
    completionHandler: (Result<LockOperationResult, LockOperationError>) -> Unit,
  ) {
    TODO("Not yet implemented")
  }

  override fun sendAuditTrail(
    door: Door?, key: PersonalKeyV2?, peripheral: BluetoothDevice?, result: Result<LockOperationResult, LockOperationError>,
  ) {
    TODO("Not yet implemented")
  }
}
