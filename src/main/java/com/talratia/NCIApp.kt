/*
 * Acts as the app-wide holder of check-in session state and persists that state in one private
 * SharedPreferences file. onCreate sets the shared instance, then restores the guest, search
 * settings and address cache from preferences, and later setters and save methods write changes
 * back. Store-info fetches from ServerClient are merged into a cached JSON map, which then yields
 * per-category branding configs. Geofence methods register or remove one geofence around the store
 * through Play Services location and track its status as preference flags. Other helpers build the
 * check-in payload, decide when to ask for a review and open a maps app.
 */
package com.talratia

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import androidx.collection.LruCache
import androidx.core.content.ContextCompat
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.library.android.common.data.AsyncResult
import com.talratia.activities.LocatorActivity
import com.talratia.activities.NciFirebaseMessagingService
import com.talratia.model.BrandingConfig2
import com.talratia.model.CheckInState
import com.talratia.model.Customer
import com.talratia.model.DataUtils
import com.talratia.model.Product
import com.talratia.model.Store
import com.talratia.services.GeofenceBroadcastReceiver
import com.talratia.services.ServerClient
import com.talratia.valleymedlabs.R
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Date
import java.util.Locale

/**
 * The companion's instance is assigned in onCreate, so requireInstance only works after the
 * Application has been created.
 */
class NCIApp : Application() {

    /**
     * Assigned only by loadGuest during onCreate, so reading it earlier throws for an
     * uninitialized lateinit property; the JvmName keeps the Java getter named getGuest.
     */
    @get:JvmName("getGuest")
    lateinit var guest: CheckInState
        private set

    /**
     * Assigned at the start of onCreate, before the initialized check, because every persisted
     * property and save method below goes through it.
     */
    private lateinit var preferences: SharedPreferences

    /** The store we are checking in with. */
    var store: Store? = null
    /**
     * Only its id reaches the check-in payload, and only when that id is above zero.
     */
    var employee: Customer? = null
    /**
     * Saved with the guest state under GuestStoreLatlngKey and restored by loadGuest.
     */
    var guestStoreLatLng: LatLng? = null

    /**
     * Fetched from the BrandingConfig2 singleton on every read; onCreate loads it with
     * loadBranding before anything else uses it.
     */
    val config: BrandingConfig2
        get() = BrandingConfig2.getInstance()

    /** The last value of the search box. Use [updateSearchQuery] to change it. */
    var searchQuery: String? = null
        /**
         * The private setter routes outside writes through updateSearchQuery, which also persists
         * the value.
         */
        private set

    /** Originating point for any search. May be null, but usually is not.  */
    var fetchPoint: LatLng? = null

    /**
     * Holds at most five query-to-location entries once loadAddressCache creates it;
     * saveAddressCache writes it out only while addressCacheDirty is set, then clears the flag.
     */
    private lateinit var addressCache: LruCache<String, LatLng>
    private var addressCacheDirty = false

    /**
     * Set at the end of onCreate so the loading steps after the check run only once per instance.
     */
    private var initialized: Boolean = false
    /**
     * In-memory copy of ReviewedAppVersionKey, compared by saveReviewedAppVersion to skip writes
     * that change nothing.
     */
    private var reviewedAppVersion: String? = null
    /**
     * Cached copy of NumCheckInsKey; setCheckInCountInternal writes preferences only when a new
     * value differs from it.
     */
    private var numCheckIns: Int = 0
    /**
     * Millisecond time of the last refresh started by throttledRefresh; starting at zero lets the
     * first call through.
     */
    private var lastServiceCheckTime: Long = 0

    /** True once the store info refresh has succeeded. */
    var infoMapLoaded = false
        /**
         * Set inside the main-thread callback posted by loadInfoMap, and only for a non-failed
         * result.
         */
        private set

    var selectedAddress: String? = null
    var locator: LocatorActivity? = null
    var bitmaps: ArrayList<Bitmap>? = null

    var appointmentTime: Date? = null
        set(date) {
            // The value is passed through DataUtils.copy before it is stored.
            field = DataUtils.copy(date)
        }

    /**
     * Backing set for selectedProducts; buildRequestPayload turns it into the "products" id array.
     */
    private val products = HashSet<Product>()

    /**
     * The getter hands out the live backing set, not a snapshot.
     */
    var selectedProducts: Set<Product>
        get() = products
        set(selectedProducts) {
            // The equality check also covers assigning the backing set to itself, which would
            // otherwise be cleared before it was copied back and end up empty.
            if (products != selectedProducts) {
                products.clear()
                products.addAll(selectedProducts)
            }
        }

    /**
     * MANUAL_ADDRESS applies until loadSearchPrefs replaces it with the saved mode.
     */
    private var currentFetchMode = CheckInMode.MANUAL_ADDRESS

