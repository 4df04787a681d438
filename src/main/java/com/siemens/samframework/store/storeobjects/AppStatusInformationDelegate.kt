package com.siemens.samframework.store.storeobjects

/**
 * Told by AppStatusInformation whenever one of its properties changes.
 */
interface AppStatusInformationDelegate {
    fun appStatusInfoDidChange(appStatusInformation: AppStatusInformation)
}
