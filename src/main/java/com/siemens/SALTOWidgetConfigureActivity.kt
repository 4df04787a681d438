package com.siemens

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.Switch

import com.siemens.databinding.SALTOWidgetConfigureBinding

/**
 * The configuration screen for the [SALTOWidget] AppWidget.
 */
class SALTOWidgetConfigureActivity : Activity(), AdapterView.OnItemSelectedListener {
    private var appWidgetText: EditText? = null
    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent supplies an id. In that case onCreate
     * finishes without saving anything.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    /**
     * These are null while the default entry is selected. If no tenant is picked, they are saved
     * as null.
     */
    private var selectedLockName: String? = null
    private var selectedLockID: String? = null
    private var selectedSystemType: String? = null
    private lateinit var binding: SALTOWidgetConfigureBinding

    /**
     * Null when SAM has no current access data. The spinner then offers only the default entry.
     */
    private fun getTenants() : List<com.siemens.samframework.model.mas.Identity>? {
        return com.siemens.samframework.SAM.shared(applicationContext).currentAccessData().value?.identities
    }

    public override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED)
        binding = SALTOWidgetConfigureBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.addButton.setOnClickListener(onClickListener)

        // Find the widget id from the intent.
        val intent = intent
        val extras = intent.extras
        if (extras != null) {
            appWidgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID
            )

        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }
        val spinner = findViewById<Spinner>(R.id.salto_doors_spinner)
        spinner.onItemSelectedListener = this
        // Index 0 is the default entry, so tenant i appears at spinner position i + 1.
        val salto_dorrs = ArrayList<String?>()
        salto_dorrs.add(getString(R.string.default_door))
        getTenants()?.forEach {
            salto_dorrs.add(it.tenantName)
        }
        spinner.setSelection(0)
        val saltoSpinnerAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, salto_dorrs)
        saltoSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = saltoSpinnerAdapter
    }

    private val onClickListener = View.OnClickListener {
        val context: Context = this@SALTOWidgetConfigureActivity
        val officeMode = findViewById<Switch>(R.id.office_mode_switch).isChecked
        // Any choice other than the Nebula radio button is stored as "space".
        selectedSystemType = "space"
        if (findViewById<RadioButton>(R.id.saltoNebula).isChecked){
            selectedSystemType = "nebula"
        }

        saveChanges(context, appWidgetId, selectedLockName, selectedLockID, selectedSystemType, officeMode)

        // It is the responsibility of the configuration activity to update the app widget
        val appWidgetManager = AppWidgetManager.getInstance(context)
        SALTOWidget.updateSALTOWidget(context, appWidgetManager, appWidgetId)


        // Make sure we pass back the original appWidgetId
        val resultValue = Intent()
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        setResult(RESULT_OK, resultValue)
        finish()
    }

    override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
        // Position 0 is the default entry; tenants start at position 1
        if(pos > 0) {
            // The position is mapped back by re-reading the tenant list, so that list must keep
            // the order used to fill the spinner.
            getTenants()?.get(pos - 1)?.let {
                selectedLockID = it.tenantId
                selectedLockName = it.tenantName
            }
        } else {
            selectedLockID = null
            selectedLockName = null
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>) {

    }

    companion object {
        /**
         * Keys are the prefix, the widget id and a field name. For example, widget 7's lock is
         * stored under "sisuite_ma_widget_salto7lockId", so each widget keeps its own settings.
         */
        private const val PREF_PREFIX_KEY = "sisuite_ma_widget_salto"

        // Store this widget's settings through SAM
        fun saveChanges(
            context: Context, appWidgetId: Int, selectedDoorName: String?, selectedLockId: String?, selectedSystemType: String?, officeMode: Boolean = false
        ) {
            com.siemens.samframework.SAM.shared(context).setItem(
                PREF_PREFIX_KEY + appWidgetId + "doorName", selectedDoorName
            , true)
            com.siemens.samframework.SAM.shared(context).setItem(PREF_PREFIX_KEY + appWidgetId + "lockId", selectedLockId, true)
            com.siemens.samframework.SAM.shared(context).setItem(PREF_PREFIX_KEY + appWidgetId + "systemType", selectedSystemType, true)
            // Stored as the string "true" or "false", which loadOfficeMode compares against
            // "true".
            com.siemens.samframework.SAM.shared(context).setItem(PREF_PREFIX_KEY + appWidgetId + "officeMode", officeMode.let{if (it) "true" else "false"}, true)
        }

        // Read this widget's stored settings through SAM
        fun loadTenantName(context: Context, appWidgetId: Int): String? {
            return com.siemens.samframework.SAM.shared(context).getItem(PREF_PREFIX_KEY + appWidgetId + "doorName")
        }

        fun loadTenantId(context: Context, appWidgetId: Int): String? {
            return com.siemens.samframework.SAM.shared(context).getItem(PREF_PREFIX_KEY + appWidgetId + "lockId")
        }

        fun loadSystemType(context: Context, appWidgetId: Int): String? {
            return com.siemens.samframework.SAM.shared(context).getItem(PREF_PREFIX_KEY + appWidgetId + "systemType")
        }
        fun loadOfficeMode(context: Context, appWidgetId: Int): Boolean? {
            // A missing entry or any other value reads as false. Despite the nullable return type,
            // this comparison never yields null.
            return com.siemens.samframework.SAM.shared(context).getItem(PREF_PREFIX_KEY + appWidgetId + "officeMode") == "true"
        }
    }
}
