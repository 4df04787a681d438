/*
 * Connects a Capacitor web layer to the object returned by SAM.shared(context). Each @PluginMethod
 * reads its arguments from the PluginCall, passes them to SAM or its samInternal member, and
 * resolves or rejects the call, often inside an asynchronous callback. configureSDK has to run
 * first, because it attaches the LiveData observers that turn native state changes into window
 * events for the web page. Results and events are serialized to JSON with kotlinx.serialization
 * and wrapped in JSObject. The only mutable state this class keeps is the debounce timer for app
 * status events.
 */
package com.siemens.samcapacitor

import android.util.Log
import androidx.lifecycle.Observer
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.PluginResult
import com.getcapacitor.annotation.CapacitorPlugin
import com.siemens.samframework.SAM
import com.siemens.samframework.helpers.Failure
import com.siemens.samframework.helpers.Result
import com.siemens.samframework.helpers.Success
import com.siemens.samframework.lockhandler.LockOperation
import com.siemens.samframework.lockhandler.LockOperationError
import com.siemens.samframework.lockhandler.LockOperationResult
import com.siemens.samframework.lockhandler.logic.danalock.commissioning.models.DanalockDiscoveriesResult
import com.siemens.samframework.lockhandler.logic.danalock.commissioning.models.DanalockFirmwareInfo
import com.siemens.samframework.lockhandler.logic.danalock.commissioning.models.DanalockSettings
import com.siemens.samframework.model.identitymanagement.IdentitiesWithPictureResponse
import com.siemens.samframework.model.mas.Door
import com.siemens.samframework.model.mas.LockVendor
import com.siemens.samframework.model.mas.PersonalKeyV2
import com.siemens.samframework.model.sdk.DanalockState
import com.siemens.samframework.model.sdk.DeviceInformation
import com.siemens.samframework.model.sdk.TelmerexNeonFileAccessibility
import com.siemens.samframework.model.sdk.LockState
import com.siemens.samframework.model.sdk.OAuthToken
import com.siemens.samframework.store.storeobjects.AccessData
import com.siemens.samframework.store.storeobjects.AppStatusInformation
import java.text.SimpleDateFormat
import java.util.Timer
import kotlin.concurrent.timer
import kotlinx.serialization.json.Json
import org.json.JSONObject

@CapacitorPlugin
class SAMCapacitor: Plugin() {

  /**
   * Holds the pending debounce timer for app status events, or null when none is pending. The
   * status observer replaces it and sendAppStatusInfo clears it.
   */
  private  var debounceStatusInfoTimer: Timer? = null

  /**
   * Fires only for a non-null username.
   */
  val userChangedObserver: Observer<String?> = Observer { username ->
    if (username != null) {
      // JSONObject.quote escapes the name into a JSON string literal, so a quote or backslash in
      // it cannot break the payload. For example, the name ab"c is sent as {"username":"ab\"c"}.
      this.bridge.triggerWindowJSEvent(
        "SAMNativeUserChangedAfterLogin",
        "{\"username\":${JSONObject.quote(username)}}"
      )
    }
  }

  /**
   * Null values from the LiveData are dropped, so JS never receives an empty store event.
   */
  val backendDataStorageObserver: Observer<AccessData?> = Observer { data ->
    if (data != null) {
      // The serialized AccessData becomes the whole event payload, without an extra wrapper.
      val jsonString = Json { ignoreUnknownKeys = true }.encodeToString(AccessData.serializer(), data)
      this.bridge.triggerWindowJSEvent("SAMNativeStoreStateChanged", jsonString)
    }
  }

  /**
   * Each update cancels the pending timer and starts a new one, so only the last of a burst is
   * sent. For example, updates at 0 ms and 100 ms send only the second one, at about 400 ms.
   */
  val appStatusInformationObserver: Observer<AppStatusInformation> = Observer { newState ->
    // debounce frequent status info updates
    this.debounceStatusInfoTimer?.cancel()
    // The timer is non-daemon, waits 300 ms and then repeats every 1000 ms. sendAppStatusInfo
    // cancels it on its first run, so it fires only once. The timer thread runs the task, not the
    // main thread.
    val debounceTimer = timer("appStatusDebounceTimer", false, 300, 1000) { sendAppStatusInfo(newState) }
    this.debounceStatusInfoTimer = debounceTimer
  }

