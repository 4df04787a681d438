/*
 * Operations a lock handler can run, serializable with kotlinx.serialization.
 */
package com.siemens.samframework.lockhandler

import kotlinx.serialization.Serializable

@Serializable
enum class LockOperation {
  lock,
  unlock,
  presentVirtualCard,
  toggle,
}
