package com.siemens.samframework.servercommunication

import com.siemens.samframework.SAM
import com.siemens.samframework.helpers.Failure
import com.siemens.samframework.helpers.Result
import com.siemens.samframework.helpers.Success
import com.siemens.samframework.lockhandler.logic.danalock.commissioning.models.DanalockDiscoveriesRequest
import com.siemens.samframework.lockhandler.logic.danalock.commissioning.models.DanalockDiscoveriesResult
import com.siemens.samframework.lockhandler.logic.danalock.commissioning.models.DanalockEnrollmentKeysResult
import com.siemens.samframework.lockhandler.logic.danalock.commissioning.models.DanalockEnrollmentResultTokenRequest
import com.siemens.samframework.lockhandler.logic.danalock.commissioning.models.DanalockEnrollmentToken
import com.siemens.samframework.lockhandler.logic.danalock.commissioning.models.DanalockEnrollmentTokenResponse
import com.siemens.samframework.lockhandler.logic.danalock.commissioning.models.DanalockFirmwareUpgradeInfo
import com.siemens.samframework.model.identitymanagement.IdentitiesWithPictureResponse
import com.siemens.samframework.model.mas.AccessEventFromApp
import com.siemens.samframework.model.mas.AccessEventsRequest
import com.siemens.samframework.model.mas.AppEndOfLifeDate
import com.siemens.samframework.model.mas.AppSettingsResponse
import com.siemens.samframework.model.mas.DanalockAccessEventFromApp
import com.siemens.samframework.model.mas.DanalockAccessEventsRequest
import com.siemens.samframework.model.mas.DeviceIdRequest
import com.siemens.samframework.model.mas.DoorWithIdentities
import com.siemens.samframework.model.mas.KeysV2
import com.siemens.samframework.model.mas.TelmerexRegistrationInfo
import com.siemens.samframework.model.sdk.APIError
import com.siemens.samframework.model.sdk.DeviceInformation
import com.siemens.samframework.store.PersistedStore
import java.net.URLEncoder
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json

/**
 * This class is used to communicate with the MAS.
 */
class MASAPIClient(persistedStore: PersistedStore) {

    companion object {
        /**
         * Read at each call rather than captured, so assigning a new value moves every later
         * request from every instance of this class.
         */
        var BASE_PATH: String? = "https://access-server.example/"

    }

    /**
     * Nullable and mutable; each method reads the OAuth token from it at call time, so a token
     * stored after construction is picked up.
     */
    var persistedStore: PersistedStore? = persistedStore
    /**
     * Every request in this class goes through this one field, so assigning another HTTPClient
     * changes all of them.
     */
    var httpClient = HTTPClient()


    /**
     * Load the profile picture.
     *
     * @param completionHandler The method to be called when the profile picture has been received or an error has occurred.
     */
    fun loadProfilePictures(completionHandler: (Result<IdentitiesWithPictureResponse, APIError>) -> Unit) {
        persistedStore?.oAuthToken?.let { oAuthToken ->
            // For the profile pictures, 'me' will always be the identity of the logged in user.
            val refreshToken = oAuthToken.refreshToken

            // Only a non-null, empty refresh token counts as missing; a null refresh token lets
            // the request go ahead. The same check guards every authenticated call below.
            if (refreshToken != null && refreshToken.isEmpty()) {
                completionHandler(Failure(APIError.authenticationTokenMissing))
            } else {
                // The pictures come from the identity management host in the SDK config, not from
                // BASE_PATH; without a config the handler gets invalidData.
                SAM.SDK_CONFIG?.let{ config ->
                    val pathPictures = "https://${config.identityManagementHostName}${MASAPIEndpoints.profilePictures}"
                    httpClient.sendRequest(pathPictures, "GET", token = persistedStore?.oAuthToken!!, completionHandler = profilePicturesCallback(completionHandler))
                } ?: run {
                    completionHandler(Failure(APIError.invalidData))
                }
            }
        } ?: run {
            completionHandler(Failure(APIError.authenticationTokenMissing))
        }
    }

