package com.siemens.samframework.helpers

/**
 * A successful outcome holding its value. It fixes Result's second type argument to Nothing.
 */
data class Success<T>(val value: T) : Result<T, Nothing>()
