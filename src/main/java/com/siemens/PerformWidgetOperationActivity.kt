/*
 * Runs one lock action asked for by a widget tap and then sends its task to the back. Both
 * onCreate and onNewIntent pass the launching intent to handleIntent. handleIntent reads the
 * lockAction, lockId and systemType extras, sets the icon, and dispatches to performLockOperation,
 * activateSaltoKeycard or the Neon-file activation on the shared SAM instance. Each path ends in a
 * callback that calls finishWidgetOperation, and door operations first pass through handleResult
 * for a toast. All lock work goes through SAM.shared, so the activity keeps no state of its own
 * beyond the cancel listener.
 */
package com.siemens

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import com.siemens.samframework.SAM
import com.siemens.samframework.helpers.Failure
import com.siemens.samframework.helpers.Result
import com.siemens.samframework.helpers.Success
import com.siemens.samframework.lockhandler.LockOperation
import com.siemens.samframework.lockhandler.LockOperationError
import com.siemens.samframework.lockhandler.LockOperationResult
import com.siemens.samframework.model.mas.Door
import com.siemens.samframework.model.mas.LockVendor
import com.siemens.samframework.model.mas.PersonalKeyV2
import com.siemens.samframework.model.sdk.LockState

class PerformWidgetOperationActivity : Activity() {
    /**
     * The cancel button ends the activity the same way a finished operation does; nothing here
     * stops a SAM call that is already running.
     */
    var mOnClickListener: View.OnClickListener = View.OnClickListener { finishWidgetOperation() }

    /**
     * Called instead of onCreate when the running activity is launched again. The new intent is
     * handled directly because getIntent keeps returning the old one.
     */
    override fun onNewIntent(intent: Intent?) {
        handleIntent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.widget_lock_operation)

        val cancelBtn = findViewById<Button>(R.id.cancel_widget_operation)
        cancelBtn.setOnClickListener(mOnClickListener)