    /**
     * Load the date when the client app will reach its end of life.
     *
     * @param completionHandler The method to be called when the date has been received or an error has occurred.
     */
    fun loadAppVersionExpiry(completionHandler: (Result<AppEndOfLifeDate, APIError>) -> Unit) {
        // No token is sent, so this needs no stored login. The app id gets "-android" appended:
        // appIdentifier "sam" and appVersion "2.3.0" give the path
        // "/api/app_versions/sam-android/2.3.0".
        SAM.SDK_CONFIG?.let{ config ->
            val pathSettings = BASE_PATH + "/api/app_versions/{appId}/{appVersion}".replace("{appId}", "${config.appIdentifier}-android").replace("{appVersion}", config.appVersion)
            httpClient.sendRequest(pathSettings, "GET", token = null, completionHandler = appVersionExpiryCallback(completionHandler))
        } ?: run {
            completionHandler(Failure(APIError.invalidData))
        }
    }

    /**
     * Load the settings of the user.
     *
     * @param completionHandler The method to be called when the settings have been received or an error has occurred.
     */
    fun loadSettings(completionHandler: (Result<AppSettingsResponse?, APIError>) -> Unit) {
        // The config is only checked for presence; none of its values go into this path.
        SAM.SDK_CONFIG?.let{ _ ->
            val pathAppSettings = "$BASE_PATH${MASAPIEndpoints.settings}"
            persistedStore?.oAuthToken?.let { oAuthToken ->
                httpClient.sendRequest(pathAppSettings, "GET", token = oAuthToken, completionHandler = settingsCallback(completionHandler))
            } ?: completionHandler(Failure(APIError.authenticationTokenMissing))
        } ?: run {
            completionHandler(Failure(APIError.invalidData))
        }
    }

    /**
     * Load all doors of the user.
     *
     * @param deviceId The device id to send to the API.
     * @param completionHandler The method to be called when the doors have been received or an error has occurred.
     */
    fun loadAllDoors(deviceId: String, completionHandler: (Result<DoorWithIdentities?, APIError>) -> Unit) {
        // With no stored token the run branch below reports authenticationTokenMissing, the same
        // error as an empty refresh token.
        persistedStore?.oAuthToken?.let { oAuthToken ->
            val refreshToken = oAuthToken.refreshToken
            if (refreshToken != null && refreshToken.isEmpty()) {
                completionHandler(Failure(APIError.authenticationTokenMissing))
            } else {
                // The .replace applies to the endpoint path before + joins it to BASE_PATH, so the
                // base is never rewritten. deviceId is inserted as is, without URL encoding, so it
                // must already be valid as a single path segment.
                val pathAllTenants = BASE_PATH + MASAPIEndpoints.doorsWithDeviceID.replace("{deviceId}", deviceId)
                httpClient.sendRequest(pathAllTenants, "GET", token = persistedStore?.oAuthToken!!, completionHandler = allDoorsCallback(completionHandler))
            }
        } ?: run {
            completionHandler(Failure(APIError.authenticationTokenMissing))
        }
    }

    /**
     * Checks whether the device details have already been posted.
     *
     * @return `true` if the device details have already been posted else `false`
     */
    fun shouldLogoutOn412(): Boolean {
        // True only when a non-blank value is stored under SAM_DEVICE_DETAILS_POSTED; no store, no
        // item or a blank item all give false.
        return persistedStore?.encryptedPreferencesService?.getItem(PersistedStore.SAM_DEVICE_DETAILS_POSTED)?.isNotBlank() ?: false
    }

    /**
     * This method fetches all the keys for the user from the server
     *
     * @param deviceId - The deviceID of the current user
     * @param completionHandler The method to be called when list of keys are pulled from server
     */
    fun loadAllKeys(deviceId: String, completionHandler: (Result<KeysV2?, APIError>) -> Unit) {
        persistedStore?.oAuthToken?.let { token ->
            val refreshToken = token.refreshToken
            if (refreshToken != null && refreshToken.isEmpty()) {
                completionHandler(Failure(APIError.authenticationTokenMissing))
            } else {
                val pathAllKeys = BASE_PATH + MASAPIEndpoints.keysWithDeviceID.replace("{deviceId}", deviceId)
                // Keys are requested with version "2", matching the KeysV2 result type; the other
                // calls here pass "1" or no version.
                httpClient.sendRequest(
                    pathAllKeys,
                    "GET",
                    token = token,
                    version = MASAPIEndpointVersions.keysWithDeviceID,
                    completionHandler = allKeysCallback(completionHandler)
                )
            }
        } ?: run {
            completionHandler(Failure(APIError.authenticationTokenMissing))
        }
    }

