/*
 * Owns the access data, the app status information and the OAuth token, mirroring each into the
 * encrypted preferences as JSON. Setting accessData or appStatusInformation makes the store their
 * delegate and persists and posts them at once. Later property changes come back through the
 * delegate callbacks, which do the same. Access data changes also tell storeStateDelegate of keys,
 * doors and identities that differ from what it last heard. The constructor restores saved state,
 * and clearState resets everything but the items kept across logout.
 */
package com.siemens.samframework.store

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.siemens.samframework.model.mas.Door
import com.siemens.samframework.model.mas.Identity
import com.siemens.samframework.model.mas.KeysV2
import com.siemens.samframework.model.mas.LockVendor
import com.siemens.samframework.model.sdk.OAuthToken
import com.siemens.samframework.store.storeobjects.AccessData
import com.siemens.samframework.store.storeobjects.AppStatusInformation
import com.siemens.samframework.store.storeobjects.AppStatusInformationDelegate
import com.siemens.samframework.store.storeobjects.BackendDataStorageDelegate
import kotlinx.serialization.json.Json

/**
 * Keeps the access data, the app status information and the OAuth token in the encrypted
 * preferences, as JSON, and hands out their changes as LiveData.
 */
class PersistedStore(context: Context) : BackendDataStorageDelegate, AppStatusInformationDelegate {

    companion object {
        /**
         * Read only when a store is constructed, so changing it affects stores built afterwards.
         */
        var PERSIST_FILE_NAME = "SAM"

        const val SAM_DEVICE_DETAILS_POSTED = "SAM_DEVICE_DETAILS_POSTED"
        const val SAM_LAST_USED_EMAIL_KEY = "SAM_LAST_USED_EMAIL_KEY"
        const val SAM_ACCESS_EVENT_PERSIST_KEY = "SAM_ACCESS_EVENT_PERSIST_KEY"

        private const val SAM_ACCESS_DATA_PERSIST_KEY = "SAM_ACCESS_DATA"
        private const val SAM_APP_STATUS_INFORMATION_PERSIST_KEY = "SAM_APP_STATUS_INFORMATION"
        private const val SAM_OAUTH_TOKEN_PERSIST_KEY = "SAM_OAUTH_TOKEN"
    }

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Every use goes through ?., so with this set to null nothing is written, getItem returns null
     * and isStoreSecure returns null.
     */
    var encryptedPreferencesService: EncryptedPreferencesService? = EncryptedPreferencesService(context, PERSIST_FILE_NAME)

    var storeStateDelegate: StoreStateDelegate? = null

    /**
     * Updated with postValue, so any thread may change the data while observers receive it on the
     * main thread.
     */
    val currentAccessData by lazy {
        MutableLiveData<AccessData>()
    }

    val currentAppStatusInformation by lazy {
        MutableLiveData<AppStatusInformation>()
    }

    // What storeStateDelegate was last told, so it hears only of changes.
    private var notifiedKeys: KeysV2? = null
    private var notifiedDoors: List<Door>? = null
    private var notifiedIdentities: List<Identity>? = null

    var oAuthToken: OAuthToken? = null
        set(value) {
            field = value
            if (value == null) {
                encryptedPreferencesService?.removeItem(SAM_OAUTH_TOKEN_PERSIST_KEY)
            } else {
                encryptedPreferencesService?.setItem(SAM_OAUTH_TOKEN_PERSIST_KEY, json.encodeToString(OAuthToken.serializer(), value))
            }
            storeStateDelegate?.oAuthInfoChanged(value)
        }

    var accessData: AccessData? = null
        set(value) {
            field = value
            // The store becomes the object's delegate, so its later property changes return
            // through backendDataStorageDidChange. Null stores and posts nothing.
            value?.delegate = this
            value?.let { backendDataStorageDidChange(it) }
        }

    var appStatusInformation: AppStatusInformation? = null
        set(value) {
            field = value
            value?.delegate = this
            value?.let { appStatusInfoDidChange(it) }
        }

    init {
        restoreState()
    }

    override fun backendDataStorageDidChange(accessData: AccessData) {
        // An earlier AccessData still has this store as delegate; the identity check ignores its
        // changes so only the current object is persisted.
        if (accessData !== this.accessData) {
            return
        }
        encryptedPreferencesService?.setItem(SAM_ACCESS_DATA_PERSIST_KEY, json.encodeToString(AccessData.serializer(), accessData))
        currentAccessData.postValue(accessData)
        notifyStoreStateDelegate(accessData)
    }

