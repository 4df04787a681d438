/*
 * Manages the device's access files in the SDK: it starts the SDK, registers the device with the
 * backend, synchronizes on a timer, and activates or deactivates each deployed file according to
 * tenant settings and device state. Registration is a chain of asynchronous steps.
 * startRegistrationStep1 asks the server for an id and token. Step 2 calls initiateRegistration,
 * and backendRegistrationStartDoneEvent then calls step 3. Step 3 calls register, and
 * backendRegistrationFinishedDoneEvent invokes the stored registrationFinishedCompletionHandler.
 * Handlers, timers and window closures live in mutable fields that SDK callbacks and Timer threads
 * read and write without locking. Results go into the persisted store's app status information.
 */
package com.siemens.samframework.lockhandler.logic.telmerex

import android.app.ActivityManager
import android.app.KeyguardManager
import android.content.Context
import android.util.Log
import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManager
import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManagerFactory
import com.telmerex.mobile.sdk.api.exception.TelmerexMobileSdkException
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkEventListener
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkPasswordEventListener
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkRegistrationEventListener
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkSynchronizeEventListener
import com.telmerex.mobile.sdk.api.listener.TelmerexNeonFileEventListenerV2
import com.telmerex.mobile.sdk.api.listener.TelmerexReaderEventListenerV2
import com.telmerex.mobile.sdk.api.types.LcConfirmationMethod
import com.telmerex.mobile.sdk.api.types.LcMessageMode
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkFileAddressingMode
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileState
import com.telmerex.mobile.sdk.api.types.TelmerexNeonSubFile
import com.telmerex.mobile.sdk.api.types.RfInterface
import com.telmerex.mobile.sdk.api.types.RfInterfaceState
import com.siemens.samframework.helpers.Failure
import com.siemens.samframework.helpers.Success
import com.siemens.samframework.model.mas.TelmerexRegistrationInfo
import com.siemens.samframework.model.sdk.DeviceInformation
import com.siemens.samframework.model.sdk.TelmerexAuthInfo
import com.siemens.samframework.model.sdk.TelmerexNeonFileAccessibility
import com.siemens.samframework.model.sdk.TelmerexRegistrationState
import com.siemens.samframework.servercommunication.MASAPIClient
import com.siemens.samframework.store.PersistedStore
import java.util.Date
import java.util.Timer
import java.util.TimerTask

/**
 * Singleton facade over the TELMEREX SDK. It implements every SDK listener interface, so all SDK
 * callbacks for this process arrive on this one instance.
 */
