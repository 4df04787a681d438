package com.siemens.samframework.model.mas

import com.siemens.samframework.model.DateSerializer
import java.util.Date
import kotlinx.serialization.Serializable

/**
 * Container class for the end-of-life date of the app.
 * @param endOfLife Date specifying for how long the app was and is supported.
 */
@Serializable
data class AppEndOfLifeDate (
    @Serializable(with = DateSerializer::class)
    var endOfLife: Date
)
