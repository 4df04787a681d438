package com.siemens.samframework.helpers

/**
 * A failed outcome holding its reason. It fixes Result's second type argument to Nothing.
 */
data class Failure<T>(val reason: T) : Result<T, Nothing>()
