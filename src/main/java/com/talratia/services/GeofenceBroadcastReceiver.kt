/*
 * On a geofence broadcast, either sends the nearby update at once on a background task or, when
 * the app is not in the foreground, schedules a job that sends it once any network is available.
 * GeofenceSendTask does the send: it marks the app busy, posts to the app's geofence nearby URL
 * and stores the returned status on the guest. On the main thread it then clears the flag,
 * refreshes geofence state and finishes any pending broadcast result.
 */
package com.talratia.services

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.util.Log
import com.talratia.NCIApp
import com.talratia.activities.NciFirebaseMessagingService
import com.talratia.model.CheckInState
import org.apache.http.client.methods.HttpPost

class GeofenceBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (Log.isLoggable(TAG, Log.INFO))
            Log.i(TAG, "Geofence broadcast received")
        val app = context.applicationContext as NCIApp
        if (NciFirebaseMessagingService.helper.isAppInForeground()) {
            // goAsync keeps the broadcast alive after onReceive returns, and the task's
            // onPostExecute calls finish on it, so the result must be handed to the task.
            val result = goAsync()
            val sendTask = GeofenceSendTask(result, app)
            sendTask.execute()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Otherwise defer the send to a job that runs once a network is available.
            val jobHost = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            val comp = ComponentName(context, NearbyJobService::class.java)
            // The job id is fixed at 1, so scheduling again while a job is pending replaces that
            // job rather than adding a second.
            jobHost.schedule(JobInfo.Builder(1, comp)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build())
        }
    }

    open class GeofenceSendTask(pendingResult: PendingResult?, private val app: NCIApp) : AsyncTask<String, Int, String>() {

        private val serverClient: ServerClient?
        private val pendingResult: PendingResult?

        init {
            this.serverClient = ServerClient("")
            this.pendingResult = pendingResult
        }

        override fun doInBackground(vararg params: String): String {
            if (app.geofenceNearbyUrl.isNullOrEmpty() || serverClient == null) {
                if (Log.isLoggable(TAG, Log.ERROR))
                    Log.e(TAG, "Error saving nearby in geofence response - missing required data.")
                return "Error"
            }
            // Set before the request and cleared in onPostExecute, so the flag spans the whole
            // send, failures included.
            app.isGeofenceReceivedInProgress = true
            app.refreshLocatorIfActive()
            val request = HttpPost(app.geofenceNearbyUrl)
            var result = "Error"
            try {
                val json = serverClient!!.fetchJson(request, ServerClient.getObjectParser())
                val status = json?.getInt("status")
                // A null response stores the ordinal of WAITING; a response without a status key
                // throws, is caught below and leaves "Error".
                app.guest.status = status ?: CheckInState.CheckInStatus.WAITING.ordinal
                app.saveGuestState()
                result = "Success"
            } catch (ex: Exception) {
                if (Log.isLoggable(TAG, Log.ERROR))
                    Log.e(TAG, ex.message ?: "")
            }
            return result
        }

        override fun onPostExecute(s: String) {
            super.onPostExecute(s)
            app.isGeofenceReceivedInProgress = false
            app.refreshGeofenceState()
            pendingResult?.finish()
        }

    }

    companion object {

        const val TAG = "GEOFENCE"
    }
}
