/*
 * Runs data synchronization as a scheduled job, logging the start and finish through the shared
 * SAM instance.
 */
package com.siemens.samframework.servercommunication

import android.app.job.JobParameters
import android.app.job.JobService
import com.siemens.samframework.SAM

class BackgroundSyncService : JobService() {
    override fun onStartJob(parameters: JobParameters?): Boolean {
        SAM.shared(this.applicationContext).logMessage("start background sync")
        SAM.shared(this.applicationContext).synchronizeData {
            SAM.shared(this.applicationContext).logMessage("background sync finished")
            // False tells the scheduler that this run needs no retry.
            jobFinished(parameters, false)
        }
        // True keeps the job running after this returns, because the sync completes later in its
        // callback.
        return true
    }

    /**
     * True asks the scheduler to reschedule the job if the system stops it early.
     */
    override fun onStopJob(params: JobParameters?): Boolean = true
}