  /**
   * Sends the latest lock state to JS unchanged. Null states are skipped.
   */
  val lockStateObserver: Observer<LockState?> = Observer { lockState ->
    if (lockState != null) {
      val jsonString = Json { ignoreUnknownKeys = true }.encodeToString(LockState.serializer(), lockState)
      this.bridge.triggerWindowJSEvent("SAMNativeLockStateChanged", jsonString)
    }
  }

  val danalockStateObserver: Observer<DanalockState?> = Observer { danalockState ->
    if (danalockState != null) {
      // Unlike the other state events, this payload is nested under a danalockState key, giving
      // {"danalockState":{...}}.
      val jsonString = Json { ignoreUnknownKeys = true }.encodeToString(DanalockState.serializer(), danalockState)
      this.bridge.triggerWindowJSEvent(
        "SAMNativeDanalockStateChanged",
        "{\"danalockState\":${jsonString}}"
      )
    }
  }

  /**
   * Runs on the debounce timer's thread. It is also public, so it can be called directly.
   */
  fun sendAppStatusInfo(appStatusInfo: AppStatusInformation) {
    val jsonString = Json { ignoreUnknownKeys = true }.encodeToString(AppStatusInformation.serializer(), appStatusInfo)
    this.bridge.triggerWindowJSEvent("SAMNativeAppStatusInfoChanged", jsonString)

    // Cancelling and clearing the field stops the periodic timer from sending the same status
    // again every second. It also leaves the next observer update starting from a clean state.
    debounceStatusInfoTimer?.cancel()
    debounceStatusInfoTimer = null
  }

  /**
   * Entry point that must run before the other methods. It configures SAM with the app context and
   * then attaches the observers and lifecycle callbacks.
   */
  @PluginMethod
  fun configureSDK(call: PluginCall?) {
    SAM.configureSDK(context)
    this.initializeSDK()
    call?.resolve()
  }

  /**
   * Wires SAM's LiveData streams to the observer fields. LiveData.observeForever must be called on
   * the main thread, which is why the registration is posted with runOnUiThread.
   */
  private fun initializeSDK() {
    Log.d("SAM", "initialize sdk")
    this.activity.runOnUiThread {
      // Passing the same observer instance again to the same LiveData does not add a second
      // subscription, so a repeated configureSDK does not duplicate these events.
      SAM.shared(context).currentAccessData().observeForever(this.backendDataStorageObserver)
      SAM.shared(context).latestLockState().observeForever(this.lockStateObserver)
      SAM.shared(context).currentDanalockState().observeForever(this.danalockStateObserver)
      SAM.shared(context).currentAppStatusInformation().observeForever(this.appStatusInformationObserver)
      SAM.shared(context).userChangedState().observeForever(this.userChangedObserver)
      // restoreState is called only after all five observers are attached, inside the same
      // main-thread block.
      SAM.shared(context).restoreState()
    }

    // The shared SAM instance is registered as the application's ActivityLifecycleCallbacks, so it
    // receives activity lifecycle events from then on.
    this.activity.application.registerActivityLifecycleCallbacks(SAM.shared(this.context))
  }

  @PluginMethod
  fun setTelmerexNeonFileAccessibilityMode(call: PluginCall?) {
    // A missing mode is rejected in the else branch. An unknown mode is rejected by the valueOf
    // catch below.
    val modeValueString: String? = call?.getString("mode")

    if (modeValueString != null) {
      // The mode string must equal a TelmerexNeonFileAccessibility constant name exactly. Any other
      // value is refused.
      val accessibilityMode = try { TelmerexNeonFileAccessibility.valueOf(modeValueString) } catch (e: IllegalArgumentException) { call?.reject("unknown telmerex neon file accessibility mode"); return }

      SAM.shared(this.context).setTelmerexNeonFileAccessibilityMode(accessibilityMode)
      call?.resolve()
    } else {
      call?.reject("no telmerex neon file accessibility mode provided")
    }
  }

  @PluginMethod
  fun manuallyActivateAllAccessibleNeonFiles(call: PluginCall?) {
    // activationTime is read as a Double. The call resolves only when SAM's completion callback
    // runs, and a missing value is rejected.
    val activationTime = call?.getDouble("activationTime")

    if (activationTime != null) {
      SAM.shared(this.context).manuallyActivateAllAccessibleNeonFiles(activationTime, true) {
        call?.resolve()
      }
    } else {
      call?.reject("no activation time given")
    }
  }

