/*
 * Keeps two queues of access events, one per lock kind, in a state object. The object is written
 * to the persisted store after every change and read back at construction, so queued events
 * outlive a restart. Adding an event persists it and then starts an upload. Each queue has at most
 * one upload in flight, guarded by its own flag. An upload sends a snapshot of its queue and, on
 * success, removes just those events and uploads again. A failure schedules one shared retry on a
 * timer.
 */
package com.siemens.samframework.servercommunication

import com.siemens.samframework.helpers.Failure
import com.siemens.samframework.helpers.Success
import com.siemens.samframework.model.mas.AccessEventFromApp
import com.siemens.samframework.model.mas.DanalockAccessEventFromApp
import com.siemens.samframework.model.sdk.DeviceInformation
import com.siemens.samframework.store.PersistedStore
import java.util.Timer
import java.util.TimerTask
import kotlinx.serialization.json.Json

/**
 * Queues the access events of the lock operations, keeps the queues in the persisted store and
 * uploads them to the MAS. A failed upload is retried after a delay that doubles each time, up
 * to MAX_BACKOFF_MS; resetBackoffAndRetry uploads at once.
 */
class AccessEventHandler(private val apiClient: MASAPIClient, private val persistedStore: PersistedStore, val deviceInformation: DeviceInformation) {

    /**
     * Delays run 5 s, 10, 20, 40, 80, 160, 320, then 640 s capped to 600 000 ms (10 min) for every
     * later retry.
     */
    companion object {
        private const val INITIAL_BACKOFF_MS = 5000L
        private const val MAX_BACKOFF_MS = 1000L * 60 * 10
    }

    private val json = Json { ignoreUnknownKeys = true }

    private var state: AccessEventHandlerState

    private var backoff = INITIAL_BACKOFF_MS
    private var retryTask: TimerTask? = null
    /**
     * The second argument makes the timer thread a daemon, so a pending retry does not keep the
     * process's JVM alive.
     */
    private val retryTimer = Timer("accessEventRetry", true)

    private var isUploadingSaltoEvents = false
    private var isUploadingDanalockEvents = false

    /**
     * With nothing stored the queues start empty; a stored value that fails to decode throws out
     * of the constructor.
     */
    init {
        state = persistedStore.getItem(PersistedStore.SAM_ACCESS_EVENT_PERSIST_KEY)?.let {
            json.decodeFromString(AccessEventHandlerState.serializer(), it)
        } ?: AccessEventHandlerState()
    }

    fun addSaltoAccessEventToQueue(accessEvent: AccessEventFromApp) {
        synchronized(this) {
            state.saltoAccessEvents.add(accessEvent)
            persistState()
        }
        uploadQueuedEvents()
    }

    fun addDanalockAccessEventToQueue(accessEvent: DanalockAccessEventFromApp) {
        synchronized(this) {
            state.danalockAccessEvents.add(accessEvent)
            persistState()
        }
        uploadQueuedEvents()
    }

    /**
     * The next failure after this call waits 5 s again, whatever delay had been reached.
     */
    fun resetBackoffAndRetry() {
        synchronized(this) {
            retryTask?.cancel()
            retryTask = null
            backoff = INITIAL_BACKOFF_MS
        }
        uploadQueuedEvents()
    }

    private fun persistState() {
        persistedStore.setItem(PersistedStore.SAM_ACCESS_EVENT_PERSIST_KEY, json.encodeToString(AccessEventHandlerState.serializer(), state))
    }

    private fun uploadQueuedEvents() {
        var saltoEvents: List<AccessEventFromApp>? = null
        var danalockEvents: List<DanalockAccessEventFromApp>? = null

        // The flags and the snapshots are taken under the lock; the network calls below run
        // outside it.
        synchronized(this) {
            if (!isUploadingSaltoEvents && state.saltoAccessEvents.isNotEmpty()) {
                isUploadingSaltoEvents = true
                // toList copies the queue, so events added during the upload are not in this batch
                // and stay queued.
                saltoEvents = state.saltoAccessEvents.toList()
            }
            if (!isUploadingDanalockEvents && state.danalockAccessEvents.isNotEmpty()) {
                isUploadingDanalockEvents = true
                danalockEvents = state.danalockAccessEvents.toList()
            }
        }

        saltoEvents?.let { events ->
            apiClient.postAccessEvents(events) { result ->
                synchronized(this) {
                    isUploadingSaltoEvents = false
                    if (result is Success) {
                        // Only the sent events are removed, so events added meanwhile survive; on
                        // failure the whole queue stays for the retry.
                        state.saltoAccessEvents.removeAll(events)
                        persistState()
                    }
                }
                // A success does not reset the backoff; only resetBackoffAndRetry does.
                if (result is Failure) {
                    scheduleRetry()
                } else {
                    // events queued while this upload was under way go now
                    uploadQueuedEvents()
                }
            }
        }

        danalockEvents?.let { events ->
            apiClient.postDanalockAccessEvents(events) { result ->
                synchronized(this) {
                    isUploadingDanalockEvents = false
                    if (result is Success) {
                        state.danalockAccessEvents.removeAll(events)
                        persistState()
                    }
                }
                if (result is Failure) {
                    scheduleRetry()
                } else {
                    // events queued while this upload was under way go now
                    uploadQueuedEvents()
                }
            }
        }
    }

    private fun scheduleRetry() {
        synchronized(this) {
            // One retry covers both queues: if the other queue fails while a retry is pending, no
            // second task is made and the delay is not doubled again.
            if (retryTask != null) {
                return
            }
            val task = object : TimerTask() {
                override fun run() {
                    // Cleared before uploading so a failure of this attempt can schedule the next
                    // retry.
                    synchronized(this@AccessEventHandler) {
                        retryTask = null
                    }
                    uploadQueuedEvents()
                }
            }
            retryTask = task
            retryTimer.schedule(task, backoff)
            // The delay doubles when a retry is scheduled, not when it fires.
            backoff = minOf(backoff * 2, MAX_BACKOFF_MS)
        }
    }
}