    override fun appStatusInfoDidChange(appStatusInformation: AppStatusInformation) {
        if (appStatusInformation !== this.appStatusInformation) {
            return
        }
        encryptedPreferencesService?.setItem(SAM_APP_STATUS_INFORMATION_PERSIST_KEY, json.encodeToString(AppStatusInformation.serializer(), appStatusInformation))
        currentAppStatusInformation.postValue(appStatusInformation)
    }

    private fun notifyStoreStateDelegate(accessData: AccessData) {
        // Nothing is recorded without a delegate, so once one is set the next access data change
        // reports every non-null part.
        val delegate = storeStateDelegate ?: return
        val keys = accessData.keysV2
        // A null part neither notifies nor clears the remembered value; an equal value is not
        // reported twice.
        if (keys != null && keys != notifiedKeys) {
            notifiedKeys = keys
            delegate.keysChanged(keys)
        }
        val doors = accessData.doors
        if (doors != null && doors != notifiedDoors) {
            notifiedDoors = doors
            // The delegate gets a mutable copy, so its edits do not touch the stored list.
            delegate.doorsChanged(doors.toMutableList())
        }
        val identities = accessData.identities
        if (identities != null && identities != notifiedIdentities) {
            notifiedIdentities = identities
            delegate.identitiesChanged(identities.toMutableList())
        }
    }

    /**
     * Reads the stored state and posts it. What is not stored keeps its current value, or starts
     * empty.
     */
    fun restoreState() {
        // Fallback order: stored JSON, else the object already held, else a new empty one. The
        // setter then persists and posts it again. In init, with nothing stored, that is a fresh
        // empty AccessData.
        accessData = encryptedPreferencesService?.getItem(SAM_ACCESS_DATA_PERSIST_KEY)?.let {
            json.decodeFromString(AccessData.serializer(), it)
        } ?: accessData ?: AccessData(identities = null, tenantAppSettings = null)

        appStatusInformation = encryptedPreferencesService?.getItem(SAM_APP_STATUS_INFORMATION_PERSIST_KEY)?.let {
            json.decodeFromString(AppStatusInformation.serializer(), it)
        } ?: appStatusInformation ?: AppStatusInformation()

        // A missing stored token leaves oAuthToken unchanged instead of clearing it.
        encryptedPreferencesService?.getItem(SAM_OAUTH_TOKEN_PERSIST_KEY)?.let {
            oAuthToken = json.decodeFromString(OAuthToken.serializer(), it)
        }
    }

    /**
     * Starts over with empty access data, no OAuth token and a new app status information, and
     * drops every stored item except those that survive logout, the last used email and the
     * queued access events.
     */
    fun clearState() {
        // Cleared first, so the setters below write the fresh empty access data and status
        // information back and remove the token key again.
        encryptedPreferencesService?.clear(listOf(SAM_LAST_USED_EMAIL_KEY, SAM_ACCESS_EVENT_PERSIST_KEY))
        // Forgetting what was notified lets the delegate hear every part again on the next change.
        notifiedKeys = null
        notifiedDoors = null
        notifiedIdentities = null
        storeStateDelegate?.resetState()
        oAuthToken = null
        accessData = AccessData(identities = null, tenantAppSettings = null)
        appStatusInformation = AppStatusInformation()
    }

    fun clearOnlyItemsSurvivingLogout() {
        encryptedPreferencesService?.clearOnlyItemsSurvivingLogout()
    }

    fun setItem(key: String, value: String?, survivesLogout: Boolean = false) {
        encryptedPreferencesService?.setItem(key, value, survivesLogout)
    }

    fun getItem(key: String): String? {
        return encryptedPreferencesService?.getItem(key)
    }

    fun removeItem(key: String) {
        encryptedPreferencesService?.removeItem(key)
    }

    /**
     * The stored key of the lock: a PersonalKeyWithLockIdV2 for a Danalock, else null.
     */
    fun keyForLock(lockVendor: LockVendor, lockId: String): Any? {
        return when (lockVendor) {
            // Lock ids match regardless of case, and the first match wins. The result is null
            // without access data, without keys or without a match.
            LockVendor.danalock -> accessData?.keysV2?.danalock?.keys?.firstOrNull { it.lockId.equals(lockId, ignoreCase = true) }
            else -> null
        }
    }

    /**
     * Null when there is no preferences service to ask.
     */
    fun isStoreSecure(): Boolean? {
        return encryptedPreferencesService?.checkIfDeviceIsSecure()
    }
}
