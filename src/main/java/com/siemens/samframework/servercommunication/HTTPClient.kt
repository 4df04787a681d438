/*
 * Sends HTTP requests on a new background thread and passes a Response to a callback, renewing an
 * OAuth access token once when a first attempt gets a 401. sendRequest starts a thread that runs
 * performRequest, which sets the custom headers and then the bearer and versioned JSON headers,
 * writes the body, reads the reply, and either calls the handler or hands off to
 * tryToRefreshOAuthToken. That method posts a form-encoded refresh request through sendRequest,
 * stores the new tokens on the shared token object and in the persisted store, and then repeats
 * the original request. numberOfTries records which of these stages a call belongs to.
 */
package com.siemens.samframework.servercommunication

import android.util.Log
import com.siemens.samframework.SAM
import com.siemens.samframework.model.sdk.OAuthToken
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class HTTPClient {

    /**
     * statusCode -1 means an exception was thrown before a status was known, and its message
     * becomes the body; responses built locally or after a failed refresh carry null headers.
     */
    data class Response(val statusCode: Int, val headers: Map<String, List<String>>? = null, val body: String? = null)

    fun sendRequest(
        url: String,
        method: String = "GET",
        headers: Map<String, String>? = null,
        body: String? = null,
        numberOfTries: Int = 0,
        token: OAuthToken?,
        version: String = "1",
        completionHandler: (Response) -> Unit
    ) {
        /**
         * Each call starts its own unpooled thread, and the completion handler is called on that
         * thread, not on the caller's.
         */
        val thread = Thread {
            performRequest(url, body, numberOfTries, token, method, headers, version, completionHandler)
        }
        thread.start()
    }

    private fun performRequest(url: String, body: String?, numberOfTries: Int, token: OAuthToken?, method: String, headers: Map<String, String>?, version: String, completionHandler: (Response) -> Unit) {
        val connection: HttpURLConnection
        try {
            // openConnection does not contact the server yet; an exception here or in the setup
            // below, such as a malformed URL or an unknown method name, ends the request with
            // status -1.
            connection = (URL(url).openConnection() as HttpURLConnection)
            if (headers != null) {
                for (header in headers) {
                    connection.setRequestProperty(header.key, header.value)
                }
            }
            // numberOfTries is 0 on the first attempt and 3 or more on the retry after a refresh;
            // the refresh request itself (1) goes out without these headers. Set after the
            // custom headers, these replace any with the same name.
            if (token != null && (numberOfTries == 0 || numberOfTries >= 3)) {
                connection.setRequestProperty("Content-Type", "application/json;version=$version")
                connection.setRequestProperty("Authorization", "Bearer " + token.token)
                connection.setRequestProperty("Accept", "application/json;version=$version")
            } else {
                Log.d("SAM", "NO OAUTH TOKEN")
            }
            connection.requestMethod = method
            connection.doOutput = body != null
        } catch (e: Exception) {
            completionHandler(Response(-1, body = e.localizedMessage))
            return
        }
        body?.let {
            try {
                connection.outputStream.use { os ->
                    val input = it.toByteArray(Charsets.UTF_8)
                    os.write(input, 0, input.size)
                }
            } catch (e: Exception) {
                // Write errors are ignored; the response is still read below.
            }
        }
        var responseBodyData = ""
        try {
            // HttpURLConnection throws from inputStream for statuses of 400 and above, and the
            // error stream is never read, so those responses reach the handler with an empty body.
            connection.inputStream.use { inputStream ->
                responseBodyData = String(inputStream.readBytes(), Charsets.UTF_8)
            }
        } catch (e: Exception) {
            // Read errors leave the response body empty.
        }
        try {
            // Only a 401 to a first attempt with a non-empty refresh token leads to a refresh;
            // otherwise the response goes straight to the handler.
            if (connection.responseCode == 401 && numberOfTries < 1 && token?.refreshToken != null && token.refreshToken?.isNotEmpty() == true) {
                // The unchanged numberOfTries is passed on, and the refresh step adds to it.
                tryToRefreshOAuthToken(url, method, headers, body, numberOfTries, token, version, completionHandler)
                return
            } else {
                completionHandler(
                    Response(
                        connection.responseCode,
                        connection.headerFields,
                        responseBodyData
                    )
                )
            }
        } catch (e: Exception) {
            completionHandler(Response(-1, body = e.localizedMessage))
        }
    }

    /**
     * If the token has no refresh URL, or its access token is null or empty, this marks the app
     * for immediate logout and returns status 428 without any network call.
     */
    fun tryToRefreshOAuthToken(url: String, method: String = "GET", headers: Map<String, String>? = null, body: String? = null, numberOfTries: Int = 0, oAuthToken: OAuthToken, version: String = "1", completionHandler: (Response) -> Unit) {
        Log.d("SAM", "NOT AUTHENTICATED")
        val refreshURL = oAuthToken.refreshURL
        if (refreshURL == null || oAuthToken.token?.isNotEmpty() != true) {
            SAM.shared()?.persistedStore?.appStatusInformation?.shouldImmediatelyLogoutAndClearState = true
            completionHandler(Response(428, body = "No OAuth Refresh URL or no Refresh Token available"))
        } else {
            val headersForRefreshRequest: MutableMap<String, String> = mutableMapOf()
            headersForRefreshRequest["Content-Type"] = "application/x-www-form-urlencoded"
            // Builds a refresh_token grant form from the stored refresh token, consumer ID and
            // consumer secret, with a fixed scope list.
            val bodyForRefreshRequest =
                "grant_type=refresh_token&scope=uaa.user profile user_attributes&refresh_token=${oAuthToken.refreshToken}&client_id=${oAuthToken.consumerID}&client_secret=${oAuthToken.consumerSecret}"
            // numberOfTries + 1 turns a first attempt (0) into 1. At 1, performRequest leaves out
            // the bearer and JSON headers, so the form Content-Type set here is kept. Because 1 is
            // not below 1, a 401 from the refresh endpoint returns to this callback instead of
            // starting another refresh.
            sendRequest(refreshURL, "POST", headersForRefreshRequest, bodyForRefreshRequest, numberOfTries + 1, oAuthToken, version) { refreshResponse ->
                if (refreshResponse.statusCode == 401) {
                    SAM.shared()?.logout()
                    SAM.shared()?.persistedStore?.appStatusInformation?.shouldImmediatelyLogoutAndClearState = true
                    completionHandler(Response(401, body = "Error while trying to refresh OAuth Token"))
                } else {
                    if (refreshResponse.body != null && refreshResponse.body.isNotEmpty()) {
                        try {
                            val json = JSONObject(refreshResponse.body)
                            // The shared token is changed in place. If access_token is present but
                            // refresh_token is missing, the new access token is kept before
                            // getString throws.
                            oAuthToken.token = json.getString("access_token")
                            oAuthToken.refreshToken = json.getString("refresh_token")
                            SAM.shared()?.persistedStore?.oAuthToken = oAuthToken
                            // Adding 3 keeps numberOfTries at 3 or more, past the first attempt, so
                            // a second 401 is returned instead of starting another refresh.
                            sendRequest(url, method, headers, body, numberOfTries + 3, oAuthToken, version, completionHandler)
                        } catch (e: Exception) {
                            completionHandler(Response(401, body = "Error while trying to refresh OAuth Token"))
                        }
                    } else {
                        completionHandler(Response(401, body = "Error while trying to refresh OAuth Token"))
                    }
                }
            }
        }
    }

}
