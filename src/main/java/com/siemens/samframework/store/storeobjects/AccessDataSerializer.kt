/*
 * Converts AccessData to and from a structured format by hand, using a six-element descriptor in
 * which index 0 holds the legacy KeysV1 and indices 1 to 5 hold keysV2, doors, identities,
 * settings and synced. Writing emits only non-null properties plus the synced flag, so KeysV1 is
 * never written. Reading collects the elements that appear, in any order, then builds AccessData
 * and turns a KeysV1 into a KeysV2 when no keysV2 element was read.
 */
package com.siemens.samframework.store.storeobjects

import com.siemens.samframework.model.mas.DanalockKeys
import com.siemens.samframework.model.mas.Door
import com.siemens.samframework.model.mas.Identity
import com.siemens.samframework.model.mas.KeysV1
import com.siemens.samframework.model.mas.KeysV2
import com.siemens.samframework.model.mas.TelmerexKeys
import com.siemens.samframework.model.mas.TelmerexVirtualCardV2
import com.siemens.samframework.model.mas.PersonalKeyV2
import com.siemens.samframework.model.mas.PersonalKeyWithLockIdV2
import com.siemens.samframework.model.mas.SaltoNebulaKeys
import com.siemens.samframework.model.mas.SaltoSpaceKeys
import com.siemens.samframework.model.mas.TenantAppSettings
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.serializer
import kotlin.reflect.typeOf

object AccessDataSerializer : KSerializer<AccessData> {

    /**
     * Indices here must match the order of element calls in descriptor; a null property is left
     * out, which the descriptor allows because every element is optional.
     */
    override fun serialize(encoder: Encoder, value: AccessData) {
        encoder.encodeStructure(descriptor) {
            value.keysV2?.let { encodeSerializableElement(descriptor, 1, KeysV2.serializer(), it) }
            value.doors?.let { encodeSerializableElement(descriptor, 2, ListSerializer(Door.serializer()), it) }
            value.identities?.let {
                encodeSerializableElement(descriptor, 3, ListSerializer(Identity.serializer()), it)
            }
            value.settings?.let {
                encodeSerializableElement(
                    descriptor, 4, ListSerializer(TenantAppSettings.serializer()), it
                )
            }
            // Written every time, so even a default false is stored.
            encodeBooleanElement(descriptor, 5, value.synced)
        }
    }

    /**
     * Each local keeps its default of null or false when its element is absent from the input.
     */
    override fun deserialize(decoder: Decoder): AccessData {
        var doors: List<Door>? = null
        var keys: KeysV1? = null
        var keysV2: KeysV2? = null
        var identities: List<Identity>? = null
        var settings: List<TenantAppSettings>? = null
        var synced = false

        decoder.decodeStructure(descriptor) {
            // decodeElementIndex gives the index of the next element present in the input; any
            // value outside 0 to 5, such as the end-of-structure marker, ends the loop.
            while (true) {
                when (decodeElementIndex(descriptor)) {
                    // Kept only for the migration below and never passed to AccessData as is.
                    0 -> keys = decodeSerializableElement(descriptor, 0, KeysV1.serializer())
                    1 -> keysV2 = decodeSerializableElement(descriptor, 1, KeysV2.serializer())
                    2 -> doors = decodeSerializableElement(descriptor, 2, ListSerializer(Door.serializer()))
                    3 -> identities = decodeSerializableElement(descriptor, 3, ListSerializer(Identity.serializer()))
                    4 -> settings = decodeSerializableElement(
                        descriptor, 4, ListSerializer(TenantAppSettings.serializer())
                    )
                    5 -> synced = decodeBooleanElement(descriptor, 5)
                    else -> break
                }
            }
        }

        // If the input holds both keys and keysV2, keysV2 is used and keys is dropped; with
        // neither, keysV2 stays null.
        return AccessData(
            doors,
            // Legacy data only has KeysV1; convert it when no KeysV2 were stored
            keysV2 ?: keys?.let {
                // Only telmerexVFlag and hasTelmerexRegistration carry over, and every key array starts
                // empty.
                KeysV2(
                    TelmerexKeys(arrayOf<TelmerexVirtualCardV2>(), it.telmerexVFlag, it.hasTelmerexRegistration),
                    DanalockKeys(arrayOf<PersonalKeyWithLockIdV2>()),
                    SaltoSpaceKeys(arrayOf<PersonalKeyV2>()),
                    SaltoNebulaKeys(arrayOf<PersonalKeyV2>())
                )
            },
            identities,
            settings,
            synced
        )
    }
    /**
     * Element order fixes the indices used in serialize and deserialize, and the names become
     * field names in named formats such as JSON, so renaming or reordering without matching
     * changes breaks reading of data already stored.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("AccessData") {
        element(
            "keys", serializer(typeOf<KeysV1>()).descriptor, isOptional = true
        )
        element(
            "keysV2", serializer(typeOf<KeysV2>()).descriptor, isOptional = true
        )
        element(
            "doors",
            serializer(typeOf<List<Door>>()).descriptor,
            isOptional = true
        )
        element(
            "identities",
            serializer(typeOf<List<Identity>>()).descriptor,
            isOptional = true
        )
        element(
            "settings",
            serializer(typeOf<List<TenantAppSettings>>()).descriptor,
            isOptional = true
        )
        // Optional like the rest, so input without synced decodes as false.
        element(
            "synced",
            serializer(typeOf<Boolean>()).descriptor,
            isOptional = true
        )
    }
}
