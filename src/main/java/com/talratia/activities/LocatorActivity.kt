/*
 * Shows a map of stores near a location or a typed address and tracks the guest's current ticket
 * so they can confirm arrival. A search result or location fix goes through requestStores and
 * fetchNearby to the server, and the reply comes back through fetchCallback into
 * handleSearchResult and showStores, which place markers via addStoreMarker. Three collections
 * (storesByMarkerId, storesById, recentStoreIds) are kept in step by addStoreMarker and
 * trimStoreCache. The handler field is the liveness flag: it is created in onCreate and onResume
 * and nulled in onPause, and every network request or refresh checks it first. While the activity
 * is alive, each search result reschedules a 30-second refresh that repeats the last fetch in auto
 * mode and re-polls the ticket status.
 */
package com.talratia.activities

import android.Manifest
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.util.Pair
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.collection.LongSparseArray
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.talratia.CheckInMode
import com.talratia.model.CheckInState
import com.talratia.model.DataUtils
import com.talratia.model.SearchResult
import com.talratia.model.Store
import com.talratia.model.StoreParser
import com.talratia.services.HttpStatusException
import com.talratia.services.ServerClient
import com.talratia.valleymedlabs.R
import com.talratia.views.BackArrowCanvas
import com.mellania.android.shared.activities.BaseActivity
import com.mellania.android.shared.view.ICSEditText
import com.library.android.common.data.AsyncResult
import com.library.android.common.data.ResultConsumer
import common.net.async.task.result.LocationDefaults
import org.apache.http.client.methods.HttpPost
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.text.ParseException

class LocatorActivity : LocationActivity() {
  private lateinit var mapFragment: StoreMapFragment
  private var searchBar: ICSEditText? = null
  private var nearbyService: ServerClient? = null
  private var handler: Handler? = null
  /**
   * One-shot guard: openMarkerStore clears it before launching a child screen so a second tap
   * cannot start another one. onResume sets it again.
   */
  private var markerTapEnabled = false
  private var progressDialog: ProgressDialog? = null
  /**
   * 0.0 means no camera position has been recorded yet, so refreshMarkersIfMoved always runs the
   * first time.
   */
  private var lastCameraLatitude = 0.0
  /**
   * Set when a child screen is launched, so that onStop does not re-arm shouldRefresh for that
   * trip.
   */
  private var returningFromChild = false
  private val refreshIntervalMillis = 30000L
  private val storeListParser = StoreParser()
  /**
   * Maps a map marker id to its store so a marker tap can find the store. Entries are swapped
   * whenever a store's marker is replaced.
   */
  private val storesByMarkerId = HashMap<String, Store>()
  private val storesById = LongSparseArray<Store>()
  /**
   * Store ids from least to most recently marked. addStoreMarker moves an id to the end, and
   * trimStoreCache evicts from the front.
   */
  private val recentStoreIds = ArrayList<Long>()
  private var firstLoad = true
  private val minMoveDegrees = 0.2
  /**
   * Allows sendNearbyStart to post app usage once. onStop re-arms it unless the stop came from
   * opening a child screen.
   */
  private var shouldRefresh = true

  private val editorActionListener =
    TextView.OnEditorActionListener { _, actionId, _ ->
      if (actionId == EditorInfo.IME_ACTION_SEARCH) {
        submitSearch()
      }
      true
    }

  /**
   * The context pair carries the fetch mode and the point that was fetched. The point is passed
   * both as the query and as the search location, and a result without a context is dropped.
   */
  private val fetchCallback: ResultConsumer<JSONArray, Pair<CheckInMode, LatLng>> =
    ResultConsumer { result ->
      val pair = result?.getContext() ?: return@ResultConsumer
      handleSearchResult(
        SearchResult.factory.create(result, pair.second, pair.first, pair.second)
      )
    }

  private val manualAddressCallback: ResultConsumer<JSONArray, Pair<String, LatLng>> =
    ResultConsumer { result ->
      val pair = result?.getContext() ?: return@ResultConsumer
      handleSearchResult(
        SearchResult.factory.create(result, pair.first, CheckInMode.MANUAL_ADDRESS, pair.second)
      )
    }

