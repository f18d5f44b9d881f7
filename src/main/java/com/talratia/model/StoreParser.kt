/*
 * Builds Store objects from server JSON. parseStore reads required keys with get* calls, which
 * throw JSONException when a key is missing or has the wrong type, and optional keys with opt*
 * calls and defaults. It then reads form fields only when custom fields are enabled, and finally
 * reads exactly seven opening-hours entries keyed by their own dayOfWeek. parseStores applies
 * parseStore to each array element in order, so one bad record aborts the whole list.
 */
package com.talratia.model

import android.util.SparseArray
import com.google.android.gms.maps.model.LatLng
import java.text.ParseException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class StoreParser {
  @Throws(ParseException::class, JSONException::class)
  fun parseStore(objStore: JSONObject): Store {
    val store = Store()
    store.brandName = objStore.getString("brandName")
    store.name = objStore.getString("name")
    store.location = LatLng(
        objStore.getDouble("latitude"),
        objStore.getDouble("longitude"))
    store.setNumber(objStore.getString("number"))
    // The id is read from a nested object path through DataUtils rather than from a top-level key.
    store.id = DataUtils.getNestedJson(objStore, "objectId.idSnapshot").getLong("id")
    store.setStreet(objStore.getString("street"))
    // optString gives an empty string when street2 is absent.
    store.setStreet2(objStore.optString("street2"))
    store.city = objStore.getString("city")
    store.setState(objStore.getString("state"))
    store.setZipCode(objStore.getString("zipCode"))
    store.phone = objStore.getString("phone")
    store.setChooseEmployee(objStore.getBoolean("chooseEmployee"))
    store.currentWait = objStore.getInt("currentEstimatedWaitTime")
    // Absent int keys default to 0 here and in the other optInt calls without an explicit default.
    store.stateFlag = objStore.optInt("stateFlag", 0)
    store.setProximity(objStore.optString("proximity"))
    store.minutesUntilClose = objStore.optInt("minutesUntilClose")
    store.minutesAfterOpen = objStore.optInt("minutesAfterOpen")
    // An absent display limit becomes 999.
    store.setMaxWaitLimit(objStore.optInt("maxWaitTimeForDisplay", 999))
    store.minutesUnavailableAfterOpening = objStore.optInt("minutesUnavailableAfterOpening")
    store.minutesUnavailableBeforeClosing = objStore.optInt("minutesUnavailableBeforeClosing")
    store.setAppointmentBased(objStore.optBoolean("appointmentBased"))
    store.setCollectMultipleNames(objStore.optBoolean("collectMultipleNames"))
    store.setBeforeOpenSameDay(objStore.optBoolean("beforeOpenSameDay"))
    store.setCheckInBeforeOpenAllowed(objStore.optBoolean("checkInBeforeOpenAllowed"))
    store.setCheckInAllowedNow(objStore.optBoolean("checkInAllowedNow"))
    store.setCheckInDisabled(objStore.optBoolean("checkInDisabled"))
    store.setEncryptCustomers(objStore.optBoolean("shouldEncryptCustomers"))
    // A missing nextAppointmentTime reaches parseDateTime as an empty string.
    store.date = DataUtils.parseDateTime(objStore.optString("nextAppointmentTime"))
    store.offset = objStore.optInt("mapIconOffsetDirection", 0)
    store.isWalkInEnabled = objStore.optBoolean("inviteEnabled")
    store.setOnlineCheckIn(objStore.optBoolean("requireArrivalConfirmationBeforeInvite"))
    store.setSameDayOnly(objStore.optBoolean("requireMessagingForInvite"))
    store.setCustomFields(objStore.optBoolean("useCustomFields"))
    // storeFormFields is required only when useCustomFields is true; otherwise it is never read.
    if (store.isCustomFields) {
      val fieldsJson = objStore.getJSONArray("storeFormFields")
      store.setRawFormFields(fieldsJson)
    }
    // optJSONObject passes null when brandInfo is absent.
    store.setTextStrings(objStore.optJSONObject("brandInfo"))
    // One entry per day of the week
    val hoursJson = objStore.getJSONArray("hours")
    // The check rejects both short and long arrays before any entry is parsed.
    if (hoursJson.length() != 7) {
      throw JSONException("Wrong number of hours: " + hoursJson.length())
    }
    val days = SparseArray<OpenHours>(7)
    for (i in 0 until 7) {
      // A non-object element throws ClassCastException, not JSONException.
      val hour = hoursJson.get(i) as JSONObject
      val time = OpenHours(
          hour.getString("openTime"),
          hour.getString("closeTime"),
          hour.getInt("dayOfWeek"))
      // Entries are keyed by their dayOfWeek value, not by array index. Duplicate days overwrite
      // each other and leave fewer than seven keys.
      days.put(time.dayOfWeek, time)
    }
    store.setHoursByDay(days)
    return store
  }

  @Throws(ParseException::class, JSONException::class)
  fun parseStores(storeArray: JSONArray): List<Store> {
    val count = storeArray.length()
    val stores = ArrayList<Store>(count)
    // An empty array skips the loop and yields an empty list.
    for (i in 0..count - 1) {
      val objStore = storeArray.getJSONObject(i)
      stores.add(parseStore(objStore))
    }
    return stores
  }
}
