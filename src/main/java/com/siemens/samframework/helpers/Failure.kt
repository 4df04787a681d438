package com.siemens.samframework.helpers

/**
 * A failed outcome holding its reason. It fixes Result's first type argument to Nothing.
 */
data class Failure<T>(val reason: T) : Result<Nothing, T>()
