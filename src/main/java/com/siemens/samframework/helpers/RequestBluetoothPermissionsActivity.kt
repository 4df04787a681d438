/*
 * Asks for the runtime permissions Bluetooth needs and reports whether all of them were granted.
 * onCreate runs the check at once: if everything is already granted, sendResult(true) ends the
 * activity; otherwise requestPermissions shows the system dialog, and its answer arrives in
 * onRequestPermissionsResult, which also calls sendResult. sendResult stores the flag in
 * permissionsGranted, sets the activity result and calls finish. finish then sends the same flag
 * through SAM.shared() when the starting intent carries the receiver extra.
 */
package com.siemens.samframework.helpers

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.ResultReceiver

import androidx.core.app.ActivityCompat

import com.siemens.samframework.SAM

class RequestBluetoothPermissionsActivity : Activity(), ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Stays false until sendResult sets it, so finishing before any sendResult call reports false.
     */
    private var permissionsGranted: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.checkAndRequestBluetoothPermissions()
    }

    /**
     * Returns true when Bluetooth is already on, the value of adapter.enable() when it is off, and
     * false when the device has no adapter.
     */
    fun enableBluetooth(): Boolean {
        val adapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
        return if (adapter != null) {
            if (!adapter.isEnabled) {
                adapter.enable()
            } else {
                true
            }
        } else {
            false
        }
    }

    override fun finish() {
        // Report the outcome when a result receiver was supplied
        val intent = getIntent()
        // The outcome is reported only when the starting intent carries this receiver extra. It is
        // sent through SAM.shared() with code RESULT_OK under the key "result".
        if (intent.getParcelableExtra<ResultReceiver>("PERMISSION_RESULT_RECEIVER") != null) {
            val returnData = Bundle()
            returnData.putBoolean("result",permissionsGranted)
            SAM.shared()?.send(Activity.RESULT_OK, returnData)
        }

        super.finish()
    }

    fun checkAndRequestBluetoothPermissions() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            // Android 12 and above
            val allPerms = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)

            // The dialog is skipped only when all three permissions are granted; if any one is
            // missing, all three are requested together.
            if (
                ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
            ) {
                sendResult(true)
            } else {
                // Request code 0 is not checked later, because onRequestPermissionsResult ignores
                // requestCode.
                ActivityCompat.requestPermissions(this, allPerms, 0)
            }
        } else {
            // Android 11 and below
            val allPerms: Array<String> = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && (
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            ) {
                sendResult(true)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(this, allPerms, 0)
            } else {
                ActivityCompat.requestPermissions(this, allPerms, 0)
            }
        }
    }

    /**
     * The flag must be stored before finish runs, since finish reads permissionsGranted for the
     * receiver. The result intent carries the same value under "result".
     */
    fun sendResult(result: Boolean) {
        this.permissionsGranted = result
        val intent = Intent()
        intent.putExtra("result", result)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // A cancelled request has empty results and counts as not granted. A single denied
        // permission makes the whole result false.
        var granted: Boolean = grantResults.isNotEmpty()
        // Example: results [GRANTED, DENIED] start granted as true, and the second entry turns it
        // false.
        for(result in grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                granted = false
            }
        }
        sendResult(granted)
    }
}