  @PluginMethod
  fun getDeviceInformation(call: PluginCall?) {
    val deviceInformation = SAM.shared(context).deviceInformation()
    // encodeDefaults = true adds properties that still hold their default values. Without it
    // kotlinx.serialization leaves them out and JS would not see those fields.
    val jsonString = Json { ignoreUnknownKeys = true; encodeDefaults = true }.encodeToString(DeviceInformation.serializer(), deviceInformation)

    // The JSON text is parsed back into a JSObject so that JS receives it as an object under
    // result, not as a string.
    val jsResult = JSObject(jsonString)
    val response = JSObject()
    response.put("result", jsResult)

    call?.resolve(response)
  }

  @PluginMethod
  fun checkAndRequestNecessaryPermissions(call: PluginCall?) {
    // The permission request starts on the main thread. The result is posted back to it, because
    // the callback's thread is not fixed by this code.
    this.activity.runOnUiThread {
      SAM.shared(context).checkAndRequestNecessaryPermissions { granted ->
        this.activity.runOnUiThread {
          val response = JSObject()
          // result holds the granted value passed to the callback.
          response.put("result", granted)
          call?.resolve(response)
        }
      }
    }
  }

  @PluginMethod
  fun resetTelmerexRegistration(call: PluginCall) {
    SAM.shared(context).resetTelmerexRegistration()
    call.resolve()
  }

  @PluginMethod
  fun isBluetoothEnabled(call: PluginCall) {
    val response = JSObject()
    // The answer is returned under result, the same wrapper used by isDeviceSecure and isLoggedIn.
    response.put("result", SAM.shared(context).isBluetoothEnabled())
    call.resolve(response)
  }

  @PluginMethod
  fun startDanalockScanning(call: PluginCall) {
    SAM.shared(context).startDanalockScanning()
    call.resolve()
  }

  @PluginMethod
  fun logout(call: PluginCall) {
    SAM.shared(context).logout()
    call.resolve()
  }

  @PluginMethod
  fun isDeviceSecure(call: PluginCall) {
    val response = JSObject();
    response.put("result", SAM.shared(this.context).isDeviceSecure())

    call.resolve(response)
  }

  @PluginMethod
  fun echo(call: PluginCall) {
    val value = call.getString("value")
    val ret = JSObject()

    // Puts the string from echoTest directly after the input. A missing value is interpolated as
    // the text null.
    ret.put("value", "$value${SAM.shared(this.context).echoTest()}")
    Log.d("SAM-CAPACITOR", "echo called: $value")

    call.resolve(ret)
  }

  @PluginMethod
  fun logMessage(call: PluginCall) {
    val message = call.getString("logMessage")

    // A missing logMessage argument is passed on as null.
    SAM.shared(this.context).logMessage(message)
    call.resolve()
  }

  @PluginMethod
  fun configureWithOAuthTokenInfo(call: PluginCall?) {

    val token = call?.getString("token")
    val refreshToken = call?.getString("refreshToken")
    // A missing consumer ID or secret becomes an empty string, while the other fields stay null.
    val consumerId = call?.getString("consumerID") ?: ""
    val consumerSecret = call?.getString("consumerSecret") ?: ""
    val email = call?.getString("username")
    val expiryDateString = call?.getString("expiry")
    val parsedExpiryDate = expiryDateString?.let {
      try {
        // The expiry must have the form date, 'T', time with milliseconds and a numeric zone
        // offset. SimpleDateFormat uses the device's default locale here.
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(it)
      } catch (e: Exception) {
        // An expiry that is missing or cannot be parsed gives a null date, and the token is still
        // accepted.
        null
      }
    }
    val refreshUrl = call?.getString("refreshURL")

    val oAuthToken = OAuthToken(token, refreshToken, parsedExpiryDate, consumerId, consumerSecret, refreshUrl, email)

    // Only the access token is required. The refresh token, expiry and URL may be null.
    if(oAuthToken.token != null) {
      SAM.shared(this.context).useOAuthToken(oAuthToken)
      call?.resolve()
    }
    else{
      call?.reject("not enough oauth token data provided")
    }
  }