  private val refreshRunnable = Runnable {
    // Repeats the last recorded fetch, always converted to auto mode, so a periodic refresh fails
    // silently and does not move the camera unless this is the first load.
    val fetchPoint = nciApp.fetchPoint
    if (fetchPoint != null) {
      val lastFetchMode = nciApp.fetchMode.toAuto()
      loadNearbyStores()
      requestStores(fetchPoint, lastFetchMode, fetchCallback, Pair.create(lastFetchMode, fetchPoint))
    }
  }

  private val nearbyCallback: ResultConsumer<JSONObject, Long> =
    ResultConsumer { result ->
      runOnUiThread {
        mapFragment.getMapAsync { map ->
          handleNearbyResponse(map, result)
        }
      }
    }

  private fun cancelRefresh() {
    // With no handler after onPause, all callbacks have already been removed.
    if (isAlive()) {
      handler?.removeCallbacks(refreshRunnable)
    }
  }

  private fun resetGuestForTicket(ticketId: Long) {
    runOnUiThread {
      // Resets only if the guest still holds the ticket that was queried, so a late reply for an
      // older ticket leaves a newer one intact.
      if (nciApp.guest.getTicketId() == ticketId) {
        val storeId = nciApp.guest.getStoreId()
        nciApp.guest.reset()
        nciApp.saveGuestState()
        nciApp.refreshGeofence(true)
        updateArrivalView()
        // The marker is re-added after the reset so it is redrawn for a guest without a ticket.
        mapFragment.getMapAsync { map ->
          val store = storesById.get(storeId)
          if (store != null) {
            addStoreMarker(map, store)
          }
        }
      }
    }
  }

  private fun trimStoreCache() {
    // Caps the store cache at 100. For example, with 103 ids the first three are evicted together
    // with their markers and marker-id entries.
    while (recentStoreIds.size > 100) {
      val oldestId = recentStoreIds.removeAt(0) // should be oldest entry
      storesById.remove(oldestId)
      val marker = mapFragment.removeMarker(oldestId)
      val markerId = marker?.id
      if (markerId != null) {
        storesByMarkerId.remove(markerId)
      }
    }
  }

  private fun showToast(sequence: CharSequence?) {
    Toast.makeText(this, sequence, Toast.LENGTH_LONG).show()
  }

  private fun animateCamera(update: CameraUpdate) {
    mapFragment.getMapAsync { map -> map.animateCamera(update) }
  }

  private fun moveCamera(update: CameraUpdate) {
    mapFragment.getMapAsync { map -> map.moveCamera(update) }
  }

  /**
   * Returns an empty list unless the list is non-empty, at least one store allows walk-ins, and
   * background location should be requested. Otherwise it renders three preview icons from the
   * first store, with indices 0, 1 and 2, and only the last one passes true.
   */
  fun buildStoreBitmaps(list: List<Store>?): ArrayList<Bitmap> {
    val guest = nciApp.guest
    val bitmaps = ArrayList<Bitmap>()
    if (list == null || list.isEmpty()) {
      return bitmaps
    }
    if (list.none { it.isWalkInEnabled }) {
      return bitmaps
    }
    if (!nciApp.shouldRequestBackgroundLocation(this, true)) {
      return bitmaps
    }
    val store = list[0]
    bitmaps.add(mapFragment.renderPreviewIcon(store, guest, false, 0))
    bitmaps.add(mapFragment.renderPreviewIcon(store, guest, false, 1))
    bitmaps.add(mapFragment.renderPreviewIcon(store, guest, true, 2))
    return bitmaps
  }

  protected fun hideProgress() {
    runOnUiThread {
      val dialog = progressDialog
      if (dialog != null) {
        // A dismissed dialog releases its reference. A dialog that is not showing is cancelled
        // instead, which runs the cancel listener set in confirmArrivalTapped and keeps the
        // reference.
        if (dialog.isShowing) {
          dialog.dismiss()
          progressDialog = null
        } else {
          dialog.cancel()
        }
      }
    }
  }

