/*
 * Declares callbacks for changes to keys, doors, identities, the OAuth token and general data,
 * plus resetState, which lets an implementer drop its own tracked state.
 */
package com.siemens.samframework.store

import com.siemens.samframework.model.mas.Door
import com.siemens.samframework.model.mas.Identity
import com.siemens.samframework.model.mas.KeysV2
import com.siemens.samframework.model.sdk.OAuthToken

interface StoreStateDelegate {
    fun keysChanged(keys: KeysV2)
    fun doorsChanged(doors : MutableList<Door>)
    fun identitiesChanged(identities : MutableList<Identity>)
    fun oAuthInfoChanged(oAuthToken: OAuthToken?)
    fun generalDataChanged(generalData: MutableMap<String, String>)
    fun resetState()
}
