package com.talratia.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.Log
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.maps.model.LatLng
import com.talratia.NCIApp
import com.talratia.model.Result
import com.talratia.views.BackgroundLocationDisclosureDialog
import java.io.IOException
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

open class LocationActivity :
  AppCompatActivity(),
  GoogleApiClient.ConnectionCallbacks,
  GoogleApiClient.OnConnectionFailedListener,
  LocationListener
{
  fun interface SettingsCallback {
    fun onResult(success: Boolean, status: Status?)
  }

  private var connected = false
  private var timeoutTimer: Timer? = null

  private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
    if (!permissions.values.contains(false)) {
      onLocationPermissionGranted()
      startLocationFlow()
    } else {
      showLocationError("No access to Location Services.\n\nPlease make sure Location Services are on.\nOR\nUse the Search bar to search by postal code or city & state/province.")
    }
  }

  protected open fun onLocationPermissionGranted() {}

  // Runs on the Timer's thread. Posting through the handler moves the stop and error onto the
  // handler's thread.
  private inner class TimeoutTask(private val handler: Handler) : TimerTask() {
    override fun run() {
      handler.post(
        Runnable {
          stopRequestingUpdates()
          // An error is shown only if no fix has arrived; an earlier location is kept.
          if (lastLocation == null) {
            showLocationError("Unable to find your current location (timed out). Please try again")
          }
        })
    }
  }

  private var resolvingError = false

  private lateinit var apiClient: GoogleApiClient
  private lateinit var locationRequest: LocationRequest

  var lastLocation: Location? = null
    private set

  private var requestingUpdates: Boolean = false
  private var lastUpdatedTime: String? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    requestingUpdates = false
    lastUpdatedTime = ""

    restoreState(savedInstanceState)
    buildGoogleApiClient()
  }

  /**
   * Stores activity data in the Bundle.
   */
  override fun onSaveInstanceState(savedInstanceState: Bundle) {
    // These keys let a recreated activity resume an in-progress request and keep the last fix.
    savedInstanceState.putBoolean(REQUESTING_UPDATES_KEY, requestingUpdates)
    savedInstanceState.putParcelable(LOCATION_KEY, lastLocation)
    savedInstanceState.putString(LAST_UPDATED_TIME_KEY, lastUpdatedTime)
    super.onSaveInstanceState(savedInstanceState)
  }

  override fun onResume() {
    super.onResume()
    if (requestingUpdates) {
      startLocationUpdates()
    }
  }

  override fun onPause() {
    super.onPause()
    // Stops updates but leaves requestingUpdates set, so onResume restarts them.
    stopLocationUpdates()
  }

  override fun onStart() {
    super.onStart()
    if (!apiClient.isConnected()) {
      apiClient.connect()
    }
  }

  override fun onStop() {
    super.onStop()
    apiClient.disconnect()
  }

  /**
   * Updates fields based on data stored in the bundle.
   *
   * @param savedInstanceState The activity state saved in the Bundle.
   */
  private fun restoreState(savedInstanceState: Bundle?) {
    savedInstanceState ?: return
    // Each key is read only if present; missing keys keep the defaults set in onCreate.
    if (savedInstanceState.keySet().contains(REQUESTING_UPDATES_KEY)) {
      requestingUpdates = savedInstanceState.getBoolean(REQUESTING_UPDATES_KEY)
    }
    if (savedInstanceState.keySet().contains(LOCATION_KEY)) {
      lastLocation = savedInstanceState.getParcelable<Location>(LOCATION_KEY)
    }
    if (savedInstanceState.keySet().contains(LAST_UPDATED_TIME_KEY)) {
      lastUpdatedTime = savedInstanceState.getString(LAST_UPDATED_TIME_KEY)
    }
  }

  protected open val nciApp: NCIApp
    get() = application as NCIApp

  private fun cancelTimeout() {
    if (timeoutTimer != null) {
      timeoutTimer!!.cancel()
      // The field is nulled so repeat calls do nothing.
      timeoutTimer!!.purge()
      timeoutTimer = null
    }
  }

  open fun showLocationError(message: String?) {
    // Every error path ends the pending timeout. This base version only logs.
    cancelTimeout()
    if (null != message) {
      Log.w("NCI", message)
    }
  }

  /**
   * Shows a dialog returned by Google Play services for the connection error code
   *
   * @param errorCode An error code returned from onConnectionFailed
   */
  private fun showErrorDialog(errorCode: Int) {
    // Create a fragment for the error dialog
    val dialogFragment = ErrorDialogFragment()
    // Pass the error that should be displayed
    val args = Bundle()
    args.putInt(DIALOG_ERROR, errorCode)
    dialogFragment.arguments = args

    dialogFragment.show(supportFragmentManager, "errordialog")
  }

  /**
   * Requests location updates from the FusedLocationApi.
   */
  @SuppressLint("MissingPermission")
  protected fun startLocationUpdates() {
    if (apiClient.isConnected()) {
      // Any earlier timeout is cancelled first, so at most one is pending: 10000 ms from the
      // latest request.
      cancelTimeout()
      timeoutTimer = Timer()
      timeoutTimer!!.schedule(TimeoutTask(Handler()), TIMEOUT_MS.toLong())
      LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this)
    }
  }

  /**
   * Removes location updates from the FusedLocationApi.
   */
  protected fun stopLocationUpdates() {
    cancelTimeout()
    if (apiClient.isConnected()) {
      LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this)
    }
  }

  @Synchronized
  protected fun buildGoogleApiClient() {
    apiClient = GoogleApiClient.Builder(this)
      .addConnectionCallbacks(this)
      .addOnConnectionFailedListener(this)
      .addApi(LocationServices.API)
      .build()
    createLocationRequest()
  }

  fun checkLocationSettings(callback: SettingsCallback) {
    Log.i("NCI", "Checking if location access is enabled")
    LocationServices.SettingsApi.checkLocationSettings(
      apiClient,
      LocationSettingsRequest.Builder().addLocationRequest(locationRequest).build()
    ).setResultCallback { result ->
      val status = result.status
      when (status.statusCode) {
        LocationSettingsStatusCodes.SUCCESS -> {
          Log.i("NCI", "Location services are enabled.")
          callback.onResult(true, null)
        }

        // The status goes to the caller so it can start the settings resolution.
        // SETTINGS_CHANGE_UNAVAILABLE, like any other status, passes null because there is nothing
        // to resolve.
        LocationSettingsStatusCodes.RESOLUTION_REQUIRED ->
          callback.onResult(false, status)

        LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
          Log.i("NCI", "Location services are disabled.")
          callback.onResult(false, null)
        }

        else -> callback.onResult(false, null)
      }
    }
  }

  /**
   * Runs when a GoogleApiClient object successfully connects.
   */
  override fun onConnected(bundle: Bundle?) {
    // Only the first connection of this instance runs the setup. Reconnects from onStart or
    // onConnectionSuspended only restart the updates in progress, which onResume could not start
    // while the client was disconnected.
    if (connected) {
      if (requestingUpdates) startLocationUpdates()
      return
    }

    connected = true

    // Captured before the updates below, because onLocationUpdate calls stopRequestingUpdates and
    // clears requestingUpdates. A restored in-progress request therefore still restarts the flow.
    val startUpdates = requestingUpdates
    // Without a fetch point, the cached fused location is used if fine or coarse permission is
    // held. With one, and no request in progress, the fetch point is reported as the current
    // location.
    if (nciApp.fetchPoint == null) {
      var lastLocation: Location? = null
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
      ) {
        lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient)
      }
      if (null != lastLocation) {
        onLocationUpdate(lastLocation, true)
      }
    } else if (!startUpdates && !requestingUpdates) {
      val fetchLocation = Location("Current Location")
      // Read again into a local because another object's property can't be smart-cast.
      val fetchPoint = nciApp.fetchPoint ?: return
      fetchLocation.latitude = fetchPoint.latitude
      fetchLocation.longitude = fetchPoint.longitude

      onLocationUpdate(fetchLocation, true)
    }

    if (startUpdates || requestingUpdates) {
      // Cleared so that startLocationFlow takes a restored request as one to start again.
      requestingUpdates = false
      startLocationFlow()
    }
  }

  /**
   * Callback that fires when the location changes.
   */
  override fun onLocationChanged(location: Location) {
    onLocationUpdate(location, false)
  }

  // Any fix, live or cached, ends the request, so each lookup is single-shot. skipFetch is true for
  // cached and fetch-point locations and false for live and search results; it is not read here.
  open fun onLocationUpdate(location: Location, skipFetch: Boolean) {
    cancelTimeout()
    stopRequestingUpdates()
    lastLocation = location
    lastUpdatedTime = DateFormat.getTimeInstance().format(Date())
    Log.i("NCI", "Current location changed to: ${location.latitude}, ${location.longitude}")
  }

  override fun onConnectionSuspended(cause: Int) {
    cancelTimeout()
    Log.i("NCI", "Connection to Google Play Services suspended")
    apiClient.connect()
    if (null == lastLocation) {
      showLocationError("Unable to find your current location - interrupted. Please try again.")
    }
  }

  override fun onConnectionFailed(result: ConnectionResult) {
    stopRequestingUpdates()

    Log.i(
      "NCI", "Connection to Google Play Services failed: " +
        "ConnectionResult.getErrorCode() = " + result.errorCode
    )
    // Prevents stacking a second resolution or error dialog. The flag is cleared when
    // ErrorDialogFragment is dismissed or the resolution returns.
    if (resolvingError) {
      return
    }
    if (result.hasResolution()) {
      try {
        resolvingError = true
        result.startResolutionForResult(this, REQUEST_RESOLVE_ERROR)
      } catch (e: IntentSender.SendIntentException) {
        // If the resolution intent can't be sent, connecting is tried again.
        apiClient.connect()
      }
    } else {
      if (null == lastLocation) {
        showLocationError("Unable to find your current location. Error " + result.errorCode)
      }
      showErrorDialog(result.errorCode)
      resolvingError = true
    }
  }

  // A fragment to display an error dialog
  class ErrorDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
      // Get the error code and retrieve the appropriate dialog
      val errorCode = requireArguments().getInt(DIALOG_ERROR)
      return GooglePlayServicesUtil.getErrorDialog(errorCode, requireActivity(), REQUEST_RESOLVE_ERROR)!!
    }

    /**
     * Dismissal allows a later connection failure to show a dialog again.
     */
    override fun onDismiss(dialog: DialogInterface) {
      super.onDismiss(dialog)
      val act = activity
      if (act is LocationActivity) {
        act.clearResolving()
      }
    }
  }

  fun clearResolving() {
    resolvingError = false
  }

  fun clearLastLocation() {
    lastLocation = null
    lastUpdatedTime = null
  }

  /**
   * Sets up the location request.
   */
  protected fun createLocationRequest() {
    locationRequest = LocationRequest()
    locationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS)
    locationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS)
    locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    when (requestCode) {
      REQUEST_CHECK_SETTINGS -> {
        when (resultCode) {
          RESULT_OK -> {
            Log.i("NCI", "Location services are enabled.")
            startLocationFlow()
          }

          RESULT_CANCELED -> {
            Log.i("NCI", "Location services are disabled.")
            stopRequestingUpdates()
            showLocationError("No access to Location Services.\n\nPlease make sure Location Services are on.\nOR\nUse the Search bar to search by postal code or city & state/province.")
          }
        }
      }

      // The resolution is done: the flag is cleared and, if it succeeded, the client connects again.
      REQUEST_RESOLVE_ERROR -> {
        resolvingError = false
        if (resultCode == RESULT_OK && !apiClient.isConnected()) {
          apiClient.connect()
        }
      }

      else -> super.onActivityResult(requestCode, resultCode, data)
    }
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // Only the first result is checked. An empty array, as from a cancelled request, is treated as
    // denied.
    if (grantResults.size >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      onLocationPermissionGranted()
      startLocationFlow()
    } else {
      showLocationError("No access to Location Services.\n\nPlease make sure Location Services are on.\nOR\nUse the Search bar to search by postal code or city & state/province.")
    }
  }

  fun cancelGeocode() {
    if (null != geocodeTask && !geocodeTask!!.isCancelled) {
      geocodeTask!!.cancel(true)
      geocodeTask = null
    }
  }

  private var geocodeTask: AsyncTask<String, Void, Result<MutableList<Address>?>>? = null

  fun toLatLng(location: Location?): LatLng? {
    return if (null == location) {
      null
    } else {
      LatLng(location.latitude, location.longitude)
    }
  }

  fun geocodeAddress(address: String) {
    // Live updates and any earlier search are stopped first so neither can overwrite this result.
    stopRequestingUpdates()
    cancelGeocode()
    clearLastLocation()

    Log.i("NCI", "Geocoding address: $address")
    geocodeTask = object : AsyncTask<String, Void, Result<MutableList<Address>?>>() {
      /**
       * Looks up the address on a background thread.
       */
      override fun doInBackground(vararg unused: String): Result<MutableList<Address>?> {
        val geocoder = Geocoder(this@LocationActivity, Locale.US)
        var addresses: MutableList<Address>?
        try {
          // At most one match is requested, so only the first element is used below.
          addresses = geocoder.getFromLocationName(address, 1)
        } catch (error: IOException) {
          return Result(error)
        }

        return Result(addresses)
      }

      /**
       * Reports the first match as the new location, or an error if there is none.
       */
      override fun onPostExecute(result: Result<MutableList<Address>?>?) {
        // A search replaced through cancelGeocode must not report its stale result.
        if (isCancelled) {
          return
        }

        if (null == result || result.error != null) {
          var errorMessage = ""
          if (null != result && null != result.error) {
            // If the error has no message, the text after the address stays empty.
            errorMessage = result.error?.localizedMessage ?: errorMessage
          }
          showLocationError("Unable to find '" + address + "'. " + errorMessage)
          return
        }

        var addresses = result.value
        if (null == addresses) {
          addresses = mutableListOf()
        }

        if (addresses.isEmpty()) {
          showLocationError("Unable to find '" + address + "'. Make sure your search is spelled correctly. " +
            "Try adding a city, state, or zip code.")
          return
        }

        val addr = addresses[0] ?: return
        val location = Location("Search")
        location.latitude = addr.latitude
        location.longitude = addr.longitude
        // Passed through onLocationChanged so a search result is handled like a live fix, with
        // skipFetch false.
        onLocationChanged(location)
      }
    }
    geocodeTask!!.execute()
  }

  fun startLocationFlow() {
    if (!NCIApp.hasFineLocation(this)) {
      // The flow restarts from the permission result once access is granted.
      showDisclosureDialog()
      return
    }

    if (!requestingUpdates) {
      // Set before the asynchronous settings check so repeat calls while it is pending do not
      // start a second one.
      requestingUpdates = true
      checkLocationSettings(SettingsCallback { result, status ->
        if (result) {
          Log.i("NCI", "Finding current location")
          // A pending search is cancelled so its result cannot replace the live fix.
          cancelGeocode()
          clearLastLocation()
          startLocationUpdates()
        } else if (status != null) {
          try {
            status.startResolutionForResult(this, REQUEST_CHECK_SETTINGS)
          } catch (e: IntentSender.SendIntentException) {
            // Ignore the error.
          }
        } else {
          stopRequestingUpdates()
          showLocationError("No access to Location Services.\n\nPlease make sure Location Services are on.\nOR\nUse the Search bar to search by postal code or city & state/province.")
        }
      })
    }
  }

  protected fun showDisclosureDialog() {
    val dialog = BackgroundLocationDisclosureDialog(this) { onDisclosureResult(it) }

    val metrics = resources.displayMetrics
    val width = (metrics.widthPixels * 0.95).toInt()
    // 95% of the screen, e.g. 1080 px wide gives 1026.
    val height = (metrics.heightPixels * 0.95).toInt()

    dialog.show()
    // Sized after show() so the dialog's own layout does not override it.
    dialog.window?.setLayout(width, height)
    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
  }

  fun onDisclosureResult(accepted: Boolean) {
    if (accepted) {
      requestLocationPermission()
    }
  }

  fun requestLocationPermission() {
    val hasFine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
      PackageManager.PERMISSION_GRANTED

    // Background location is requested only once fine location is held, so fine access is
    // requested first and background on a later request.
    val permission = if (hasFine) {
      Manifest.permission.ACCESS_BACKGROUND_LOCATION
    } else {
      Manifest.permission.ACCESS_FINE_LOCATION
    }

    permissionLauncher.launch(arrayOf(permission))
  }

  /**
   * Removes location updates from the FusedLocationApi.
   */
  fun stopRequestingUpdates() {
    if (requestingUpdates) {
      // The flag is cleared before stopping, so onResume will not restart updates.
      requestingUpdates = false
      stopLocationUpdates()
    }
  }

  companion object {
    private const val REQUEST_CHECK_SETTINGS = 123

    /**
     * Request code to use when launching the resolution activity
     */
    private const val REQUEST_RESOLVE_ERROR = 1001

    /**
     * Argument key for the error code shown by the error dialog.
     */
    private const val DIALOG_ERROR = "dialog_error"

    /**
     * Bundle key for whether location updates are being requested.
     */
    private const val REQUESTING_UPDATES_KEY = "requesting-location-updates-key"

    /**
     * Bundle key for the time of the last location update.
     */
    private const val LAST_UPDATED_TIME_KEY = "last-updated-time-string-key"

    /**
     * Bundle key for the last known location.
     */
    private const val LOCATION_KEY = "location-key"

    /**
     * The desired interval for location updates.
     */
    private const val UPDATE_INTERVAL_IN_MILLISECONDS = 60000L

    /**
     * The fastest rate for active location updates.
     */
    private const val FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS

    private const val TIMEOUT_MS = 10000
  }
}
