/*
 * Holds device details for serialization: model and OS strings are built from Build fields at
 * construction, while deviceId and appVersion keep their defaults until initializeWithContext
 * fills them.
 */
package com.siemens.samframework.model.sdk

import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import kotlinx.serialization.Serializable

/**
 * @description Provide some basic device information.
 */
@Serializable
data class DeviceInformation(
    var deviceId: String? = null,
    val model: String? = (android.os.Build.MANUFACTURER
            + " " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")"),
    val osVersion: String? = (android.os.Build.VERSION.RELEASE + " ("
            + android.os.Build.VERSION.INCREMENTAL + ")"),
    var appVersion: String? = "version unknown"
)
{
    /**
     * Until this runs, deviceId stays null and appVersion reads "version unknown".
     */
    fun initializeWithContext(context: Context) {
        this.deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val packageManager = context.getPackageManager()
        try {
            appVersion = packageManager.getPackageInfo(context.getPackageName(), 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            // This text differs from the constructor default, so a failed package lookup can be
            // told apart from never initializing.
            appVersion = "version unknown 01"
        }
    }
}
