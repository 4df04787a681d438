/*
 * Shows a home-screen widget that lists up to five favorite doors, each with a lock and an unlock
 * button. For each widget id, onUpdate calls updateFavoritesWidget, which reads the current doors
 * and the stored favorites map from SAM and builds a name-sorted list. fillFavoriteViews then
 * turns that list into a RemoteViews and pushes it with a full updateAppWidget. Each button click
 * launches PerformWidgetOperationActivity with "lockAction" and "lockId" extras. Whether the user
 * holds a valid OAuth token decides if the favorites container or the open-app prompt is visible.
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
import com.siemens.samframework.model.mas.Door

import org.json.JSONException
import org.json.JSONObject

/**
 * Implementation of App Widget functionality.
 */
class FavoritesWidget : AppWidgetProvider() {
    /**
     * Rebuilds each listed instance on its own, so every widget id gets its own updateAppWidget
     * call with identical content.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        for (appWidgetId: Int in appWidgetIds) {
            // The id is appended with no separator, so widget id 12 logs as "updating favorites
            // widget12".
            SAM.shared(context).logMessage("updating favorites widget" + appWidgetId)
            updateFavoritesWidget(context, appWidgetManager, appWidgetId)
        }
    }


    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // This is called each time an instance of this widget is being deleted.
        super.onDeleted(context, appWidgetIds)
    }

    override fun onEnabled(context: Context) {
        // This is called when an instance of this widget is being enabled for the very first time

        super.onEnabled(context)
    }

    override fun onDisabled(context: Context) {
        // This is called when an instance of this widget is being removed for the very last time
        super.onDisabled(context)
    }

    /**
     * Applies what resizeWidget sets onto this instance's current views, which keep their
     * favorites, buttons and login visibility; with a null manager nothing is pushed.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context, appWidgetManager: AppWidgetManager?,
        appWidgetId: Int, newOptions: Bundle
    ) {
        val views = RemoteViews(context.packageName, R.layout.favorites_widget)
        resizeWidget(context, appWidgetManager, appWidgetId, newOptions, views)
        appWidgetManager?.partiallyUpdateAppWidget(appWidgetId, views)
    }

    companion object {
        /**
         * favoriteDoors stays empty unless there are current doors, the surviving-logout state
         * holds a "favorites" object, and some of its true keys match a door. For example,
         * favorites {"A":true,"B":false,"C":true} with doors A and B gives only A: B is false, and
         * C has no matching door.
         */
        fun updateFavoritesWidget(context: Context, appWidgetManager: AppWidgetManager?, appWidgetId: Int) {
            var favoriteDoors = java.util.ArrayList<Door>()
            val appStateString: String? = SAM.shared(context).getItem("SAM_APP_STATE")
            val allDoors: List<Door>? = SAM.shared(context).currentDoors()
            // A null or empty door list skips the stored favorites entirely, so the widget ends up
            // with every slot hidden.
            if (allDoors != null && allDoors.size > 0) {
                val appStateLogoutString: String? = SAM.shared(context).getItem("SAM_APP_STATE_SURVIVING_LOGOUT")
                if (appStateLogoutString != null) {
                    // Malformed stored JSON counts as no stored state; optJSONObject gives null
                    // when "favorites" is missing or not an object.
                    val appStateLogout = try { JSONObject(appStateLogoutString) } catch (e: JSONException) { JSONObject() }
                    // Expects an object keyed by lockId whose values flag favorites, for example
                    // {"favorites":{"42":true}}.
                    val favoritesJson: JSONObject? = appStateLogout.optJSONObject("favorites")
                    if (favoritesJson != null) {
                        val keys: Iterator<String> = favoritesJson.keys()
                        while (keys.hasNext()) {
                            val key: String = keys.next()
                            // Values that are neither booleans nor the strings "true" or "false"
                            // count as false.
                            val isFavorite = favoritesJson.optBoolean(key)
                            if (isFavorite) {
                                val door: Door? = findFavoriteWithID(allDoors, key)
                                if (door != null)
                                    favoriteDoors.add(door)
                            }
                        }
                    }
                }
            }
            // JSON key order is not guaranteed, so sorting by doorName gives a stable slot order.
            // It also decides which five favorites fit when there are more.
            favoriteDoors.sortBy { it.doorName }
            fillFavoriteViews(context, appWidgetManager, appWidgetId, favoriteDoors)
        }

        /**
         * Linear scan that returns the first door whose lockId equals id exactly. If two doors
         * share a lockId, only the first is ever shown. It returns null for favorites whose door
         * is no longer current, and the caller drops those.
         */
        private fun findFavoriteWithID(doorList: List<Door>, id: String): Door? {
            for (door in doorList) {
                if (door.lockId == id) {
                    return door
                }
            }
            return null
        }

