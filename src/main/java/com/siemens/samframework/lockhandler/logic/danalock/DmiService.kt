/*
 * Manages the link to Danalock locks. It initializes the DMI layer with the local serial number,
 * binds BluetoothLeEkeyService through the application context, and tracks which lock id is
 * connected. connect opens the BLE link and then the DMI session on top of it. disconnect closes
 * the DMI session first and then the BLE link. The service reference arrives asynchronously
 * through the ServiceConnection.
 */
package com.siemens.samframework.lockhandler.logic.danalock

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.welviro.dmi.Dmi
import com.welviro.dmi.Dmi_AfiClient
import com.welviro.dmi.Dmi_SerialNumber
import com.prirevel.BluetoothLeEkeyService
import com.prirevel.keys.DLKey
import com.siemens.samframework.SAM
import com.siemens.samframework.lockhandler.bluetooth.BluetoothService

class DmiService(
    manager: BluetoothService,
    localAddress: Dmi_SerialNumber,
    context: Context
) {

    /**
     * Set when the binding completes and cleared when it is lost. While it is null, the ?. calls
     * in connect and disconnect do nothing, and connect for a new lock never calls its
     * continuation.
     */
    var danalockBluetoothService: BluetoothLeEkeyService? = null

    var currentlyConnectedLock: String? = null

    private val disconnectReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            currentlyConnectedLock = null
        }
    }

    private var serviceConnection: ServiceConnection? = null

    init {
        // Initing DMI
        Dmi.initialize(localAddress)
        // The connection object must exist before binding, because initializeBleService binds only
        // when serviceConnection is non-null.
        initServiceConnection()
        this.initializeBleService(context)
        // The receiver is registered with the context this service is built with, so a dropped
        // link clears currentlyConnectedLock.
        context.let {
            LocalBroadcastManager.getInstance(it).registerReceiver(disconnectReceiver, IntentFilter("action_ble_disconnected"))
        }
    }

    fun connect(lockId:String, remoteDeviceMacAddress: String, continuation: BluetoothLeEkeyService.BLEConnectContinuation) {
        // For the lock already connected, the DMI layer reconnects and reports Connected, and no
        // new BLE connect is made.
        if (this.currentlyConnectedLock == lockId) {
            Dmi_AfiClient.connect(Dmi_SerialNumber(lockId)) {
                continuation.callback(BluetoothLeEkeyService.BleStatus.Connected)
            }
            return
        }
        // Any status other than the three listed failure values counts as a usable link. The lock
        // id is recorded and the DMI session is opened before the caller receives the status.
        this.danalockBluetoothService?.bleConnect(remoteDeviceMacAddress,DLKey.DLKeyType.V3) { status ->
            if (status == BluetoothLeEkeyService.BleStatus.BleStackError || status == BluetoothLeEkeyService.BleStatus.NotEnabled || status == BluetoothLeEkeyService.BleStatus.Disconnected) {
                this.currentlyConnectedLock = null
                continuation.callback(status)
            } else {
                this.currentlyConnectedLock = lockId
                Dmi_AfiClient.connect(Dmi_SerialNumber(lockId)) {
                    continuation.callback(status)
                }
            }
        }
    }

    fun disconnect(
        shouldDisconnectFirst: Boolean = true,
        completionHandler: (Int) -> Unit
    ) {
        if (shouldDisconnectFirst) {
            Dmi_AfiClient.disconnect {
                this.danalockBluetoothService?.bleDisconnect()
                completionHandler(it)
            }
        } else {
            // Skipping the teardown still reports status 0 to the caller.
            completionHandler(0)
        }
        // The id is cleared at once, before the asynchronous DMI disconnect finishes. A connect
        // made in the meantime therefore starts a fresh BLE connect.
        this.currentlyConnectedLock = null
    }

    private fun initServiceConnection() {
        this.serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(className:ComponentName, rawBinder:IBinder) {
                // The binder is cast to the service's LocalBinder, and the cast throws if it is
                // any other type.
                val binder = rawBinder as BluetoothLeEkeyService.LocalBinder
                this@DmiService.danalockBluetoothService = binder.service
            }
            override fun onServiceDisconnected(className:ComponentName) {
                this@DmiService.danalockBluetoothService = null
            }
        }
    }

    private fun initializeBleService(context: Context) {
        this.serviceConnection?.let {
            val serviceBindIntent = Intent(
                context.applicationContext,
                BluetoothLeEkeyService::class.java
            )
            context.applicationContext.bindService(serviceBindIntent, it, Context.BIND_AUTO_CREATE)
        }
    }

}
