/*
 * Numbers the days of the week from sunday at 0 to saturday at 6 and serializes each day as that
 * integer through the companion serializer.
 */
package com.siemens.samframework.model.mas

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = DayOfWeek.Companion::class)
enum class DayOfWeek(val rawValue: Int) {
    sunday(0),
    monday(1),
    tuesday(2),
    wednesday(3),
    thursday(4),
    friday(5),
    saturday(6);

    companion object : KSerializer<DayOfWeek> {
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("DayOfWeek", PrimitiveKind.STRING)

        /**
         * Unlike deserialize below, this lookup throws NoSuchElementException for a code outside 0
         * to 6.
         */
        fun from(findValue: Int): DayOfWeek = DayOfWeek.values().first { it.rawValue == findValue }
        override fun deserialize(decoder: Decoder): DayOfWeek {
            val value = decoder.decodeInt()
            // Any integer outside 0 to 6, such as 9 or -1, falls back to sunday, so a bad code
            // reads the same as a real 0.
            return when (value) {
                0 -> sunday
                1 -> monday
                2 -> tuesday
                3 -> wednesday
                4 -> thursday
                5 -> friday
                6 -> saturday
                else -> sunday
            }
        }

        override fun serialize(encoder: Encoder, value: DayOfWeek) {
            encoder.encodeInt(value.rawValue)
        }
    }
}