    /** How were we supposed to find a store. Setting a new value saves it. */
    var fetchMode: CheckInMode
        get() = currentFetchMode
        set(fetchMode) {
            // Only a real change is saved, so assigning the current mode writes nothing.
            if (currentFetchMode != fetchMode) {
                currentFetchMode = fetchMode
                this.saveFetchPrefs()
            }
        }

    /**
     * Starts at the epoch, and isReviewDue refreshes it from preferences on each call.
     */
    private var lastReviewDate: Date = Date(0)

    /**
     * The CategoryInfo string is parsed again on every read, so the map always reflects the last
     * cacheInfoMap write; text that fails to parse reads as null.
     */
    private val infoMap: JSONObject?
        get() {
            val infoJson = preferences.getString("CategoryInfo", null)
            if (infoJson != null) {
                try {
                    return JSONObject(infoJson)
                } catch (e: JSONException) {
                    Log.d("InfoMap", "cached maps are invalid")
                }

            }

            return null
        }

    /**
     * Filled by handleInfoMapResult with one config per fetched category and read by getConfigFor.
     */
    private val infoByCategory =
        HashMap<String, BrandingConfig2>(1)

    /** The number of times we got a successful check-in from the server. This may include duplicates.  */
    val checkInCount: Int
        get() = preferences.getInt("NumCheckInsKey", 0)

    /**
     * When true, saveGuestState and saveFetchPrefs return without writing anything.
     */
    val isTestMode: Boolean
        get() = config.isPhi

    val isTestServer: Boolean
        get() {
            // With no override, the default config's category is compared to the literal
            // "Unknown"; with an override, the result is true only when the override equals
            // testUrl. For example, an override set to the testUrl text makes createServerClient
            // use testUrl.
            var baseUrl = ServerClient.overrideBaseUrl
            val expectedUrl: String
            if (baseUrl == null) {
                baseUrl = config.category
                expectedUrl = "Unknown"
            } else {
                expectedUrl = testUrl
            }
            return baseUrl == expectedUrl
        }

    /**
     * Resolves the string resource, preferring an "_override_" variant when getResidOverride finds
     * one.
     */
    val baseUrl: String
        get() = getString(getResidOverride(R.string.base_url))

    val testUrl: String
        get() = getString(getResidOverride(R.string.test_url))

    /** Whether a geofence was added and may still need removing. */
    var hasHadGeofence: Boolean
        get() = preferences.getBoolean("hadGeofenceKey", false)
        set(hadGeofence) {
            // Stored in preferences so that a geofence registered in an earlier process can still
            // be removed by refreshGeofence.
            val editor = preferences.edit()
            editor.putBoolean("hadGeofenceKey", hadGeofence)
            editor.apply()
        }

    /**
     * Get the branding config fetched for the current category, or the default config if
     * we have none.
     *
     * @return a non-null config object
     */
    fun getConfigFor(store: Store?): BrandingConfig2 {
        // The lookup is keyed by the default config's category, and the default config is returned
        // when no fetched entry exists.
        val category = config.category
        val result = infoByCategory[category]
        return result ?: config
    }

    override fun onCreate() {
        super.onCreate()
        // Set before the initialized check so requireInstance works even when loading is skipped.
        instance = this
        preferences = getSharedPreferences("NetCheckInSettings", Context.MODE_PRIVATE)

        if (initialized) return
        // Branding must be loaded before the isPhi check just below and before any use of config.
        BrandingConfig2.loadBranding(resources)

        if (BrandingConfig2.getInstance().isPhi)
            ServerClient.debugLogging = false
        // loadGuest and loadSearchPrefs read points through loadLatLng, which needs preferences
        // from above.
        loadGuest()
        loadSearchPrefs()
        loadAddressCache()

        preferences.getBoolean("ShouldShowProducts", false)

        // Runs after loading so that it compares against the saved reviewed version and check-in
        // count.
        checkAppVersion()
        initialized = true
    }

