/*
 * Lets the user pick a door and which of three buttons (lock, unlock, toggle) a home-screen widget
 * shows, then stores those choices per widget id. onCreate fills a spinner with a placeholder, a
 * nearest-lock entry and the doors whose vendor is LockVendor.danalock, and onItemSelected records
 * the chosen lock id and name. The save listener reads the switches, writes everything through
 * saveChanges, redraws the widget and returns RESULT_OK. The widget id lives in the companion, so
 * every instance shares it, and onCreate must set it before either listener runs. The companion's
 * load functions read back the same keys that saveChanges writes, which is how
 * DanalockWidgetProvider learns each widget's settings.
 */
package com.siemens

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.Switch
import android.widget.Toast
import com.siemens.samframework.SAM
import com.siemens.samframework.model.mas.Door
import com.siemens.samframework.model.mas.LockVendor

class DanalockWidgetConfigActivity : Activity(), AdapterView.OnItemSelectedListener {

    /**
     * Set by onItemSelected to the chosen door's lock id, or to "nearest_lock" for the second
     * spinner entry; it stays null until a real entry is picked, and the save listener checks for
     * that.
     */
    private var selectedLockID: String? = null
    private var selectedLockName: String? = null
    private var showToggleButton = false
    private var showLockButton = true
    private var showUnlockButton = true