  @PluginMethod
  fun loadProfilePictures(call: PluginCall?) {
    SAM.shared(context).loadProfilePictures {
      // When the callback has a value, the call resolves on the main thread with the serialized
      // identities as the top-level object, without a result wrapper. A null value resolves with
      // an empty object.
      when(it) {
        is Success -> {
          if (it.value != null) {
            val jsonString = Json { ignoreUnknownKeys = true }.encodeToString(IdentitiesWithPictureResponse.serializer(), it.value!!)
            val jsResult = JSObject(jsonString)

            this.activity.runOnUiThread {
              call?.resolve(jsResult)
            }
          }
          else {
            call?.resolve(JSObject())
          }
        }
        is Failure -> {
          // The failure is rejected with its localizedDescription only.
          call?.reject(it.reason.localizedDescription)
        }
      }
    }
  }

  @PluginMethod
  fun isLoggedIn(call: PluginCall?) {
    // Login status here means only that hasValidOAuthToken returns true.
    val isLoggedIn = SAM.shared(this.context).hasValidOAuthToken()

    val response = JSObject();
    response.put("result", isLoggedIn)

    call?.resolve(response)
  }

  @PluginMethod
  fun resetEverything(call: PluginCall?) {
    SAM.shared(this.context).resetEverything()
    call?.resolve()
  }

  @PluginMethod
  fun synchronizeData(call: PluginCall?) {
    // A null sync result is turned into the fixed message sync error. A non-null result is
    // returned as an object under result.
    SAM.shared(context).synchronizeData {
      if (it != null) {
        val response = JSObject()
        val jsonString = Json { ignoreUnknownKeys = true }.encodeToString(AccessData.serializer(), it)

        if (jsonString.isNotEmpty()) {
          val jsResult = JSObject(jsonString)

          response.put("result", jsResult)
        }
        else {
          response.put("result", JSObject("{}"))
        }

        this.activity.runOnUiThread {
          call?.resolve(response)
        }
      }
      else {
        call?.reject("sync error")
      }
    }
  }

  @PluginMethod
  fun requestCurrentState(call: PluginCall?) {
    // Everything runs on the main thread so that the two LiveData values are read there.
    this.activity.runOnUiThread {
      val json = Json { ignoreUnknownKeys = true }
      val isDeviceSecure = SAM.shared(this.context).isDeviceSecure()
      val isBluetoothEnabled = SAM.shared(this.context).isBluetoothEnabled()
      // value gives the latest snapshot of each LiveData, or null if nothing has been published
      // yet.
      val storeState = SAM.shared(this.context).currentAccessData().value
      val appStatusInfo = SAM.shared(this.context).currentAppStatusInformation().value

      if (storeState != null) {
        val storeJsonString = json.encodeToString(AccessData.serializer(), storeState)
        // The current store state is sent again as an event, so JS can refresh without waiting for
        // the next change.
        this.bridge.triggerWindowJSEvent("SAMNativeStoreStateChanged", storeJsonString)
      }

      if (appStatusInfo != null) {
        val appStatusInfoJsonString = json.encodeToString(AppStatusInformation.serializer(), appStatusInfo)
        this.bridge.triggerWindowJSEvent("SAMNativeAppStatusInfoChanged", appStatusInfoJsonString)

        val response = JSObject()
        // Unlike other methods, result here holds the status as a JSON string, not a parsed
        // object. The call resolves empty when no status exists yet.
        response.put("result", appStatusInfoJsonString)

        call?.resolve(response)
      } else {
        call?.resolve()
      }
    }
  }

  @PluginMethod
  fun toggleNearestDoor(call: PluginCall?) {
    SAM.shared(this.context).toggleNearestDoor {
      // The callback result goes straight to handleLockResult, on whatever thread SAM uses for the
      // callback.
      this.handleLockResult(call, it)
    }
  }

