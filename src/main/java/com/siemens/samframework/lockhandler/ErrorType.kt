/*
 * Tells whether an error is unknown, comes from the SDK or comes from the vendor. Its companion
 * serializer writes it as its integer rawValue.
 */
package com.siemens.samframework.lockhandler

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Error type identifier, serialized as its raw value
 *  (0 = unknown, 1 = sdk, 2 = vendor)
 */
@Serializable(with = ErrorType.Companion::class)
enum class ErrorType(val rawValue: Int) {
    unknown(0),
    sdk(1),
    vendor(2);

    companion object : KSerializer<ErrorType> {
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("ErrorType", PrimitiveKind.STRING)

        override fun serialize(encoder: Encoder, value: ErrorType) =
            encoder.encodeInt(value.rawValue)

        /**
         * Any integer other than 0, 1 or 2 decodes to unknown instead of failing, so unexpected
         * values still read.
         */
        override fun deserialize(decoder: Decoder): ErrorType {
            return when (decoder.decodeInt()) {
                0 -> unknown
                1 -> sdk
                2 -> vendor
                else -> unknown
            }
        }
    }

}
