/*
 * Tests `StoreParser`, `Store` and `FormField` against the store list served by `StubServer`. They
 * check how JSON is parsed into the getters the check-in steps read, and that a malformed store
 * fails the whole list. They also check that `Store.update` merges a refreshed copy into the live
 * object, and that list setters keep existing elements and notify listeners only on a real change.
 * `serverStores` starts the stub and fetches the list through `ServerClient`; the tests then edit
 * copies of that JSON to build broken or refreshed input.
 */
package com.talratia.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import androidx.collection.LongSparseArray;

import com.google.android.gms.maps.model.LatLng;
import com.talratia.AppRun;
import com.talratia.services.ServerClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** Parsing the stores the server sends, and the in-place refresh rules the check-in steps rest on. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * Set only when a test calls `serverStores`, which is why `stopServer` checks for null.
     */
    private StubServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    private JSONArray serverStores() throws Exception {
        server = AppRun.startServer(0);
        // The client answers through a callback, so a future carries the result back to the test
        // thread; the 30 s bound turns a missing reply into a `TimeoutException` instead of a
        // hang.
        CompletableFuture<JSONArray> done = new CompletableFuture<>();
        new ServerClient("http://unused").getNearbyStores(new LatLng(45.51, -73.57), 0, "valleymedlabs", null,
                r -> done.complete(r.getResult()), null);
        return done.get(30, TimeUnit.SECONDS);
    }

    /**
     * Fails with the missing id rather than returning null, so a lookup error shows up at the
     * lookup.
     */
    private static Store byId(List<Store> stores, long id) {
        for (Store store : stores) if (store.getId() == id) return store;
        throw new AssertionError("no store " + id);
    }

    private static List<String> names(List<FormField> fields) {
        List<String> names = new ArrayList<>();
        for (FormField field : fields) names.add(field.getName());
        return names;
    }

    @Test
    public void serverStoresParseOntoTheGettersTheStepsRead() throws Exception {
        JSONArray json = serverStores();
        List<Store> stores = new StoreParser().parseStores(json);
        Store downtown = byId(stores, 101);
        // `1e-9` allows only rounding error on the parsed latitude.
        assertEquals(45.5017, downtown.getLocation().latitude, 1e-9);
        assertTrue(downtown.isChooseEmployee()); // chooseEmployee: the provider step
        assertTrue(downtown.isWalkInEnabled()); // inviteEnabled: arrival tracking
        // A wait at or under the display maximum is shown as the plain number; the refresh test
        // below covers the "60+" case.
        assertEquals(String.valueOf(downtown.getCurrentWait()), downtown.getWaitText());
        assertEquals("Please bring your requisition form.", downtown.getMessageText());
        // Which fields come back depends on both the store and the category string passed in; the
        // stores below give different lists.
        assertEquals(List.of("firstName", "lastName", "phone", "fasting"), names(downtown.getFormFields("valleymedlabs")));

        Store plateau = byId(stores, 102);
        assertTrue(plateau.isAppointmentBased()); // appointmentBased: the time step
        assertNotNull(plateau.getDate());
        OpenHours sunday = plateau.getHoursOnIsoDay(Calendar.SUNDAY); // 08:00 to 20:00, rolled onto a Sunday
        Calendar open = Calendar.getInstance();
        open.setTime(sunday.getOpenTime());
        assertEquals(Calendar.SUNDAY, open.get(Calendar.DAY_OF_WEEK));
        // A 20:00 close formats as "8": the short form uses a 12-hour hour and drops zero minutes.
        assertEquals("8", sunday.formatShortTime(sunday.getCloseTime()));

        Store oldPort = byId(stores, 103);
        assertEquals("N/A", oldPort.getWaitText());
        // Equal open and close times still yield an `OpenHours` object, not null, which is why
        // `hasSameOpenAndCloseTime` can be called on it.
        assertTrue(oldPort.getHoursOnIsoDay(Calendar.SUNDAY).hasSameOpenAndCloseTime());
        assertEquals(List.of("name", "phone"), names(oldPort.getFormFields("Gamma-Dynacare")));

        Store mileEnd = byId(stores, 104);
        assertFalse(mileEnd.isChooseEmployee());
        assertEquals(List.of("label", "name", "lastName", "numberOfCustomers", "phone"),
                names(mileEnd.getFormFields("valleymedlabs")));

        // A store that misses a required key, or has other than 7 days of hours, fails the whole list.
        JSONArray noPhone = new JSONArray(json.toString());
        // Each broken case starts from a fresh copy made via `toString`, so only one defect is
        // present per parse.
        noPhone.getJSONObject(1).remove("phone");
        assertThrows(JSONException.class, () -> new StoreParser().parseStores(noPhone));
        JSONArray sixDays = new JSONArray(json.toString());
        // Removing index 6 leaves six days of hours.
        sixDays.getJSONObject(0).getJSONArray("hours").remove(6);
        assertThrows(JSONException.class, () -> new StoreParser().parseStores(sixDays));
    }

    @Test
    public void aRefreshUpdatesTheStoreInPlace() throws Exception {
        JSONObject json = serverStores().getJSONObject(0);
        Store live = new StoreParser().parseStore(json);
        // Reading the fields before the refresh means any cached list already exists; after
        // `useCustomFields` turns false the list has 5 fields instead of 4, so `update` replaces
        // it.
        live.getFormFields("valleymedlabs");
        int[] told = {0};
        String[] nameWhenTold = {null};
        // The listener reads the name, which shows that listeners run after the new values are in
        // place.
        live.addHoursListener(() -> {
            told[0]++;
            nameWhenTold[0] = live.getName();
        });

        // A wait of 75 over a maximum of 60 makes the wait text "60+".
        json.put("name", "Downtown East").put("currentEstimatedWaitTime", 75).put("maxWaitTimeForDisplay", 60)
                .put("useCustomFields", false);
        Store refresh = new StoreParser().parseStore(json);
        // `update` returns true when something changed, and false when the same refresh is applied
        // again.
        assertTrue(live.update(refresh));
        assertFalse(live.update(refresh));
        // The hours listener fired once although the hours did not change, so it is told on any
        // changing update and not on the no-op one.
        assertEquals(1, told[0]);
        assertEquals("Downtown East", nameWhenTold[0]);
        assertEquals("Downtown East", live.getName());
        assertEquals("60+", live.getWaitText());
        assertEquals(5, live.getFormFields("valleymedlabs").size());

        // The wait poll builds a copy from a blank store; the live one keeps its id.
        Store polled = new Store();
        polled.update(live);
        polled.setCurrentWait(60);
        assertTrue(live.update(polled));
        assertEquals(101, live.getId());
        // 60 equals the maximum of 60, so the plain "60" is shown, not "60+"; only a wait above
        // the maximum is capped.
        assertEquals("60", live.getWaitText());
    }

    @Test
    public void listsMergeInPlaceAndListenersHearOnlyChanges() throws Exception {
        Store store = new Store();
        // Slots hold counts for products, employees, wait times and the one `Customer`'s own
        // listener.
        int[] told = new int[4];
        store.addProductListener(() -> told[0]++);
        store.addEmployeeListener(() -> told[1]++);
        store.addWaitTimeListener(() -> told[2]++);

        Product blood = new Product(11, "Blood test", true);
        store.setProducts(List.of(blood, new Product(12, "ECG", false)));
        // Equal products in new objects cause no notification, and the original objects stay in
        // the list.
        store.setProducts(List.of(new Product(11, "Blood test", true), new Product(12, "ECG", false)));
        assertEquals(1, told[0]);
        assertSame(blood, store.getProducts().get(0));
        // The same products in another order count as a change.
        store.setProducts(List.of(new Product(12, "ECG", false), new Product(11, "Blood test", true)));
        assertEquals(2, told[0]);

        Customer ann = employee("[11]");
        ann.addListener(() -> told[3]++);
        store.setEmployees(List.of(ann));
        store.setEmployees(List.of(employee("[11]")));
        assertEquals(1, told[1]);
        assertEquals(0, told[3]);
        // A changed product list notifies the store's employee listeners once and updates the
        // existing `Customer` in place, so its own listener fires and it stays in the list.
        store.setEmployees(List.of(employee("[11,12]")));
        assertEquals(2, told[1]);
        assertEquals(1, told[3]);
        assertSame(ann, store.getEmployees().get(0));
        assertEquals(List.of(11L, 12L), ann.getProductIds());

        store.setEmployeeWaitTimes(waits(201, 5, 202, 10));
        store.setEmployeeWaitTimes(waits(201, 5, 202, 10));
        assertEquals(1, told[2]);
        // A changed value notifies the listeners.
        store.setEmployeeWaitTimes(waits(201, 5, 202, 12));
        assertEquals(2, told[2]);
        // A changed key also notifies, and the dropped id 202 then reads as -1.
        store.setEmployeeWaitTimes(waits(201, 5, 203, 12));
        assertEquals(3, told[2]);
        assertEquals(-1, store.getWaitTime(202));
    }

    private static Customer employee(String productIds) throws JSONException {
        // org.json accepts the single-quoted strings. Every employee built here has id 201, so
        // successive lists match on the same employee.
        return Customer.FACTORY.fromJson(new JSONObject("{'objectId':{'idSnapshot':{'id':201}},'firstName':'Ann',"
                + "'active':true,'deleted':false,'checkedIn':true,'productIds':" + productIds + "}"));
    }

    private static LongSparseArray<Integer> waits(long... pairs) {
        LongSparseArray<Integer> waits = new LongSparseArray<>();
        // Pairs are id then wait, with each wait cast to int; an odd number of arguments would
        // throw `ArrayIndexOutOfBoundsException`.
        for (int i = 0; i < pairs.length; i += 2) waits.put(pairs[i], (int) pairs[i + 1]);
        return waits;
    }

    @Test
    public void formFieldsFollowDisplayOrderAndTheDeviceLanguage() throws Exception {
        // The input lists `displayOrder` 3 before 1, so the sorted result proves ordering by that
        // key. `typeInfo` is a JSON string inside the JSON: "o" gives the options, and the "fr"
        // block gives the label, hint and message read under a French locale.
        List<FormField> fields = FormField.FACTORY.parseFields(new JSONArray("["
                + "{'displayOrder':3,'displayType':0,'name':'visit','formField':{'type':'select','label':'Visit',"
                + "'typeInfo':'{\"o\":[\"First\",\"Follow-up\"],\"fr\":{\"l\":\"Visite\",\"h\":\"Choisir\",\"m\":\"Obligatoire\"}}'}},"
                + "{'displayOrder':1,'displayType':1,'name':'firstName','formField':{'type':'name','label':'First name',"
                + "'placeholder':'Ann','required':true}}]"));
        assertEquals(List.of("firstName", "visit"), names(fields));
        FormField first = fields.get(0), visit = fields.get(1);
        assertTrue(first.isRequired());
        assertEquals("Ann", first.getHint());
        assertEquals(FormField.FieldType.SELECT, visit.getType());
        // A select gets an empty first option ahead of the listed ones.
        assertEquals(List.of("", "First", "Follow-up"), visit.getSelectOptions());
        assertEquals("Visit", visit.getLabel());
        assertNull(visit.getMessage());

        Locale saved = Locale.getDefault();
        try {
            // The default locale is global, so it is restored in `finally` to keep other tests
            // from running in French.
            Locale.setDefault(Locale.FRANCE);
            assertEquals("Visite", visit.getLabel());
            assertEquals("Choisir", visit.getHint());
            assertEquals("Obligatoire", visit.getMessage());
            // A field with no French block keeps its default label.
            assertEquals("First name", first.getLabel());
        } finally {
            Locale.setDefault(saved);
        }
    }
}
