/*
 * Converts java.util.Date to and from a string for kotlinx.serialization. serialize always writes
 * milliseconds and a numeric zone offset, in the device's default time zone. deserialize tries
 * three parsers in turn, and if all of them fail it returns Date(0) rather than throwing.
 */
package com.siemens.samframework.model

import android.os.Build
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAccessor
import java.util.Date
import java.util.TimeZone
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object DateSerializer : KSerializer<Date> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("MASDate", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Date) {
        // The Z pattern letter writes the offset in RFC 822 form, such as +0100, not as a
        // colon-separated offset.
        val dateString = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(value)
        encoder.encodeString(dateString)
    }

    override fun deserialize(decoder: Decoder): Date {
        // A new formatter is made on every call, so no SimpleDateFormat instance is shared between
        // threads.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
        val dateString = decoder.decodeString()
        return try {
            simpleDateFormat.parse(dateString)
        }catch (e: Exception) {
            try {
                // The second attempt accepts the same layout without the fractional-seconds part.
                val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                simpleDateFormat.parse(dateString)
            }catch (e: Exception) {
                try {
                    // java.time needs API 26. Older devices fall back to a pattern with a literal
                    // Z, read as UTC, and no fractional seconds.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // ISO_INSTANT accepts only a UTC instant written with a trailing Z, with
                        // optional fractional seconds.
                        val temporalAccessor: TemporalAccessor =
                            DateTimeFormatter.ISO_INSTANT.parse(dateString)
                        Date.from(Instant.from(temporalAccessor))
                    } else {
                        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
                        simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
                        simpleDateFormat.parse(dateString)
                    }
                }catch (e: Exception) {
                    // The epoch is returned for any input no parser accepts, so callers cannot
                    // tell a failed parse from a real epoch value.
                    Date(0)
                }
            }
        }
    }
}