  @PluginMethod
  fun performLockOperation(call: PluginCall?) {
    // Any exception thrown before the SDK call is turned into a rejection containing the exception
    // text. This covers an unknown operation name and door or key JSON that cannot be decoded.
    try {
      val operationValue = call?.getString("lockOperation")
      val vendor = call?.getInt("lockVendor")

      if (call != null && operationValue != null && vendor != null) {
        // lockVendor is read as an integer and mapped by LockVendor.from.
        val mappedVendor = LockVendor.from(vendor)

        // valueOf is case-sensitive, so the operation string must match an enum constant exactly.
        val operation = LockOperation.valueOf(operationValue)
        val options = call.getObject("options")
        val mappedOptions = mutableMapOf<String, Any>()

        // Copies each option key and value into a plain map. The values keep the types the JSON
        // parser produced.
        val optionsKeysIterator = options.keys()
        while (optionsKeysIterator.hasNext()) {
          val key = optionsKeysIterator.next()
          val value = options.get(key)

          mappedOptions[key] = value
        }
        val json = Json { ignoreUnknownKeys = true }

        val virtualCardKeyObject = call.getObject("virtualCardKey")
        var virtualCardKey: PersonalKeyV2? = null

        // A missing or empty virtualCardKey object is treated as no key, so {} gives null rather
        // than a decode error.
        if (virtualCardKeyObject != null && virtualCardKeyObject.keys().hasNext()) {
          val virtualCardKeyJsonString = virtualCardKeyObject.toString()
          virtualCardKey = json.decodeFromString(PersonalKeyV2.serializer(), virtualCardKeyJsonString)
        }

        var door: Door? = null

        val doorObject = call.getObject("door")

        // The door gets the same rule: an empty object means no door.
        if (doorObject != null && doorObject.keys().hasNext()) {
          val doorJsonString = doorObject.toString()
          door = json.decodeFromString(Door.serializer(), doorJsonString)
        }

        SAM.shared(this.context).performLockOperation(operation, mappedVendor, door, virtualCardKey, mappedOptions) {
          // The lock result is posted to the main thread before the call is settled.
          this.activity.runOnUiThread {
            this.handleLockResult(call, it)
          }
        }
      } else {
        call?.reject("no lock operation or lock vendor provided")
      }
    }
    catch (e: Exception) {
      call?.reject("exception ${e}")
    }
  }

  /**
   * A success resolves with the serialized LockOperationResult. A failure sends the whole
   * serialized LockOperationError back to JS.
   */
  private fun handleLockResult(call: PluginCall?, result: Result<LockOperationResult, LockOperationError>) {
    when(result) {
      is Success -> {
        val jsonString = Json { ignoreUnknownKeys = true }.encodeToString(LockOperationResult.serializer(), result.value)
        val jsResult = JSObject(jsonString)

        call?.resolve(jsResult)
      }
      is Failure -> {
        if (call != null) {
          // the error object is sent as a regular response so that its data reaches JS
          val msgHandlerField = call.javaClass.getDeclaredField("msgHandler")
          msgHandlerField.isAccessible = true
          val msgHandler = msgHandlerField.get(call) as MessageHandler

          val jsonString = Json { ignoreUnknownKeys = true }.encodeToString(LockOperationError.serializer(), result.reason)
          val jsResult = JSObject(jsonString)
          // The arguments are the call, a null success result and the error result. The error data
          // therefore reaches JS as the call's error, as a full object rather than a message
          // string.
          msgHandler.sendResponseMessage(call, null, PluginResult(jsResult))
        }
      }
    }
  }

  @PluginMethod
  fun getItem(call: PluginCall?) {
    val key = call?.getString("key")

    if (key != null) {
      val item = SAM.shared(this.context).getItem(key)

      // A stored item that is absent, reported as null, is rejected with the fixed message KEY NOT
      // FOUND instead of resolving to null.
      if (item == null) {
        call?.reject("KEY NOT FOUND")
      } else {
        val response = JSObject()
        response.put("result", item)
        call?.resolve(response)
      }
    } else {
      call?.reject("no key provided")
    }
  }

  @PluginMethod
  fun setItem(call: PluginCall?) {
    val key = call?.getString("key")
    val value = call?.getString("value")
    // The default false means this Boolean is non-null whenever call exists, and call must exist
    // when key is non-null, so the !! below cannot throw.
    val survivesLogout = call?.getBoolean("survivesLogout", false)

    if (key != null) {
      // A missing value is passed on as null.
      SAM.shared(this.context).setItem(key, value, survivesLogout!!)
      call?.resolve()
    } else {
      call?.reject("no key provided")
    }
  }