    /**
     * Requests the Telmerex registration info for the device.
     */
    fun requestTelmerexRegistrationInfo(deviceInformation: DeviceInformation, completionHandler: (Result<TelmerexRegistrationInfo?, APIError>) -> Unit) {
        persistedStore?.oAuthToken?.let { oAuthToken ->
            val refreshToken = oAuthToken.refreshToken
            if (refreshToken != null && refreshToken.isEmpty()) {
                completionHandler(Failure(APIError.authenticationTokenMissing))
            } else {
                // Without a device id nothing is sent and the handler gets invalidData.
                deviceInformation.deviceId?.let { deviceId ->
                    val json = Json { ignoreUnknownKeys = true }
                    val telmerexRegistrationInfo = json.encodeToString(DeviceIdRequest.serializer(), DeviceIdRequest(deviceId))
                    val pathTelmerexRegistration = "$BASE_PATH${MASAPIEndpoints.requestTelmerexRegistrationInfo}"
                    httpClient.sendRequest(
                        pathTelmerexRegistration,
                        "POST",
                        body = telmerexRegistrationInfo,
                        token = persistedStore?.oAuthToken!!,
                        version = MASAPIEndpointVersions.requestTelmerexRegistrationInfo,
                        completionHandler = telmerexRegistrationInfoCallback(json, completionHandler)
                    )
                } ?: run {
                    completionHandler(Failure(APIError.invalidData))
                }
            }
        } ?: run {
            completionHandler(Failure(APIError.authenticationTokenMissing))
        }
    }