  private fun loadInitialLocation() {
    // A guest who is already identified polls the ticket status (at once if the window has focus,
    // otherwise about one second later) and fetches stores around the guest's store location.
    if (nciApp.guest.isIdentified()) {
      if (window.isActive) {
        loadNearbyStores()
      } else {
        scheduleNearbyRefresh()
      }
      val lng = nciApp.guestStoreLatLng
      // This calls fetchNearby directly, so nciApp.fetchPoint and fetchMode are not updated and
      // the periodic refresh keeps its previous point.
      fetchNearby(lng, fetchCallback, Pair.create(CheckInMode.MANUAL_LOCATION, lng))
    } else {
      // An unidentified guest always starts in a manual mode: location modes ask for a fix, and
      // address mode geocodes the saved or default query.
      val fetchMode = nciApp.fetchMode.toManual()
      nciApp.fetchMode = fetchMode
      if (fetchMode == CheckInMode.MANUAL_LOCATION || fetchMode == CheckInMode.AUTO_LOCATION) {
        startLocationFlow()
      } else {
        var query: String? = nciApp.searchQuery
        if (query == null || query.isEmpty()) {
          query = nciApp.config.getDefaultQuery()
          nciApp.updateSearchQuery(query)
        }
        if (query != null && query.isNotEmpty()) {
          searchBar?.setText(query)
          geocodeAddress(query)
        } else {
          // With no saved or default query, the code falls back to the current location.
          nciApp.fetchMode = CheckInMode.MANUAL_LOCATION
          onCurrentLocationClick(null)
        }
      }
    }
  }

  private fun fetchStoresAt(lng: LatLng, fetchMode: CheckInMode) {
    // Zoom 13 is also used for the first camera move in onCreate.
    val update = CameraUpdateFactory.newLatLngZoom(lng, 13f)
    animateCamera(update)
    requestStores(lng, fetchMode, fetchCallback, Pair.create(fetchMode, lng))
  }

  private fun <T> requestStores(
    lng: LatLng,
    fetchMode: CheckInMode,
    callback: ResultConsumer<JSONArray, T>,
    context: T
  ) {
    if (!isAlive()) {
      return
    }
    // Recording the point and the mode lets refreshRunnable repeat the same fetch later.
    nciApp.fetchPoint = lng
    nciApp.fetchMode = fetchMode
    fetchNearby(lng, callback, context)
  }

  private fun scheduleNearbyRefresh() {
    // A fresh Handler is used here, so onPause's removeCallbacksAndMessages does not cancel this
    // post. loadNearbyStores checks window.isActive again when it runs.
    Handler().postDelayed({ loadNearbyStores() }, 1000)
  }

  private fun openMarkerStore(marker: Marker) {
    if (!markerTapEnabled) {
      return
    }
    // Taps on markers not in the map, such as the search marker, are ignored and the guard stays
    // set.
    val store = storesByMarkerId[marker.id]
    if (store == null) {
      return
    }
    markerTapEnabled = false
    nciApp.store = store
    val guest = nciApp.guest
    val intent: Intent
    // Routing: the guest's own store opens the confirmation screen in cancel mode. A store with a
    // known wait (0 or more), an unidentified guest, state flag 0 and check-in enabled opens
    // CheckIn. Every other case opens StoreInfo.
    if (guest.matchesStoreId(store.getId())) {
      intent = Intent(this, CheckInConfirmation::class.java)
      intent.putExtra("CancelMode", true)
    } else if (store.getCurrentWait() >= 0 &&
      !guest.isIdentified() &&
      store.getStateFlag() == 0 &&
      !store.isCheckInDisabled
    ) {
      intent = Intent(this, CheckIn::class.java)
    } else {
      intent = Intent(this, StoreInfo::class.java)
    }
    intent.putExtra("BackButtonTextKey", getString(R.string.custom_default_back))
    startActivityForResult(intent, 1)
    returningFromChild = true
  }

  private fun buildArrivalRequest(): HttpPost {
    // Throws if called before onCreate has created nearbyService. The reply is handled by
    // handleNearbyStatus.
    return nearbyService!!.postNearbyInvoice(
      nciApp.guest.getTicketId(),
      nciApp.guest.toMap(),
      ResultConsumer { result -> handleNearbyStatus(result) })
  }

  private fun currentLatLng(): LatLng? {
    try {
      val location = lastLocation
      return if (location != null) {
        LatLng(location.latitude, location.longitude)
      } else LocationDefaults.fallbackLatLng()
    } catch (e: IllegalStateException) {
      // An IllegalStateException while reading the location yields null.
      Log.w("Location", e)
      return null
    }
  }

  private fun refreshAfterArrival() {
    updateArrivalView()
  }

