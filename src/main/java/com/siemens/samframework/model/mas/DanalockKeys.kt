package com.siemens.samframework.model.mas

import kotlinx.serialization.Serializable

@Serializable
class DanalockKeys(
    var Keys: Array<PersonalKeyWithLockIdV2>
) {
    /**
     * Equal only to another DanalockKeys whose Keys array holds equal elements in the same order.
     */
    override fun equals(other: Any?): Boolean {
        when (other) {
            null -> return false
            is DanalockKeys -> {
                if (other.Keys.contentEquals(this.Keys)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Hashes the array contents to stay consistent with equals.
     */
    override fun hashCode(): Int {
        return Keys.contentHashCode()
    }
}
