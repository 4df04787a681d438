/*
 * Maps each lock vendor to a fixed integer and serializes it as that bare integer rather than its
 * constant name.
 */
package com.siemens.samframework.model.mas

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = LockVendor.Companion::class)
enum class LockVendor(val rawValue: Int) {
    /**
     * Holds -1, outside the 0 to 4 range that the named vendors use.
     */
    unknown(-1),
    blueId(0),
    salto(1),
    danalock(2),
    telmerex(3),
    saltoNebula(4);

    // Encodes and decodes a vendor as its raw integer value.
    companion object : KSerializer<LockVendor> {
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("LockVendor", PrimitiveKind.INT)

        /**
         * Scans the constants in order; an integer that matches no rawValue, such as 7, throws
         * NoSuchElementException rather than returning unknown.
         */
        fun from(findValue: Int): LockVendor = values().first { it.rawValue == findValue }

        /**
         * Decoding goes through from, so an unlisted integer in the input makes deserialization
         * fail.
         */
        override fun deserialize(decoder: Decoder): LockVendor = from(decoder.decodeInt())

        override fun serialize(encoder: Encoder, value: LockVendor) {
            encoder.encodeInt(value.rawValue)
        }
    }
}
