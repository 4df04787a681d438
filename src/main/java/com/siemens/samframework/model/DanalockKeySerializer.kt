/*
 * Stores a DLV3Key in kotlinx.serialization as a single string holding the key's JSON. serialize
 * writes jsonObjectAsString unchanged. deserialize parses that text, reads "serial_number" and
 * passes the full string plus that serial to DLV3Key.getInstance as a V3 key. If the JSON is
 * malformed, or serial_number is missing (getString then throws JSONException), it returns a key
 * built from "{}" and an empty serial instead of failing.
 */
package com.siemens.samframework.model

import com.prirevel.keys.DLKey
import com.prirevel.keys.DLV3Key
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import org.json.JSONException
import org.json.JSONObject

/**
 * KSerializer Delegation class for DLV3Key Serialization handling
 */
object DanalockKeySerializer : KSerializer<DLV3Key> {
    /**
     * Because the descriptor is a primitive STRING, a JSON format writes the key as one quoted
     * string with its inner JSON escaped, not as a nested object.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("DLV3Key", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): DLV3Key {
        val jsonObjectString = decoder.decodeString()
        try {
            val jsonObject = JSONObject(jsonObjectString)
            val serial = jsonObject.getString("serial_number")
            return (DLV3Key.getInstance(
                jsonObjectString,
                serial,
                null,
                DLKey.DLKeyType.V3
            )) as DLV3Key
        } catch (e: JSONException) {
            e.printStackTrace()
            return DLV3Key.getInstance(
                "{}",
                "",
                null,
                DLKey.DLKeyType.V3
            ) as DLV3Key
        }
    }

    override fun serialize(encoder: Encoder, value: DLV3Key) {
        val jsonObjectString = value.jsonObjectAsString
        encoder.encodeString(jsonObjectString)
    }
}
