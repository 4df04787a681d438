/*
 * Entry point that wires local stores, the backend client, the Bluetooth service and lock handlers
 * into one process-wide instance, and exposes login, sync, lock and settings calls to the host
 * app. The companion's shared(context) calls configureSDK on first use. That call loads the
 * configuration, sets static endpoints and file names, builds the instance, restores persisted
 * state and schedules a periodic background job. Synchronization chains settings, keys and doors
 * requests and writes the results into persistedStore.accessData. Activity lifecycle callbacks run
 * the debounced wakeup tasks and stop BLE scanning 30 s after a pause. Most outcomes are reported
 * through flags on persistedStore.appStatusInformation.
 */
package com.siemens.samframework

import android.app.Activity
import android.app.Application
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.ResultReceiver
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import com.siemens.samframework.helpers.Failure
import com.siemens.samframework.helpers.RequestBluetoothPermissionsActivity
import com.siemens.samframework.helpers.Result
import com.siemens.samframework.helpers.SDKConfigurationLoader
import com.siemens.samframework.helpers.Success
import com.siemens.samframework.internal.SAMInternal
import com.siemens.samframework.lockhandler.DanaLockHandler
import com.siemens.samframework.lockhandler.LockOperation
import com.siemens.samframework.lockhandler.LockOperationError
import com.siemens.samframework.lockhandler.LockOperationResult
import com.siemens.samframework.lockhandler.LockOperationState
import com.siemens.samframework.lockhandler.SDKErrorCode
import com.siemens.samframework.lockhandler.SaltoLockHandler
import com.siemens.samframework.lockhandler.SaltoNebulaLockHandler
import com.siemens.samframework.lockhandler.bluetooth.BluetoothService
import com.siemens.samframework.lockhandler.logic.DoorAccessibilityChecker
import com.siemens.samframework.lockhandler.logic.telmerex.TelmerexService
import com.siemens.samframework.model.identitymanagement.IdentitiesWithPictureResponse
import com.siemens.samframework.model.mas.Door
import com.siemens.samframework.model.mas.KeysV2
import com.siemens.samframework.model.mas.LockVendor
import com.siemens.samframework.model.mas.PersonalKeyV2
import com.siemens.samframework.model.sdk.APIError
import com.siemens.samframework.model.sdk.DanalockState
import com.siemens.samframework.model.sdk.DeviceInformation
import com.siemens.samframework.model.sdk.TelmerexNeonFileAccessibility
import com.siemens.samframework.model.sdk.TelmerexRegistrationState
import com.siemens.samframework.model.sdk.LockState
import com.siemens.samframework.model.sdk.OAuthToken
import com.siemens.samframework.model.sdk.SDKConfiguration
import com.siemens.samframework.model.sdk.SynchronizationState
import com.siemens.samframework.servercommunication.AccessEventHandler
import com.siemens.samframework.servercommunication.BackgroundSyncService
import com.siemens.samframework.servercommunication.MASAPIClient
import com.siemens.samframework.store.PersistedStore
import com.siemens.samframework.store.StoreWatcher
import com.siemens.samframework.store.TemporaryStore
import com.siemens.samframework.store.storeobjects.AccessData
import com.siemens.samframework.store.storeobjects.AppStatusInformation
import java.util.Timer
import java.util.TimerTask

/**
 * Main class representing the framework api.
 * Implemented as a singleton.
 */