    /**
     * This method is used to complete the Telmerex registration for the given registration id.
     */
    fun completeTelmerexRegistration(registrationId: String, completionHandler: (Result<Boolean?, APIError>) -> Unit) {
        persistedStore?.oAuthToken?.let { oAuthToken ->
            val refreshToken = oAuthToken.refreshToken
            if (refreshToken != null && refreshToken.isEmpty()) {
                completionHandler(Failure(APIError.authenticationTokenMissing))
            } else {
                // The registration id is form-URL-encoded, so a space becomes "+" and "/" becomes
                // "%2F": "a b/c" gives "a+b%2Fc", which keeps it one path segment.
                val pathTelmerexRegCompleteRegistration = "$BASE_PATH${MASAPIEndpoints.completeTelmerexRegistration}/${
                    URLEncoder.encode(
                        registrationId, "utf-8"
                    )
                }"
                // This POST sends an explicit empty body, while the enrollment-token and
                // enrollment-completed POSTs pass none.
                httpClient.sendRequest(
                    pathTelmerexRegCompleteRegistration,
                    "POST",
                    body = "",
                    token = persistedStore?.oAuthToken!!,
                    version = MASAPIEndpointVersions.completeTelmerexRegistration,
                    completionHandler = completeTelmerexRegistrationCallback(completionHandler)
                )
            }
        } ?: run {
            completionHandler(Failure(APIError.authenticationTokenMissing))
        }
    }

    /**
     * Post access events to the MAS.
     *
     * @param accessEvents The access events to be posted.
     * @param completionHandler The method to be called when the access events have been posted or an error has occurred.
     */
    fun postAccessEvents(accessEvents: List<AccessEventFromApp>, completionHandler: (Result<String?, APIError>) -> Unit) {
        persistedStore?.oAuthToken?.let { oAuthToken ->
            val refreshToken = oAuthToken.refreshToken

            if (refreshToken != null && refreshToken.isEmpty()) {
                completionHandler(Failure(APIError.authenticationTokenMissing))
            } else {
                // The events are wrapped in one AccessEventsRequest and sent as a single JSON
                // body; an empty list is posted as well, without a check.
                val event = AccessEventsRequest(accessEvents = accessEvents)
                val json = Json { ignoreUnknownKeys = true }
                val body = json.encodeToString(AccessEventsRequest.serializer(), event)

                val pathAccessEvents = "$BASE_PATH${MASAPIEndpoints.saltoAccessEvents}"
                httpClient.sendRequest(pathAccessEvents, "POST", body = body, token = persistedStore?.oAuthToken!!, version = MASAPIEndpointVersions.saltoAccessEvents, completionHandler = postAccessEventsCallback(completionHandler))
            }
        } ?: run {
            completionHandler(Failure(APIError.authenticationTokenMissing))
        }
    }

    /**
     * Post danalock access events to the MAS.
     *
     * @param accessEvents The access events to be posted.
     * @param completionHandler The method to be called when the access events have been posted or an error has occurred.
     */
    fun postDanalockAccessEvents(accessEvents: List<DanalockAccessEventFromApp>, completionHandler: (Result<String?, APIError>) -> Unit) {
        persistedStore?.oAuthToken?.let { oAuthToken ->
            val refreshToken = oAuthToken.refreshToken

            if (refreshToken != null && refreshToken.isEmpty()) {
                completionHandler(Failure(APIError.authenticationTokenMissing))
            } else {
                // Danalock events use their own request type and endpoint, separate from the
                // encrypted Salto events above.
                val event = DanalockAccessEventsRequest(danalockAccessEvents = accessEvents)
                val json = Json { ignoreUnknownKeys = true }
                val body = json.encodeToString(DanalockAccessEventsRequest.serializer(), event)

                val pathAccessEvents = "$BASE_PATH${MASAPIEndpoints.danalockAccessEvents}"
                httpClient.sendRequest(pathAccessEvents, "POST", body = body, token = persistedStore?.oAuthToken!!, version = MASAPIEndpointVersions.danalockAccessEvents, completionHandler = postDanalockAccessEventsCallback(completionHandler))
            }
        } ?: run {
            completionHandler(Failure(APIError.authenticationTokenMissing))
        }
    }

    /**
     * Post the successful login.
     *
     * @param deviceInformation current user's device information, which should be sent to the backend.
     * @param completionHandler The method to be called when the successful login has been posted or an error has occurred.
     */
    fun postLoginSuccessful(deviceInformation: DeviceInformation, completionHandler: (Result<String, APIError>) -> Unit) {
        persistedStore?.oAuthToken?.let { oAuthToken ->
            val refreshToken = oAuthToken.refreshToken

            if (refreshToken != null && refreshToken.isEmpty()) {
                completionHandler(Failure(APIError.authenticationTokenMissing))
            } else {
                // The whole DeviceInformation is serialized; the device update below sends the
                // same serialization with PUT instead of POST.
                val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
                val body = json.encodeToString(DeviceInformation.serializer(), deviceInformation)

                val pathSuccessfulLogin = "$BASE_PATH${MASAPIEndpoints.loginSuccessful}"
                httpClient.sendRequest(pathSuccessfulLogin, "POST", body = body, token = persistedStore?.oAuthToken!!, version = MASAPIEndpointVersions.loginSuccessful, completionHandler = postLoginSuccessfulCallback(completionHandler))
            }
        } ?: run {
            completionHandler(Failure(APIError.authenticationTokenMissing))
        }
    }

    /**
     * This method is to update the device information of the user
     *
     * @param deviceInformation current user's device information, which should be sent to the backend.
     * @param completionHandler The method to be called when the device information has been updated or an error has occurred.
     */
    fun postDeviceDataUpdate(deviceInformation: DeviceInformation, completionHandler: (Result<String, APIError>) -> Unit) {
        persistedStore?.oAuthToken?.let { oAuthToken ->
            val refreshToken = oAuthToken.refreshToken
            if (refreshToken != null && refreshToken.isEmpty()) {
                completionHandler(Failure(APIError.authenticationTokenMissing))
            } else {
                val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
                val deviceInfo = json.encodeToString(DeviceInformation.serializer(), deviceInformation)

                // Updates use PUT on /api/me/device, while the login report uses POST on
                // /api/me/login.
                val pathDevice = "$BASE_PATH${MASAPIEndpoints.deviceDataUpdate}"
                httpClient.sendRequest(pathDevice, "PUT", body = deviceInfo, token = persistedStore?.oAuthToken!!, version = MASAPIEndpointVersions.deviceDataUpdate, completionHandler = postDeviceDataUpdateCallback(completionHandler))
            }
        } ?: run {
            completionHandler(Failure(APIError.authenticationTokenMissing))
        }
    }

    /**
     * Discovery call for danalocks
     */
    fun danalockDiscoveries(discoveriesRequest: DanalockDiscoveriesRequest, completionHandler: (Result<DanalockDiscoveriesResult, APIError>) -> Unit) {
        persistedStore?.oAuthToken?.let { oAuthToken ->
            val refreshToken = oAuthToken.refreshToken
            if (refreshToken != null && refreshToken.isEmpty()) {
                completionHandler(Failure(APIError.authenticationTokenMissing))
            } else {
                // This instance is also passed to danalockDiscoveriesCallback, so the request and
                // its callback share the ignoreUnknownKeys setting.
                val json = Json { ignoreUnknownKeys = true }
                val body = json.encodeToString(DanalockDiscoveriesRequest.serializer(), discoveriesRequest)
                val pathDiscoveries = "$BASE_PATH${MASAPIEndpoints.danalockDiscoveries}"
                httpClient.sendRequest(pathDiscoveries, "POST", body = body, token = persistedStore?.oAuthToken!!, version = MASAPIEndpointVersions.danalockDiscoveries, completionHandler = danalockDiscoveriesCallback(json, completionHandler))
            }
        } ?: run {
            completionHandler(Failure(APIError.authenticationTokenMissing))
        }
    }

    /**
     * Load the danalock enrollment keys.
     */
    fun loadDanalockEnrollmentKeys(completionHandler: (Result<DanalockEnrollmentKeysResult?, APIError>) -> Unit) {
        persistedStore?.oAuthToken?.let { oAuthToken ->
            val refreshToken = oAuthToken.refreshToken
            if (refreshToken != null && refreshToken.isEmpty()) {
                completionHandler(Failure(APIError.authenticationTokenMissing))
            } else {
                val enrollmentKeys = "$BASE_PATH${MASAPIEndpoints.danalockEnrollmentKeys}"
                httpClient.sendRequest(enrollmentKeys, "GET", token = persistedStore?.oAuthToken!!, version = MASAPIEndpointVersions.danalockEnrollmentKeys, completionHandler = danalockEnrollmentKeysCallback(completionHandler))
            }
        } ?: run {
            completionHandler(Failure(APIError.authenticationTokenMissing))
        }
    }

    /**
     * Load enrollment token for a given macAddress calling enrollmentToken route of MAS.
     */
    fun loadDanalockEnrollmentToken(lockId: String, completionHandler: (Result<DanalockEnrollmentToken, APIError>) -> Unit) {
        persistedStore?.oAuthToken?.let { oAuthToken ->
            val refreshToken = oAuthToken.refreshToken
            if (refreshToken != null && refreshToken.isEmpty()) {
                completionHandler(Failure(APIError.authenticationTokenMissing))
            } else {
                // lockId is inserted unencoded into the {macAddress} segment, so it must not
                // contain "/" or other characters that change the path.
                val enrollmentToken = BASE_PATH + MASAPIEndpoints.danalockEnrollmentToken.replace("{macAddress}", lockId)
                httpClient.sendRequest(enrollmentToken, "POST", token = persistedStore?.oAuthToken!!, version = MASAPIEndpointVersions.danalockEnrollmentToken, completionHandler = danalockEnrollmentTokenCallback(completionHandler))
            }
        } ?: run {
            completionHandler(Failure(APIError.authenticationTokenMissing))
        }
    }

    /**
     * Confirm the enrollment.
     */
    fun confirmEnrollment(lockId: String, enrollmentConfirmationTokenRequest: DanalockEnrollmentResultTokenRequest, completionHandler: (Result<DanalockEnrollmentTokenResponse, APIError>) -> Unit) {
        persistedStore?.oAuthToken?.let { oAuthToken ->
            val refreshToken = oAuthToken.refreshToken
            if (refreshToken != null && refreshToken.isEmpty()) {
                completionHandler(Failure(APIError.authenticationTokenMissing))
            } else {
                // The same Json instance goes to confirmEnrollmentCallback along with the encoded
                // request.
                val json = Json { ignoreUnknownKeys = true }
                val body = json.encodeToString(DanalockEnrollmentResultTokenRequest.serializer(), enrollmentConfirmationTokenRequest)
                // lockId fills {macAddress} unencoded here as well; the endpoint path is replaced
                // before it is joined to BASE_PATH.
                val enrollmentConfirmationTokenRoute = BASE_PATH + MASAPIEndpoints.danalockEnrollmentConfirmationToken.replace("{macAddress}", lockId)
                httpClient.sendRequest(enrollmentConfirmationTokenRoute, "POST", body = body, token = persistedStore?.oAuthToken!!, version = MASAPIEndpointVersions.danalockEnrollmentConfirmationToken, completionHandler = confirmEnrollmentCallback(json, completionHandler))
            }
        } ?: run {
            completionHandler(Failure(APIError.authenticationTokenMissing))
        }
    }

    /**
     * Report completed enrollment.
     */
    fun danalockEnrollmentCompleted(lockId: String, completionHandler: (Result<String?, APIError>) -> Unit) {
        persistedStore?.oAuthToken?.let { oAuthToken ->
            val refreshToken = oAuthToken.refreshToken
            if (refreshToken != null && refreshToken.isEmpty()) {
                completionHandler(Failure(APIError.authenticationTokenMissing))
            } else {
                // The POST carries no body; lockId alone, placed in the path, identifies the lock.
                val enrollmentCompleted = BASE_PATH + MASAPIEndpoints.danalockEnrollmentCompleted.replace("{macAddress}", lockId)
                httpClient.sendRequest(enrollmentCompleted, "POST", token = persistedStore?.oAuthToken!!, version = MASAPIEndpointVersions.danalockEnrollmentCompleted, completionHandler = danalockEnrollmentCompletedCallback(completionHandler))
            }
        } ?: run {
            completionHandler(Failure(APIError.authenticationTokenMissing))
        }
    }

    /**
     * Load the latest firmware information for the given lockId.
     */
    fun danalockFirmwareInformation(lockId: String, completionHandler: (Result<DanalockFirmwareUpgradeInfo, APIError>) -> Unit) {
        persistedStore?.oAuthToken?.let { oAuthToken ->
            val refreshToken = oAuthToken.refreshToken
            if (refreshToken != null && refreshToken.isEmpty()) {
                completionHandler(Failure(APIError.authenticationTokenMissing))
            } else {
                // This absolute URL does not use BASE_PATH, so changing BASE_PATH does not move
                // this request. lockId fills the serial-number segment unencoded.
                val firmwareInformation = "https://firmware-upgrade.danalockservices.com/Firmware/v1/by-serial-number/{macAddress}/latest".replace("{macAddress}", lockId)
                // No version is passed here, unlike the Danalock calls to BASE_PATH above.
                httpClient.sendRequest(firmwareInformation, "GET", token = persistedStore?.oAuthToken!!, completionHandler = danalockFirmwareInformationCallback(completionHandler))
            }
        } ?: run {
            completionHandler(Failure(APIError.authenticationTokenMissing))
        }
    }

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Turns an HTTPClient response into a Result: a 2xx body goes through parse (a parse error gives
     * jsonParsingFail), 401 gives notAuthenticated, 412 gives shouldLogoutImmediately once the device
     * details were posted, 428 (no refresh possible) tokenRefreshFail, no response requestFail, and
     * any other status responseFail.
     */
    private fun <T> callback(completionHandler: (Result<T, APIError>) -> Unit, parse: (String) -> T): (HTTPClient.Response) -> Unit = { response ->
        val result: Result<T, APIError> = when {
            response.statusCode in 200..299 -> try { Success(parse(response.body ?: "")) } catch (e: Exception) { Failure(APIError.jsonParsingFail) }
            response.statusCode == 401 -> Failure(APIError.notAuthenticated)
            response.statusCode == 412 && shouldLogoutOn412() -> Failure(APIError.shouldLogoutImmediately)
            response.statusCode == 428 -> Failure(APIError.tokenRefreshFail)
            response.statusCode == -1 -> Failure(APIError.requestFail)
            else -> Failure(APIError.responseFail)
        }
        completionHandler(result)
    }

    private fun <T> decoding(deserializer: DeserializationStrategy<T>, completionHandler: (Result<T, APIError>) -> Unit, json: Json = this.json) = callback(completionHandler) { json.decodeFromString(deserializer, it) }

    private fun profilePicturesCallback(completionHandler: (Result<IdentitiesWithPictureResponse, APIError>) -> Unit) = decoding(IdentitiesWithPictureResponse.serializer(), completionHandler)
    private fun appVersionExpiryCallback(completionHandler: (Result<AppEndOfLifeDate, APIError>) -> Unit) = decoding(AppEndOfLifeDate.serializer(), completionHandler)
    private fun settingsCallback(completionHandler: (Result<AppSettingsResponse?, APIError>) -> Unit) = decoding(AppSettingsResponse.serializer(), completionHandler)
    private fun allDoorsCallback(completionHandler: (Result<DoorWithIdentities?, APIError>) -> Unit) = decoding(DoorWithIdentities.serializer(), completionHandler)
    private fun allKeysCallback(completionHandler: (Result<KeysV2?, APIError>) -> Unit) = decoding(KeysV2.serializer(), completionHandler)
    private fun telmerexRegistrationInfoCallback(json: Json, completionHandler: (Result<TelmerexRegistrationInfo?, APIError>) -> Unit) = decoding(TelmerexRegistrationInfo.serializer(), completionHandler, json)
    private fun completeTelmerexRegistrationCallback(completionHandler: (Result<Boolean?, APIError>) -> Unit) = callback(completionHandler) { it.toBooleanStrictOrNull() }
    private fun postAccessEventsCallback(completionHandler: (Result<String?, APIError>) -> Unit) = callback(completionHandler) { it }
    private fun postDanalockAccessEventsCallback(completionHandler: (Result<String?, APIError>) -> Unit) = callback(completionHandler) { it }
    private fun postLoginSuccessfulCallback(completionHandler: (Result<String, APIError>) -> Unit) = callback(completionHandler) { it }
    private fun postDeviceDataUpdateCallback(completionHandler: (Result<String, APIError>) -> Unit) = callback(completionHandler) { it }
    private fun danalockDiscoveriesCallback(json: Json, completionHandler: (Result<DanalockDiscoveriesResult, APIError>) -> Unit) = decoding(DanalockDiscoveriesResult.serializer(), completionHandler, json)
    private fun danalockEnrollmentKeysCallback(completionHandler: (Result<DanalockEnrollmentKeysResult?, APIError>) -> Unit) = decoding(DanalockEnrollmentKeysResult.serializer(), completionHandler)
    private fun danalockEnrollmentTokenCallback(completionHandler: (Result<DanalockEnrollmentToken, APIError>) -> Unit) = decoding(DanalockEnrollmentToken.serializer(), completionHandler)
    private fun confirmEnrollmentCallback(json: Json, completionHandler: (Result<DanalockEnrollmentTokenResponse, APIError>) -> Unit) = decoding(DanalockEnrollmentTokenResponse.serializer(), completionHandler, json)
    private fun danalockEnrollmentCompletedCallback(completionHandler: (Result<String?, APIError>) -> Unit) = callback(completionHandler) { it }
    private fun danalockFirmwareInformationCallback(completionHandler: (Result<DanalockFirmwareUpgradeInfo, APIError>) -> Unit) = decoding(DanalockFirmwareUpgradeInfo.serializer(), completionHandler)
}
