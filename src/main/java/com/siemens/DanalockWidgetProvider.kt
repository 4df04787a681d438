/*
 * Draws each lock widget from the settings stored by DanalockWidgetConfigActivity and wires its
 * buttons to PerformWidgetOperationActivity. onUpdate and the configuration screen both call
 * updateDanalockWidget. It builds a fresh RemoteViews, picks between the widget body and the
 * open-app prompt by the OAuth token check, applies the stored title and button flags, and
 * attaches one PendingIntent per button. Both callers derive request codes from the widget id the
 * same way, so a redraw replaces a button's intent rather than adding another.
 */
package com.siemens

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import com.siemens.samframework.SAM

class DanalockWidgetProvider : AppWidgetProvider() {

    override fun onAppWidgetOptionsChanged(
        context: Context?,
        appWidgetManager: AppWidgetManager?,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {

        // Each widget takes three consecutive request codes: lock, unlock and toggle. Starting at
        // 3 times its id keeps them distinct across widgets wherever a widget is updated.
        for (appWidgetId in appWidgetIds) {
            updateDanalockWidget(context, appWidgetManager, appWidgetId, appWidgetId * 3)
        }
    }

    /**
     * Passes each deleted id to deleteWidgetPrefs; the length check keeps the do-while from
     * reading index 0 of an empty array.
     */
    override fun onDeleted(context: Context?, appWidgetIds: IntArray) {
        val length = appWidgetIds.size

        if (length > 0) {
            var i = 0
            do {
                DanalockWidgetConfigActivity.deleteWidgetPrefs(context, appWidgetIds[i])
            } while (++i < length)
        }
    }

    private fun resizeWidget(appWidgetOptions: Bundle, views: RemoteViews) {
        val minWidth = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
        val maxWidth = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
        val minHeight = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
        val maxHeight = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
    }

    override fun onDisabled(context: Context) {}

    override fun onEnabled(context: Context) {}

    companion object {
        fun updateDanalockWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            requestCode: Int
        ) {
            // A new RemoteViews is built on every call and replaces the widget's whole view in
            // updateAppWidget, so every visibility and click intent must be set again here.
            val views = RemoteViews(context.packageName, R.layout.danalock_widget_layout)

            // Without a valid OAuth token the body is hidden and open_app_once is shown instead;
            // the rest of the view is still filled in below.
            if (SAM.shared(context).hasValidOAuthToken()) {
                views.setViewVisibility(R.id.open_app_once, View.GONE)
                views.setViewVisibility(R.id.danalock_widget, View.VISIBLE)
            } else {
                views.setViewVisibility(R.id.open_app_once, View.VISIBLE)
                views.setViewVisibility(R.id.danalock_widget, View.GONE)
            }

            // When no name is stored the title shows "-".
            val doorName = DanalockWidgetConfigActivity.loadDoorName(context, appWidgetId)
            if (doorName != null) {
                views.setTextViewText(R.id.danalock_widget_title, doorName)
            } else {
                views.setTextViewText(R.id.danalock_widget_title, "-")
            }

            // Only the exact string "true" shows a button, so a missing or different value hides
            // it.
            val showLockButton =
                DanalockWidgetConfigActivity.loadShowLockButton(context, appWidgetId) == "true"
            val showUnlockButton =
                DanalockWidgetConfigActivity.loadShowUnlockButton(context, appWidgetId) == "true"
            val showToggleButton =
                DanalockWidgetConfigActivity.loadShowToggleButton(context, appWidgetId) == "true"

            views.setViewVisibility(R.id.lock_button, if (showLockButton) View.VISIBLE else View.GONE)
            views.setViewVisibility(R.id.unlock_button, if (showUnlockButton) View.VISIBLE else View.GONE)
            views.setViewVisibility(R.id.toggle_button, if (showToggleButton) View.VISIBLE else View.GONE)

            // With no stored lock id no click intents are attached, so any visible buttons do
            // nothing; "nearest_lock" is passed on like any other id.
            val lockId = DanalockWidgetConfigActivity.loadLockId(context, appWidgetId)
            lockId?.let {
                // For widget 5 the caller passes 15, so lock, unlock and toggle use 15, 16 and 17,
                // which getPendingIntent turns into 25, 26 and 27.
                views.setOnClickPendingIntent(
                    R.id.lock_button,
                    getPendingIntent(context, "lock_door", lockId, requestCode)
                )
                views.setOnClickPendingIntent(
                    R.id.unlock_button,
                    getPendingIntent(context, "unlock_door", lockId, requestCode + 1)
                )
                views.setOnClickPendingIntent(
                    R.id.toggle_button,
                    getPendingIntent(context, "toggle_door", lockId, requestCode + 2)
                )
            }

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        /**
         * Each button opens PerformWidgetOperationActivity with the action name and lock id as
         * extras. The request code keeps the three buttons' intents apart, since intents that
         * differ only in extras count as the same PendingIntent.
         */
        internal fun getPendingIntent(
            context: Context, action: String,
            lockId: String, requestCode: Int
        ): PendingIntent {
            val intent = Intent(context, PerformWidgetOperationActivity::class.java)
            intent.putExtra("lockAction", action)
            intent.putExtra("lockId", lockId)
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent that has the
            // same request code, so the codes start at 10, past the favorites widget's 0 to 9.
            return PendingIntent.getActivity(context, 10 + requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
    }
}