    /**
     * See if we should request background location. This is only something we have to ask for at
     * sdk≥29.
     */
    fun shouldRequestBackgroundLocation(activity: Context, preciseCheckIn: Boolean): Boolean {
        // True only when precise check-in is asked for, the device runs Android 10 or later, fine
        // location is granted, the guest is not locked and background location is not yet granted.
        return preciseCheckIn &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                hasFineLocation(activity) &&
                !guest.isLocked &&
                ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ) != PackageManager.PERMISSION_GRANTED

    }

    /** Refresh the info map, at most once every five minutes. */
    fun throttledRefresh(service: ServerClient) {
        val now = System.currentTimeMillis()
        // Example: with a last check at 1,000,000 ms and now at 1,200,000 ms, the 200,000 ms gap
        // is under 300,000, so nothing happens. The timestamp is stored before the fetch, so a
        // failed fetch still waits out the full interval.
        if (now - lastServiceCheckTime < 300000) {
            return
        }
        lastServiceCheckTime = now
        loadInfoMap(service)
    }

    fun createServerClient(): ServerClient {
        // The choice follows isTestServer, so an override equal to testUrl switches every client
        // built here to the test server.
        val baseUrl = if (isTestServer) testUrl else baseUrl
        return ServerClient(baseUrl)
    }

    /** Whether a geofence notification is being handled. */
    var isGeofenceReceivedInProgress: Boolean
        get() = preferences.getBoolean("geofenceReceivedInProgressKey", false)
        set(geofenceReceivedInProgress) {
            // Persisted so the flag survives across the receiver and the app process;
            // clearGeofenceState resets it.
            val editor = preferences.edit()
            editor.putBoolean("geofenceReceivedInProgressKey", geofenceReceivedInProgress)
            editor.apply()
        }

    /**
     * Build the map we need to send for our check in as a JSONObject.
     *
     * @param includePush True if we need to add the notification token, otherwise false
     * @return a non-null json map that we can send to the server on check in
     */
    fun buildRequestPayload(includePush: Boolean): JSONObject {
        val result = JSONObject()

        try {
            // Guest fields are copied first, so the fixed keys written below replace any guest
            // entry with the same name.
            for ((key, value) in guest.toMap()) {
                result.put(key, value)
            }

            result.put("source", "android")
            val token = NciFirebaseMessagingService.pushToken
            // JSONObject.NULL writes an explicit null, so the key is always present; the token is
            // sent only when includePush is set and the token is non-empty.
            result.put(
                "androidDeviceToken",
                if (includePush && token != null && token.isNotEmpty())
                    NciFirebaseMessagingService.pushToken
                else
                    JSONObject.NULL
            )

            val productIds = ArrayList<Long>(products.size)
            for (product in products) {
                productIds.add(product.id)
            }
            result.put("products", JSONArray(productIds))

            val employee = this.employee
            // Ids of zero or less are treated as no employee, and the key is left out.
            if (employee != null && employee.id > 0L)
                result.put("requestedEmployee", employee.id)

            val appointmentTime = this.appointmentTime
            if (appointmentTime != null)
                result.put("appointmentTime", DataUtils.formatDateTime(appointmentTime))

            // Only a lowercased language code of one to three characters is sent, for example "en"
            // becomes "locale":"en", while an empty code adds no key.
            var language = Locale.getDefault().language
            language = language.lowercase(Locale.getDefault())
            if (language.isNotEmpty() && language.length <= 3)
                result.put("locale", language)
        } catch (e: JSONException) {
            // A JSON error stops the keys after it from being added, but the partly built object
            // is still returned.
            e.printStackTrace()
        }

        return result
    }

    /**
     * Record the current status result from the server and save it against our guest.
     *
     * @param status the current result from the server.
     * @return the error from reading the status, or null
     */
    fun applyGuestStatus(status: JSONObject?): JSONException? {
        // A null status leaves the guest untouched and reports no error.
        if (status == null) {
            return null
        }
        // On a parse error, fields read before the failure keep their values and later ones fall
        // back to these defaults. For example, a missing "status" still stores wait but sets
        // status to WAITING_STATUS and canMessage to false. The state is saved either way.
        var wait = -1
        var visual = CheckInState.WAITING_STATUS
        var canMessage = false
        var result: JSONException? = null
        try {
            wait = status.getInt("wait")
            visual = status.getInt("status")
            canMessage = status.getBoolean("canMessage")
        } catch (e: JSONException) {
            result = e
        }

        guest.position = wait
        guest.status = visual
        guest.isNotified = canMessage
        // This save does nothing in test mode, so the guest update then lives only in memory.
        saveGuestState()
        return result
    }

    /**
     * With no valid cached map, the updates become the whole cache. Otherwise top-level keys from
     * the updates replace matching keys in the cached map and all other cached keys are kept. For
     * example, a cache of {a,b} merged with {b,c} gives a, the new b and c.
     */
    private fun mergeInfoMap(updates: JSONObject?) {
        val original = infoMap
        if (original == null) {
            cacheInfoMap(updates)
            return
        }

        copyJsonEntries("InfoMap", updates, original)
        cacheInfoMap(original)
    }

    private fun cacheInfoMap(infoMap: JSONObject?) {
        val editor = preferences.edit()
        // Kotlin's toString on a null map gives the text "null", which the infoMap getter then
        // fails to parse and reads as null.
        editor.putString("CategoryInfo", infoMap.toString())
        editor.apply()
    }

    private fun getCategoryInfo(category: String): JSONObject? {
        val infoMap = infoMap
        // Null when there is no cached map or when the category's entry is not a JSON object.
        return infoMap?.optJSONObject(category)
    }

    fun refreshGeofenceState() {
        // In the foreground with a locator showing, the geofence is removed through
        // refreshGeofence and the arrival view is redrawn. Otherwise the state is cleared and
        // removal is requested directly, without checking permission or hasHadGeofence.
        if (NciFirebaseMessagingService.helper.isAppInForeground() && locator != null) {
            refreshGeofence(true)
            locator?.updateArrivalView()
        } else {
            clearGeofenceState()
            LocationServices.getGeofencingClient(this).removeGeofences(listOf(GEOFENCE_ID))
        }
    }

    /** True if we should ask for a review of this app version. */
    fun isReviewDue(): Boolean {
        // Reads the stored count again and caches it, so a count changed elsewhere is seen here.
        val numCheckIns = checkInCount
        this.numCheckIns = numCheckIns
        lastReviewDate = readLastReviewDate()
        // Integer division gives whole months. For example, a gap of 10,000,000,000 ms gives 3,
        // which is not yet enough. With no saved review date the gap runs from the epoch.
        val monthsDiff = (Date().time - lastReviewDate.time) / 2629800000L

        // A review is due only when this version string is not the one recorded, at least three
        // check-ins are counted and at least four months have passed.
        return "2.3.1" != reviewedAppVersion && numCheckIns >= 3 && monthsDiff >= 4L
    }

    /**
     * If the last reviewed app version is another version, reset the check-in counter and
     * the reviewed version.
     */
    fun checkAppVersion() {
        reviewedAppVersion = readReviewedAppVersion()
        numCheckIns = checkInCount
        // A null stored version, meaning none was recorded, keeps the counter. Any other version,
        // such as "2.3.0", resets the count to zero and removes the stored version.
        if ("2.3.1" != reviewedAppVersion && reviewedAppVersion != null) {
            setCheckInCountInternal(0)
            saveReviewedAppVersion(null)
        }
    }

    /**
     * Let the locator refresh its appearance after a change in check in or geofence state.
     */
    fun refreshLocatorIfActive() {
        // Only the locator's view is refreshed, and only while the app is in the foreground.
        if (NciFirebaseMessagingService.helper.isAppInForeground()) {
            locator?.updateArrivalView()
        }
    }

    /**
     * Remove our geofence from the system if we ever added one.
     *
     * @param clearState True if this should clear any geofence state we may already have
     */
    fun refreshGeofence(clearState: Boolean) {
        if (clearState) {
            clearGeofenceState()
        }
        // Removal runs only when fine location is granted and a geofence was recorded as added.
        if (hasFineLocation(this) && hasHadGeofence) {
            LocationServices.getGeofencingClient(this).removeGeofences(listOf(GEOFENCE_ID))
                .addOnSuccessListener {
                    if (Log.isLoggable(GeofenceBroadcastReceiver.TAG, Log.INFO)) {
                        Log.i(GeofenceBroadcastReceiver.TAG, "Geofence removed successfully")
                    }
                    // The flag is cleared only on success, so a failed removal is tried again on
                    // the next call.
                    hasHadGeofence = false
                }
                .addOnFailureListener {
                    if (Log.isLoggable(GeofenceBroadcastReceiver.TAG, Log.ERROR)) {
                        Log.e(GeofenceBroadcastReceiver.TAG, "Geofence error removing")
                    }
                }
        }
    }

    fun readReviewedAppVersion(): String? {
        return preferences.getString("ReviewedAppVersionKey", null)
    }

    fun saveReminders(reminders: Map<String, Any>?) {
        val editor = preferences.edit()
        // A null map is saved as an empty JSON object by putMap.
        putMap(editor, "Reminders", reminders)
        editor.apply()
    }

    /**
     * Fetch the store info for our category and merge it into the cached info map.
     */
    fun loadInfoMap(service: ServerClient) {
        val categories = listOf(config.category)
        // The category list is passed both as the request and as the context that comes back in
        // result.context, which handleInfoMapResult uses to know which categories to rebuild.
        service.getStoreInfo(categories,
            { result ->
                Handler(mainLooper).post {
                    handleInfoMapResult(result)
                    if (result != null && !result.isFailed) {
                        infoMapLoaded = true
                    }
                }
            },
            categories
        )
    }

    private fun handleInfoMapResult(result: AsyncResult<JSONObject, List<String>>?) {
        if (result != null && !result.isFailed) {
            // Only a successful result is merged into the cache; failures are logged.
            mergeInfoMap(result.result)
        } else {
            Log.d("InfoMap", "error fetching info map", result?.error)
        }

        // Categories are rebuilt from the cached map even after a failed fetch, as long as the
        // result carries its context, so earlier cached info still produces a config.
        val fetched: List<String?> = result?.context ?: ArrayList()
        for (category in fetched) {
            val info = getCategoryInfo(category ?: "")
            if (info != null)
                // A null category is stored under an empty key.
                infoByCategory[category ?: ""] = BrandingConfig2(info, config)
        }
    }

    val locationQuery: String?
        get() {
            val query = searchQuery
            val point = fetchPoint
            return if (query == null || point == null)
                if (point == null)
                    null
                else
                    point.latitude.toString() +
                            "," + point.longitude
            else
                query +
                        "@" + point.latitude + "," + point.longitude
        }

    /**
     * Remember our guest and the store location from the check in so we can restore them the
     * next time we start up.
     */
    fun saveGuestState() {
        // In test mode no guest data is written to preferences.
        if (isTestMode)
            return
        val editor = preferences.edit()
        putMap(editor, "GuestFormValues", guest.toMap())
        putLatLng(editor, "GuestStoreLatlngKey", this.guestStoreLatLng)
        // Several keys do not match the field names, for example timestamp under
        // GuestAppointmentTimeKey and note under LastFilterTypeKey, and loadGuest reads the same
        // keys back, so both methods must change together.
        editor.putLong("GuestStoreIdKey", guest.storeId)
            .putLong("GuestInvoiceKey", guest.ticketId)
            .putInt("GuestStatusKey", guest.status)
            .putBoolean("GuestCanMessageKey", guest.isNotified)
            .putString("GuestAppointmentTimeKey", DataUtils.formatDateTime(guest.timestamp))
            .putString("GuestEmployeeNameKey", guest.employeeName)
            .putString("LastFilterTypeKey", guest.note)
            .putLong("CheckInTimeKey", guest.waitMinutes)
            .putBoolean("GuestDidDenyBackgroundKey", guest.isLocked)
        editor.apply()
    }

    /**
     * Save the search query, the fetch mode and the fetch point.
     */
    fun saveFetchPrefs() {
        if (isTestMode) return
        val editor = preferences.edit()
        // An empty query removes the key, so loadSearchPrefs reads it back as null instead of "".
        if (searchQuery == null || searchQuery!!.isEmpty())
            editor.remove("SearchQueryKey")
        else
            editor.putString("SearchQueryKey", searchQuery)
        // loadSearchPrefs reads this back with valueOf, so the text must remain the enum
        // constant's name.
        editor.putString("FetchModeKey", fetchMode.toString())
        // A null point writes nothing, so any point saved earlier stays in place.
        if (fetchPoint != null) putLatLng(editor, "FetchPointKey", fetchPoint)
        editor.apply()
    }

    fun saveAddressCache() {
        if (addressCacheDirty) {
            // Queries and locations are stored as two parallel arrays that are matched by index;
            // loadAddressCache puts them back in this same order.
            val snapshot = addressCache.snapshot()
            addressCacheDirty = false
            val queries = JSONArray()
            val locations = JSONArray()
            for ((key, value) in snapshot) {
                queries.put(key)
                if (value != null) {
                    locations.put(latLngToJson(value))
                }
            }
            val cache = JSONObject()
            try {
                cache.put("QueryCacheKey", queries)
                cache.put("LocationCacheKey", locations)
            } catch (e: JSONException) {
                // A JSON error while building the cache object is logged and raised as an Error,
                // which ends the save.
                Log.wtf("NCIApp", e)
                throw Error(e)
            }
            val editor = preferences.edit()
            editor.putString("AddressCacheKey", cache.toString())
            editor.apply()
        }
    }

    fun setCheckInCountInternal(checkInCount: Int) {
        // Writes only on change, keeping numCheckIns and NumCheckInsKey in step.
        if (checkInCount != this.numCheckIns) {
            this.numCheckIns = checkInCount
            val editor = preferences.edit()
            editor.putInt("NumCheckInsKey", checkInCount)
            editor.apply()
        }
    }

    fun saveReviewedAppVersion(appVersion: String?) {
        // Compares with DataUtils.equals so that null values are handled, and writes only on
        // change.
        if (!DataUtils.equals(appVersion, this.reviewedAppVersion)) {
            this.reviewedAppVersion = appVersion
            val editor = preferences.edit()
            editor.putString("ReviewedAppVersionKey", appVersion)
            editor.apply()
        }
    }

    /**
     * Whether our geofence is registered with the system.
     */
    var isGeofenceActive: Boolean
        get() = preferences.getBoolean("geofenceActiveKey", false)
        set(activate) {
            val editor = preferences.edit()
            editor.putBoolean("geofenceActiveKey", activate)
            editor.apply()
        }

    /**
     * The URL to check with the server when the geofence is entered.
     */
    var geofenceNearbyUrl: String?
        get() = preferences.getString("geofenceNearbyUrlKey", null)
        set(url) {
            val editor = preferences.edit()
            // Storing null removes the key, so the getter then returns its null default.
            editor.putString("geofenceNearbyUrlKey", url)

            editor.apply()
        }

    /**
     * hasHadGeofence is left set, so refreshGeofence can still remove a geofence that was
     * registered.
     */
    fun clearGeofenceState() {
        geofenceNearbyUrl = null
        isGeofenceActive = false
        isGeofenceReceivedInProgress = false
    }

    /**
     * Add a geofence around the store unless one is already active.
     *
     * @param service a server service that can help us build the "nearby" request
     * @param store   our store providing the location
     */
    private fun addGeofence(service: ServerClient, store: Store?) {
        // An active geofence is kept as it is; maybeAddGeofence clears this flag before calling.
        if (isGeofenceActive) return

        val storeLatLng = store?.location

        if (store != null && storeLatLng != null) {
            // The nearby URL is stored before registration starts, so it stays in place even when
            // adding the geofence fails.
            geofenceNearbyUrl =
                service.buildNearbyInvoiceUrl(guest.ticketId, guest.toMap())

            // A single circular region of 100 metres around the store that reacts only to entry
            // and expires after 21,600,000 ms, which is six hours.
            val request = Geofence.Builder()
                .setRequestId(GEOFENCE_ID)
                .setCircularRegion(
                    storeLatLng.latitude, storeLatLng.longitude,
                    100f
                )
                .setExpirationDuration(21600000L)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                .build()

            val geofencingRequest = GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofence(request)
                .build()

            val intent = Intent(this, GeofenceBroadcastReceiver::class.java)
            // The PendingIntent is mutable so that Play Services can attach the geofencing event
            // to it, and request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on
            // every call.
            val pending = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            val client = LocationServices.getGeofencingClient(this)
            client.addGeofences(geofencingRequest, pending)
                .addOnSuccessListener {
                    if (Log.isLoggable(GeofenceBroadcastReceiver.TAG, Log.INFO)) {
                        Log.i(GeofenceBroadcastReceiver.TAG, "Geofence added successfully")
                    }
                    // Both flags are set only once the system accepts the geofence, and a failure
                    // only logs.
                    isGeofenceActive = true
                    hasHadGeofence = true
                }
                .addOnFailureListener {
                    if (Log.isLoggable(GeofenceBroadcastReceiver.TAG, Log.ERROR)) {
                        Log.e(GeofenceBroadcastReceiver.TAG, "Geofence error adding")
                    }
                }
        }
    }

    fun openMaps(activity: Activity, entity: Store) {

        val mapIntent = Intent(Intent.ACTION_VIEW)
        // The Google Maps activity is targeted first; the catch below drops the component if that
        // app is missing.
        mapIntent.component = ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")

        val source = locationQuery
        // A store without a location opens nothing.
        val destination = entity.location ?: return

        mapIntent.data = Uri.parse(
            when {
                // With no start point a geo URI is used. Otherwise a directions URL is built, for
                // example saddr=1.5,2.5 followed by daddr set to the address, the store name in
                // parentheses and @lat,lng.
                source == null -> {
                    "geo:0,0?q=" + entity.fullAddress + "(" + entity.name + ")@" +
                            destination.latitude + "," + destination.longitude
                }
                else -> {
                    "http://maps.google.com/maps?saddr=" + source + "&daddr=" + entity.fullAddress +
                            "(" + entity.name + ")@" + destination.latitude + "," + destination.longitude +
                            "&t=m&view=map"
                }
            }
        )

        // Fall back to any app that can show the location.
        try {
            activity.startActivity(mapIntent)
        } catch (e: Exception) {
            // Clearing the component lets the system pick any app that can view the URI; a second
            // failure is not caught.
            mapIntent.component = null
            activity.startActivity(mapIntent)
        }
    }

    fun loadLatLng(key: String, defaultValue: LatLng?): LatLng? {
        // A missing key returns the default without any parsing.
        val stored = preferences.getString(key, null) ?: return defaultValue
        try {
            return parseLatLng(JSONArray(stored))
        } catch (e: JSONException) {
            Log.w("NCIApp", "Bad format: $stored", e)
            val editor = preferences.edit()
            // Malformed stored text is removed, and commit writes the removal synchronously before
            // the default is returned.
            putLatLng(editor, key, null)
            editor.commit()
            return defaultValue
        }

    }

    fun parseLatLng(jsonPoint: JSONArray): LatLng {
        try {
            // Each coordinate is stored as the raw 64-bit pattern of the double, so the exact
            // value survives the round trip through JSON.
            return LatLng(
                java.lang.Double.longBitsToDouble(jsonPoint.getLong(0)),
                java.lang.Double.longBitsToDouble(jsonPoint.getLong(1))
            )
        } catch (e: JSONException) {
            Log.w("NCIApp", "Bad format: $jsonPoint", e)
            // Bad input is logged and raised again as a RuntimeException, not as a JSONException.
            throw RuntimeException(e.message, e)
        }

    }

    /**
     * @see .loadLatLng
     */
    fun putLatLng(editor: SharedPreferences.Editor, key: String, point: LatLng?): SharedPreferences.Editor {
        // A null point removes the key, which loadLatLng then reads as its default.
        if (point == null) {
            editor.remove(key)
        } else {
            editor.putString(key, latLngToJson(point).toString())
        }
        return editor
    }

    fun latLngToJson(point: LatLng): JSONArray {
        val result = JSONArray()
        // Uses the raw bit patterns that parseLatLng reverses with longBitsToDouble.
        result.put(java.lang.Double.doubleToRawLongBits(point.latitude))
        result.put(java.lang.Double.doubleToRawLongBits(point.longitude))
        return result
    }

    private fun loadGuest() {
        // A fresh state is built on each load, and each field falls back to a default when its key
        // is missing, for example the WAITING ordinal for status.
        this.guest = CheckInState()
        guest.extras = loadGuestFormValues("GuestFormValues")
        guest.storeId = preferences.getLong("GuestStoreIdKey", 0)
        guest.ticketId = preferences.getLong("GuestInvoiceKey", 0)
        guest.status = preferences.getInt("GuestStatusKey", CheckInState.CheckInStatus.WAITING.ordinal)
        guest.isNotified = preferences.getBoolean("GuestCanMessageKey", false)
        guest.timestamp = DataUtils.parseDateTime(preferences.getString("GuestAppointmentTimeKey", null))
        guest.employeeName = preferences.getString("GuestEmployeeNameKey", null)
        guest.note = preferences.getString("LastFilterTypeKey", "") ?: ""
        guest.waitMinutes = preferences.getLong("CheckInTimeKey", 0)
        guest.isLocked = preferences.getBoolean("GuestDidDenyBackgroundKey", false)
        // No default point is given, so guestStoreLatLng stays null until a point has been saved.
        guestStoreLatLng = loadLatLng("GuestStoreLatlngKey", null)
    }

    private fun loadAddressCache() {
        // The capacity of five means that, if more entries were saved, reloading keeps only the
        // last five put back.
        addressCache = LruCache(5)
        val cached = preferences.getString("AddressCacheKey", null) ?: return
        try {
            val cache = JSONObject(cached)
            val queryCache = cache.getJSONArray("QueryCacheKey")
            val locationCache = cache.getJSONArray("LocationCacheKey")
            // Arrays of unequal length load nothing, but the stored text is kept; only a JSON
            // error removes it.
            if (queryCache.length() == locationCache.length()) {
                for (i in 0 until queryCache.length()) {
                    addressCache.put(queryCache.getString(i), parseLatLng(locationCache.getJSONArray(i)))
                }
            }
        } catch (e: JSONException) {
            Log.w("NCIApp", "Lost cache")
            val editor = preferences.edit()
            editor.remove("AddressCacheKey")
            editor.apply()
        }
    }

    fun getMapFromBundle(
        permaStore: Bundle?,
        key: String,
        defaultValue: Map<String, Any>?
    ): Map<String, Any>? {
        if (permaStore == null) {
            return defaultValue
        }
        // The value is read as a CharSequence and parsed as a JSON map, and the default is used
        // when it is missing or invalid.
        return parseMapOrDefault(permaStore.getCharSequence(key), defaultValue)
    }

    fun parseMapOrDefault(
        storedMap: CharSequence?,
        defaultValue: Map<String, Any>?
    ): Map<String, Any>? {
        // A missing value and JSON that fails to parse both return the caller's default.
        if (storedMap == null) {
            return defaultValue
        }

        try {
            @Suppress("UNCHECKED_CAST")
            return DataUtils.parseJsonToMap(storedMap.toString()) as Map<String, Any>
        } catch (e: JSONException) {
            Log.w("NCIApp", "failed to parse JSON map", e)
            return defaultValue
        }

    }

    /**
     * Load a map saved as JSON under the given key.
     */
    fun loadGuestFormValues(key: String): Map<String, Any> {
        val storedForm = preferences.getString(key, null)
        // Never null: a missing or unreadable map becomes an empty map.
        return parseMapOrDefault(storedForm, emptyMap()) ?: emptyMap()
    }

    /**
     * Save a map as JSON under the given key.
     */
    fun putMap(editor: SharedPreferences.Editor, key: String, fields: Map<String, Any>?): SharedPreferences.Editor {
        // A null map is written as "{}", so reading it back gives an empty map, not the default.
        val formData = JSONObject(fields ?: HashMap<String, Any>())
        editor.putString(key, formData.toString())
        return editor
    }

    private fun loadSearchPrefs() {
        searchQuery = preferences.getString("SearchQueryKey", null)
        // A missing mode falls back to the name of the current mode, which is MANUAL_ADDRESS at
        // startup.
        val mode = preferences.getString("FetchModeKey", currentFetchMode.toString())
        this.currentFetchMode = CheckInMode.valueOf(mode ?: "")
        fetchPoint = loadLatLng("FetchPointKey", null)
    }

    /**
     * The date we last asked for a review.
     *
     * @return a date, the epoch if none was saved
     */
    fun readLastReviewDate(): Date {
        return Date(preferences.getLong("LastReviewDateKey", 0))
    }

    fun saveLastReviewDate(newValue: Date) {
        // The check compares references, so a different Date object with the same time is still
        // written.
        if (newValue !== lastReviewDate) {
            lastReviewDate = newValue

            val editor = preferences.edit()
            editor.putLong("LastReviewDateKey", newValue.time)
            editor.apply()
        }
    }

    fun maybeAddGeofence(service: ServerClient, store: Store?) {
        if (store == null) {
            return
        }
        val guestState = guest
        // Adding needs a walk-in store, a guest still waiting, fine location granted and no active
        // geofence; on Android 10 and later background location must also be granted.
        val showGeofencePrompt =
            (store.isWalkInEnabled
                    && guestState.status == CheckInState.CheckInStatus.WAITING.ordinal
                    && hasFineLocation(this) && !isGeofenceActive)
                    && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    || ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == PackageManager.PERMISSION_GRANTED)

        if (showGeofencePrompt) {
            // Clearing first drops any old nearby URL and in-progress flag before the new geofence
            // is registered.
            clearGeofenceState()
            addGeofence(service, store)
        }
    }

    /**
     * Override the server base URL and remember the override.
     *
     * @param shortBaseUrl null to reset to the default server
     */
    fun setOverrideBase(shortBaseUrl: String?) {
        // The override applies to the ServerClient class at once and is also written under
        // OverrideBaseKey; storing null removes that key.
        ServerClient.overrideBaseUrl = shortBaseUrl

        val editor = preferences.edit()
        editor.putString("OverrideBaseKey", shortBaseUrl)
        editor.apply()
    }

    /**
     * Look for a resource of the same type named with an "_override_" prefix and use it in place
     * of the given one if there is one.
     */
    fun getResidOverride(baseId: Int): Int {
        val fullResId = resources.getResourceName(baseId)
        if (fullResId != null) {
            // Example: "pkg:string/base_url" becomes "pkg:string/_override_base_url";
            // getIdentifier resolves that full name and returns 0 when no such resource exists.
            val overrideResId = fullResId.replace("/", "/_override_")
            val result = resources.getIdentifier(overrideResId, null, null)
            if (result != 0) {
                if (overrideLogEnabled)
                    Log.v("ResidOverride", "Found replacement for $fullResId")
                return result
            }
        }
        if (overrideLogEnabled)
            Log.v("ResidOverride", "No replacement found for $fullResId")
        return baseId
    }

    fun updateSearchQuery(newQuery: String?) {
        searchQuery = newQuery
        saveFetchPrefs()
    }

    private fun copyJsonEntries(errTag: String, from: JSONObject?, into: JSONObject) {
        try {
            // A null source copies nothing, and only top-level keys are copied, so nested objects
            // are replaced whole, not merged.
            val src = from ?: JSONObject()
            val keys = src.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                into.put(key, src.get(key))
            }
        } catch (e: JSONException) {
            Log.wtf(errTag, "error copying json entries", e)
            // A JSON error while copying is treated as fatal and raised as an Error.
            throw Error("error copying json entries", e)
        }

    }

    companion object {

        /**
         * Adding and removing both use this one request id, so the app tracks at most one geofence
         * under it.
         */
        private var GEOFENCE_ID = "com.talratia.geofence"
        /**
         * Read once when the class loads, so changing the log level later has no effect on the
         * override logging.
         */
        private val overrideLogEnabled = Log.isLoggable("ResidOverride", Log.VERBOSE)

        lateinit var instance: NCIApp
            private set

        fun requireInstance(): NCIApp {
            // Throws while the lateinit instance is unset, that is, before onCreate has run.
            return instance
        }

        /**
         * Only fine location counts here; coarse location alone gives false.
         */
        fun hasFineLocation(context: Context): Boolean {
            val permissionState =
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            return permissionState == PackageManager.PERMISSION_GRANTED
        }
    }
}
