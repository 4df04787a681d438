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
class TelmerexWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // There may be multiple widgets active, so update all of them
        for (appWidgetId in appWidgetIds) {
            updateTelmerexWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onEnabled(context: Context) {
        // Enter relevant functionality for when the first widget is created
    }

    override fun onDisabled(context: Context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    companion object {
        /**
         * Request code 1000 keeps this PendingIntent apart from the favorites buttons (0 to 9),
         * which target the same activity; a shared code would let FLAG_UPDATE_CURRENT replace
         * their extras.
         */
        fun updateTelmerexWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val intent = Intent(context, PerformWidgetOperationActivity::class.java)
            intent.putExtra("lockAction", "unlock_telmerex")
            val pendingInent = PendingIntent.getActivity(
                context, 1000,
                intent, PendingIntent.FLAG_UPDATE_CURRENT
            )
            val views = RemoteViews(context.packageName, R.layout.telmerex_widget)
            if (SAM.shared(context).hasValidOAuthToken()) {
                views.setViewVisibility(R.id.open_app_once, View.GONE);
                views.setViewVisibility(R.id.telmerex_widget, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.open_app_once, View.VISIBLE);
                views.setViewVisibility(R.id.telmerex_widget, View.GONE);
            }
            // The click is attached to telmerex_widget only, which is GONE without a valid token; the
            // prompt shown then gets no click handler here.
            views.setOnClickPendingIntent(R.id.telmerex_widget, pendingInent);

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
