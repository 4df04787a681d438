package com.siemens.samframework.helpers

/**
 * The outcome of an operation: a Success holding its value or a Failure holding its reason.
 */
sealed class Result<out Value, out Error>