    /**
     * Returns the widget id with RESULT_CANCELED before finishing, so the host treats setup as
     * abandoned.
     */
    var mOnClickListenerCancel = View.OnClickListener {
        // Make sure we pass back the original appWidgetId
        val resultValue = Intent()
        resultValue.putExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            DanalockWidgetConfigActivity.mAppWidgetId!!
        )
        setResult(RESULT_CANCELED, resultValue)
        sendBroadcast(intent)
        finish()
    }

    var mOnClickListener = View.OnClickListener {
        // Spinner position 0 never sets a lock, so saving without choosing a door only shows the
        // toast and keeps the screen open.
        if (null == selectedLockID) {
            runOnUiThread {
                Toast.makeText(
                    this@DanalockWidgetConfigActivity,
                    getString(R.string.select_door_before_save),
                    Toast.LENGTH_LONG
                ).show()
            }
        } else {
            val context = this@DanalockWidgetConfigActivity

            // The switches are read only here at save time, so toggling them needs no listener of
            // its own.
            val showLockButton =
                (findViewById<View>(R.id.show_lock_button) as Switch).isChecked
            val showUnlockButton =
                (findViewById<View>(R.id.show_unlock_button) as Switch).isChecked
            val showToggleButton =
                (findViewById<View>(R.id.show_toggle_button) as Switch).isChecked

            // Stored before the redraw below, because updateDanalockWidget reads these settings
            // back through the load functions.
            Companion.saveChanges(
                context,
                mAppWidgetId!!,
                selectedLockName,
                selectedLockID,
                showLockButton!!,
                showUnlockButton!!,
                showToggleButton!!
            )

            val appWidgetManager = AppWidgetManager.getInstance(context)
            // Redraws this widget straight away. Its lock, unlock and toggle buttons take the
            // request codes from 3 times its id, as in every update of this widget.
            DanalockWidgetProvider.updateDanalockWidget(context, appWidgetManager, mAppWidgetId!!, mAppWidgetId!! * 3)

            // RESULT_OK with the id tells the host the widget may stay; without it the
            // RESULT_CANCELED set in onCreate stands.
            val resultValue = Intent()
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId)
            setResult(RESULT_OK, resultValue)

            // Broadcasts an update for this id alone; it reaches DanalockWidgetProvider.onUpdate,
            // which redraws the widget again with the same request codes.
            val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, context,
                DanalockWidgetProvider::class.java)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(mAppWidgetId!!))
            sendBroadcast(intent)

            finish()
        }
    }

    /**
     * Returns null when currentDoors() gives null, otherwise a new list holding only the doors
     * whose lockVendor is LockVendor.danalock, in their original order; the spinner and
     * onItemSelected both depend on that order.
     */
    private fun getDanalockDoors(): java.util.ArrayList<Door>? {
        val allCurrentDoors = SAM.shared(this@DanalockWidgetConfigActivity.applicationContext).currentDoors()
        var allCurrentDoorsGroupedByVendor: java.util.ArrayList<Door>? = null

        allCurrentDoors?.let {
            allCurrentDoorsGroupedByVendor = it.filterTo(arrayListOf()) { it.lockVendor == LockVendor.danalock }
        }
        return allCurrentDoorsGroupedByVendor
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set first so that leaving by back, or by the early finish below, reports cancellation,
        // and the host then drops the half-placed widget.
        setResult(RESULT_CANCELED)
        setContentView(R.layout.danalock_widget_configure)

        val intent = intent
        val extras = intent.extras

        // Without extras the id is not read and keeps whatever value the companion already holds.
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )
        }

        // finish() only schedules the close, so the views below are still set up.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
        }

        (findViewById<View>(R.id.danalock_widget_config_save_button) as Button).setOnClickListener(
            mOnClickListener
        )

        (findViewById<View>(R.id.danalock_widget_config_cancel_button) as Button).setOnClickListener(
            mOnClickListenerCancel
        )

        val spinner = findViewById<View>(R.id.select_danalock) as Spinner
        spinner.onItemSelectedListener = this

        val spinnerArray = ArrayList<String>()

        // The two fixed entries take positions 0 and 1, so door n of getDanalockDoors() sits at
        // position n + 2; the first door, n = 0, is at position 2.
        spinnerArray.add(getString(R.string.select_door))
        spinnerArray.add(getString(R.string.nearest_lock))

        this@DanalockWidgetConfigActivity.getDanalockDoors()?.let {
            for (door in it) {
                spinnerArray.add(door.doorName!!)
            }
        }

        spinner.setSelection(0)

        val spinnerArrayAdapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item, spinnerArray
        )
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = spinnerArrayAdapter
    }

    /**
     * Position 0 changes nothing, so an earlier choice survives re-selecting the placeholder. For
     * pos 3 the door list is fetched again and its entry 1 is used, which matches the label only
     * while the list is unchanged since onCreate.
     */
    override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
        if (pos == 1) {
            selectedLockName = getString(R.string.nearest_lock)
            selectedLockID = "nearest_lock"
        } else if (pos > 1) {
            this@DanalockWidgetConfigActivity.getDanalockDoors()?.let {
                val selectedDoor = it.get(pos - 2)
                selectedLockID = selectedDoor.lockId
                selectedLockName = selectedDoor.doorName
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>) {
    }

    companion object {

        /**
         * Each setting is stored under this prefix, the widget id and a field name with no
         * separator; widget 7's door name uses the key "sisuite_ma_widget_dana7doorName".
         */
        private val PREF_PREFIX_KEY = "sisuite_ma_widget_dana"

        /**
         * One value shared by every instance of the activity; the listeners read it, so it holds
         * the id from whichever onCreate ran last.
         */
        var mAppWidgetId: Int = -1

        /**
         * Writes five entries for the widget; the three flags are stored as the strings "true" and
         * "false", and the provider compares against "true".
         */
        fun saveChanges(
            context: Context,
            appWidgetId: Int,
            selectedDoorName: String?,
            selectedLockId: String?,
            showLockButton: Boolean,
            showUnlockButton: Boolean,
            showToggleButton: Boolean
        ) {
            SAM.shared(context).setItem(PREF_PREFIX_KEY + appWidgetId + "doorName", selectedDoorName, true)
            SAM.shared(context).setItem(PREF_PREFIX_KEY + appWidgetId + "lockId", selectedLockId, true)
            SAM.shared(context).setItem(PREF_PREFIX_KEY + appWidgetId + "showLockButton", if (showLockButton) "true" else "false", true)
            SAM.shared(context).setItem(PREF_PREFIX_KEY + appWidgetId + "showUnlockButton", if (showUnlockButton) "true" else "false", true)
            SAM.shared(context).setItem(PREF_PREFIX_KEY + appWidgetId + "showToggleButton", if (showToggleButton) "true" else "false", true)

        }

        fun loadAllPrefs(
            context: Context?,
            appWidgetIds: java.util.ArrayList<Int>?,
            texts: java.util.ArrayList<String>?
        ) {

        }

        /**
         * The load functions return the stored strings unparsed; updateDanalockWidget shows "-"
         * for a null name and hides a button for anything but "true".
         */
        fun loadDoorName(context: Context, appWidgetId: Int): String? {
            return SAM.shared(context).getItem(PREF_PREFIX_KEY + appWidgetId + "doorName")
        }

        fun loadLockId(context: Context, appWidgetId: Int): String? {
            return SAM.shared(context).getItem(PREF_PREFIX_KEY + appWidgetId + "lockId")
        }

        fun loadShowLockButton(context: Context, appWidgetId: Int): String? {
            return SAM.shared(context).getItem(PREF_PREFIX_KEY + appWidgetId + "showLockButton")
        }

        fun loadShowUnlockButton(context: Context, appWidgetId: Int): String? {
            return SAM.shared(context).getItem(PREF_PREFIX_KEY + appWidgetId + "showUnlockButton")
        }

        fun loadShowToggleButton(context: Context, appWidgetId: Int): String? {
            return SAM.shared(context).getItem(PREF_PREFIX_KEY + appWidgetId + "showToggleButton")
        }

        fun deleteWidgetPrefs(context: Context?, appWidgetId: Int) {
        }
    }
}