  @PluginMethod
  fun removeItem(call: PluginCall?) {
    val key = call?.getString("key")

    if (key != null) {
      SAM.shared(this.context).removeItem(key)
      call?.resolve()
    } else {
      call?.reject("no key provided")
    }
  }

  @PluginMethod
  fun setDebugLogging(call: PluginCall) {
    val value = call.getBoolean("value")

    // A missing or non-boolean value leaves the logging setting as it is, but the call still
    // resolves.
    if (value != null) {
      SAM.shared(this.context).setDebugLogging(value)
    }
    call.resolve()
  }

  @PluginMethod
  fun startDanalockDiscovery(call: PluginCall) {
    // The lock IDs must be a JS array. They are converted with toList before discovery starts.
    val lockIds = call.getArray("lockIds", null)

    if (lockIds != null) {
      SAM.shared(this.context).samInternal.startDanalockDiscovery(
        lockIds.toList()
      ) { result ->
        when (result) {
          is Success -> {
            val response = JSObject()
            // The discovery result is serialized and returned as an object under result.
            response.put("result", JSObject(Json { ignoreUnknownKeys = true }.encodeToString(DanalockDiscoveriesResult.serializer(), result.value)))
            call.resolve(response)
          }
          is Failure -> call.reject(result.reason.toString())
        }
      }
    } else {
      call.reject("no lock ids")
    }
  }

  @PluginMethod
  fun startDanalockEnrollment(call: PluginCall) {
    // The start, success and failure of enrollment are all written to SAM's log.
    SAM.shared(this.context).logMessage("starting danalock enrollment")

    val lockId = call.getString("lockId")

    if (lockId != null) {
      SAM.shared(this.context).samInternal.startDanalockEnrollment(
        lockId
      ) { result ->
        when (result) {
          is Success -> {
            SAM.shared(this.context).logMessage("danalock enrollment finished for $lockId")
            call.resolve()
          }
          is Failure -> {
            SAM.shared(this.context).logMessage("danalock enrollment failed for $lockId")
            // Failures in these samInternal callbacks are rejected with the reason's toString, not
            // a structured object.
            call.reject(result.reason.toString())
          }
        }
      }
    } else {
      call.reject("no lock id")
    }
  }

  @PluginMethod
  fun isEnrollmentKeyAvailableForLock(call: PluginCall) {
    val lockId = call.getString("lockId")

    if (lockId != null) {
      SAM.shared(this.context).samInternal.isEnrollmentKeyAvailableForLock(
        lockId
      ) { result ->
        when (result) {
          is Success -> {
            val response = JSObject()
            // result holds the value from the Success, returned as is.
            response.put("result", result.value)
            call.resolve(response)
          }
          is Failure -> call.reject(result.reason.toString())
        }
      }
    } else {
      call.reject("no lock id")
    }
  }

  @PluginMethod
  fun changeDanalockTimezone(call: PluginCall) {
    val lockId = call.getString("lockId")

    if (lockId != null) {
      val timezone = call.getString("timezone")

      // Both lockId and timezone are required. The timezone name is passed on unchecked, and the
      // call resolves without waiting for a result.
      if (timezone != null) {
        SAM.shared(this.context).samInternal.changeDanalockTimezone(lockId, timezone)
        call.resolve()
      } else {
        call.reject("no timezone name provided")
      }
    } else {
      call.reject("no lock id")
    }
  }

  @PluginMethod
  fun blinkDanalock(call: PluginCall) {
    val lockId = call.getString("lockId")

    if (lockId != null) {
      // The call resolves or rejects only when the SDK callback arrives.
      SAM.shared(this.context).samInternal.blinkDanalock(lockId) { result ->
        when (result) {
          is Success -> call.resolve()
          is Failure -> call.reject(result.reason.toString())
        }
      }
    } else {
      call.reject("no lock id")
    }
  }

  @PluginMethod
  fun setCalibrationPointLockedPosition(call: PluginCall) {
    val lockId = call.getString("lockId")

    if (lockId != null) {
      // This method and setCalibrationPointUnlockedPosition share the same shape: lockId is
      // required, and the call settles from the callback.
      SAM.shared(this.context).samInternal.setCalibrationPointLockedPosition(lockId) { result ->
        when (result) {
          is Success -> call.resolve()
          is Failure -> call.reject(result.reason.toString())
        }
      }
    } else {
      call.reject("no lock id")
    }
  }