        // This must come after setContentView, because handleIntent looks up R.id.lock_action in
        // the inflated layout.
        handleIntent(intent)
    }

    fun handleIntent(intent: Intent?) {
        if (intent == null) return

        val lockAction = intent.getStringExtra("lockAction")
        // A widget with no stored system type falls back to "space", which makes
        // activateSaltoKeycard search the space keys first.
        var systemType = intent.getStringExtra("systemType")
        if (systemType == null) {
            systemType = "space"
        }
        val lockId = intent.getStringExtra("lockId")

        val lockImageView = findViewById<ImageView>(R.id.lock_action)
        // Every action except unlock_telmerex needs a lockId. An unknown action, or a missing lockId,
        // starts no operation.
        if (lockId != null && lockAction == "unlock_door") {
            lockImageView.setImageDrawable(getDrawable(R.drawable.lock_open))
            performLockOperation(LockOperation.unlock, lockId)
        }
        else if (lockId != null && lockAction == "lock_door") {
            lockImageView.setImageDrawable(getDrawable(R.drawable.lock_closed))
            performLockOperation(LockOperation.lock, lockId)
        }
        else if (lockId != null && lockAction == "toggle_door") {
            lockImageView.setImageDrawable(getDrawable(R.drawable.toggle))
            performLockOperation(LockOperation.toggle, lockId)
        }
        else if (lockId != null && lockAction == "unlock_salto") {
            lockImageView.setImageDrawable(getDrawable(R.drawable.keyhole))
            activateSaltoKeycard(lockId, false, systemType)
        }
        else if (lockId != null && lockAction == "unlock_salto_width_office_mode") {
            // Unlike plain unlock_salto, this branch leaves the lock_action image as the layout
            // set it.
            activateSaltoKeycard(lockId, true, systemType)
        }
        else if (lockAction == "unlock_telmerex") {
            lockImageView.setImageDrawable(getDrawable(R.drawable.virtual_credential_stroke_and_fill))
            val sam = SAM.shared(applicationContext)
            // The completion callback finishes the activity without reading its argument, so
            // success and failure end the same way.
            sam.manuallyActivateAllAccessibleNeonFiles(13.0, true) {
                finishWidgetOperation()
            }
        }
    }

    fun finishWidgetOperation() {
        // Moving the task back before finishing keeps any other activities of this task out of
        // view after a widget tap.
        moveTaskToBack(true)
        finish()
    }

    /**
     * Picks the personal key whose tenantId equals lockId and asks SAM to present it as a virtual
     * card. With "space", space keys are searched first, and a nebula match switches the vendor to
     * saltoNebula. With "nebula" the order is reversed, and a space match leaves the vendor at
     * salto. Any other systemType searches nothing, so the operation runs with vendor salto and a
     * null key. Example: systemType "space", no space key for tenant T and one nebula key for T
     * gives vendor saltoNebula with that key.
     */
    fun activateSaltoKeycard (lockId: String? = null, officeMode: Boolean = false, systemType: String) {
        // officeMode is added only when asked for; otherwise an empty map is passed, not null.
        var options = mutableMapOf<String, Any>()
        if (officeMode) {
            options["officeMode"] = true
        }
        val sam = SAM.shared(applicationContext)
        val spaceKeys = sam.currentAccessKeys()?.saltoSpace
        val nebulaKeys = sam.currentAccessKeys()?.saltoNebula
        var lockVendor = LockVendor.salto
        var relevantKey: PersonalKeyV2? = null
        if (systemType == "space") {
            // orEmpty turns a missing space key set into zero iterations, so a null from
            // currentAccessKeys is not an error.
            for (k in spaceKeys?.keys.orEmpty()) {
                if (k.tenantId == lockId) {
                    relevantKey = k
                    break
                }
            }

            if (relevantKey == null && nebulaKeys != null) {
                for (k in nebulaKeys.keys) {
                    if (k.tenantId == lockId) {
                        lockVendor = LockVendor.saltoNebula
                        relevantKey = k
                        break
                    }
                }
            }
        }
        if (systemType == "nebula") {
            for (k in nebulaKeys?.keys.orEmpty()) {
                if (k.tenantId == lockId) {
                    lockVendor = LockVendor.saltoNebula
                    relevantKey = k
                    break
                }
            }

            if (relevantKey == null && spaceKeys != null) {
                // Without a break, the last matching space key is used
                for (k in spaceKeys!!.keys) {
                    if (k.tenantId == lockId) {
                        relevantKey = k
                    }
                }
            }
        }
        // The result is not read, so the activity finishes after success or failure alike and
        // shows no toast.
        sam.performLockOperation(LockOperation.presentVirtualCard, lockVendor, null, relevantKey, options) { result ->
            finishWidgetOperation()
        }
    }

    /**
     * Decides which lock and door to act on, runs the operation and reports through handleResult.
     * For "nearest_lock" it waits for a danalock or salto lock to appear, then acts on the first
     * reported lock using that lock's vendor. For any other id it looks up the door by lockId,
     * waits for that danalock and then operates.
     */
    fun performLockOperation(operation: LockOperation, lockId: String) {
        if (lockId == "nearest_lock") {
            val sam = SAM.shared(applicationContext)
            sam.waitForLockToAppear(listOf(LockVendor.danalock, LockVendor.salto), null, 10000, 2000, -40.0, -80.0) {
                when (it) {
                    is Success -> {
                        // Only index 0 is used; an empty success list starts no operation.
                        if (it.value.size > 0) {
                            val lockState: LockState = it.value[0]
                            val doors = sam.currentDoors()
                            var doorToOperateOn: Door? = null
                            if (doors != null) {
                                // Searching the reversed list and breaking on the first match
                                // picks the last matching door in currentDoors, so with duplicates
                                // the later entry wins. doorToOperateOn stays null when no door
                                // matches.
                                for (door in doors.reversed()) {
                                    if (door.lockId == lockState.id) {
                                        doorToOperateOn = door
                                        break
                                    }
                                }
                            }

                            sam.performLockOperation(operation, lockState.lockVendor, doorToOperateOn, null, null) {
                                handleResult(it)
                            }
                        }
                    }

                    is Failure -> {
                        // The toast is posted to the main thread because this callback is not
                        // assumed to run there.
                        runOnUiThread {
                            Toast.makeText(
                                this,
                                getString(R.string.error),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                        finishWidgetOperation()
                    }
                }
            }
        }
        else {
            // lockId was specified
            var doorToOperateOn: Door? = null
            val sam = SAM.shared(applicationContext)
            // The door list is read before the wait, so it reflects the doors known at call time.
            val doors = sam.currentDoors()
            if (doors != null) {
                for (door in doors.reversed()) {
                    if (door.lockId == lockId) {
                        doorToOperateOn = door
                        break
                    }
                }
            }

            // The callback ignores the wait's outcome, so the danalock operation is attempted
            // whether or not the lock appeared.
            sam.waitForLockToAppear(listOf(LockVendor.danalock), lockId, 10000, 300, -40.0, -80.0) {
                sam.performLockOperation(operation, LockVendor.danalock, doorToOperateOn, null, null) {
                    handleResult(it)
                }
            }
        }
    }

    /**
     * Both branches show a long toast and then finish. Every door operation that reaches here
     * therefore closes the activity.
     */
    fun handleResult(result: Result<LockOperationResult, LockOperationError>)
    {
        when (result)
        {
            is Success -> {
                runOnUiThread {
                    Toast.makeText(
                        this,
                        getString(R.string.success),
                        Toast.LENGTH_LONG
                    ).show()
                }
                finishWidgetOperation()
            }

            is Failure -> {
                runOnUiThread {
                    Toast.makeText(
                        this,
                        getString(R.string.error),
                        Toast.LENGTH_LONG
                    ).show()
                }
                finishWidgetOperation()
            }
        }
    }
}