  protected fun isAlive(): Boolean {
    // True from onCreate or onResume until onPause. Requests, refreshes and toasts are skipped
    // while it is false.
    return handler != null
  }

  private fun showMessage(sequence: CharSequence?) {
    if (!isAlive()) {
      return
    }
    runOnUiThread { showToast(sequence) }
  }

  protected fun handleNearbyResponse(map: GoogleMap, result: AsyncResult<JSONObject, Long>?) {
    val response = result?.getResult()
    if (result != null && response != null && !result.isFailed()) {
      // Applies the ticket status to the guest first. A returned error is only logged, and
      // processing continues.
      val error = nciApp.applyGuestStatus(response)
      if (error != null) {
        BaseActivity.logAsyncException(error, result.getCallingStack(), result.getContext())
      }
      val guest = nciApp.guest
      // A position of -2 is treated like a finished ticket: the guest is reset and the usage ping
      // is sent.
      if (guest.getPosition() == -2) {
        resetGuestForTicket(result.getContext() ?: 0L)
        sendNearbyStart()
      } else {
        val status = guest.getStatus()
        // Statuses are compared by enum ordinal. Past WAITING the geofence is refreshed, and at
        // exactly WAITING a geofence is added for the guest's cached store, which may be null.
        if (status > CheckInState.CheckInStatus.WAITING.ordinal) {
          nciApp.refreshGeofence(true)
        } else if (guest.getStatus() == CheckInState.CheckInStatus.WAITING.ordinal) {
          val store = storesById.get(guest.getStoreId())
          nciApp.maybeAddGeofence(nearbyService!!, store)
        }
        updateArrivalView()
        runOnUiThread {
          val store = storesById.get(guest.getStoreId())
          if (store != null) {
            addStoreMarker(map, store)
          }
        }
      }
    } else {
      val error = result?.getError()
      // A 404 for the ticket also resets the guest. Any other failure, including a null result, is
      // only logged.
      if (error is HttpStatusException && error.getStatusCode() == 404) {
        resetGuestForTicket(result?.getContext() ?: 0L)
      } else {
        BaseActivity.logAsyncException(error, result?.getCallingStack() ?: listOf(), result?.getContext())
      }
    }
  }

  private fun handleNearbyStatus(result: AsyncResult<JSONObject, Long?>?) {
    // The progress dialog is closed first, whatever the outcome.
    hideProgress()
    if (result != null && !result.isFailed()) {
      var response: JSONObject?
      try {
        response = result.getResult()
        // A response with no body leaves status at 0.
        val status = response?.getInt("status") ?: 0
        nciApp.guest.setStatus(status)
        nciApp.saveGuestState()
        nciApp.refreshGeofence(true)
      } catch (e: JSONException) {
        if (Log.isLoggable("Nearby", Log.WARN)) {
          Log.w("Nearby", e)
        }
        showMessage(getString(R.string.Your_request_could_not_be_completed_))
        runOnUiThread { updateArrivalView() }
        return
      }
      runOnUiThread {
        refreshAfterArrival()
      }
    } else {
      val error = result?.getError()
      BaseActivity.logAsyncException(error, result?.getCallingStack() ?: listOf(), result?.getContext())
      showMessage(
        if (error is HttpStatusException) {
          error.message
        } else
          getString(R.string.Your_request_could_not_be_completed_)
      )
      runOnUiThread { updateArrivalView() }
    }
  }

  protected fun handleSearchResult(result: SearchResult) {
    // The next refresh is rescheduled even on failure, so polling continues every 30 seconds.
    scheduleRefresh()
    if (result.isFailed()) {
      BaseActivity.logAsyncException(result.getError(), result.getCallingStack(), result.getContext())
      // Failures during auto refreshes stay silent, and only manual searches show the error toast.
      if (result.fetchMode.isAuto()) {
        return
      }
    } else {
      var error: Exception? = null
      try {
        val array = result.getResult()
        val stores = storeListParser.parseStores(array ?: JSONArray())
        // Shows at most 90 stores. For example, 120 parsed stores are cut to the first 90, while
        // 40 are shown in full.
        val shownStores = if (stores.size >= 90) {
          stores.subList(0, 90)
        } else stores
        val fetchMode = result.fetchMode
        val searchLocation = result.searchLocation
        runOnUiThread {
          mapFragment.getMapAsync { map ->
            val wasFirstLoad = firstLoad
            showStores(map, shownStores, fetchMode, searchLocation)
            if (wasFirstLoad) {
              updateArrivalView()
            }
          }
        }
      } catch (e: JSONException) {
        error = e
      } catch (e: ParseException) {
        error = e
      }
      if (error == null) {
        // On success the method ends here, so the error toast below is reached only on failure.
        return
      }
      BaseActivity.logAsyncException(error, result.getCallingStack(), result.getContext())
      if (result.fetchMode.isAuto()) {
        return
      }
    }
    showMessage(getString(R.string.search_error_message))
  }

