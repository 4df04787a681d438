/*
 * Maps commissioning states to integer codes and makes the enum its own serializer: encoding
 * writes rawValue, and decoding reads an integer and looks it up through from, which throws when
 * no constant has that code.
 */
package com.siemens.samframework.model.mas

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = CommissioningStatus.Companion::class)
enum class CommissioningStatus(val rawValue: Int) {
    /**
     * Code -1 has its own constant, so decoding -1 yields unknown rather than failing.
     */
    unknown(-1),
    undefined(0),
    uncommissioned(1),
    enrolled(2),
    ready(3);

    // Serializes the status as its raw integer value.
    companion object : KSerializer<CommissioningStatus> {

        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("CommissioningStatus", PrimitiveKind.STRING)

        override fun deserialize(decoder: Decoder) = from(decoder.decodeInt())

        override fun serialize(encoder: Encoder, value: CommissioningStatus) =
            encoder.encodeInt(value.rawValue)

        /**
         * Scans the constants in order; for example, 3 returns ready, while 7 matches nothing and
         * first throws NoSuchElementException.
         */
        fun from(findValue: Int) = values().first { it.rawValue == findValue }
    }
}
