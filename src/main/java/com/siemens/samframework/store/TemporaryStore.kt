/*
 * Holds lock state in memory and publishes changes through LiveData. postValue delivers on the
 * main thread, so when updates come quickly, observers may see only the latest value. clearState
 * resets the lock states and the Danalock state but keeps enrollmentKeys.
 */
package com.siemens.samframework.store

import androidx.lifecycle.MutableLiveData
import com.prirevel.keys.DLV3Key
import com.siemens.samframework.model.sdk.DanalockState
import com.siemens.samframework.model.sdk.LockState

class TemporaryStore {

    val currentLockStates by lazy {
        MutableLiveData<LockState>()
    }

    val userChangedState by lazy {
        MutableLiveData<String>()
    }

    val currentDanalockState by lazy {
        MutableLiveData<DanalockState>()
    }

    var enrollmentKeys = mutableMapOf<String, DLV3Key>()

    var lockStates = mutableMapOf<String, LockState>()
    var danalockState: DanalockState = DanalockState.normal
        set(value) {
            field = value
            currentDanalockState.postValue(value)
        }
    fun addLockState(lockState: LockState) {
        lockStates[lockState.id] = lockState
        currentLockStates.postValue(lockState)
    }

    /**
     * Replacing lockStates posts nothing to currentLockStates; only the danalockState setter posts
     * a value, which here is normal.
     */
    fun clearState() {
        lockStates = mutableMapOf()
        danalockState = DanalockState.normal
    }
}