  @PluginMethod
  fun setCalibrationPointUnlockedPosition(call: PluginCall) {
    val lockId = call.getString("lockId")

    if (lockId != null) {
      SAM.shared(this.context).samInternal.setCalibrationPointUnlockedPosition(lockId) { result ->
        when (result) {
          is Success -> call.resolve()
          is Failure -> call.reject(result.reason.toString())
        }
      }
    } else {
      call.reject("no lock id")
    }
  }

  @PluginMethod
  fun loadDanalockSettings(call: PluginCall) {
    val lockId = call.getString("lockId")

    if (lockId != null) {
      SAM.shared(this.context).samInternal.loadDanalockSettings(lockId) { result ->
        when (result) {
          is Success -> {
            val response = JSObject()
            response.put("result", JSObject(Json { ignoreUnknownKeys = true }.encodeToString(DanalockSettings.serializer(), result.value)))
            call.resolve(response)
          }
          is Failure -> call.reject(result.reason.toString())
        }
      }
    } else {
      call.reject("no lock id")
    }
  }

  @PluginMethod
  fun saveDanalockSettings(call: PluginCall) {
    val json = Json { ignoreUnknownKeys = true }
    val lockId = call.getString("lockId")

    if (lockId != null) {
      // The settings object is turned back into JSON text and decoded as DanalockSettings. A
      // missing settings object is rejected below with the message error saving settings.
      val jsSettings = call.getObject("settings", null)
      var settings: DanalockSettings? = null

      if (jsSettings != null) {
        val settingsJsonString = jsSettings.toString()
        settings = json.decodeFromString(DanalockSettings.serializer(), settingsJsonString)
      }

      if (settings != null) {
        SAM.shared(this.context).samInternal.saveDanalockSettings(lockId, settings) { result ->
          when (result) {
            is Success -> call.resolve()
            is Failure -> call.reject(result.reason.toString())
          }
        }
      } else {
        call.reject("error saving settings")
      }
    } else {
      call.reject("no lock id")
    }
  }

  @PluginMethod
  fun upgradeFirmwareEnableDFU(call: PluginCall) {
    val lockId = call.getString("lockId")

    if (lockId != null) {
      // The call resolves only after the SDK reports that the upgrade step finished.
      SAM.shared(this.context).samInternal.upgradeFirmwareEnableDFU(lockId) { result ->
        when (result) {
          is Success -> call.resolve()
          is Failure -> call.reject(result.reason.toString())
        }
      }
    } else {
      call.reject("no lock id")
    }
  }

  @PluginMethod
  fun loadDanalockFirmwareInfo(call: PluginCall) {
    val lockId = call.getString("lockId")

    if (lockId != null) {
      SAM.shared(this.context).samInternal.loadDanalockFirmwareInfo(lockId) { result ->
        when (result) {
          is Success -> {
            val response = JSObject()
            // The firmware info is serialized and returned as an object under result.
            response.put("result", JSObject(Json { ignoreUnknownKeys = true }.encodeToString(DanalockFirmwareInfo.serializer(), result.value)))
            call.resolve(response)
          }
          is Failure -> call.reject(result.reason.toString())
        }
      }
    } else {
      call.reject("no lock id")
    }
  }

  @PluginMethod
  fun disconnectBluetoothFromLock(call: PluginCall) {
    val lockId = call.getString("lockId")

    if (lockId != null) {
      // This call is fire-and-forget: the call resolves right after the request, not after a
      // result.
      SAM.shared(this.context).samInternal.disconnectBluetoothFromLock(lockId)
      call.resolve()
    } else {
      call.reject("no lock id")
    }
  }

  @PluginMethod
  fun finishCommissioning(call: PluginCall) {
    val lockId = call.getString("lockId")

    if (lockId != null) {
      // finishCommissioning returns no result here, so the call always resolves with the fixed
      // text finished once a lockId is given.
      SAM.shared(this.context).samInternal.finishCommissioning(lockId)

      val response = JSObject()
      response.put("result", "finished")

      call.resolve(response)
    } else {
      call.reject("no lock id")
    }
  }
}
