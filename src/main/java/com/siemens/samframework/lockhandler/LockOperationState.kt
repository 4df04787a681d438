package com.siemens.samframework.lockhandler

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * The different states of lock operations after completion of open / close operations
 *
 * @property OpenLockAccepted Open lock command was accepted by the lock
 * @property OpenLockRejected Open lock command was rejected by the lock
 * @property CloseLockAccepted Close lock command was accepted by the lock
 * @property CloseLockRejected Close lock command was rejected by the lock
 * @property Unkown Final state of lock is unknown
 */
@Serializable(with = LockOperationState.Companion::class)
enum class LockOperationState(val rawValue: Int) {
    /**
     * Each rawValue must match its branch in deserialize; a constant added without a branch
     * decodes as Unkown.
     */
    OpenLockAccepted(0),
    OpenLockRejected(1),
    CloseLockAccepted(2),
    CloseLockRejected(3),
    Unkown(4);

    companion object: KSerializer<LockOperationState> {
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("LockOperationState", PrimitiveKind.STRING)

        override fun serialize(encoder: Encoder, value: LockOperationState) {
            // The wire form is the integer rawValue, not the name, so changing a number changes
            // what stored data decodes to.
            encoder.encodeInt(value.rawValue)
        }

        override fun deserialize(decoder: Decoder): LockOperationState {

            val value: Int = decoder.decodeInt()

            // Any value outside 0–3, including 4, decodes to Unkown, so unrecognised values never
            // make decoding throw.
            return when(value) {
                0 -> OpenLockAccepted
                1 -> OpenLockRejected
                2 -> CloseLockAccepted
                3 -> CloseLockRejected
                else -> Unkown
            }
        }
    }
}
