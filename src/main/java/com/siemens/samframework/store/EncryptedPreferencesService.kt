/*
 * Stores string values in an encrypted SharedPreferences file, opened once in the constructor with
 * a key held in the Android Keystore. Each write through setItem first checks that the device has
 * a secure lock screen. If it has none, the store is wiped except for two PersistedStore keys and
 * the write is dropped. A string set under SURVIVING_LOGOUT lists the keys written with
 * survivesLogout; clear keeps those values, and clearOnlyItemsSurvivingLogout removes them.
 */
package com.siemens.samframework.store

import android.app.KeyguardManager
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

class EncryptedPreferencesService(context: Context, sharedPreferencesFileName: String) {
    private var encryptedSharedPrefs: SharedPreferences? = null
    private val AUTH_VALID_FOR_X_SECONDS = 3600
    private var context: Context? = context

    init {
        initializeEncryptedPreferences(sharedPreferencesFileName)
    }

    fun initializeEncryptedPreferences(sharedPreferencesFileName: String) {
        context?.let {
            // getOrCreate returns the alias of an AES-256-GCM key in the Android Keystore and
            // creates that key on first use.
            val mainKeySpec = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)

            // Key names are encrypted with deterministic AES256-SIV, so the same key maps to the
            // same stored name and lookups work; values are encrypted with AES256-GCM.
            encryptedSharedPrefs = EncryptedSharedPreferences.create(
                sharedPreferencesFileName,
                mainKeySpec,
                it,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
        }
    }

    fun setItem(key: String, value: String?, survivesLogout: Boolean = false) {
        if (!checkIfDeviceIsSecure()) {
            Log.d("SAM", "Not Encrypting because this device is not secure")
            return
        }

        encryptedSharedPrefs?.also {
            with (it.edit()) {
                // A null value removes the key, but its name stays in SURVIVING_LOGOUT if it was
                // listed there.
                if (value == null) {
                    remove(key)
                } else {
                    putString(key, value)
                    if (survivesLogout) {
                        // The set returned by getStringSet must not be modified, so it is copied
                        // before the key is added; adding a key already in the set changes
                        // nothing.
                        putStringSet("SURVIVING_LOGOUT", encryptedSharedPrefs!!.getStringSet("SURVIVING_LOGOUT", mutableSetOf())?.toMutableSet()?.let { set ->
                            set.add(key)
                            set
                        })
                    }

                }

                apply()
            }
        }
    }

    fun removeItem(key: String) {
        encryptedSharedPrefs?.also {
            with (it.edit()) {
                remove(key)

                apply()
            }
        }
    }

    fun getItem(key: String): String? {
        return encryptedSharedPrefs?.let {
            return it.getString(key, null)
        }
    }

    fun clearOnlyItemsSurvivingLogout() {
       val keys = encryptedSharedPrefs?.getStringSet("SURVIVING_LOGOUT", mutableSetOf())

        keys?.let {
            encryptedSharedPrefs?.let {preferences ->
                with(preferences.edit()) {
                    // Only the listed values are removed; the SURVIVING_LOGOUT set itself stays in
                    // the file.
                    for (key in it) {
                        this.remove(key)
                    }
                    this.commit()
                }
            }
        }
    }

    fun clear(excludeKeys: List<String>, fullClear: Boolean = false) {
        encryptedSharedPrefs?.also {
            val exclusionMap = mutableMapOf<String, String>()
            // Values of excluded keys are read before the wipe; a key with no stored value is not
            // restored.
            excludeKeys.map { key ->  getItem(key) }.forEachIndexed { index, value ->
                if (value != null) {
                    exclusionMap.put(excludeKeys[index], value)
                }
            }

            //if full clear is performed, there should be no item that survives a logout
            var surviveKeys: Set<String>? = mutableSetOf<String>()

            if (!fullClear) {
                surviveKeys = encryptedSharedPrefs?.getStringSet("SURVIVING_LOGOUT", mutableSetOf<String>())
            }
            // A key that is both excluded and surviving is put twice with the same value, so it is
            // restored once.
            surviveKeys?.forEach { key -> getItem(key)?.let { value -> exclusionMap.put(key, value) } }

            with(encryptedSharedPrefs?.edit()) {
                this?.clear()
                // The list of surviving keys is kept, and their values are written back below.
                this?.putStringSet("SURVIVING_LOGOUT", surviveKeys)
                this?.commit()
            }

            // Written back directly, not through setItem, whose device check would clear again.
            exclusionMap.keys.forEach { key ->  encryptedSharedPrefs?.edit()?.putString(key, exclusionMap[key])?.commit() }
        }
    }

    internal fun checkIfDeviceIsSecure(): Boolean {
        val km = context!!.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        val isDeviceSecure = km.isDeviceSecure

        if (!isDeviceSecure) {
            // The full clear keeps only these two keys, so a setItem call on an unsecured device
            // also wipes the rest of the store.
            clear(listOf(PersistedStore.SAM_LAST_USED_EMAIL_KEY, PersistedStore.SAM_ACCESS_EVENT_PERSIST_KEY), true)
        }
        return isDeviceSecure
    }
}
