/*
 * Holds one location's details, hours, wait times, products, employees and form settings, and
 * tells registered listeners when parts of it change. Setters fill fields one by one. update
 * copies a freshly loaded Store into this long-lived instance and fires the hours listeners only
 * when the wait or the appointment date moved. Products, employees and per-employee wait times
 * each have their own setter, which stamps the uptime clock and notifies its own listener list
 * when there is a change. Hours are read from a SparseArray keyed by ISO day, and form fields are
 * built lazily and cached until the next update.
 */
package com.talratia.model;

import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import androidx.collection.LongSparseArray;

import com.library.android.common.data.ChangeListener;
import com.library.android.common.data.Updatable;
import com.library.android.common.data.UpdatableList;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Store implements Updatable<Store> {

  private JSONObject textStrings;
  @NotNull
  private SparseArray<OpenHours> hoursByDay = new SparseArray<>();
  private int offset;
  private int stateFlag;
  private int minutesUntilClose;
  /**
   * Cap used by getWaitText: waits above it display as the cap plus "+".
   */
  private int maxWaitLimit;
  private int minutesAfterOpen;
  private int currentWait;
  private int minutesUnavailableAfterOpening;
  private int minutesUnavailableBeforeClosing;
  private LatLng location;
  private String brandName;
  private String name;
  private String number;
  private String street;
  private String street2;
  private String city;
  private String state;
  private String zipCode;
  @Nullable
  private Date date;
  private boolean chooseEmployee;
  private boolean collectMultipleNames;
  private boolean appointmentBased;
  private boolean checkInDisabled;
  private boolean customFields;
  @NotNull
  private JSONArray rawFormFields = new JSONArray();
  @Nullable
  private List<FormField> formFieldCache;
  /**
   * SystemClock.uptimeMillis stamps of the last call to each collection setter, taken whether or
   * not the data changed.
   */
  private long lastWaitUpdate;
  private long lastEmployeesUpdate;
  private long lastProductsUpdate;
  /**
   * Wait minutes per employee id; getWaitTime returns -1 for ids missing here.
   */
  private LongSparseArray<Integer> employeeWaitTimes = new LongSparseArray<>();
  @NotNull
  private final UpdatableList<Product> products;
  @NotNull
  private final UpdatableList<Customer> employees;
  private boolean encryptCustomers;
  private String proximity;
  private String phone;
  @NotNull
  private final List<ChangeListener> productListeners;
  @NotNull
  private final List<ChangeListener> employeeListeners;
  @NotNull
  private final List<ChangeListener> waitTimeListeners;
  @NotNull
  private final List<ChangeListener> hoursListeners;
  private boolean onlineCheckIn;
  private long id;
  private boolean walkInEnabled;
  private boolean sameDayOnly;
  private boolean checkInAllowedNow;
  private boolean checkInBeforeOpenAllowed;
  private boolean beforeOpenSameDay;

  private final List<FormField> loadFormFields(String category) {
    // Only an exact match on one specific category string selects the intake fields; every other
    // category, including "", gets the wait-list fields.
    return !Intrinsics.areEqual(category, "Gamma-Dynacare") ? FormField.FACTORY.createWaitListFields() : FormField.FACTORY.createIntakeFields();
  }

  public final int getMinutesAfterOpen() {
    return this.minutesAfterOpen;
  }

  public final void setMinutesUnavailableAfterOpening(int minutesUnavailableAfterOpening) {
    this.minutesUnavailableAfterOpening = minutesUnavailableAfterOpening;
  }

  public final int getMinutesUnavailableAfterOpening() {
    return this.minutesUnavailableAfterOpening;
  }

  public final void setMinutesUnavailableBeforeClosing(int minutesUnavailableBeforeClosing) {
    this.minutesUnavailableBeforeClosing = minutesUnavailableBeforeClosing;
  }

  public final int getMinutesUnavailableBeforeClosing() {
    return this.minutesUnavailableBeforeClosing;
  }

  public final void setMinutesUntilClose(int minutesUntilClose) {
    this.minutesUntilClose = minutesUntilClose;
  }

  public final int getMinutesUntilClose() {
    return this.minutesUntilClose;
  }

  public final void setName(@Nullable String name) {
    this.name = name;
  }

  @Nullable
  public final String getName() {
    return this.name;
  }

  public final void setDate(@Nullable Date date) {
    this.date = DataUtils.copy(date);
  }

  @Nullable
  public final Date getDate() {
    return DataUtils.copy(this.date);
  }

  public final void setPhone(@Nullable String phone) {
    this.phone = phone;
  }

  @Nullable
  public final String getPhone() {
    return this.phone;
  }

  public final void setProducts(@NotNull List<Product> products) {
    Intrinsics.checkNotNullParameter(products, "products");
    // The timestamp is recorded before the comparison, so it moves even when the new list matches
    // the old one.
    this.lastProductsUpdate = SystemClock.uptimeMillis();
    // Listeners run only when the UpdatableList reports that its contents changed.
    if (this.products.update(products)) {
      Iterator iterator = this.productListeners.iterator();

      while (iterator.hasNext()) {
        ChangeListener listener = (ChangeListener) iterator.next();
        listener.onChanged();
      }
    }

  }

  @NotNull
  public final List<Product> getProducts() {
    // Callers get a read-only view, so changes must go through setProducts to reach the listeners.
    List list = Collections.unmodifiableList(this.products);
    Intrinsics.checkNotNullExpressionValue(list, "unmodifiableList(products)");
    return list;
  }

  public final void setProximity(@Nullable String proximity) {
    this.proximity = proximity;
  }

  public final boolean isOnlineCheckIn() {
    return this.onlineCheckIn;
  }

  public final void setRawFormFields(@NotNull JSONArray rawFormFields) {
    Intrinsics.checkNotNullParameter(rawFormFields, "rawFormFields");
    this.rawFormFields = rawFormFields;
  }

  public final boolean isSameDayOnly() {
    return this.sameDayOnly;
  }

  public final void setOnlineCheckIn(boolean onlineCheckIn) {
    this.onlineCheckIn = onlineCheckIn;
  }

  public final int getStateFlag() {
    return this.stateFlag;
  }

  public final void setSameDayOnly(boolean sameDayOnly) {
    this.sameDayOnly = sameDayOnly;
  }

  public final long getId() {
    return this.id;
  }

  public final void setEncryptCustomers(boolean encryptCustomers) {
    this.encryptCustomers = encryptCustomers;
  }

  public final boolean isCustomFields() {
    return this.customFields;
  }

  public final void setState(@Nullable String state) {
    this.state = state;
  }

  public final int getCurrentWait() {
    return this.currentWait;
  }

  public final void setStateFlag(int stateFlag) {
    this.stateFlag = stateFlag;
  }

  @NotNull
  public final String getWaitText() {
    int currentWait = this.currentWait;
    String text;
    // Example with maxWaitLimit 60: a wait of 75 gives "60+", 30 gives "30", 0 gives "0", and -1
    // gives "N/A".
    if (currentWait > this.maxWaitLimit) {
      text = this.maxWaitLimit + "+";
    } else if (currentWait >= 0) {
      text = "" + currentWait;
    } else {
      text = "N/A";
    }

    return text;
  }

  public final void setId(long id) {
    this.id = id;
  }

  public final boolean hasAllWaitTimes() {
    // Compares counts only, not which ids are present, so one extra entry can cover a missing one.
    return this.employeeWaitTimes.size() >= this.employees.size();
  }

  public final void setNumber(@Nullable String number) {
    this.number = number;
  }

  public final boolean hasEmployees() {
    return this.employees.size() > 0;
  }

  public final void setCustomFields(boolean customFields) {
    this.customFields = customFields;
  }

  public final void setCurrentWait(int currentWait) {
    this.currentWait = currentWait;
    SystemClock.uptimeMillis();
  }

  public final boolean hasProducts() {
    return this.products.size() > 0;
  }

  public final void setZipCode(@Nullable String zipCode) {
    this.zipCode = zipCode;
  }

  public final boolean isAppointmentBased() {
    return this.appointmentBased;
  }

  public final boolean isBeforeOpenSameDay() {
    return this.beforeOpenSameDay;
  }

  @Override
  public boolean update(@NotNull Store newValue) {
    Intrinsics.checkNotNullParameter(newValue, "newValue");
    // Only currentWait and, for appointment-based stores, the date decide the result; changes to
    // the other copied fields do not by themselves notify listeners.
    boolean changed = this.currentWait != newValue.getCurrentWait();
    this.currentWait = newValue.getCurrentWait();
    // The date is taken only when the incoming store is appointment based; otherwise this
    // instance keeps its old date.
    if (newValue.appointmentBased) {
      Date newDate = newValue.getDate();
      if (!changed) {
        Date oldDate = this.date;
        // Dates count as equal when both are null or both are equal Date values.
        changed = !(newDate == oldDate || newDate != null && Intrinsics.areEqual(newDate, oldDate));
      }

      this.date = newDate;
    }

    // Fields not assigned here, such as street2, proximity, id, the product and
    // employee lists, the wait times and the listeners, keep this instance's values.
    this.location = newValue.location;
    this.brandName = newValue.brandName;
    this.name = newValue.name;
    this.number = newValue.number;
    this.street = newValue.street;
    this.city = newValue.city;
    this.state = newValue.state;
    this.zipCode = newValue.zipCode;
    this.phone = newValue.phone;
    // hoursByDay and rawFormFields are assigned by reference, so this store and newValue then
    // share the same SparseArray and JSONArray objects.
    this.hoursByDay = newValue.hoursByDay;
    this.chooseEmployee = newValue.chooseEmployee;
    this.appointmentBased = newValue.appointmentBased;
    this.collectMultipleNames = newValue.collectMultipleNames;
    this.beforeOpenSameDay = newValue.beforeOpenSameDay;
    this.checkInBeforeOpenAllowed = newValue.checkInBeforeOpenAllowed;
    this.checkInAllowedNow = newValue.checkInAllowedNow;
    this.checkInDisabled = newValue.checkInDisabled;
    this.encryptCustomers = newValue.encryptCustomers;
    this.customFields = newValue.customFields;
    this.rawFormFields = newValue.rawFormFields;
    // Clearing the cache makes the next getFormFields call rebuild from the newly copied
    // customFields and rawFormFields.
    this.formFieldCache = null;
    this.textStrings = newValue.textStrings;
    this.minutesUntilClose = newValue.minutesUntilClose;
    this.minutesAfterOpen = newValue.minutesAfterOpen;
    this.maxWaitLimit = newValue.maxWaitLimit;
    this.minutesUnavailableAfterOpening = newValue.minutesUnavailableAfterOpening;
    this.minutesUnavailableBeforeClosing = newValue.minutesUnavailableBeforeClosing;
    this.stateFlag = newValue.stateFlag;
    this.offset = newValue.offset;
    this.walkInEnabled = newValue.walkInEnabled;
    this.onlineCheckIn = newValue.onlineCheckIn;
    this.sameDayOnly = newValue.sameDayOnly;

    Iterator iterator;
    // Hours listeners run after the fields above are copied, so during onChanged they see the new
    // hoursByDay, chooseEmployee and appointmentBased values.
    if (changed) {
      iterator = this.hoursListeners.iterator();

      while (iterator.hasNext()) {
        ChangeListener listener = (ChangeListener) iterator.next();
        listener.onChanged();
      }
    }
    return changed;
  }

  public final boolean isCheckInAllowedNow() {
    return this.checkInAllowedNow;
  }

  public final Object getFieldByKey(@NotNull String key) {
    Intrinsics.checkNotNullParameter(key, "key");
    // Keys match the field names of the address and contact strings; any other key, or a field
    // that was never set, yields null.
    switch (key) {
      case "street2":
        return this.street2;
      case "number":
        return this.number;
      case "street":
        return this.street;
      case "brandName":
        return this.brandName;
      case "proximity":
        return this.proximity;
      case "zipCode":
        return this.zipCode;
      case "city":
        return this.city;
      case "name":
        return this.name;
      case "phone":
        return this.phone;
      case "state":
        return this.state;
      default:
        return null;
    }
  }

  public final boolean isCheckInBeforeOpenAllowed() {
    return this.checkInBeforeOpenAllowed;
  }

  public final boolean isCheckInDisabled() {
    return this.checkInDisabled;
  }

  public final boolean isChooseEmployee() {
    return this.chooseEmployee;
  }

  public final boolean isCollectMultipleNames() {
    return this.collectMultipleNames;
  }

  @NotNull
  public final String getFullAddress() {
    // Gives one line such as "street, city, state zip"; unlike getAddress, it leaves out street2
    // and proximity.
    return this.street + ", " + this.city + ", " + this.state + ' ' + this.zipCode;
  }

  @NotNull
  public final String getAddress(boolean includeProximity) {
    StringBuilder addr = new StringBuilder();
    String proximity = this.proximity;
    String street2 = this.street2;
    // When included, a non-empty proximity goes on its own first line in parentheses, giving lines
    // such as "(proximity)", street, optional street2, then "city, state zip".
    if (includeProximity && proximity != null && proximity.length() > 0) {
      addr.append('(').append(proximity).append(")\n");
    }

    addr.append(this.street);
    if (street2 != null && street2.length() > 0) {
      addr.append('\n').append(street2);
    }

    addr.append('\n').append(this.city).append(", ").append(this.state).append(' ').append(this.zipCode);
    String address = addr.toString();
    Intrinsics.checkNotNullExpressionValue(address, "addr.toString()");
    return address;
  }

  // Default-argument bridge: includeProximity defaults to true when bit 0 of the mask is set.
  public static String getAddress$default(Store store, boolean includeProximity, int mask, Object marker) {
    if ((mask & 1) != 0) {
      // A set bit replaces whatever value was passed, so callers that omit the argument get the
      // proximity line.
      includeProximity = true;
    }

    return store.getAddress(includeProximity);
  }

  public final void addWaitTimeListener(@NotNull ChangeListener listener) {
    Intrinsics.checkNotNullParameter(listener, "listener");
    this.waitTimeListeners.add(listener);
  }

  public final void addEmployeeListener(@NotNull ChangeListener listener) {
    Intrinsics.checkNotNullParameter(listener, "listener");
    this.employeeListeners.add(listener);
  }

  public final void removeWaitTimeListener(@NotNull ChangeListener listener) {
    Intrinsics.checkNotNullParameter(listener, "listener");
    this.waitTimeListeners.remove(listener);
  }

  public final void addProductListener(@NotNull ChangeListener listener) {
    Intrinsics.checkNotNullParameter(listener, "listener");
    this.productListeners.add(listener);
  }

  public final void removeEmployeeListener(@NotNull ChangeListener listener) {
    Intrinsics.checkNotNullParameter(listener, "listener");
    this.employeeListeners.remove(listener);
  }

  public final void addHoursListener(@NotNull ChangeListener listener) {
    Intrinsics.checkNotNullParameter(listener, "listener");
    this.hoursListeners.add(listener);
  }

  public final void removeProductListener(@NotNull ChangeListener listener) {
    Intrinsics.checkNotNullParameter(listener, "listener");
    this.productListeners.remove(listener);
  }

  @NotNull
  public final String getCurrentTimeText() {
    // Uses today's OpenHours entry, so it throws when hoursByDay has no entry for the current
    // weekday; a null formatted value becomes "".
    String text = DataUtils.formatTime(this.getCurrentCloseDate());
    if (text == null) {
      text = "";
    }

    return text;
  }

  public final void removeHoursListener(@NotNull ChangeListener listener) {
    Intrinsics.checkNotNullParameter(listener, "listener");
    this.hoursListeners.remove(listener);
  }

  @Nullable
  public final Date getCurrentCloseDate() {
    // Calendar.getInstance uses the device's default time zone, so "today" follows the local
    // clock.
    Calendar calendar = Calendar.getInstance();
    // Calendar.DAY_OF_WEEK counts Sunday as 1. getHoursOnIsoDay converts it to
    // an ISO day, and the lookup throws when hoursByDay has no entry for today.
    return this.getHoursOnIsoDay(calendar.get(Calendar.DAY_OF_WEEK)).getCloseTime();
  }

  public final void setStreet(@Nullable String street) {
    this.street = street;
  }

  @Nullable
  public final String getEmergencyText() {
    // These text getters all go through getLocalizedText with a fixed key and return null when the
    // text is absent or not present.
    return this.getLocalizedText("emergency");
  }

  public final void setStreet2(@Nullable String street2) {
    this.street2 = street2;
  }

  @Nullable
  public final String getHoursFooterText() {
    return this.getLocalizedText("hoursFooter");
  }

  public final void setAppointmentBased(boolean appointmentBased) {
    this.appointmentBased = appointmentBased;
  }

  @Nullable
  public final String getMapIconText() {
    return this.getLocalizedText("mapIconCheckInText");
  }

  public final void setBeforeOpenSameDay(boolean beforeOpenSameDay) {
    this.beforeOpenSameDay = beforeOpenSameDay;
  }

  @Nullable
  public final String getMessageText() {
    return this.getLocalizedText("message");
  }

  public final void setTextStrings(@Nullable JSONObject textStrings) {
    this.textStrings = textStrings;
  }

  @Nullable
  public final String getLocalizedText(@NotNull String name) {
    if (this.textStrings != null) {
      DataUtils utils = DataUtils.INSTANCE;
      // Text is chosen for the device's current default locale from the textStrings object; when
      // textStrings is null, the method returns null without a lookup.
      Locale locale = Locale.getDefault();
      Intrinsics.checkNotNullExpressionValue(locale, "getDefault()");
      String text = utils.getLocalizedValue(locale, this.textStrings, name).toString();
      if (utils.isPresent(text)) {
        return text;
      }
    }

    return null;
  }

  public final void setBrandName(@Nullable String brandName) {
    this.brandName = brandName;
  }

  @Nullable
  public final String getBrandName() {
    return this.brandName;
  }

  public final void setCheckInAllowedNow(boolean checkInAllowedNow) {
    this.checkInAllowedNow = checkInAllowedNow;
  }

  @Nullable
  public final String getCity() {
    return this.city;
  }

  public final void setCheckInBeforeOpenAllowed(boolean checkInBeforeOpenAllowed) {
    this.checkInBeforeOpenAllowed = checkInBeforeOpenAllowed;
  }

  public final void setCheckInDisabled(boolean checkInDisabled) {
    this.checkInDisabled = checkInDisabled;
  }

  public final int getWaitTime(long employeeId) {
    // A negative id asks for the store-wide wait; otherwise a missing employee entry yields -1,
    // which getWaitText-style callers treat as unknown.
    if (employeeId < 0L) {
      return this.getCurrentWait();
    } else {
      Integer waitTime = this.employeeWaitTimes.get(employeeId, -1);
      Intrinsics.checkNotNullExpressionValue(waitTime, "empWaitTimes[employeeId, -1]");
      return waitTime;
    }
  }

  public final void setChooseEmployee(boolean chooseEmployee) {
    this.chooseEmployee = chooseEmployee;
  }

  @NotNull
  public final List<Customer> getEmployees() {
    List list = Collections.unmodifiableList(this.employees);
    Intrinsics.checkNotNullExpressionValue(list, "unmodifiableList(employees)");
    return list;
  }

  public final void setCity(@Nullable String city) {
    this.city = city;
  }

  @NotNull
  public final List<FormField> getFormFields(@NotNull String category) {
    Intrinsics.checkNotNullParameter(category, "category");
    // The category argument matters only while the cache is empty; later calls return the cached
    // list even for a different category until update clears it.
    if (this.formFieldCache == null) {
      List fields;
      if (this.customFields) {
        try {
          // Custom fields come from rawFormFields; the list is cached and returned at once.
          fields = FormField.FACTORY.parseFields(this.rawFormFields);
          this.formFieldCache = fields;
          return this.formFieldCache;
        } catch (JSONException e) {
          // A parse failure is logged and falls through to the category defaults below, so the
          // caller still gets a list.
          Log.w("FormField", "error parsing custom fields", e);
        }
      }

      fields = this.loadFormFields(category);
      this.formFieldCache = fields;
    }

    return this.formFieldCache;
  }

  public final void setCollectMultipleNames(boolean collectMultipleNames) {
    this.collectMultipleNames = collectMultipleNames;
  }

  // Takes a Calendar day of week (Sunday = 1) and looks up the ISO day (Monday = 1, Sunday = 7).
  @NotNull
  public final OpenHours getHoursOnIsoDay(int calendarDay) {
    // Example: Calendar Sunday 1 becomes 0 and then 7; Monday 2 becomes ISO 1; Saturday 7 becomes
    // ISO 6.
    int isoDay = calendarDay - 1;
    if (isoDay == 0) {
      isoDay = 7;
    }

    return this.getHoursForDay(isoDay);
  }

  public final void setEmployeeWaitTimes(@NotNull LongSparseArray<Integer> empWaitTimes) {
    Intrinsics.checkNotNullParameter(empWaitTimes, "empWaitTimes");
    // The timestamp moves on every call, even when the map turns out to be unchanged.
    this.lastWaitUpdate = SystemClock.uptimeMillis();
    LongSparseArray<Integer> current = this.employeeWaitTimes;
    // The loop exits on the first mismatch: either get() gives null, or it gives a value unequal to
    // valueAt(index) for that index.
    boolean changed = current.size() != empWaitTimes.size();
    for (int index = empWaitTimes.size() - 1; index >= 0 && !changed; index--) {
      Integer waitTime = current.get(empWaitTimes.keyAt(index));
      if (waitTime == null || !Intrinsics.areEqual(waitTime, empWaitTimes.valueAt(index))) {
        changed = true;
      }
    }

    if (changed) {
      // The passed array itself is kept, with no copy, and only when something differed; listeners
      // are notified after the swap, so they read the new times.
      this.employeeWaitTimes = empWaitTimes;
      Iterator iterator = this.waitTimeListeners.iterator();

      while (iterator.hasNext()) {
        ChangeListener listener = (ChangeListener) iterator.next();
        listener.onChanged();
      }
    }

  }

  @NotNull
  public final OpenHours getHoursForDay(int day) {
    // SparseArray.get returns null for a missing day, and the null check then throws instead of
    // returning null.
    OpenHours hours = this.hoursByDay.get(day);
    Intrinsics.checkNotNullExpressionValue(hours, "hours[isoDow]");
    return hours;
  }

  public final void setEmployees(@NotNull List<Customer> employees) {
    Intrinsics.checkNotNullParameter(employees, "employees");
    this.lastEmployeesUpdate = SystemClock.uptimeMillis();
    // As with products, the timestamp is always updated but listeners fire only when the list
    // reports a change.
    if (this.employees.update(employees)) {
      Iterator iterator = this.employeeListeners.iterator();

      while (iterator.hasNext()) {
        ChangeListener listener = (ChangeListener) iterator.next();
        listener.onChanged();
      }
    }

  }

  public final void setHoursByDay(@NotNull SparseArray<OpenHours> hoursByDay) {
    Intrinsics.checkNotNullParameter(hoursByDay, "<set-?>");
    this.hoursByDay = hoursByDay;
  }

  public final boolean isWalkInEnabled() {
    return this.walkInEnabled;
  }

  public final void setWalkInEnabled(boolean walkInEnabled) {
    this.walkInEnabled = walkInEnabled;
  }

  public final long getLastWaitUpdate() {
    return this.lastWaitUpdate;
  }

  public final void setLocation(@Nullable LatLng location) {
    this.location = location;
  }

  public final long getLastEmployeesUpdate() {
    return this.lastEmployeesUpdate;
  }

  public final void setOffset(int offset) {
    this.offset = offset;
  }

  public final long getLastProductsUpdate() {
    return this.lastProductsUpdate;
  }

  @Nullable
  public final LatLng getLocation() {
    return this.location;
  }

  public final int getOffset() {
    return this.offset;
  }

  public final int getMaxWaitLimit() {
    return this.maxWaitLimit;
  }

  public final void setMaxWaitLimit(int maxWaitLimit) {
    this.maxWaitLimit = maxWaitLimit;
  }

  public final void setMinutesAfterOpen(int minutesAfterOpen) {
    this.minutesAfterOpen = minutesAfterOpen;
  }

  public Store() {
    // Product and employee lists start empty, so hasProducts and hasEmployees are false until
    // their setters run.
    this.products = new UpdatableList<Product>(0);
    this.employees = new UpdatableList<Customer>(0);
    // Each listener list starts with room for one entry; listeners are held until removed and are
    // called in the order they were added.
    this.productListeners = new ArrayList(1);
    this.employeeListeners = new ArrayList(1);
    this.waitTimeListeners = new ArrayList(1);
    this.hoursListeners = new ArrayList(1);
  }
}
