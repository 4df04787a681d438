package com.siemens.samframework.store.storeobjects

/**
 * Told by AccessData whenever one of its properties changes.
 */
interface BackendDataStorageDelegate {
    fun backendDataStorageDidChange(accessData: AccessData)
}