  private fun scheduleRefresh() {
    if (isAlive()) {
      cancelRefresh()
      handler?.postDelayed(refreshRunnable, refreshIntervalMillis)
    }
  }

  private fun <T> fetchNearby(lng: LatLng?, callback: ResultConsumer<JSONArray, T>, context: T) {
    if (!isAlive()) {
      return
    }
    if (lng == null) {
      return
    }
    // When the server client is missing this throws, but isAlive implies onCreate has run.
    val preferredName = nciApp.getConfigFor(null).translateService(nciApp.selectedAddress)
    nearbyService!!.getNearbyStores(
      lng, DataUtils.getTimeZoneOffsetMinutes(), nciApp.config.getCategory(), preferredName, callback, context
    )
  }

  private fun addStoreMarker(map: GoogleMap, store: Store): Marker {
    var current = store
    // A cached instance for the same id is updated in place and kept, so every map and marker
    // holds one shared object per store.
    val cached = storesById.get(current.getId())
    if (cached != null && cached != current) {
      cached.update(current)
      current = cached
    }
    val oldMarker = mapFragment.getMarker(current.getId())
    val marker = mapFragment.updateStoreMarker(map, current, nciApp.guest, this)
    // If the fragment created a new marker, the old marker id is unmapped so taps on stale ids
    // find nothing.
    if (oldMarker != null && marker.id != oldMarker.id) {
      storesByMarkerId.remove(oldMarker.id)
    }
    storesByMarkerId[marker.id] = current
    storesById.put(current.getId(), current)
    // Moves the id to the end as most recently used before trimming.
    recentStoreIds.remove(current.getId())
    recentStoreIds.add(current.getId())
    trimStoreCache()
    return marker
  }

  private fun refreshMarkersIfMoved(map: GoogleMap) {
    val cameraLatitude = map.cameraPosition.target.latitude
    val lastLatitude = lastCameraLatitude
    // Only latitude is compared, with a 0.2 degree threshold. For example, from 40.00 to 40.15 the
    // refresh is skipped, while 40.25 redraws and records 40.25 as the new baseline.
    if (lastLatitude != 0.0 && Math.abs(lastLatitude - cameraLatitude) < minMoveDegrees) {
      // skip until the camera has moved by at least minMoveDegrees
      return
    }
    lastCameraLatitude = cameraLatitude
    // Collects the stores before clearOverlays, then re-adds only those whose offset is above
    // zero.
    val offsetStores = storesByMarkerId.values.filter { it.getOffset() > 0 }
    mapFragment.clearOverlays()
    for (store in offsetStores) {
      addStoreMarker(map, store)
    }
  }

