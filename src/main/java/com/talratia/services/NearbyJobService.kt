/*
 * Runs the deferred geofence send as a JobScheduler job. onStartJob starts the task and returns
 * true so the job stays active, and the task calls jobFinished without reschedule after the shared
 * post-execute steps. onStopJob cancels the task and asks for no retry.
 */
package com.talratia.services

import android.annotation.TargetApi
import android.app.job.JobParameters
import android.app.job.JobService
import com.talratia.NCIApp

@TargetApi(21)
class NearbyJobService : JobService() {

    private var currentTask: GeofenceBroadcastReceiver.GeofenceSendTask? = null

    override fun onStartJob(params: JobParameters): Boolean {
        val app = applicationContext as NCIApp
        currentTask = NearbyJobTask(app, this, params)
        currentTask?.execute()
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        currentTask?.cancel(true)
        return false
    }

    class NearbyJobTask(app: NCIApp, private val service: NearbyJobService, private val params: JobParameters) : GeofenceBroadcastReceiver.GeofenceSendTask(null, app) {

        override fun onPostExecute(s: String) {
            super.onPostExecute(s)
            service.jobFinished(params, false)
        }
    }
}
