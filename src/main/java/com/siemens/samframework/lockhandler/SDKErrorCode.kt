package com.siemens.samframework.lockhandler

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * The list of common errors possible from the SDK.
 *
 * @property unknownError An unknown error was encountered during SDK operations
 * @property timeout Implicit time out was encountered while running a long running SDK operation
 * @property noKey No keys found for the lock
 * @property duplicateKey Duplicate key found for the lock
 * @property noDoor The lock does not belong to any lock group
 * @property deviceNotFound Physical device not found associated with the given lock
 * @property busy The device associated with the lock is in busy state
 * @property notSupported The given operation is not supported by the given lock
 * @property bluetoothNotAvailable Bluetooth service not available to perform lock operations
 * @property notSecure Not secure to share Network information, eg, calling network on an unsecure route,..
 */
@Serializable(with = SDKErrorCode.Companion::class)
enum class SDKErrorCode(val rawValue: Int) {
    /**
     * Each rawValue must match its branch in deserialize; a constant added without a branch
     * decodes as unknownError.
     */
    unknownError(0),
    timeout(1),
    noKey(2),
    duplicateKey(3),
    noDoor(4),
    deviceNotFound(5),
    busy(6),
    notSupported(7),
    bluetoothNotAvailable(8),
    notSecure(9);

    companion object: KSerializer<SDKErrorCode> {
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("SDKErrorCode", PrimitiveKind.INT)

        override fun serialize(encoder: Encoder, value: SDKErrorCode) {
            // Written as the integer rawValue, so busy goes out as 6. Renaming a constant leaves
            // the wire form unchanged, but changing a number does not.
            encoder.encodeInt(value.rawValue)
        }

        override fun deserialize(decoder: Decoder): SDKErrorCode {

            val value: Int = decoder.decodeInt()

            // Values outside 0–9 fall back to unknownError instead of throwing, so after decoding,
            // 0 and any unrecognised code look the same.
            return when(value) {
                0 -> unknownError
                1 -> timeout
                2 -> noKey
                3 -> duplicateKey
                4 -> noDoor
                5 -> deviceNotFound
                6 -> busy
                7 -> notSupported
                8 -> bluetoothNotAvailable
                9 -> notSecure
                else -> unknownError
            }
        }
    }
}