  fun updateArrivalView() {
    val guest = nciApp.guest
    val store = storesById.get(guest.getStoreId())
    // The arrival UI is hidden when there is no cached store, the store does not allow walk-ins,
    // there is no ticket, or the store is same-day-only and the guest has not been notified.
    val hideArrival =
      store == null || !store.isWalkInEnabled ||
        guest.getTicketId() == 0L ||
        store.isSameDayOnly() && !guest.isNotified()
    runOnUiThread {
      val button = findViewById<Button>(R.id.confirmArrival)
      val color = nciApp.getConfigFor(null).resolver?.accentColor ?: Color.BLUE
      // backgroundTintList exists only from Lollipop on, so older devices tint the background with
      // a color filter.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        button.backgroundTintList = DataUtils.toColorStateList(color)
      } else {
        button.background.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
      }
      val view = findViewById<View>(R.id.arrivalTrackerView)
      // The map's my-location button is enabled only while the arrival UI is hidden.
      mapFragment.getMapAsync { map -> map.uiSettings.setMyLocationButtonEnabled(hideArrival) }
      if (hideArrival) {
        button.visibility = View.GONE
        view.visibility = View.GONE
        return@runOnUiThread
      }
      val invited = guest.isInvited()
      // For online check-in only a confirmed status ends the wait. Otherwise the guest must also
      // not be nearby.
      val awaitingArrival =
        if (store?.isOnlineCheckIn() == true) {
          guest.getStatus() != CheckInState.CheckInStatus.CONFIRMED.ordinal
        } else {
          !guest.isNearby() &&
            guest.getStatus() != CheckInState.CheckInStatus.CONFIRMED.ordinal
        }
      if (awaitingArrival && !invited) {
        // store is non-null here because hideArrival would be true otherwise, so online check-in
        // stores hide both views.
        val canConfirm = store == null || !store.isOnlineCheckIn()
        if (canConfirm) {
          view.visibility = View.GONE
          button.text = getString(R.string.confirm_your_arrival, store?.getBrandName())
          button.visibility = View.VISIBLE
          // Disabled while a geofence event is being handled, which prevents a duplicate
          // confirmation.
          button.isEnabled = !nciApp.isGeofenceReceivedInProgress
        } else {
          button.visibility = View.GONE
          view.visibility = View.GONE
        }
      } else {
        button.visibility = View.GONE
        view.visibility = View.VISIBLE
        val trackerImage = findViewById<ImageView>(R.id.arrivalTrackerImage)
        val trackerText = findViewById<TextView>(R.id.arrivalTrackerText)
        if (invited) {
          trackerImage.setImageResource(R.drawable.come_in_icon)
          trackerText.text = resources.getString(R.string.Were_Ready_For_You) +
            " " + resources.getString(R.string.Come_On_In)
        } else if (!awaitingArrival) {
          trackerImage.setImageResource(R.drawable.checkmark_icon)
          // The text has two lines. The span starts at the end of the first line and shrinks the
          // rest to 80 percent. For example, if the first line is 20 characters long, characters
          // from 20 to the end are scaled.
          val statusText = """
                ${getString(R.string.status_arrived, store?.getBrandName())}
                ${getString(R.string.status_arrived_bottom)}
                """.trimIndent()
          val spannable = SpannableString(statusText)
          spannable.setSpan(
            RelativeSizeSpan(0.8f),
            getString(R.string.status_arrived, store?.getBrandName()).length,
            statusText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
          )
          trackerText.text = spannable
        }
      }
    }
  }

  private fun submitSearch() {
    // If the bar was not focused, the query comes back empty: the empty string is stored and
    // nothing is geocoded.
    val query = clearSearchFocus()
    nciApp.fetchMode = CheckInMode.MANUAL_ADDRESS
    nciApp.updateSearchQuery(query)
    if (query.isNotEmpty()) {
      geocodeAddress(query)
    }
  }

  private fun clearSearchFocus(): String {
    val manager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
    manager.hideSoftInputFromWindow(searchBar?.windowToken, 0)
    val bar = searchBar
    // The keyboard is hidden even when the bar is not focused.
    if (bar == null || !bar.hasFocus()) {
      return ""
    }
    bar.clearFocus()
    // The bar is made unfocusable so map taps cannot refocus it. onSearchRequested restores
    // focusability.
    bar.isFocusable = false
    bar.isFocusableInTouchMode = false
    return searchBar?.text.toString()
  }

  fun sendNearbyStart() {
    if (shouldRefresh) {
      shouldRefresh = false
      nearbyService!!.postAppUsage(nciApp.config.getCategory())
    }
  }

  protected fun loadNearbyStores() {
    if (!window.isActive) {
      return
    }
    val guest = nciApp.guest
    // With no ticket there is nothing to poll, so the code sends the usage ping and only refreshes
    // the arrival UI.
    if (guest.getTicketId() == 0L) {
      sendNearbyStart()
      updateArrivalView()
    } else {
      nearbyService!!.getInvoiceWait(
        guest.getTicketId(), guest.toMap(), nearbyCallback
      )
    }
  }

  fun clearSearchBar(view: View?) {
    searchBar?.text?.clear()
    onSearchRequested()
  }

  fun confirmArrivalTapped(view: View?) {
    // The request is built and sent before the dialog appears. Cancelling the dialog aborts it and
    // restores the arrival UI.
    val post = buildArrivalRequest()
    val dialog = ProgressDialog.show(
      this, getString(R.string.Checking_In),
      getString(R.string.Please_wait_for_confirmation)
    )
    progressDialog = dialog
    dialog?.setOnCancelListener { dialogInterface ->
      post.abort()
      updateArrivalView()
    }
  }

  fun onCurrentLocationClick(view: View?) {
    startLocationFlow()
    // The mode is set after the location flow starts, and onLocationUpdate reads it when the fix
    // arrives.
    nciApp.fetchMode = CheckInMode.MANUAL_LOCATION
  }

  override fun onCreate(bundle: Bundle?) {
    super.onCreate(bundle)
    handler = Handler()
    nearbyService = nciApp.createServerClient()
    nciApp.locator = this
    setContentView(R.layout.activity_locator)
    // With service filters present, the back arrow is shown and the search box is shifted right by
    // 35 dp. For example, at density 2.0 that is 70 px.
    if (nciApp.getConfigFor(null).getServiceFilters(null).isNotEmpty()) {
      val canvas = findViewById<BackArrowCanvas>(R.id.searchBarBackButton)
      val view = findViewById<View>(R.id.searchBox)
      if (canvas != null && view != null && view.layoutParams is ViewGroup.MarginLayoutParams) {
        canvas.visibility = View.VISIBLE
        canvas.arrowColor = nciApp.getConfigFor(null).resolver?.accentColor ?: Color.BLUE
        val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.leftMargin = (35 * resources.displayMetrics.density).toInt()
        view.requestLayout()
      }
    }
    NciFirebaseMessagingService.fetchToken()
    mapFragment = supportFragmentManager.findFragmentById(R.id.map) as StoreMapFragment
    mapFragment.getMapAsync { map ->
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
        PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
        PackageManager.PERMISSION_GRANTED
      ) {
        showDisclosureDialog()
      } else {
        map.setMyLocationEnabled(true)
      }
      map.uiSettings.setMyLocationButtonEnabled(true)
      // Returning false lets the map also run its default centering on the user's location.
      map.setOnMyLocationButtonClickListener {
        onCurrentLocationClick(null)
        false
      }
      // Returning true consumes the tap, so the default info window and camera move do not happen.
      map.setOnMarkerClickListener { marker ->
        openMarkerStore(marker)
        true
      }
      map.setOnMapClickListener {
        if (searchBar?.hasFocus() == true) {
          clearSearchFocus()
        }
      }
      map.setOnCameraIdleListener {
        // Idle events before the first batch of stores is shown are ignored.
        if (!firstLoad) {
          refreshMarkersIfMoved(map)
        }
      }
      // The camera stays where it is if currentLatLng returned null.
      currentLatLng()?.let { lng -> map.animateCamera(CameraUpdateFactory.newLatLngZoom(lng, 13f)) }
    }
    searchBar = findViewById(R.id.searchBox)
    // The first tap on an unfocused bar only opens search and is consumed. Later taps reach the
    // editor normally.
    searchBar?.setOnTouchListener { view, motionEvent ->
      if (searchBar?.hasFocus() == true) {
        false
      } else {
        onSearchRequested()
        true
      }
    }
    searchBar?.setOnEditorActionListener(editorActionListener)
    // Back while typing clears focus instead of leaving the screen.
    searchBar?.setKeyPreImeListener { keyCode, event ->
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        clearSearchFocus()
        true
      } else {
        false
      }
    }
    loadInitialLocation()
  }

  override fun onPause() {
    // Drops the pending refresh and all messages. Nulling handler makes isAlive false until
    // onResume.
    handler?.removeCallbacksAndMessages(null)
    handler = null
    nciApp.saveAddressCache()
    clearSearchFocus()
    super.onPause()
  }

  fun onPoweredByClick(view: View?) {
    val intent = Intent(this, LicensePreview::class.java)
    intent.putExtra("BackButtonTextKey", getString(R.string.custom_default_back))
    startActivity(intent)
    returningFromChild = true
  }

  override fun onResume() {
    super.onResume()
    if (handler == null) {
      // Resuming after onPause needs a new handler so that isAlive and the refresh work again.
      handler = Handler()
    }
    nciApp.throttledRefresh(nearbyService!!)
    mapFragment.getMapAsync { map ->
      val store = nciApp.store
      if (store != null) {
        addStoreMarker(map, store)
      }
    }
    nciApp.store = null
    nciApp.employee = null
    nciApp.selectedProducts = HashSet()
    nciApp.appointmentTime = null
    markerTapEnabled = true
    if (!firstLoad) {
      // Returning to an already loaded screen refreshes at once instead of waiting for the timer.
      refreshRunnable.run()
    }
  }

  override fun onSearchRequested(): Boolean {
    if (searchBar?.hasFocus() == true) {
      return true
    }
    searchBar?.isFocusable = true
    searchBar?.isFocusableInTouchMode = true
    searchBar?.requestFocus()
    // Puts the cursor at the end of the existing text before showing the keyboard.
    searchBar?.setSelection(searchBar?.text?.length ?: 0)
    val manager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
    manager.showSoftInput(searchBar, InputMethodManager.SHOW_IMPLICIT)
    return true
  }

  override fun onStart() {
    super.onStart()
    nciApp.locator = this
    if (!firstLoad) {
      updateArrivalView()
    }
  }

  override fun onStop() {
    super.onStop()
    // The app-wide reference is held only between onStart and onStop.
    nciApp.locator = null
    if (!returningFromChild) {
      shouldRefresh = true
    }
    returningFromChild = false
  }

  override fun onLocationPermissionGranted() {
    super.onLocationPermissionGranted()
    mapFragment.getMapAsync { map -> map.setMyLocationEnabled(true) }
  }

  override fun onLocationUpdate(location: Location, skipFetch: Boolean) {
    super.onLocationUpdate(location, skipFetch)
    val lng = toLatLng(location)
    // The fix is recorded even when the fetch is skipped, so a later refresh uses the newest
    // point.
    nciApp.fetchPoint = lng
    nciApp.saveFetchPrefs()
    if (!skipFetch && lng != null) {
      fetchStoresAt(lng, nciApp.fetchMode)
    }
  }

  override fun showLocationError(message: String?) {
    super.showLocationError(message)
    showMessage(message)
  }

  protected fun showStores(
    map: GoogleMap,
    stores: List<Store>,
    fetchMode: CheckInMode,
    lng: LatLng?
  ) {
    // Skips results that arrive after the map fragment has been detached.
    if (mapFragment.activity == null) {
      return
    }
    // Preview icons are built once, from the first batch that produces them, and later batches
    // reuse them.
    if (nciApp.bitmaps == null) {
      nciApp.bitmaps = buildStoreBitmaps(stores)
    }
    val size = stores.size
    if (size > 0) {
      var index = 0
      // The camera is framed only for manual searches or the first load. Auto refreshes leave it
      // where the user put it.
      if (!fetchMode.isAuto() || firstLoad) {
        firstLoad = false
        val builder = LatLngBounds.builder()
        // The bounds use the first three stores, or fewer, plus the search point, with 150 px of
        // padding. These stores are marked first and skipped by the loop below.
        while (index < 3 && index < size) {
          builder.include(addStoreMarker(map, stores[index]).position)
          index++
        }
        if (lng != null) {
          builder.include(lng)
        }
        val update = CameraUpdateFactory.newLatLngBounds(builder.build(), 150)
        moveCamera(update)
        if (fetchMode == CheckInMode.MANUAL_ADDRESS) {
          val query = nciApp.searchQuery
          // The search marker is shown only for a typed query that differs from the default query.
          if (query == null || query != nciApp.config.getDefaultQuery()) {
            if (lng != null) {
              mapFragment.showSearchMarker(lng)
            }
          } else {
            mapFragment.clearSearchMarker()
          }
        } else if (fetchMode == CheckInMode.MANUAL_LOCATION) {
          mapFragment.clearSearchMarker()
        }
      }
      mapFragment.clearOverlays()
      // In auto mode after the first load, index is still 0, so every store is re-marked after
      // clearOverlays.
      for (position in index until size) {
        addStoreMarker(map, stores[position])
      }
    } else if (!fetchMode.isAuto()) {
      // An empty manual search stops the periodic refresh. An empty auto refresh changes nothing.
      cancelRefresh()
      showMessage("No stores found near search location")
    }
  }

  fun searchBarBackPressed(view: View?) {
    onBackPressed()
  }
}
