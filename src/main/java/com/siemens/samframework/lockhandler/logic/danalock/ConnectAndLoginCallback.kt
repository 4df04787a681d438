/*
 * Takes the result of a key lookup. When a key is found, it connects over Bluetooth to the
 * peripheral, opens the lock client session with the serial number and logs in with the key's
 * login token. A successful login records lockId as the service's connected lock and reports
 * success. A failed login disconnects before reporting, while a failed Bluetooth connect or a
 * missing key reports without disconnecting.
 */
package com.siemens.samframework.lockhandler.logic.danalock

import android.bluetooth.BluetoothDevice
import android.util.Log
import com.welviro.dmi.Dmi_AfiClient
import com.welviro.dmi.Dmi_AfiClient_Authority
import com.welviro.dmi.Dmi_SerialNumber
import com.prirevel.BluetoothLeEkeyService
import com.prirevel.keys.DLKey
import com.prirevel.keys.DLV3Key
import com.siemens.samframework.helpers.Failure
import com.siemens.samframework.helpers.Result
import com.siemens.samframework.helpers.Success

internal class ConnectAndLoginCallback(private val service: DanalockCommissioningService, private val lockId: String, private val peripheral: BluetoothDevice,
                                       private val completionHandler: (Result<String, Error>) -> Unit, private val serial: Dmi_SerialNumber): (Result<out DLKey, Error>) -> Unit {
    override fun invoke(keyRes: Result<out DLKey, Error>) {
        when (keyRes) {
            is Success -> {
                // The key is cast to DLV3Key, so any other DLKey subtype throws ClassCastException
                // here.
                val loginTokenBytes = (keyRes.value as DLV3Key).loginTokenBytes
                service.bluetoothManager.dmiService.connect(lockId, peripheral.address) { connectResult ->
                    when (connectResult) {
                        // Only these three statuses count as a failed connect. Every other status
                        // goes on to the client connect.
                        BluetoothLeEkeyService.BleStatus.BleStackError,
                        BluetoothLeEkeyService.BleStatus.NotEnabled,
                        BluetoothLeEkeyService.BleStatus.Disconnected -> {
                            completionHandler(Failure(Error("failed to connect: $connectResult")))
                        }
                        else -> {
                            // The result of Dmi_AfiClient.connect is not examined, so login is
                            // tried whenever its callback runs.
                            Dmi_AfiClient.connect(serial){
                                Dmi_AfiClient_Authority.login(loginTokenBytes){ didLoginStatus ->
                                    if (didLoginStatus != 0) {

                                        service.bluetoothManager.dmiService.disconnect {
                                            completionHandler(Failure(Error("dmi status not ok $didLoginStatus")))
                                        }
                                    } else {
                                        Log.d("SAM","did successfully login to lock")
                                        // connectedLock is set only after login returns status 0.
                                        service.connectedLock = lockId
                                        completionHandler(Success("successfully connected"))
                                    }
                                }
                            }

                        }
                    }
                }
            }
            is Failure -> {
                Log.d("SAM","did NOT find key for lock")
                // No connection was attempted when no key was found, so nothing is disconnected
                // before reporting.
                completionHandler(Failure(Error(keyRes.reason.localizedMessage)))
            }
        }
    }
}
