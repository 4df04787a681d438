/*
 * Builds the RemoteViews for each home screen widget from settings stored per widget id through
 * SALTOWidgetConfigureActivity. The widget's tap opens PerformWidgetOperationActivity. onUpdate
 * calls updateSALTOWidget for each id it is given. Because updateSALTOWidget sits in the
 * companion, it can be called without a provider instance to refresh a single widget.
 */
package com.siemens

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import com.siemens.samframework.SAM

/**
 * Implementation of App Widget functionality.
 */
class SALTOWidget : AppWidgetProvider() {
    companion object {
        /**
         * Turns the stored settings into extras: the tenant id becomes lockId, office mode picks
         * between the two unlock actions, and the system type is added only when set. When it is
         * unset, the activity falls back to "space". Without a tenant id no lockId is sent, and
         * the activity then starts no operation.
         */
        fun updateSALTOWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {

            val intent = Intent(context, PerformWidgetOperationActivity::class.java)
            val tenantId = SALTOWidgetConfigureActivity.loadTenantId(context, appWidgetId)
            if (tenantId != null) {
                intent.putExtra("lockId", tenantId)
            }
            // Compared with true, so a null result counts as office mode off.
            if (SALTOWidgetConfigureActivity.loadOfficeMode(context, appWidgetId) == true) {
                intent.putExtra("lockAction", "unlock_salto_width_office_mode")
            }
            else {
                intent.putExtra("lockAction", "unlock_salto")
            }
            val systemType = SALTOWidgetConfigureActivity.loadSystemType(context, appWidgetId)
            if (systemType != null) {
                intent.putExtra("systemType", systemType)
            }

            // Intent matching ignores extras, so each widget takes its own request code, past the
            // Telmerex widget's 1000; FLAG_UPDATE_CURRENT replaces the extras of the same code.
            val pendingIntent = PendingIntent.getActivity(context, 1000 + appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            val views = RemoteViews(context.packageName, R.layout.s_a_l_t_o_widget)
            // Without a valid OAuth token, only open_app_once is shown. The click intent is still
            // attached to the hidden main view.
            if (SAM.shared(context).hasValidOAuthToken() == true) {
                views.setViewVisibility(R.id.open_app_once, View.GONE)
                views.setViewVisibility(R.id.salto_widget_main, View.VISIBLE)
            }
            else {
                views.setViewVisibility(R.id.open_app_once, View.VISIBLE)
                views.setViewVisibility(R.id.salto_widget_main, View.GONE)
            }
            views.setOnClickPendingIntent(R.id.salto_widget_main, pendingIntent)
            // A stored tenant name labels the widget; when there is none, the label view is
            // hidden.
            val tenantName = SALTOWidgetConfigureActivity.loadTenantName(context, appWidgetId)
            if (tenantName != null) {
                views.setTextViewText(R.id.salto_configuration_text, tenantName)
                views.setViewVisibility(R.id.salto_configuration_text, View.VISIBLE)
            }
            else {
                views.setViewVisibility(R.id.salto_configuration_text, View.GONE)
            }

            // This replaces the widget's whole view, so every setting above must be applied on
            // each update.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // There may be multiple widgets active, so update all of them
        for (appWidgetId in appWidgetIds) {
            updateSALTOWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onEnabled(context: Context) {
        // Enter relevant functionality for when the first widget is created
    }

    override fun onDisabled(context: Context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
        }
    }
}