class SAM(context: Context, persistedStore: PersistedStore? = null, temporaryStore: TemporaryStore? = null, apiClient: MASAPIClient? = null,
          bluetoothService: BluetoothService? = null,
          accessEventHandler: AccessEventHandler? = null,
          doorAccessibilityChecker: DoorAccessibilityChecker? = null,
          storeWatcher: StoreWatcher? = null): ResultReceiver(null), android.app.Application.ActivityLifecycleCallbacks {
    /**
     * Replaced in shared(context) after construction, and read wherever a Context is needed,
     * including by TelmerexService.shared and the permission activity launch.
     */
    internal var context : Context
    internal var persistedStore: PersistedStore
    internal var temporaryStore: TemporaryStore
    private var apiClient: MASAPIClient
    private var accessEventHandler: AccessEventHandler
    /**
     * Nullable, but init always assigns it, so it can only be null if reassigned; callers still
     * null-check it, and onReceiveResult recreates it when absent.
     */
    private var bluetoothService: BluetoothService? = null
    private var doorAccessibilityChecker: DoorAccessibilityChecker

    /**
     * Registered in init as the persisted store's storeStateDelegate, so store state changes reach
     * it.
     */
    private var storeWatcher: StoreWatcher

    /**
     * Holds the stop-scan timer from onActivityPaused so that start, resume, wakeup and the next
     * pause can cancel it before it fires.
     */
    private var bluetoothTimer: Timer? = null

    /**
     * Set by checkAndRequestNecessaryPermissions and invoked by onReceiveResult; as a lateinit,
     * reading it before the first permission request throws UninitializedPropertyAccessException.
     */
    private lateinit var permissionCheckCallback: (Boolean) -> Unit

    /**
     * Built from the same store, client and Bluetooth instances as this object, so both share one
     * view of state.
     */
    internal var samInternal: SAMInternal

    /**
     * Order matters: context is set first because deviceInformation() reads it, and apiClient must
     * exist before accessEventHandler and storeWatcher, which take it as an argument. Injected
     * instances replace the defaults one by one.
     */
    init {
        this.context = context
        this.persistedStore = persistedStore ?: PersistedStore(this.context)
        this.temporaryStore = temporaryStore ?: TemporaryStore()
        this.apiClient = apiClient ?: MASAPIClient(this.persistedStore)
        this.accessEventHandler = accessEventHandler ?: AccessEventHandler(this.apiClient, this.persistedStore, deviceInformation())
        this.bluetoothService = bluetoothService ?: BluetoothService(this.context, this.persistedStore, this.temporaryStore)
        this.doorAccessibilityChecker = doorAccessibilityChecker ?: DoorAccessibilityChecker(this.persistedStore)
        this.storeWatcher = storeWatcher ?: StoreWatcher(this.context, this.apiClient)

        // The non-null assertion holds because the line above always assigns bluetoothService.
        this.samInternal = SAMInternal(this.temporaryStore, this.persistedStore, this.apiClient, this.bluetoothService!!)

        this.persistedStore.storeStateDelegate = this.storeWatcher
    }

    companion object {
        /**
         * Volatile so the unsynchronized first read in shared(context) sees an instance published
         * by another thread.
         */
        @Volatile
        private var INSTANCE: SAM? = null
        /**
         * Stays null until configureSDK runs; performStandardWakeupTasks keeps rescheduling itself
         * while it is null.
         */
        var SDK_CONFIG: SDKConfiguration? = null
        /**
         * 1000 * 60 * 60 * 48 = 172,800,000 ms, that is 48 hours.
         */
        internal val MAX_KEY_AGE = 1000 * 60 * 60 * 48

        /**
         * Double-checked locking. On the first call configureSDK runs inside the lock, and it
         * calls shared(context) itself; the lock is reentrant and SDK_CONFIG is already set by
         * then, so that inner call creates INSTANCE. The outer elvis on the next line then returns
         * that same object.
         */
        fun shared(context: Context): SAM = INSTANCE ?: synchronized(this) {
            if (SAM.SDK_CONFIG == null) {
                SAM.configureSDK(context)
            }
            INSTANCE ?: SAM(context).also {
                INSTANCE = it
                it.context = context
            }
        }

        /**
         * Returns null until shared(context) has created the instance; never creates one.
         */
        internal fun shared(): SAM? {
            return INSTANCE
        }

        /**
         * Only the first call has any effect, because everything is gated on SDK_CONFIG being
         * null. A later call with an override is ignored.
         */
        fun configureSDK(context: Context, sdkConfigOverride: SDKConfiguration? = null) {
            if (SAM.SDK_CONFIG == null) {
                if (sdkConfigOverride != null) {
                    SAM.SDK_CONFIG = sdkConfigOverride
                } else {
                    SAM.SDK_CONFIG = SDKConfigurationLoader().loadSDKConfig(context)
                }

                // Host and apiPath are joined directly after the https scheme with no separator,
                // so apiPath must carry its own leading slash. Without a host, BASE_PATH keeps
                // whatever value it already had.
                SAM.SDK_CONFIG!!.backendHostName.let {
                    if (it != null) {
                        if (SAM.SDK_CONFIG!!.apiPath != null) {
                            MASAPIClient.BASE_PATH = "https://${it}${SAM.SDK_CONFIG!!.apiPath}"
                        } else {
                            MASAPIClient.BASE_PATH = "https://${it}"
                        }
                    }
                }

                SAM.SDK_CONFIG!!.telmerexAuthInfo.let {
                    if (it != null) {
                        TelmerexService.telmerexAuthInfo = it
                    }
                }

                // These static values are assigned before the first shared(context) below, which
                // builds the instance and its PersistedStore when configureSDK was entered from
                // shared.
                SAM.SDK_CONFIG!!.persistFileName.let {
                    if (it != null) {
                        PersistedStore.PERSIST_FILE_NAME = it
                    }
                }

                shared(context).persistedStore.restoreState()

                // start scanning if any synced door uses a danalock
                shared(context).persistedStore.accessData?.doors?.forEach {
                    if (it.lockVendor == LockVendor.danalock) {
                        // startDanalockScanning starts scanning only once, so several danalock
                        // doors still lead to a single scan start.
                        shared(context).startDanalockScanning()
                    }
                }

                // The restored token equals the stored one, so useOAuthToken will not replace it
                // or post device information again. It still runs the username checks and wakeup
                // tasks.
                if (shared(context).persistedStore.oAuthToken != null) {
                    shared(context).useOAuthToken(shared(context).persistedStore.oAuthToken!!)
                }

                // useOAuthToken above may already have run the wakeup tasks; a second run within
                // 300 ms returns early.
                shared(context).performStandardWakeupTasks()

                // The job id is checked before scheduling so that each configureSDK call does not
                // reschedule the periodic job and restart its interval.
                var didScheduleBackgroundData = false
                val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler

                jobScheduler.allPendingJobs.forEach {
                    if (11 == it.id) {
                        didScheduleBackgroundData = true
                    }
                }

                if (!didScheduleBackgroundData) {
                    val builder = JobInfo.Builder(11,
                            ComponentName(context, BackgroundSyncService::class.java))
                    // 1000 * 60 * 60 * 8 = 28,800,000 ms, so the background sync job runs every 8
                    // hours on any network.
                    builder.setPeriodic((1000 * 60 * 60 * 8).toLong()).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    jobScheduler.schedule(builder.build())
                }
            }
        }
    }

    /**
     * Reloads persisted data, then reapplies the two settings that
     * setTelmerexNeonFileAccessibilityMode and setDebugLogging saved as items.
     */
    fun restoreState() {
        this.persistedStore.restoreState()
        val neonAccessibility = getItem("TELMEREX_NEON_FILE_ACCESSIBILITY")
        if (neonAccessibility != null) {
            // valueOf throws IllegalArgumentException if the stored text matches no constant of
            // TelmerexNeonFileAccessibility.
            setTelmerexNeonFileAccessibilityMode(TelmerexNeonFileAccessibility.valueOf(neonAccessibility))
        }

        // enable debug logging if turned on the last time
        if (getItem("DEBUG_LOGGING_ENABLED") == "true")  {
            setDebugLogging(true)
        }
        else {
            setDebugLogging(false)
        }
    }

    /**
     * Updates the live flag and persists it as an item, so restoreState can reapply it later.
     */
    fun setDebugLogging(enable: Boolean) {
        persistedStore.appStatusInformation?.loggingEnabled = enable

        setItem("DEBUG_LOGGING_ENABLED", if (enable) "true" else "false")

        // Disabling clears the accumulated log text; enabling writes a first line with device id,
        // OS version, model and app version.
        if (!enable) {
            persistedStore.appStatusInformation?.logMessage = ""
        }
        else {
            logMessage("did enable logging for ${deviceInformation().deviceId} | ${deviceInformation().osVersion} | ${deviceInformation().model} | ${SAM.SDK_CONFIG?.appVersion}")
        }
    }

    /**
     * Builds a fresh DeviceInformation from the context on every call; nothing is cached.
     */
    fun deviceInformation(): DeviceInformation {
        val deviceInfo = DeviceInformation()
        deviceInfo.initializeWithContext(this.context)
        return deviceInfo
    }

    //observers
    fun userChangedState(): LiveData<String> {
        return temporaryStore.userChangedState
    }

    fun latestLockState(): LiveData<LockState> {
        return temporaryStore.currentLockStates
    }

    /**
     * Unlike the LiveData getters around it, this returns the lock state map itself, not an
     * observable.
     */
    fun currentLockStates(): MutableMap<String, LockState> {
        return temporaryStore.lockStates
    }

    fun currentDanalockState(): LiveData<DanalockState> {
        return temporaryStore.currentDanalockState
    }

    fun currentAppStatusInformation(): LiveData<AppStatusInformation> {
        return persistedStore.currentAppStatusInformation
    }

    fun currentAccessData(): LiveData<AccessData> {
        return persistedStore.currentAccessData
    }

    /**
     * Both return null when no access data is loaded.
     */
    fun currentDoors(): List<Door>? {
        return persistedStore.accessData?.doors
    }

    fun currentAccessKeys(): KeysV2? {
        return persistedStore.accessData?.keysV2
    }

    // use received oauth token
    fun useOAuthToken(token: OAuthToken) {
        Log.d("SAM", "useOauthToken")

        // Becomes true only when the incoming token replaced the stored one; it decides below
        // whether device information still has to be posted.
        var didUseToken = false

        // A non-blank incoming token that differs from the stored one (a refreshed token or another
        // user's) replaces it, and device information is posted for it.
        val hadNoStoredToken = persistedStore.oAuthToken?.token.isNullOrBlank()
        // Examples: stored A, incoming B gives replace and post. Incoming equal to stored gives no
        // change. Incoming blank or null while stored is A gives no change either, because of the
        // inner check.
        if (persistedStore.oAuthToken?.token != token.token) {
            if (!token.token.isNullOrBlank()) {
                logMessage("Login Success")
                logMessage("Replacing token ${deviceInformation().deviceId}")
                persistedStore.oAuthToken = token
                samInternal.postDeviceInformation()
                didUseToken = true
            }
        }

        // Everything below depends on the token carrying a username; without one only the wakeup
        // tasks and the validity check run.
        token.username?.let {
            val didPostDeviceInformation = persistedStore.encryptedPreferencesService?.getItem(com.siemens.samframework.store.PersistedStore.SAM_DEVICE_DETAILS_POSTED)
            // Posts device information when the token was not replaced and the posted marker is
            // missing, for example after logout removed it while the token stayed unchanged.
            if (!didUseToken) {
                if (didPostDeviceInformation.isNullOrBlank()) {
                    // this should never be executed because posting device information should happen while we receive the token initially
                    samInternal.postDeviceInformation()
                }
            }

            // Read before the possible write on the next lines, so the comparison below still sees
            // the previous user. Example: stored email a, no stored token, username b; b is
            // written, but lastEmail stays a and the user-change branch runs.
            val lastEmail = persistedStore.encryptedPreferencesService?.getItem(com.siemens.samframework.store.PersistedStore.SAM_LAST_USED_EMAIL_KEY)
            if (hadNoStoredToken) {
                persistedStore.encryptedPreferencesService?.setItem(com.siemens.samframework.store.PersistedStore.SAM_LAST_USED_EMAIL_KEY, it)
            }
            // if last used email is different to the current email, reset plus log
            if (lastEmail != null && lastEmail != it && it.isNotEmpty()) {
                // This branch clears user data, tells the app through userChangedState, drops the
                // previous user's telmerex files and registration, then records the new email.
                logMessage("other user has logged in")
                logMessage("unregistering telmerex because other user has been logged in")

                // Inform the app that a different user has logged in and the old user data has been removed
                temporaryStore.userChangedState.postValue(it)

                // Clears the items that would otherwise survive logout, so nothing of the previous
                // user remains.
                persistedStore.clearOnlyItemsSurvivingLogout()

                // deactivate telmerex files from previous user
                TelmerexService.shared(context, apiClient).deactivateAllFiles {
                    // ignore result
                }

                // unregister NEON from backend
                TelmerexService.shared(context, apiClient).unregisterFromTelmerexBackend()
                persistedStore.appStatusInformation?.telmerexRegistrationState = TelmerexRegistrationState.unknown

                persistedStore.encryptedPreferencesService?.setItem(com.siemens.samframework.store.PersistedStore.SAM_LAST_USED_EMAIL_KEY, it)
            }
        }

        performStandardWakeupTasks()
        // Called for its side effect of refreshing hasValidOAuthToken in appStatusInformation; the
        // returned value is discarded.
        this.hasValidOAuthToken()
    }

    fun hasValidOAuthToken(): Boolean {
        val hasValidToken = persistedStore.oAuthToken?.isTokenValid()

        // A missing token yields null here and is reported as not valid.
        if (hasValidToken == null) {
            persistedStore.appStatusInformation?.hasValidOAuthToken = false
            return false
        } else {
            persistedStore.appStatusInformation?.hasValidOAuthToken = hasValidToken
            return hasValidToken
        }
    }

    fun isDeviceSecure(): Boolean? {
        val deviceIsSecure = persistedStore.isStoreSecure()
        // When the store cannot tell (null), the deviceNotSecure flag is left as it was and null
        // is returned to the caller.
        if (deviceIsSecure != null) {
            persistedStore.appStatusInformation?.deviceNotSecure = !deviceIsSecure
        }
        return deviceIsSecure
    }

    fun logout() {
        logMessage("logging out nativesdk")
        // Removing the marker makes the next useOAuthToken with a username post device information
        // again, and makes synchronizeData return cached data until it does.
        persistedStore.encryptedPreferencesService?.removeItem(com.siemens.samframework.store.PersistedStore.SAM_DEVICE_DETAILS_POSTED)
        persistedStore.clearState()
        temporaryStore.clearState()
        // Set after both clears, so neither of them can overwrite it.
        persistedStore.appStatusInformation?.syncState = SynchronizationState.neverSynced
        TelmerexService.shared(context, apiClient).stopSynchronization()
        TelmerexService.shared(context, apiClient).deactivateAllFiles {
            // ignore result
        }
        // Resets the static registration block so a later login can register again.
        TelmerexService.TELMEREX_BLOCK_REGISTRATION = false
    }

    /**
     * Checks if the bluetooth adapter is enabled.
     * Returns 'true' if the Framework can do BLE.
     */
    fun isBluetoothEnabled(): Boolean {
        // Returns false without touching any status flag when there is no Bluetooth service.
        if (this.bluetoothService == null) {
            return false
        }
        return this.bluetoothService!!.checkIfBluetoothIsEnabledAndTakeAppropriateActions()
    }

    /**
     * Order: unregister TELMEREX, clear items that survive logout, clear state, then log out.
     */
    fun resetEverything() {
        // Unregisters first, while the stored registration data is still present.
        TelmerexService.shared(context, apiClient).unregisterFromTelmerexBackend()
        persistedStore.clearOnlyItemsSurvivingLogout()
        persistedStore.clearState()
        logout()

        // The flag tells the host app to shut down; the timer below ends the process 8000 ms (8 s)
        // later whatever the app does.
        persistedStore.appStatusInformation?.shouldImmediatelyLogoutAndClearState = true

        // A non-daemon timer thread, so it keeps running until System.exit terminates the process.
        Timer("quitApp", false).schedule(object : TimerTask() {
            override fun run() {
                System.exit(0)
            }
        }, 8000)
    }

    /**
     * Records that BLE scanning was requested once; wakeup tasks and the permission result use it
     * to restart scanning later.
     */
    internal var didStartBleScanning = false

    /*
     * Use Bluetooth Functionalities after checking if permissions have been granted by the user
     * */
    fun checkAndRequestNecessaryPermissions(completionHandler: (areNecessaryPermissionsAreGranted: Boolean) -> Unit) {
        // Stored for onReceiveResult; a second request before the first result replaces the
        // earlier callback.
        this.permissionCheckCallback = completionHandler
        val intent = Intent(this.context, RequestBluetoothPermissionsActivity::class.java)
        // Needed because the context may not be an Activity, and starting an activity from a
        // non-Activity context requires a new task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // This object is a ResultReceiver, so the permission activity can report back through
        // onReceiveResult.
        intent.putExtra("PERMISSION_RESULT_RECEIVER", this)
        ContextCompat.startActivity(this.context, intent, null)
    }

    /**
     * Any result code other than RESULT_OK counts as denied; otherwise the answer comes from the
     * "result" boolean, which getBoolean reads as false when it is missing.
     */
    override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
        if (resultCode != Activity.RESULT_OK) {
            this.permissionCheckCallback(false)
            persistedStore.appStatusInformation?.permissionsNotGranted = true
            return
        }

        val permissionsGranted = resultData.getBoolean("result")
        persistedStore.appStatusInformation?.permissionsNotGranted = !permissionsGranted

        Log.d("SAM", "permissions granted $permissionsGranted")

        this.permissionCheckCallback(permissionsGranted)

        val self = this

        // wait until permission callback has been received before initializing services
        Timer("BluetoothSetup", false).schedule(object : TimerTask() {
            override fun run() {
                // Creates the Bluetooth service only once permissions exist, and restarts scanning
                // only if startDanalockScanning had been called before.
                if (self.bluetoothService == null && permissionsGranted) {
                    self.bluetoothService = BluetoothService(self.context, self.persistedStore, self.temporaryStore)
                }

                if (permissionsGranted && self.didStartBleScanning) {
                    self.bluetoothService?.startBleScan()
                }
            }
        }, 500)
    }

    /**
     * Used to synchronize the access key data from backend.
     */
    fun synchronizeData(completionHandler: (accessData: AccessData?) -> Unit) {
        // Device details must have been posted, which happens on login, before any network sync;
        // until then the cached access data is returned at once.
        var didPostDeviceInformation = persistedStore.encryptedPreferencesService?.getItem(com.siemens.samframework.store.PersistedStore.SAM_DEVICE_DETAILS_POSTED)
        if (didPostDeviceInformation.isNullOrBlank()) {
            completionHandler(persistedStore.accessData)
            return
        }

        // Requests run as a chain: settings, then keys, then doors, each started from the previous
        // callback; a failure at any step goes to handleFailure.
        deviceInformation().deviceId?.let { deviceId ->
            logMessage("load keys")
            apiClient.loadSettings {
                if (it is Success) {
                    val settings = it.value?.tenantSettings
                    // deviceId comes from the enclosing let and is used by both the keys and doors
                    // requests.
                    this.apiClient.loadAllKeys(deviceId) {
                        when(it) {
                            is Success -> {
                                val keys = it.value
                                logMessage("load keys success ${it.value?.danalock?.keys?.size} | ${it.value?.saltoSpace?.keys?.size} | ${it.value?.telmerex?.hasVFlag} | vcs: ${it.value?.telmerex?.hasRegistration}")
                                logMessage("load doors")
                                this.apiClient.loadAllDoors(deviceId) {
                                    when (it) {
                                        is Success -> {
                                            logMessage("load doors success ${it.value?.accessibleDoors?.size}")

                                            // The checked door list replaces the stored doors;
                                            // keys, settings and identities from this sync are
                                            // stored together with it.
                                            val checkedDoors = this.doorAccessibilityChecker.checkDoorAccessibility(it.value?.accessibleDoors)
                                            this.persistedStore.accessData?.doors = checkedDoors
                                            this.persistedStore.accessData?.keysV2 = keys
                                            this.persistedStore.accessData?.settings = settings
                                            this.persistedStore.accessData?.identities = it.value?.identities
                                            // All writes go through accessData?., so nothing is
                                            // stored if access data is null, and the handler then
                                            // receives null.
                                            this.persistedStore.accessData?.synced = true

                                            completionHandler(this.persistedStore.accessData)

                                            // The syncState change to normal runs 300 ms after
                                            // completionHandler, on a separate timer thread.
                                            Timer("delayedSyncOK", false).schedule(object: TimerTask() {
                                                override fun run() {
                                                    this@SAM.persistedStore.appStatusInformation?.syncState = SynchronizationState.normal
                                                }
                                            }, 300)

                                            // Refreshes telmerex file activation using the newly
                                            // synced data.
                                            TelmerexService.shared(context, apiClient).activateAccessibleFiles()

                                            // Starts danalock scanning when a synced door uses
                                            // that vendor; repeated calls start it only once.
                                            checkedDoors?.forEach {
                                                if (it.lockVendor == LockVendor.danalock) {
                                                    startDanalockScanning()
                                                }
                                            }
                                        }

                                        is Failure -> {
                                            logMessage("sync error2 ${it.reason}")
                                            handleFailure(it.reason, completionHandler)
                                        }
                                    }
                                }
                            }

                            is Failure -> {
                                logMessage("sync error 3 ${it.reason}")
                                handleFailure(it.reason, completionHandler)
                            }
                        }
                    }
                    // This runs right after loadAllKeys is called, not inside its callback, so the
                    // settings line is logged before any key result.
                    logMessage("load settings success ${settings}")
                }
                else if (it is Failure) {
                    logMessage("sync error 1 ${it.reason}")
                    handleFailure(it.reason, completionHandler)
                }
            }
        }

        // Runs whenever the posted-marker check passes, whether or not a device id was available.
        samInternal.loadAndHandleAppVersionExpiry()
    }

    /**
     * Maps the error to a status: shouldLogoutImmediately only raises the logout flag and leaves
     * syncState alone, the two authentication errors set authError, and anything else sets
     * syncError. The caller then gets the cached access data.
     */
    private fun handleFailure(reason: APIError, completionHandler: (accessData: AccessData?) -> Unit) {
        if (reason == APIError.shouldLogoutImmediately) {
            this.persistedStore.appStatusInformation?.shouldImmediatelyLogoutAndClearState = true
        }
        else if (reason == APIError.authenticationTokenMissing || reason == APIError.notAuthenticated)
        {
            this.persistedStore.appStatusInformation?.syncState = SynchronizationState.authError
        } else  {
            persistedStore.appStatusInformation?.syncState = SynchronizationState.syncError
        }
        completionHandler(persistedStore.accessData)
    }

    /**
     * Rewraps the client result into this method's Result type with the same value or reason.
     */
    fun loadProfilePictures(completionHandler: (result: Result<IdentitiesWithPictureResponse, APIError>) -> Unit) {
        apiClient.loadProfilePictures {
            if (it is Success) {
                completionHandler(Success(it.value))
            } else if (it is Failure) {
                completionHandler(Failure(it.reason))
            }
        }
    }

    /**
     * Used to look for lock(s) so that interactions can be started thereafter or detect which locks are currently in range
     */
    fun waitForLockToAppear(vendors: List<LockVendor>, lockId: String? = null, timeout: Long = 10000, waitForOtherLocksTimeout: Long = 2000, immediateAcceptRSSI: Double = -40.0, minRSSI: Double = -80.0, completion: (Result<List<LockState>, Error>) -> Unit) {
        // The filtered vendor list is what the search actually uses, so a vendor without synced
        // keys is never searched for.
        val vendorsCheckedForSyncedKeys = ArrayList<LockVendor>()

        vendors.forEach {
            // A vendor is kept only if it has synced, non-empty keys. Any other vendor, for
            // example telmerex, is always dropped. If none qualify, the search gets an empty list.
            if ((it == LockVendor.saltoNebula && (persistedStore.accessData?.keysV2?.saltoNebula?.keys?.isNotEmpty() == true)) || (it == LockVendor.salto && (persistedStore.accessData?.keysV2?.saltoSpace?.keys?.isNotEmpty() == true)) || (it == LockVendor.danalock && !persistedStore.accessData?.keysV2?.danalock?.keys.isNullOrEmpty())) {
                vendorsCheckedForSyncedKeys.add(it)
            }
        }

        // Timeouts and RSSI thresholds are passed to findAtLeastOne unchanged.
        bluetoothService?.findAtLeastOne(vendorsCheckedForSyncedKeys, lockId, timeout, waitForOtherLocksTimeout, immediateAcceptRSSI, minRSSI, completion)
    }

    fun toggleNearestDoor(vendors: List<LockVendor> = listOf(LockVendor.salto, LockVendor.danalock),
                          timeout: Long = 10000,
                          waitForOtherLocksTimeout: Long = 2000,
                          immediateAcceptRSSI: Double = -40.0, minRSSI: Double = -80.0,
                          completionHandler: (Result<LockOperationResult, LockOperationError>) -> Unit) {

        // Neon files are activated for 10.0 with stopAfterReaderConnect set before the Bluetooth
        // search starts.
        manuallyActivateAllAccessibleNeonFiles(10.0, true)

        // The first lock in the returned list is toggled. Any search failure is reported as a
        // timeout with vendor unknown, whatever the underlying error.
        this.waitForLockToAppear(vendors, null, timeout, waitForOtherLocksTimeout, immediateAcceptRSSI, minRSSI) {
            when (it) {
                is Success -> {
                    // execute action in internal handler
                    samInternal.reallyToggleNearestDoor(it.value[0], completionHandler)
                }
                is Failure -> {
                    // timeout with no lock found
                    completionHandler(
                            Failure(
                                    LockOperationError(
                                            LockVendor.unknown,
                                            SDKErrorCode.timeout,
                                            LockOperationState.Unkown
                                    )
                            )
                    )
                }
            }
        }
    }

    /*
     * Performs the given lock operation with the handler matching the lock vendor.
     *
     * Response completion handler returns a Failure or Success of the operation
     * */
    fun performLockOperation(operation: LockOperation, lockVendor: LockVendor, door: Door? = null, virtualCardKey: PersonalKeyV2? = null, options: Map<String, Any?>? = null, completionHandler: (Result<LockOperationResult, LockOperationError>) -> Unit ) {

        // Fails at once with bluetoothNotAvailable if there is no Bluetooth service.
        if (this.bluetoothService == null) {
            completionHandler(Failure(LockOperationError(LockVendor.unknown, SDKErrorCode.bluetoothNotAvailable, LockOperationState.Unkown)))
            return
        }

        // A new handler is built for each call and the request is passed on to it; the vendor
        // alone picks the handler.
        if (lockVendor == LockVendor.danalock) {
            val danalockHandler = DanaLockHandler(this.persistedStore, this.temporaryStore, this.bluetoothService!!, this.accessEventHandler)
            danalockHandler.performLockOperation(operation, lockVendor, door, virtualCardKey, options, completionHandler)
        } else if (lockVendor == LockVendor.salto) {
            val saltoLockHandler = SaltoLockHandler(this.context, this.bluetoothService!!, this.accessEventHandler, this.persistedStore, this.temporaryStore)
            saltoLockHandler.performLockOperation(operation, lockVendor, door, virtualCardKey, options, completionHandler)
        } else if (lockVendor == LockVendor.saltoNebula) {
            val saltoNebulaLockHandler = SaltoNebulaLockHandler(this.context, this.bluetoothService!!, this.accessEventHandler, this.persistedStore, this.temporaryStore)
            saltoNebulaLockHandler.performLockOperation(operation, lockVendor, door, virtualCardKey, options, completionHandler)
        }
    }

    /**
     * Applies the mode to the telmerex service, then persists it.
     */
    fun setTelmerexNeonFileAccessibilityMode(mode: TelmerexNeonFileAccessibility) {
        TelmerexService.shared(context, apiClient).changeNeonFileAccessibility(mode)
        // Saved with survivesLogout = true, so restoreState reapplies it after a logout.
        setItem("TELMEREX_NEON_FILE_ACCESSIBILITY", mode.toString(), true)
    }

    /**
     * Resets the TELMEREX registration.
     */
    fun resetTelmerexRegistration() {
        TelmerexService.shared(context, apiClient).resetTelmerexRegistration()
    }

    fun manuallyActivateAllAccessibleNeonFiles(activationTime: Double, stopAfterReaderConnect: Boolean = false, completion: ((Boolean) -> Unit)? = null) {
        TelmerexService.shared(context, apiClient).activateAccessibleFiles(activationTime, stopAfterReaderConnect, completion)
    }

    /**
     * Used to start scanning for available BLE connected locks
     */
    fun startDanalockScanning() {
        // The flag makes repeated calls start scanning only once; restarts after pause or
        // permission grants go through didStartBleScanning elsewhere.
        if (!this.didStartBleScanning) {
            this.didStartBleScanning = true
            this.bluetoothService?.startBleScan()
        }
    }

    /**
     * A null key makes setItem and removeItem do nothing and getItem return null.
     */
    fun setItem(key: String?, value: String?, survivesLogout: Boolean = false) {
        key?.let {
            this.persistedStore.setItem(it, value, survivesLogout)
        }
    }

    fun getItem(key: String?): String? {
        return key?.let {
            this.persistedStore.getItem(it)
        }
    }

    fun removeItem(key: String?) {
        key?.let {
            this.persistedStore.removeItem(it)
        }
    }

    /**
     * Null messages are dropped; so is every message while appStatusInformation is null.
     */
    fun logMessage(logMessage: String?) {
        logMessage?.let {
            persistedStore.appStatusInformation?.addLogMessage(it)
        }
    }

    private var noManualModeActivationTimer: Timer? = null

    /**
     * Time in ms of the last wakeup run that passed the 300 ms debounce.
     */
    private var lastWakeupTaskExecution = 0L

    /**
     * Refreshes status flags, door accessibility, scanning, telmerex files and data sync. It is
     * called from configureSDK, useOAuthToken and the start and resume callbacks.
     */
    private fun performStandardWakeupTasks() {
        // Before configuration it retries every 1000 ms until SDK_CONFIG is set.
        if (SDK_CONFIG == null) {
            logMessage("perform wakeup tasks 0")

            Timer("performStandardWakeupTasks", false).schedule(object : TimerTask() {
                override fun run() {
                    this@SAM.performStandardWakeupTasks()
                }
            }, 1000)
        } else {
            logMessage("perform wakeup tasks 1")

            // prevent restarting multiple times
            if ((System.currentTimeMillis() - lastWakeupTaskExecution) < 300) {
                // Example: start at t = 0 runs the tasks, resume at t = 120 ms returns here.
                // lastWakeupTaskExecution changes only on runs that pass.
                return
            }
            lastWakeupTaskExecution = System.currentTimeMillis()

            this.temporaryStore.danalockState = DanalockState.normal
            // Re-checks the stored doors against current data on each wakeup.
            this.persistedStore.accessData?.doors = doorAccessibilityChecker.checkDoorAccessibility(this.persistedStore.accessData?.doors)

            // The following calls run for their side effects on appStatusInformation; their return
            // values are not used.
            this.isBluetoothEnabled()
            this.isDeviceSecure()
            this.hasValidOAuthToken()
            this.samInternal.loadAndHandleAppVersionExpiry()
            this.samInternal.postDeviceDataUpdate()

            // Cancels the stop-scan timer scheduled by onActivityPaused, so scanning keeps going
            // when the app returns within 30 s.
            this.bluetoothTimer?.cancel()

            if (didStartBleScanning) {
                this.bluetoothService?.startBleScan()
            }

            TelmerexService.shared(context, apiClient).activateAccessibleFiles()
            // A second activation and sync are scheduled 1500 ms later, in addition to the
            // immediate ones below.
            Timer("performStandardWakeupTasks", false).schedule(object : TimerTask() {
                override fun run() {
                    TelmerexService.shared(context, apiClient).activateAccessibleFiles()
                    shared(context).synchronizeData { }
                }
            }, 1500)

            synchronizeData { }

            // Resets the access event handler's retry backoff and starts a retry.
            accessEventHandler.resetBackoffAndRetry()
        }
    }

    /**
     * Callbacks with empty bodies are required by ActivityLifecycleCallbacks and do nothing here.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityPostCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityPostDestroyed(activity: Activity) {
    }

    override fun onActivityPostPaused(activity: Activity) {
    }

    override fun onActivityPostResumed(activity: Activity) {
    }

    override fun onActivityPostSaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityPostStarted(activity: Activity) {
    }

    override fun onActivityPostStopped(activity: Activity) {
    }

    override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityPreDestroyed(activity: Activity) {
    }

    override fun onActivityPrePaused(activity: Activity) {
    }

    override fun onActivityPreResumed(activity: Activity) {
    }

    override fun onActivityPreSaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityPreStarted(activity: Activity) {
    }

    override fun onActivityPreStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    /**
     * Cancelling first keeps a pending stop-scan from onActivityPaused from ending scanning after
     * the app is back.
     */
    override fun onActivityStarted(activity: Activity) {
        this.bluetoothTimer?.cancel()

        performStandardWakeupTasks()

        TelmerexService.shared(context, apiClient).synchronizeRegularly()
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Stops scanning at once, with no 30 s grace as on pause.
        this.bluetoothService?.stopBleScan()
    }

    /**
     * Same steps as onActivityStarted; the 300 ms debounce stops the two callbacks from both
     * running the wakeup tasks.
     */
    override fun onActivityResumed(activity: Activity) {
        this.bluetoothTimer?.cancel()

        performStandardWakeupTasks()

        TelmerexService.shared(context, apiClient).synchronizeRegularly()
    }

    /**
     * Stops regular TELMEREX synchronization but activates accessible files before the app goes to
     * the background.
     */
    override fun onActivityPaused(activity: Activity) {
        TelmerexService.shared(context, apiClient).stopSynchronization()
        TelmerexService.shared(context, apiClient).activateAccessibleFiles()

        // Any earlier stop-scan timer is cancelled so only one is pending.
        this.bluetoothTimer?.cancel()
        // Scanning continues for 30000 ms (30 s) after pausing. Its timer is kept in bluetoothTimer
        // so a later start, resume, wakeup or pause can cancel it.
        val stopScanTask = object : TimerTask() {
            override fun run() {
                this@SAM.bluetoothService?.stopBleScan()
            }
        }
        this.bluetoothTimer = Timer("BluetoothSetup", false).apply { schedule(stopScanTask, 30000) }
    }

    /**
     * Returns a fixed string and touches no state.
     */
    fun echoTest(): String {
        return " -This is a response from the native Android SDK!-"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
    }
}
