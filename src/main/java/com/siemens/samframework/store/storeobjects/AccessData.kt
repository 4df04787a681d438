/*
 * Holds stored keys, doors, identities, tenant settings and a synced flag, and reports each real
 * change of one of them to an optional delegate by calling backendDataStorageDidChange with this
 * object.
 */
package com.siemens.samframework.store.storeobjects

import com.siemens.samframework.model.mas.Door
import com.siemens.samframework.model.mas.Identity
import com.siemens.samframework.model.mas.KeysV2
import com.siemens.samframework.model.mas.TenantAppSettings
import kotlinx.serialization.Serializable

@Serializable(with = AccessDataSerializer::class)
class AccessData(
    doors: List<Door>? = null,
    keysV2: KeysV2? = null,
    identities: List<Identity>?,
    tenantAppSettings: List<TenantAppSettings>?,
    synced: Boolean = false
) {
    /**
     * Each setter below stores and notifies only when the new value differs by equals, so
     * assigning a list with the same elements does nothing.
     */
    var keysV2: KeysV2? = null
        set(value) {
            if (value != field) {
                field = value
                delegate?.backendDataStorageDidChange(this)
            }
        }
    var doors: List<Door>? = null
        set(value) {
            if (value != field) {
                field = value
                delegate?.backendDataStorageDidChange(this)
            }
        }
    var identities: List<Identity>? = null
        set(value) {
            if (value != field) {
                field = value
                delegate?.backendDataStorageDidChange(this)
            }
        }
    var settings: List<TenantAppSettings>? = null
        set(value) {
            if (value != field) {
                field = value
                delegate?.backendDataStorageDidChange(this)
            }
        }
    var synced: Boolean = false
        set(value) {
            if (value != field) {
                field = value
                delegate?.backendDataStorageDidChange(this)
            }
        }

    /**
     * Starts null, so no change is reported until code in the module assigns a delegate.
     */
    internal var delegate: BackendDataStorageDelegate? = null

    /**
     * Runs after every property initializer, delegate included, so these assignments use the
     * setters while delegate is still null and notify no one; the tenantAppSettings parameter
     * fills settings.
     */
    init {
        this.keysV2 = keysV2
        this.doors = doors
        this.identities = identities
        this.settings = tenantAppSettings
        this.synced = synced
    }
}
