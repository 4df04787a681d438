/*
 * Reads sdk_config.json from the app assets and decodes it into an SDKConfiguration, skipping keys
 * the model lacks.
 */
package com.siemens.samframework.helpers

import android.content.Context
import com.siemens.samframework.model.sdk.SDKConfiguration
import kotlinx.serialization.json.Json

/**
 * Loads the SDK configuration shipped with the app as assets/sdk_config.json.
 */
class SDKConfigurationLoader {

    fun loadSDKConfig(context: Context): SDKConfiguration {
        // use closes the reader after reading; a missing asset makes open throw.
        val jsonString = context.assets.open("sdk_config.json").bufferedReader().use { it.readText() }
        return Json { ignoreUnknownKeys = true }.decodeFromString(SDKConfiguration.serializer(), jsonString)
    }
}