        /**
         * Android treats PendingIntents with the same target and request code as one, and
         * FLAG_UPDATE_CURRENT overwrites their extras. Every button therefore needs its own
         * requestCode, or all buttons would act on the last door written. In this file, slot n
         * (starting at 1) uses 2n−2 for lock and 2n−1 for unlock, so slot 3 uses 4 and 5.
         */
        internal fun getPendingIntent(context: Context, action: String, lockId: String, requestCode: Int): PendingIntent {
            val intent = Intent(context, PerformWidgetOperationActivity::class.java)
            intent.putExtra("lockAction", action)
            intent.putExtra("lockId", lockId)
            return PendingIntent.getActivity(
                context, requestCode,
                intent, PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        /**
         * Builds the complete view from scratch, so anything not set here falls back to the
         * layout's defaults. Only the first five entries of favoriteList are used, and any further
         * doors are not shown.
         */
        internal fun fillFavoriteViews(
            context: Context, appWidgetManager: AppWidgetManager?,
            appWidgetId: Int, favoriteList: List<Door>
        ) {

            val views = RemoteViews(context.packageName, R.layout.favorites_widget)
            // The token check only switches which container is visible. The slots below are still
            // filled either way, so the favorites are already in place when the container is
            // shown.
            if (SAM.shared(context).hasValidOAuthToken()) {
                views.setViewVisibility(R.id.open_app_once, View.GONE);
                views.setViewVisibility(R.id.favorites_widget, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.open_app_once, View.VISIBLE);
                views.setViewVisibility(R.id.favorites_widget, View.GONE);
            }
            // Each nested level fills one slot and, where the list ends, hides every later slot.
            // For a list of size 2, fav1 and fav2 are filled and fav3 to fav5 are set GONE.
            if (favoriteList.size > 0) {
                val title1 = favoriteList.get(0).doorName
                val id1 = favoriteList.get(0).lockId
                views.setViewVisibility(R.id.fav1, View.VISIBLE)
                views.setTextViewText(R.id.favorite_1_title, title1)

                views.setOnClickPendingIntent(R.id.lock_fav1_button, getPendingIntent(context, "lock_door", id1, 0))
                views.setOnClickPendingIntent(R.id.unlock_fav1_button, getPendingIntent(context, "unlock_door", id1, 1))
                if (favoriteList.size > 1) {
                    val title2 = favoriteList.get(1).doorName
                    val id2 = favoriteList.get(1).lockId
                    views.setViewVisibility(R.id.fav2, View.VISIBLE)
                    views.setTextViewText(R.id.favorite_2_title, title2)
                    views.setOnClickPendingIntent(R.id.lock_fav2_button, getPendingIntent(context, "lock_door", id2, 2))
                    views.setOnClickPendingIntent(
                        R.id.unlock_fav2_button,
                        getPendingIntent(context, "unlock_door", id2, 3)
                    )
                    if (favoriteList.size > 2) {
                        val title3 = favoriteList.get(2).doorName
                        val id3 = favoriteList.get(2).lockId
                        views.setViewVisibility(R.id.fav3, View.VISIBLE)
                        views.setTextViewText(R.id.favorite_3_title, title3)
                        views.setOnClickPendingIntent(
                            R.id.lock_fav3_button,
                            getPendingIntent(context, "lock_door", id3, 4)
                        )
                        views.setOnClickPendingIntent(
                            R.id.unlock_fav3_button,
                            getPendingIntent(context, "unlock_door", id3, 5)
                        )
                        if (favoriteList.size > 3) {
                            val title4 = favoriteList.get(3).doorName
                            val id4 = favoriteList.get(3).lockId
                            views.setViewVisibility(R.id.fav4, View.VISIBLE)
                            views.setTextViewText(R.id.favorite_4_title, title4)
                            views.setOnClickPendingIntent(
                                R.id.lock_fav4_button,
                                getPendingIntent(context, "lock_door", id4, 6)
                            )
                            views.setOnClickPendingIntent(
                                R.id.unlock_fav4_button,
                                getPendingIntent(context, "unlock_door", id4, 7)
                            )
                            if (favoriteList.size > 4) {
                                val title5 = favoriteList.get(4).doorName
                                val id5 = favoriteList.get(4).lockId
                                views.setViewVisibility(R.id.fav5, View.VISIBLE)
                                views.setTextViewText(R.id.favorite_5_title, title5)
                                views.setOnClickPendingIntent(
                                    R.id.lock_fav5_button,
                                    getPendingIntent(context, "lock_door", id5, 8)
                                )
                                views.setOnClickPendingIntent(
                                    R.id.unlock_fav5_button,
                                    getPendingIntent(context, "unlock_door", id5, 9)
                                )
                            } else {
                                views.setViewVisibility(R.id.fav5, View.GONE)
                            }
                        } else {
                            views.setViewVisibility(R.id.fav4, View.GONE)
                            views.setViewVisibility(R.id.fav5, View.GONE)
                        }
                    } else {
                        views.setViewVisibility(R.id.fav3, View.GONE)
                        views.setViewVisibility(R.id.fav4, View.GONE)
                        views.setViewVisibility(R.id.fav5, View.GONE)
                    }

                } else {
                    views.setViewVisibility(R.id.fav2, View.GONE)
                    views.setViewVisibility(R.id.fav3, View.GONE)
                    views.setViewVisibility(R.id.fav4, View.GONE)
                    views.setViewVisibility(R.id.fav5, View.GONE)
                }
            } else {
                // An empty list hides all five slots, leaving the favorites container with no
                // rows.
                views.setViewVisibility(R.id.fav1, View.GONE)
                views.setViewVisibility(R.id.fav2, View.GONE)
                views.setViewVisibility(R.id.fav3, View.GONE)
                views.setViewVisibility(R.id.fav4, View.GONE)
                views.setViewVisibility(R.id.fav5, View.GONE)
            }
            // updateAppWidget replaces the instance's previous views entirely, unlike the partial
            // update in onAppWidgetOptionsChanged. With a null manager, the views are built but
            // never shown.
            if (appWidgetManager != null) {
                appWidgetManager.updateAppWidget(appWidgetId, views)
            }

        }

        private fun resizeWidget(
            context: Context, appWidgetManager: AppWidgetManager?,
            appWidgetId: Int, newOptions: Bundle, views: RemoteViews
        ) {
        }

    }

}
