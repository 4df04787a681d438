/*
 * Maps each lock action outcome to a fixed integer code and acts as its own serializer, so the
 * enum is written to and read from the wire as that integer rather than as its name.
 */
package com.siemens.samframework.model.mas

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = DanalockActionState.Companion::class)
enum class DanalockActionState(val rawValue: Int) {
    openLockAccepted(0),
    openLockRejected(1),
    closeLockAccepted(2),
    closeLockRejected(3),
    unkown(4);

    companion object : KSerializer<DanalockActionState> {
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("DanalockActionState", PrimitiveKind.STRING)

        /**
         * Linear search over the constants; an integer with no matching code, such as 7, makes
         * first throw NoSuchElementException instead of returning unkown.
         */
        fun from(findValue: Int): DanalockActionState = DanalockActionState.values().first { it.rawValue == findValue }
        override fun deserialize(decoder: Decoder): DanalockActionState {
            return from(decoder.decodeInt())
        }

        override fun serialize(encoder: Encoder, value: DanalockActionState) {
            encoder.encodeInt(value.rawValue)
        }
    }
}