class TelmerexService(
    private var context: Context,
    private var masApiClient: MASAPIClient,
    persistedStore: PersistedStore? = null
) :
    TelmerexMobileSdkSynchronizeEventListener,
    TelmerexMobileSdkEventListener,
    TelmerexReaderEventListenerV2,
    TelmerexNeonFileEventListenerV2,
    TelmerexMobileSdkRegistrationEventListener,
    TelmerexMobileSdkPasswordEventListener {

    /**
     * Null until initializeTelmerexSDK gets it from the factory. Most methods check it first and
     * either do nothing or report failure when it is absent.
     */
    private var sdkManager: TelmerexMobileSdkManager? = null
    /**
     * Filled by step 1 from the server response. Steps 2 and 3 read its registration id and token,
     * and completeRegistration reads the id again.
     */
    private var telmerexRegistrationInfo: TelmerexRegistrationInfo? = null
    /**
     * Set by takeCareOfTelmerexRegistration and cleared in its completion callback or by a hard
     * reset. While it is set, a second flow is turned away.
     */
    private var registrationRunning = false
    /**
     * Stored by unregisterFromTelmerexBackend and consumed once in backendUnregisterDoneEvent. A
     * newer unregister call overwrites a pending one.
     */
    private var unregisterCompletionHandler: (() -> Unit)? = null

    /**
     * The first NOT_REGISTERED sync failure only sets this flag, and a later one triggers
     * automatic unregistration. Any successful sync resets it.
     */
    private var receivedNotRegisteredErrorBefore = false
    /**
     * Set when registration finishes, so that the first NOT_REGISTERED sync failure afterwards is
     * ignored without counting.
     */
    private var firstSyncAfterRegistration = false

    /**
     * When true, a file read during an open manual window makes the window close 3000 ms later.
     */
    private var stopAfterReaderConnect = false
    /**
     * Non-null while a manual activation window is open. It is set in activateAccessibleFiles and
     * cleared only in endManualNeonFileActivation. Timers invoke it, and reader events test it to
     * decide whether to reschedule the end.
     */
    private var completeManualFileActivationBlock: (() -> Unit)? = null
    /**
     * shouldNeonFileCurrentlyBeAccessible checks whether this is non-null to allow
     * explicit-request files. endManualNeonFileActivation invokes it with false and then clears
     * it.
     */
    private var manuallyActivateFilesCompletion: ((Success: Boolean) -> Unit)? = null
    /**
     * Fires completeManualFileActivationBlock once the requested number of seconds has passed.
     */
    private var neonfileActivationTimer: Timer? = null
    /**
     * Shorter end timer for the manual window. It is restarted by reader events: 300 ms after an
     * LC message, 3000 ms after a file read.
     */
    private var readerConnectTimer: Timer? = null
    /**
     * Holds the periodic sync timer. synchronizeRegularly replaces it and stopSynchronization
     * cancels it.
     */
    private var syncTimer: Timer? = null
    /**
     * Assigned in init from the constructor argument. When that argument is null, the API client's
     * store is used instead.
     */
    private var persistedStore: PersistedStore?
    private var deviceInfo: DeviceInformation

    companion object {
        /**
         * These flags are process-wide. TELMEREX_SYNC_RATE is read only when a sync timer is
         * scheduled, so a change applies from the next synchronizeRegularly call. telmerexAuthInfo is
         * read once in initializeTelmerexSDK, so it must be filled before the first shared() call.
         */
        var TELMEREX_BLOCK_REGISTRATION: Boolean = false
        var telmerexAuthInfo: TelmerexAuthInfo = TelmerexAuthInfo()
        var TELMEREX_SYNC_RATE: Int = 13000
        /**
         * Default accessibility, used wherever a tenant has no setting of its own.
         * changeNeonFileAccessibility replaces it for the whole process.
         */
        private var TELMEREX_NEON_FILE_ACCESSIBILITY: TelmerexNeonFileAccessibility =
            TelmerexNeonFileAccessibility.accessibleInBackgroundEvenIfLocked
        @Volatile
        private var INSTANCE: TelmerexService? = null
        /**
         * Double-checked locking. The volatile read skips the lock once an instance exists, and
         * the second check inside the lock ensures that only one instance is built. Context and
         * client passed on later calls are ignored.
         */
        fun shared(context: Context, masApiClient: MASAPIClient): TelmerexService {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: TelmerexService(context, masApiClient).also {
                    INSTANCE = it
                    // Re-assigns the context and client that the constructor has just received.
                    INSTANCE?.context = context
                    INSTANCE?.masApiClient = masApiClient
                }
            }
        }
    }

    /**
     * Property initializers and init blocks run in declaration order, so this is already set when
     * init starts the SDK.
     */
    private var keyguardMan: KeyguardManager =
        context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

    /**
     * Order matters here. persistedStore must be set before initializeTelmerexSDK, because log and
     * the file checks read it. deviceInfo is needed later by step 1.
     */
    init {
        // The constructor parameter shadows the property, so the explicit this is what assigns the
        // field.
        this.persistedStore = persistedStore ?: this.masApiClient.persistedStore
        deviceInfo = DeviceInformation()
        deviceInfo.initializeWithContext(this.context)
        initializeTelmerexSDK()
    }

    /**
     * Only an actual change triggers a re-evaluation, so repeated calls with the same value just
     * log.
     */
    fun changeNeonFileAccessibility(accessibility: TelmerexNeonFileAccessibility) {
        log("VC: ACCESSIBILITY CHANGED: $accessibility")
        if (accessibility != TELMEREX_NEON_FILE_ACCESSIBILITY) {
            TELMEREX_NEON_FILE_ACCESSIBILITY = accessibility
            // With the default of 0 seconds no manual window opens, so the passed completion is
            // never stored or called.
            activateAccessibleFiles(completion = { _ -> })
        }
    }


    /**
     * The state is written on every call but logged only when it changes. With a null store
     * nothing is written.
     */
    fun updatedTelmerexStatus(status: TelmerexRegistrationState) {
        val oldStatus = persistedStore?.appStatusInformation?.telmerexRegistrationState
        if (status != oldStatus) {
            log("VC: telmerex state changed to $status")
        }
        persistedStore?.appStatusInformation?.telmerexRegistrationState = status
    }

    fun initializeTelmerexSDK() {
        try {
            // If a later call throws, sdkManager keeps whatever the factory returned.
            sdkManager = TelmerexMobileSdkManagerFactory.getInstance(context)
            if (sdkManager != null) {
                log("VC: starting sdk...")
                // Start reads the companion's telmerexAuthInfo, so that object must be filled
                // before this runs.
                sdkManager!!.start(
                    telmerexAuthInfo.mobileAppId,
                    telmerexAuthInfo.mobileAppTechUser,
                    telmerexAuthInfo.mobileAppTechUserPassword,
                    telmerexAuthInfo.serverURL
                )
                // All six listener kinds point at this instance, so SDK callbacks land in the
                // overrides below.
                registerListeners()
                // isBluetoothSupported returns true, so this branch is always taken.
                if (isBluetoothSupported()) {
                    activateBluetooth { }

                    // Periodic sync and file activation only make sense once the SDK holds a
                    // backend registration. Otherwise registration starts later through
                    // takeCareOfTelmerexRegistration.
                    if (sdkManager!!.isRegisteredToBackend()) {
                        synchronizeRegularly()
                        // Called with defaults: 0 seconds, so the files are only re-evaluated and
                        // no timer is set.
                        activateAccessibleFiles()
                    }
                }

            } else {
                log("VC: telmerex sdk manager could not be retrieved")
            }

        } catch (ex: TelmerexMobileSdkException) {
            // A failed start or activation is only logged, and the constructor still completes.
            log(ex.localizedMessage)
        }
    }

    @Throws(TelmerexMobileSdkException::class)
    fun isRegisteredToTelmerex(): Boolean {
        // Returns false when there is no SDK manager.
        return sdkManager?.isRegisteredToBackend() ?: false
    }

    /**
     * Stops at the first activated file, records neonFileActivated as a side effect and returns
     * true. With no files, or none activated, it returns false and the state is left unchanged.
     */
    @Throws(TelmerexMobileSdkException::class)
    fun hasActivatedFiles(): Boolean {
        if (isRegisteredToTelmerex() && sdkManager != null) {
            // getAllFiles covers files in every state, not only deployed ones.
            sdkManager?.getAllFiles()?.forEach() {
                if (it.isActivated) {
                    updatedTelmerexStatus(TelmerexRegistrationState.neonFileActivated)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Checks run in order: an OAuth token is present, hasVFlag is true, no registration handler is
     * pending, and no flow is running. A failed check logs and returns without starting anything.
     * Result 2 (already registered) only clears the running flag.
     */
    fun takeCareOfTelmerexRegistration() {
        if (persistedStore?.oAuthToken == null) {
            log("VC: reg1")
            return
        }
        if (persistedStore?.accessData?.keysV2?.telmerex?.hasVFlag == true) {
            if (registrationFinishedCompletionHandler != null) {
                log("VC: reg4")
                return
            } else if (registrationRunning) {
                log("VC: reg5")
                return
            }
            // Set before the flow starts and cleared in the callback below, so an overlapping call
            // is rejected with log reg5.
            this.registrationRunning = true

        } else {
            log("VC: reg2")
            return
        }
        this.startRegistrationIfNotRegisteredYet({ result ->
            this.registrationRunning = false
            when (result) {
                // Server-side confirmation happens only after a fresh registration, not when the
                // device was already registered.
                1 -> completeRegistration()
                0 -> updatedTelmerexStatus(TelmerexRegistrationState.registrationError)
                else -> {}
            }
        })
    }

    private var registrationFinishedCompletionHandler: ((success: Boolean) -> Unit)? = null

    // Result codes: 0 = registration failed, 1 = registration succeeded, 2 = already registered
    fun startRegistrationIfNotRegisteredYet(completionHandler: (Int) -> Unit) {
        log("VC: reg6")
        if (isBluetoothSupported() && sdkManager != null) {
            try {
                if (sdkManager!!.isRegisteredToBackend()) {
                    // Compared with == true, so a null flag counts as having no registration.
                    if (masApiClient.persistedStore?.accessData?.keysV2?.telmerex?.hasRegistration == true) {
                        this.activateAccessibleFiles(completion = { _ -> })
                        completionHandler(2)
                        return
                    }
                }
                // Installed before any step begins, so that every later asynchronous failure can
                // report through it. It clears itself after reporting.
                this.registrationFinishedCompletionHandler = { success ->
                    if (success) {
                        completionHandler(1)
                    } else {
                        completionHandler(0)
                    }
                    registrationFinishedCompletionHandler = null
                }
                // Compared with == false, so a null hasRegistration does not take this branch.
                if (sdkManager!!.isRegisteredToBackend() && masApiClient.persistedStore?.accessData?.keysV2?.telmerex?.hasRegistration == false) {
                    updatedTelmerexStatus(TelmerexRegistrationState.registrationStarted)
                    log("VC: telmerex: mas does not have registration - starting new registration...")
                    // The trailing lambda becomes unregisterCompletionHandler. Step 1 therefore
                    // starts only when backendUnregisterDoneEvent runs, whatever the unregister
                    // status.
                    this.unregisterFromTelmerexBackend() {
                        // Set again because unregisterFromTelmerexBackend writes unknown right
                        // after requesting the unregister.
                        updatedTelmerexStatus(TelmerexRegistrationState.registrationStarted)
                        startRegistrationStep1()
                    }
                    return
                }
                if (!sdkManager!!.isRegisteredToBackend()) {
                    updatedTelmerexStatus(TelmerexRegistrationState.registrationStarted)
                    startRegistrationStep1()
                }
            } catch (ex: TelmerexMobileSdkException) {
                completionHandler(0)
                // The handler is cleared after an SDK exception so that
                // takeCareOfTelmerexRegistration can start a new flow later.
                registrationFinishedCompletionHandler = null
            }
        } else {
            // Without an SDK manager, failure is reported synchronously and no handler is
            // installed.
            completionHandler(0)
        }
    }

    private fun startRegistrationStep1() {
        log("VC: reg8")
        // Registering again makes sure the registration callbacks reach this instance before the
        // SDK steps begin.
        registerListeners()

        // A Success whose value is null is treated as a failure, just like a Failure.
        masApiClient.requestTelmerexRegistrationInfo(deviceInfo) { registrationResult ->
            when (registrationResult) {
                is Success -> {
                    log("VC: reg9")
                    val result = registrationResult.value
                    if (result != null) {
                        this.telmerexRegistrationInfo = result
                        this.telmerexRegistrationStep2()
                    } else {
                        this.registrationFinishedCompletionHandler?.invoke(false)
                    }

                }
                is Failure -> {
                    log("VC: reg10")
                    this.registrationFinishedCompletionHandler?.invoke(false)
                }
            }
        }

    }

    /**
     * Success only continues through backendRegistrationStartDoneEvent, which calls step 3. Both
     * synchronous failure paths report false through the pending handler.
     */
    private fun telmerexRegistrationStep2() {
        log("VC: reg11")
        val regInfo = telmerexRegistrationInfo
        if (regInfo != null && sdkManager != null) {
            try {
                sdkManager!!.initiateRegistration(
                    regInfo.customRegistrationId,
                    LcConfirmationMethod.NONE
                )
            } catch (ex: TelmerexMobileSdkException) {
                log(ex.localizedMessage)
                this.registrationFinishedCompletionHandler?.invoke(false)
            }
        } else {
            this.registrationFinishedCompletionHandler?.invoke(false)
        }
    }

    /**
     * Sends the server-issued token to the SDK. The outcome arrives in
     * backendRegistrationFinishedDoneEvent.
     */
    private fun telmerexRegistrationStep3() {
        log("VC: reg12")
        val regInfo = telmerexRegistrationInfo
        if (regInfo != null && sdkManager != null) {
            try {
                sdkManager!!.register(regInfo.token)
            } catch (ex: TelmerexMobileSdkException) {
                log(ex.localizedMessage)
                this.registrationFinishedCompletionHandler?.invoke(false)
            }
        } else {
            this.registrationFinishedCompletionHandler?.invoke(false)
        }
    }

    /**
     * This is reached only with result 1. That result requires step 3, which needs non-null
     * telmerexRegistrationInfo, so the !! holds on that path.
     */
    private fun completeRegistration() {
        // While registration is blocked, server confirmation is skipped and no sync is started.
        if (TELMEREX_BLOCK_REGISTRATION) {
            this.updatedTelmerexStatus(TelmerexRegistrationState.automaticallyUnregistered)
        } else {
            this.updatedTelmerexStatus(TelmerexRegistrationState.confirmationStarted)
            // Sync starts whether or not confirmation succeeds. A failure only changes the
            // recorded state to confirmationError.
            masApiClient.completeTelmerexRegistration(this.telmerexRegistrationInfo!!.customRegistrationId) { result ->
                when (result) {
                    is Success -> {
                        log("VC: telmerex confirmation success")
                        this.synchronizeRegularly()
                    }
                    is Failure -> {
                        log("VC: telmerex confirmation failure ${result.reason}")
                        this.updatedTelmerexStatus(TelmerexRegistrationState.confirmationError)
                        this.synchronizeRegularly()
                    }
                }
            }
        }
    }

    public fun resetTelmerexRegistration() {
        val state: TelmerexRegistrationState? = persistedStore?.appStatusInformation?.telmerexRegistrationState
        // The soft path is for states where registration is unknown or files already exist. There
        // it re-evaluates files, calls takeCareOfTelmerexRegistration (its guards make it a no-op
        // while a flow is active) and restarts sync.
        if (!TELMEREX_BLOCK_REGISTRATION &&
            (state == TelmerexRegistrationState.unknown ||
                    state == TelmerexRegistrationState.neonFileActivated ||
                    state == TelmerexRegistrationState.neonFileAvailableButDeactivated)
        ) {
            log("VC: telmerex soft reset and retry")
            this.activateAccessibleFiles()
            this.takeCareOfTelmerexRegistration()
            this.synchronizeRegularly()
        } else {
            log("VC: telmerex hard reset and retry")
            // Clearing these lets the following registration call pass the running guard and stops
            // files and completion from being blocked.
            registrationRunning = false
            TELMEREX_BLOCK_REGISTRATION = false
            this.unregisterFromTelmerexBackend()
            // This may run before the unregister completes. The registrationRunning and handler
            // guards in takeCareOfTelmerexRegistration keep the later call from
            // backendUnregisterDoneEvent from doubling the flow.
            this.takeCareOfTelmerexRegistration()
            // Sync is scheduled only if the SDK still reports a backend registration at this
            // moment.
            this.synchronizeRegularly()
        }
    }

    /**
     * Without a token the SDK is not touched and the handler runs synchronously. Otherwise the
     * handler waits for backendUnregisterDoneEvent.
     */
    fun unregisterFromTelmerexBackend(completionHandler: (() -> Unit)? = null) {
        if (persistedStore?.oAuthToken == null) {
            completionHandler?.invoke()
        } else {
            unregisterCompletionHandler = completionHandler
            sdkManager?.unregister()
            updatedTelmerexStatus(TelmerexRegistrationState.unknown)
        }
    }

    /**
     * Runs on the sync Timer thread. It returns without syncing when there is no token or the SDK
     * is not registered.
     */
    private fun synchronizeWithTelmerex() {
        log("VC: Android Sync3")
        if (persistedStore?.oAuthToken == null) {
            return
        }
        log("VC: Android Sync4")
        if (sdkManager != null && sdkManager!!.isRegisteredToBackend()) {
            log("VC: Android Sync5")
            sdkManager!!.synchronizeWithBackend()
        }
    }

    fun stopSynchronization() {
        log("VC: Android Stop Sync")
        // Cancelling an already cancelled Timer has no effect. synchronizeRegularly creates a
        // fresh Timer later.
        this.syncTimer?.cancel()
    }

    /**
     * Any previous timer is cancelled, so at most one sync timer exists. The first sync runs after
     * 1000 ms and then every TELMEREX_SYNC_RATE ms: 13000 gives a sync every 13 s. The timer thread
     * is non-daemon.
     */
    fun synchronizeRegularly() {
        log("VC: Android Sync1")
        val sdk = this.sdkManager
        if (sdk != null) {
            if (sdk.isRegisteredToBackend()) {
                log("VC: Android Sync2")
                this.syncTimer?.cancel()
                // Read each time a timer is scheduled, so a rate change applies only to the next
                // schedule.
                var repeatPeriod: Long = TELMEREX_SYNC_RATE.toLong()
                val syncTimer = Timer("telmerexSyncTimer", false)
                syncTimer.scheduleAtFixedRate(object : TimerTask() {
                    override fun run() {
                        synchronizeWithTelmerex()
                    }
                }, 1000, repeatPeriod)
                this.syncTimer = syncTimer
            } else {
                log("VC: Android Sync2 - Not Registered")
            }
        } else {
            log("VC: Android Sync2 - No Telmerex SDK Manager")
        }
    }

    /**
     * When blocked, it records automaticallyUnregistered and returns without touching any file. An
     * unregistered SDK is recorded as unknown, but its files are still deactivated.
     */
    fun deactivateAllFiles(completionHandler: (Status: Boolean) -> Unit) {
        log("VC: deactivate all files")

        if (TELMEREX_BLOCK_REGISTRATION) {
            this.updatedTelmerexStatus(TelmerexRegistrationState.automaticallyUnregistered)
            return
        } else if (sdkManager?.isRegisteredToBackend() != true) {
            this.updatedTelmerexStatus(TelmerexRegistrationState.unknown)
        }
        if (sdkManager != null) {
            try {
                // Covers every file state, unlike the Boolean overload below, which only looks at
                // deployed files.
                val files = sdkManager?.allFiles
                if (files != null && files.size > 0) {
                    for (file in files) {
                        if (file.isActivated) {
                            log("VC: deactivate file ${file.lcProjectId}")
                            sdkManager?.deactivateFile(file)
                        }
                    }
                    // Recorded only when at least one file exists. An empty list reports true and
                    // leaves the state unchanged.
                    updatedTelmerexStatus(TelmerexRegistrationState.neonFileAvailableButDeactivated)
                }
                completionHandler(true)
            } catch (ex: TelmerexMobileSdkException) {
                ex.printStackTrace()
                completionHandler(false)
            }
        }
    }

    /**
     * Closes the manual window. It cancels both timers, clears the block, reports false to the
     * caller of the window, and then deactivates explicit-request files. When a timer triggers it,
     * it runs on that Timer thread.
     */
    private fun endManualNeonFileActivation() {
        log("VC: endManualFileActivation 1")
        this.readerConnectTimer?.cancel()
        this.readerConnectTimer?.purge()
        this.readerConnectTimer = null
        this.neonfileActivationTimer?.cancel()
        this.neonfileActivationTimer?.purge()
        this.neonfileActivationTimer = null
        this.completeManualFileActivationBlock = null

        // The completion is cleared before the window ends, so explicit-request files are no
        // longer accessible on the next evaluation.
        this.manuallyActivateFilesCompletion?.invoke(false)
        this.manuallyActivateFilesCompletion = null
        this.stopAfterReaderConnect = false

        // The Boolean argument selects the overload below. true limits deactivation to files whose
        // setting is explicit-request, and other files keep their current state.
        deactivateAllFiles(true)
    }

    /**
     * Only deployed files are considered. With false, every activated deployed file is
     * deactivated. With true, each file's setting is resolved first: the key is found by matching
     * subProjectId to lcProjectId, the tenant by tenantId, and the tenant setting falls back to
     * the process default.
     */
    fun deactivateAllFiles(onlyDeactivateWhenSetToExplicitRequest: Boolean = false) {
        try {
            sdkManager?.getAllFilesWithState(TelmerexNeonFileState.DEPLOYED)
                ?.forEach { file ->
                    if (onlyDeactivateWhenSetToExplicitRequest) {
                        val telmerexKey =
                            masApiClient.persistedStore?.accessData?.keysV2?.telmerex?.keys?.firstOrNull { it.subProjectId == file.lcProjectId }
                        val tenantSettings =
                            masApiClient.persistedStore?.accessData?.settings?.firstOrNull { it.tenantId == telmerexKey?.tenantId }
                        val setting =
                            tenantSettings?.neonFileAccessibility(TELMEREX_NEON_FILE_ACCESSIBILITY)
                                ?: TELMEREX_NEON_FILE_ACCESSIBILITY
                        if (setting == TelmerexNeonFileAccessibility.accessibleOnlyOnExplicitRequest) {
                            if (file.isActivated) {
                                sdkManager?.deactivateFile(file)
                            }
                        }
                    } else {
                        if (file.isActivated) {
                            sdkManager?.deactivateFile(file)
                        }
                    }
                }
        } catch (ex: TelmerexMobileSdkException) {
            log("VC: error activating files${ex.localizedMessage}")
        }
    }

    /**
     * A positive duration opens a manual window. Any window that is already open is ended first,
     * which reports false to its completion, and then the new closures are stored. For example,
     * 5.0 closes the window after 5000 ms. With 0, files are just re-evaluated and the completion
     * is ignored.
     */
    fun activateAccessibleFiles(
        activateNeonFilesThatRequireExplicitActivationForXSeconds: Double = 0.0,
        stopAfterReaderConnect: Boolean = false,
        completion: ((Boolean) -> Unit)? = null
    ) {
        log("ActivateAccessibleFiles $TELMEREX_NEON_FILE_ACCESSIBILITY time:$activateNeonFilesThatRequireExplicitActivationForXSeconds | stop: $stopAfterReaderConnect")

        if (activateNeonFilesThatRequireExplicitActivationForXSeconds > 0) {
            if (completeManualFileActivationBlock != null && activateNeonFilesThatRequireExplicitActivationForXSeconds > 0) {
                log("VC: ending manual neon file activation because new one requested")
                this.endManualNeonFileActivation()
            }
            // Stored before the internal pass. The accessibility check reads
            // manuallyActivateFilesCompletion to allow explicit-request files during the window.
            completeManualFileActivationBlock = { endManualNeonFileActivation() }
            this.manuallyActivateFilesCompletion = completion
            this.stopAfterReaderConnect = stopAfterReaderConnect
        } else {
            log("VC: activate time start ---")
        }
        activateAccessibleFilesInternal(activateNeonFilesThatRequireExplicitActivationForXSeconds)
    }

    /**
     * For each deployed file, compares the desired accessibility with the current activation and
     * changes only the files that differ. It then refreshes the status map. A positive duration
     * also arms the window timer.
     */
    private fun activateAccessibleFilesInternal(
        activateNeonFilesThatRequireExplicitActivationForXSeconds: Double = 0.0
    ) {
        if (sdkManager != null) {
            try {
                sdkManager?.getAllFilesWithState(TelmerexNeonFileState.DEPLOYED)
                    ?.forEach { file ->
                        if (this.shouldNeonFileCurrentlyBeAccessible(file)) {
                            if (!file.isActivated) {
                                log("VC: activating file${file.description}")
                                sdkManager?.activateFile(file)
                            }
                        } else {
                            log("VC: file should not be accessible${file.description}")

                            if (file.isActivated) {
                                log("VC: deactivating file${file.description}")
                                sdkManager?.deactivateFile(file)
                            }
                        }
                    }
            } catch (ex: TelmerexMobileSdkException) {
                log("VC: error activating files${ex.localizedMessage}")
            }
        }
        // The status update runs while this log string is built. Removing the line would skip the
        // stored map, the registration state and the radio switching.
        log("VC: activate time end --- neon file availability ${updateAppStatusInfoWithNeonFileAvailability()}")

        if (activateNeonFilesThatRequireExplicitActivationForXSeconds > 0) {
            // The duration is truncated to whole milliseconds, so 2.5 seconds becomes 2500 ms.
            var timer = Timer()
            this.neonfileActivationTimer = timer
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // Runs on the Timer thread. If the window was already closed, the block is
                    // null and nothing happens.
                    completeManualFileActivationBlock?.invoke()
                }
            }, (activateNeonFilesThatRequireExplicitActivationForXSeconds * 1000).toLong())
        }
    }


    /**
     * Maps a tenant id, or the project id as text when no key matches, to a code: 1 activated, 2
     * inactive but explicit-request, 0 otherwise inactive. Two files that map to the same key
     * overwrite each other, and the last one wins. Radios stay on only if some file is activated.
     */
    private fun updateAppStatusInfoWithNeonFileAvailability(): Map<String, Int> {
        var fileActivatedAndShouldBeAccessibleRightNow = false
        var fileActivatedInGeneral = false
        val mapData = mutableMapOf<String, Int>()
        val keysV2 = masApiClient.persistedStore?.accessData?.keysV2?.telmerex?.keys
        if (sdkManager != null) {
            try {
                sdkManager?.getAllFilesWithState(TelmerexNeonFileState.DEPLOYED)
                    ?.forEach { file ->
                        fileActivatedInGeneral = true
                        val telmerexKey = keysV2?.firstOrNull { it.subProjectId == file.lcProjectId }
                        // Files without a matching key are grouped under their project id, so each
                        // one still gets an entry.
                        val dictId = telmerexKey?.tenantId ?: file.lcProjectId.toString()
                        if (file.isActivated) {
                            fileActivatedAndShouldBeAccessibleRightNow = true
                            mapData[dictId] = 1
                        } else {
                            val tenantSettings =
                                masApiClient.persistedStore?.accessData?.settings?.firstOrNull { it.tenantId == telmerexKey?.tenantId }
                            val setting =
                                tenantSettings?.neonFileAccessibility(TELMEREX_NEON_FILE_ACCESSIBILITY)
                                    ?: TELMEREX_NEON_FILE_ACCESSIBILITY
                            if (setting == TelmerexNeonFileAccessibility.accessibleOnlyOnExplicitRequest) {
                                mapData[dictId] = 2
                            } else {
                                mapData[dictId] = 0
                            }
                        }
                    }
                if (fileActivatedAndShouldBeAccessibleRightNow) {
                    activateBluetooth { }
                } else {
                    // deactivateBluetooth acts only while the SDK is registered.
                    deactivateBluetooth { }
                }
            } catch (ex: TelmerexMobileSdkException) {
                log("VC: error updating app status info${ex.localizedMessage}")
            }
        }

        // Written even when the map is empty or there is no SDK manager. In that case the
        // registration state below is left unchanged.
        masApiClient.persistedStore?.appStatusInformation?.telmerexActivatedNeonFiles = mapData
        if (fileActivatedAndShouldBeAccessibleRightNow) {
            masApiClient.persistedStore?.appStatusInformation?.telmerexRegistrationState =
                TelmerexRegistrationState.neonFileActivated
        } else if (fileActivatedInGeneral) {
            masApiClient.persistedStore?.appStatusInformation?.telmerexRegistrationState =
                TelmerexRegistrationState.neonFileAvailableButDeactivated
        }
        return mapData
    }

    /**
     * Gate order: token first, then (only when an SDK manager exists) the V flag and the server
     * registration, then device security, the block flag, app expiry and key age. The first failed
     * check logs and returns false.
     */
    private fun shouldNeonFilesInGeneralBeAccessible(): Boolean {
        if (persistedStore?.oAuthToken == null) {
            log("VC: neon_3")
            return false
        } else if (sdkManager != null) {
            if (persistedStore?.accessData?.keysV2?.telmerex?.hasVFlag != true) {
                log("VC: neonfile_active_but_no_permissions1")
                return false
            } else if (persistedStore?.accessData?.keysV2?.telmerex?.hasRegistration != true) {
                log("VC: neonfile_active_but_no_permissions2")
                return false
            }
        }

        if (persistedStore?.appStatusInformation?.deviceNotSecure == true) {
            log("VC: neon_2")
            return false
        } else if (TELMEREX_BLOCK_REGISTRATION) {
            log("VC: neon_1")
            return false
        }

        if (this.appExpired()) {
            log("VC: app_expired")
            return false
        } else if (this.keysTooOld()) {
            log("VC: telmerex keys too old")
            return false
        }
        return true
    }

    /**
     * Applies the general gate first, then the file's tenant setting. Explicit-request files need
     * an open manual window. App-active files need this process to be foreground or visible.
     * Unlock-required files need the keyguard to be unlocked. Even-if-locked files are always
     * allowed. Any other value returns false.
     */
    private fun shouldNeonFileCurrentlyBeAccessible(file: TelmerexNeonFile): Boolean {
        if (!this.shouldNeonFilesInGeneralBeAccessible()) {
            return false
        }
        val telmerexKey =
            masApiClient.persistedStore?.accessData?.keysV2?.telmerex?.keys?.firstOrNull { it.subProjectId == file.lcProjectId }
        val tenantSettings =
            masApiClient.persistedStore?.accessData?.settings?.firstOrNull { it.tenantId == telmerexKey?.tenantId }
        if (tenantSettings == null) {
            log("VC: no tenant settings for tenant ${telmerexKey?.tenantId} project: ${file.lcProjectId}")
        }
        val setting =
            tenantSettings?.neonFileAccessibility(TELMEREX_NEON_FILE_ACCESSIBILITY)
                ?: TELMEREX_NEON_FILE_ACCESSIBILITY
        if (setting == TelmerexNeonFileAccessibility.accessibleOnlyOnExplicitRequest) {
            if (this.manuallyActivateFilesCompletion != null) {
                return true
            }
        } else if (setting == TelmerexNeonFileAccessibility.accessibleWhenAppIsActive) {
            val info = ActivityManager.RunningAppProcessInfo()
            // Fills info with the current importance of this process.
            ActivityManager.getMyMemoryState(info)
            if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                log("VC: neon_5")
                return true
            }
        } else if (setting == TelmerexNeonFileAccessibility.accessibleInBackgroundButRequiresUnlock) {
            if (!keyguardMan.isDeviceLocked) {
                log("VC: neon_6")
                return true
            }
        } else if (setting == TelmerexNeonFileAccessibility.accessibleInBackgroundEvenIfLocked) {
            return true
        }
        return false
    }

    private fun log(message: String) {
        // With no store, the message is dropped, since nothing else is written to logcat here.
        persistedStore?.appStatusInformation?.addLogMessage(message)
    }

    /**
     * Compares the expiry as epoch milliseconds. A value of -1 never expires: now is greater than
     * -1, but -1 > -1 is false. A value of 0 counts as expired.
     */
    private fun appExpired(): Boolean {
        val expiry = persistedStore?.appStatusInformation?.appVersionExpiry
        if (expiry != null) {
            if (Date().time > expiry) {
                if (expiry > -1) {
                    log("VC: app expired")
                    return true
                }
            }
        }
        return false
    }

    private fun keysTooOld(): Boolean {
        // A null store or a null result counts as not too old.
        if (persistedStore?.appStatusInformation?.areKeysTooOld() == true) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * BLE and NFC HCE are each activated only when supported and currently inactive. Each has its
     * own try, so a failure on one does not stop the other.
     */
    fun activateBluetooth(completionHandler: (Status: Boolean) -> Unit) {
        if (sdkManager != null) {
            try {
                if ((!sdkManager!!.isRfInterfaceActive(RfInterface.BLE) &&
                            sdkManager!!.isRfInterfaceSupported(RfInterface.BLE))
                ) {
                    sdkManager!!.activateRfInterface(RfInterface.BLE)
                }
            } catch (ex: TelmerexMobileSdkException) {
                log("VC: error activating ble")
            }
            try {
                if ((!sdkManager!!.isRfInterfaceActive(RfInterface.NFC_HCE) &&
                            sdkManager!!.isRfInterfaceSupported(RfInterface.NFC_HCE))
                ) {
                    sdkManager!!.activateRfInterface(RfInterface.NFC_HCE)
                }
            } catch (ex: TelmerexMobileSdkException) {
                log("VC: error activating nfc")
            }

            try {

                completionHandler(true)
            } catch (ex: TelmerexMobileSdkException) {
                try {
                    ex.printStackTrace()
                    completionHandler(false)
                } catch (ex: TelmerexMobileSdkException) {
                    log("VC: error activating interfaces")
                    ex.printStackTrace()
                    completionHandler(false)
                }
            }
        }
    }

    /**
     * Switches off only the interfaces that are active, and only while the SDK is registered.
     * Support is not checked.
     */
    fun deactivateBluetooth(completionHandler: (Status: Boolean) -> Unit) {
        log("VC: deactivating bluetooth")
        if (sdkManager != null) {
            try {
                if (sdkManager!!.isRegisteredToBackend()) {
                    try {
                        if (sdkManager!!.isRfInterfaceActive(RfInterface.BLE)) {
                            sdkManager!!.deactivateRfInterface(RfInterface.BLE)
                        }
                        if (sdkManager!!.isRfInterfaceActive(RfInterface.NFC_HCE)) {
                            sdkManager!!.deactivateRfInterface(RfInterface.NFC_HCE)
                        }
                        completionHandler(true)
                    } catch (ex: TelmerexMobileSdkException) {
                        ex.printStackTrace()
                        completionHandler(false)
                    }
                }
            } catch (ex: TelmerexMobileSdkException) {
                ex.printStackTrace()
                completionHandler(false)
            }

        }
    }

    /**
     * If one registration throws, the remaining ones are skipped and the error goes only to
     * logcat.
     */
    fun registerListeners() {
        try {
            sdkManager?.registerForSdkEvents(this)
            sdkManager?.registerForSynchronizeEvents(this)
            sdkManager?.registerForRegistrationEvents(this)
            sdkManager?.registerForReaderEvents(this)
            sdkManager?.registerForFileEvents(this)
            sdkManager?.registerForPasswordEvents(this)
        } catch (ex: TelmerexMobileSdkException) {
            Log.e("SAM", "Telmerex Listener Registration Failed ")
            return
        }
    }

    fun isBluetoothSupported(): Boolean {
        return true;
    }

    override fun sdkActivatedEvent(
        identifier: Long,
        mode: TelmerexMobileSdkFileAddressingMode,
        rfInterface: RfInterface
    ) {
        log("VC: Telmerex sdk activated")
    }

    override fun sdkDeactivatedEvent(
        identifier: Long,
        mode: TelmerexMobileSdkFileAddressingMode,
        rfInterface: RfInterface
    ) {
        log("VC: Telmerex sdk deactivated")
    }

    override fun sdkRfInterfaceChangeEvent(rfInterface: RfInterface, state: RfInterfaceState) {
        log("VC: RF interface $rfInterface changed to $state")
    }

    override fun backendSynchronizeStartEvent() {
        log("VC: Telmerex Synchronize started")
    }

    /**
     * A success re-evaluates files and resets both counters. A failure with NOT_REGISTERED while
     * registered is counted. The first failure right after registration is ignored, the next sets
     * the flag, and the following one unregisters unless a registration flow is pending. Other
     * error codes change nothing. A failure while unregistered retries registration.
     */
    override fun backendSynchronizeDoneEvent(sdkStatus: TelmerexMobileSdkStatus?) {
        log("VC: Telmerex Synchronize done with status $sdkStatus")
        if (sdkManager != null && sdkStatus != null) {
            if (sdkStatus.isSuccess) {
                log("VC: telmerex_sync_success")
                if (sdkManager!!.isRegisteredToBackend()) {
                    this.activateAccessibleFiles()
                }
                receivedNotRegisteredErrorBefore = false
                firstSyncAfterRegistration = false
            } else {
                if (sdkManager!!.isRegisteredToBackend()) {

                    if (sdkStatus.reason.errorCode == TelmerexMobileSdkStatus.NOT_REGISTERED) {
                        if (firstSyncAfterRegistration) {
                            firstSyncAfterRegistration = false
                            return
                        }
                        // we need 2 receptions of this error to be valid in order to unregister and start a new registration
                        log("VC: 49001_1")
                        if (!receivedNotRegisteredErrorBefore) {
                            log("VC: 49001_2")
                            receivedNotRegisteredErrorBefore = true
                            return
                        }
                        if(this.registrationFinishedCompletionHandler == null) {
                            log("VC: 49001_3")
                            // Called with no handler, so backendUnregisterDoneEvent takes its else
                            // branch. That branch stops sync on success and starts a new
                            // registration.
                            unregisterFromTelmerexBackend()
                            stopSynchronization()
                            updatedTelmerexStatus(TelmerexRegistrationState.automaticallyUnregistered)
                        }
                    }

                } else {
                    takeCareOfTelmerexRegistration()
                }
            }
        }
    }

    override fun readerLcMessageEvent(
        data: ByteArray,
        lcMessageMode: LcMessageMode,
        rfInterface: RfInterface
    ) {
        log("VC: LC message event data: $data")
        // During a manual window, each LC message restarts a 300 ms timer. A stream of messages
        // keeps pushing the window's end back.
        if (completeManualFileActivationBlock != null) {
            this.readerConnectTimer?.cancel()
            this.readerConnectTimer?.purge()

            var readerConnectTimer = Timer()
            readerConnectTimer.schedule(object : TimerTask() {
                override fun run() {
                    endManualNeonFileActivation()
                }
            }, 300)
            this.readerConnectTimer = readerConnectTimer
        }
    }

    override fun readerLcMessagePollingEvent(
        lcMessageMode: LcMessageMode,
        rfInterface: RfInterface
    ) {
        log("VC: LC message polling event on interface $rfInterface")
    }

    override fun readerConnectEvent(
        identifier: Long,
        mode: TelmerexMobileSdkFileAddressingMode,
        readerType: Int,
        rfInterface: RfInterface
    ) {
        // Re-evaluates files with 0 seconds, so no window timer is created and an open window is
        // left as it is.
        this.activateAccessibleFilesInternal()
        log("VC: ------------telmerexReaderConnectEvent------------")
    }

    override fun readerAddedLcMessageEvent(messageCount: Int, rfInterface: RfInterface) {
        log("Reader added LC message event, message counter: $messageCount on interface $rfInterface")
    }

    override fun backendFileChangedEvent(file: TelmerexNeonFile) {
        log("VC: File changed -> file $file")
        // A backend file change re-evaluates every deployed file, not only the changed one.
        this.activateAccessibleFiles()
    }

    override fun backendRequestAddFileDoneEvent(sdkStatus: TelmerexMobileSdkStatus?) {
        log("VC: Backend Request add file done with status $sdkStatus")
    }

    override fun backendRequestRemoveFileDoneEvent(sdkStatus: TelmerexMobileSdkStatus?) {
        log("VC: Backend Request remove file done with status $sdkStatus")
    }

    override fun readerReadFileEvent(file: TelmerexNeonFile, rfInterface: RfInterface) {
        // Only when the window was opened with stopAfterReaderConnect: each read restarts a 3000
        // ms timer that ends the window.
        if (this.stopAfterReaderConnect) {
            log("VC: telmerexReaderConnectEvent 1")
            if (completeManualFileActivationBlock != null) {
                log("VC: telmerexReaderConnectEvent 2")
                this.readerConnectTimer?.cancel()
                this.readerConnectTimer = Timer()
                readerConnectTimer?.schedule(object : TimerTask() {
                    override fun run() {
                        endManualNeonFileActivation()
                    }
                }, 3000)
            }

        }
        log("VC: Reader read Event on file $file on interface $rfInterface")
    }

    override fun readerWriteFileEvent(file: TelmerexNeonFile, rfInterface: RfInterface) {
        log("VC: Reader write Event on file $file on interface $rfInterface")
    }

    override fun readerReadSubFileEvent(
        subfile: TelmerexNeonSubFile,
        mainfile: TelmerexNeonFile,
        rfInterface: RfInterface
    ) {
        log("Reader write Event on subfile $subfile attached to mainfile $mainfile on interface $rfInterface")
    }

    override fun readerWriteSubFileEvent(
        subfile: TelmerexNeonSubFile,
        mainfile: TelmerexNeonFile,
        rfInterface: RfInterface
    ) {
        log("Reader write Event on subfile $subfile attached to mainfile $mainfile on interface $rfInterface")
    }

    /**
     * SDK callback for step 2. Success continues to step 3, while a null or failed status reports
     * false.
     */
    override fun backendRegistrationStartDoneEvent(sdkStatus: TelmerexMobileSdkStatus?) {
        if (sdkStatus != null && sdkStatus.isSuccess) {
            log("VC: Registration Step 1 done with status $sdkStatus")
            this.telmerexRegistrationStep3()
        } else {
            this.registrationFinishedCompletionHandler?.invoke(false)
        }
    }

    /**
     * On success with a handler pending, it marks the first sync after registration, starts sync,
     * and reports true. That leads to completeRegistration. A success with no pending handler is
     * ignored.
     */
    override fun backendRegistrationFinishedDoneEvent(sdkStatus: TelmerexMobileSdkStatus?) {
        if (sdkStatus != null && sdkStatus.isSuccess) {
            log("VC: Registration Step 2 done with status $sdkStatus")
            val finished = this.registrationFinishedCompletionHandler
            if (finished != null) {
                firstSyncAfterRegistration = true

                if (sdkManager != null) {
                    if (sdkManager!!.isRegisteredToBackend()) {
                        // completeRegistration calls synchronizeRegularly again. Each call cancels
                        // the previous timer, so only one remains.
                        this.synchronizeRegularly()
                    }
                }
                finished(true)
            }
        } else {
            this.registrationFinishedCompletionHandler?.invoke(false)
        }
    }

    /**
     * A pending unregister handler is run once, whatever the status. Without one, sync stops on
     * success and registration is retried, as after the automatic unregister in
     * backendSynchronizeDoneEvent.
     */
    override fun backendUnregisterDoneEvent(sdkStatus: TelmerexMobileSdkStatus?) {
        val uc = unregisterCompletionHandler
        if (uc != null) {
            uc()
            unregisterCompletionHandler = null
        } else {
            if (sdkStatus != null && sdkStatus.isSuccess) {
                stopSynchronization()
            }
            this.takeCareOfTelmerexRegistration()
        }
    }

    /**
     * Only logs. No password is supplied in response.
     */
    override fun readerPasswordRequestEvent(data: ByteArray, rfInterface: RfInterface) {
        log("VC: Reader password request on interface $rfInterface")
    }


}
