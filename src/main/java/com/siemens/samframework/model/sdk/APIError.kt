/*
 * Lists API failure kinds, each with an integer code and a fixed English message. The companion
 * serializes a kind as that bare integer and maps integers back: deserialize goes through from,
 * which throws on an unknown code, while invoke returns null.
 */
package com.siemens.samframework.model.sdk

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

enum class APIError(val rawValue: Int) {
  requestFail(0),
  jsonConversionFail(1),
  invalidData(2),
  noData(3),
  responseFail(4),
  jsonParsingFail(5),
  authenticationTokenMissing(6),
  notAuthenticated(7),
  tokenRefreshFail(8),
  @Suppress("FunctionName")
  shouldLogoutImmediately(9),
  ;

  val localizedDescription: String get() {
    return when (this) {
      noData -> "No Data Received"
      requestFail -> "Request Failed"
      invalidData -> "Invalid Data"
      responseFail -> "Response Unsuccessful"
      jsonParsingFail -> "JSON Parsing Failure"
      jsonConversionFail -> "JSON Conversion Failure"
      authenticationTokenMissing -> "Authentication Failure - No Token"
      notAuthenticated -> "Not authenticated, token expired?"
      tokenRefreshFail -> "Token could not be refreshed."
      shouldLogoutImmediately -> "Should logout immediately"
    }
  }

  companion object : KSerializer<APIError> {
    override val descriptor: SerialDescriptor =
      PrimitiveSerialDescriptor("APIError", PrimitiveKind.INT)

    /**
     * Returns null when no constant matches, e.g. APIError(9) is shouldLogoutImmediately and
     * APIError(10) is null.
     */
    operator fun invoke(rawValue: Int) = values().find { it.rawValue == rawValue }

    /**
     * first throws NoSuchElementException when no constant has the code.
     */
    @Suppress("SameParameterValue")
    fun from(findValue: Int): APIError = values().first { it.rawValue == findValue }

    /**
     * An integer with no matching code makes decoding fail with that exception instead of giving
     * null.
     */
    override fun deserialize(decoder: Decoder): APIError = APIError.from(decoder.decodeInt())

    /**
     * Writes the rawValue, so the codes must stay unique and unchanged for decoding to round-trip.
     */
    override fun serialize(encoder: Encoder, value: APIError) {
      encoder.encodeInt(value.rawValue)
    }
  }
}
