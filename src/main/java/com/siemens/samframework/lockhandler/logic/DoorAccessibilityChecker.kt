package com.siemens.samframework.lockhandler.logic

import android.os.Handler
import android.os.Looper

import com.siemens.samframework.model.mas.Door
import com.siemens.samframework.model.mas.Schedule
import com.siemens.samframework.store.PersistedStore

/**
 * Periodically checks if doors are currently accessible and stores the result
 */
class DoorAccessibilityChecker(persistedStore: PersistedStore) {

  var persistedStore: PersistedStore? = persistedStore

  init {
    regularlyCheckDoorAccessibility()
  }

  /**
   * Get all the doors from the persisted store and if there are doors, call function checkDoorAccessibility with them as parameter.
   * After checkDoorAccessibility returned, set the new doors again to the persisted store and execute regularlyCheckDoorAccessibility again after 6 seconds
   */
  fun regularlyCheckDoorAccessibility() {
    // Posts to the main looper before the check, so every check runs on the main thread, 6000 ms
    // after the previous one, and the check keeps running while no doors are loaded yet.
    Handler(Looper.getMainLooper()).postDelayed({
      regularlyCheckDoorAccessibility()
    }, 6000)

    val doors = persistedStore?.accessData?.doors ?: return
    val doorsNew = checkDoorAccessibility(doors)
    persistedStore?.accessData?.doors = doorsNew
  }

  /**
   * Checks doors if they are accessible and if there are differences, returns the doors set with their correct accessibility,
   * else if there are no differences return the same doors set as from the persisted store.
   * @param doors all doors in a list
   * @return all in the parameter submitted doors in a list
   */
  fun checkDoorAccessibility(doors: List<Door>?): List<Door>? {
    doors ?: return null
    var doorsAccessibilityChanged = false
    val doorsNew = arrayListOf<Door>()

    doors.forEach{ door ->
      val doorAccessibilityPrev = door.accessible
      // Doors without schedules keep their previous value and never count as a change.
      val schedules = door.schedules ?: run {
        doorsNew.add(door)
        return@forEach
      }
      var currentlyAccessible = false

      for (element: Schedule in schedules) {
        currentlyAccessible = element.isCurrentlyActive()
        if(currentlyAccessible) {
          break
        }
      }
      // A changed copy, so the returned list differs from the input list when a door changed.
      doorsNew.add(door.copy(accessible = currentlyAccessible))

      if (currentlyAccessible != doorAccessibilityPrev) {
        doorsAccessibilityChanged = true
      }
    }

    return if (doorsAccessibilityChanged) doorsNew else doors
  }
}
