package com.siemens.samframework.model.sdk

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName fixes the uppercase wire names, independent of the Kotlin constant names.
 */
@Serializable
enum class DanalockState {
    /**
     * Lock in its default state, ready for commands.
     */
    @SerialName("NORMAL")
    normal,

    /**
     * Lock is processing a command.
     */
    @SerialName("BUSY")
    busy,

    @SerialName("CONNECTING")
    connecting
}
