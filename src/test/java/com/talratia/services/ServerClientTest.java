/*
 * Tests `ServerClient` against `StubServer` and by building URLs directly. Each callback carries
 * the request's key as its context, and failures become `HttpStatusException` parsed from the
 * body. Query strings skip null values and percent-encode the rest, and new clients go to
 * whichever server the app has chosen. The static override base URL is restored after each test so
 * that no test changes where later clients go.
 */
package com.talratia.services;

import static com.talratia.AppRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.library.android.common.data.AsyncResult;
import com.library.android.common.data.ResultConsumer;
import com.talratia.AppRun;
import com.talratia.NCIApp;
import com.talratia.model.CheckInState.CheckInStatus;
import com.talratia.model.DataUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import stubserver.StubServer;

/** The client's error, query and context rules that the check-in, wait and cancel jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ServerClientTest {
    /**
     * JUnit builds a new instance per test, so this captures the override as it was before the
     * test, for `tearDown` to restore.
     */
    private final String savedOverride = ServerClient.Companion.getOverrideBaseUrl();
    private StubServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
        ServerClient.Companion.setOverrideBaseUrl(savedOverride);
    }

    /**
     * Turns a callback API into a blocking call with a 30 s limit, so a lost reply fails as a
     * timeout.
     */
    private static <T, V> AsyncResult<T, V> await(Consumer<ResultConsumer<T, V>> request) throws Exception {
        CompletableFuture<AsyncResult<T, V>> done = new CompletableFuture<>();
        request.accept(done::complete);
        return done.get(30, TimeUnit.SECONDS);
    }

    @Test
    public void serverErrorsBecomeHttpStatusExceptionsAndAGoneTicketIsA404() throws Exception {
        server = AppRun.startServer(0);
        ServerClient client = new ServerClient("http://unused");

        AsyncResult<JSONObject, Long> checkIn = await(cb -> client.putCheckIn(104, new JSONObject(), cb));
        // A check-in carries its store id as context; the wait and void calls below carry the
        // ticket id.
        assertEquals(Long.valueOf(104), checkIn.getContext());
        long ticket = DataUtils.INSTANCE.getNestedJson(checkIn.getResult(), "objectId.idSnapshot").getLong("id");

        Map<String, Object> fields = Map.of("store", 104L);
        AsyncResult<JSONObject, Long> wait = await(cb -> client.getInvoiceWait(ticket, fields, cb));
        assertEquals(Long.valueOf(ticket), wait.getContext());
        AsyncResult<JSONObject, Long> voided = await(cb -> client.voidInvoice(ticket, fields, cb));
        assertEquals(CheckInStatus.VOIDED.ordinal(), voided.getResult().getInt("status"));

        // Once voided, the ticket is gone: the result is failed, still carries the ticket as
        // context, and its error holds 404 with the message.
        AsyncResult<JSONObject, Long> gone = await(cb -> client.getInvoiceWait(ticket, fields, cb));
        assertTrue(gone.isFailed());
        assertEquals(Long.valueOf(ticket), gone.getContext());
        HttpStatusException error = (HttpStatusException) gone.getError();
        assertEquals(404, error.getStatusCode());
        assertEquals("Ticket not found", error.getMessage());

        // Bodies whose status can't be read, or that hold other parentheses.
        HttpStatusException nested = HttpStatusException.factory.parse("Server error: x (y) (500)");
        assertEquals(500, nested.getStatusCode());
        assertEquals("Server error: x (y)", nested.getMessage());
        // A trailing "(soon)" is not a number, so the status is 0.
        assertEquals(0, HttpStatusException.factory.parse("Down for maintenance (soon)").getStatusCode());
    }

    @Test
    public void queriesSkipNullValuesAndEncodeTheRest() {
        // With no override, the base passed to the constructor is used.
        ServerClient.Companion.setOverrideBaseUrl(null);
        ServerClient client = new ServerClient("http://host/api");
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("a", 1);
        fields.put("b", null);
        fields.put("c", "x y&z");
        fields.put("d", "1,2");
        // The null "b" is left out, the space becomes `%20` and not `+`, `&` becomes `%26`, and
        // the comma stays as is.
        assertEquals("http://host/api/invoice/7/nearby/public?a=1&c=x%20y%26z&d=1,2",
                client.buildNearbyInvoiceUrl(7, fields));
        fields.remove("a");
        // Removing the first key leaves no leading `&`.
        assertEquals("http://host/api/invoice/7/nearby/public?c=x%20y%26z&d=1,2", client.buildNearbyInvoiceUrl(7, fields));
    }

    @Test
    public void switchingServersChangesWhereNewClientsGo() {
        NCIApp app = app();
        ServerClient.Companion.setOverrideBaseUrl(null);
        assertFalse(app.isTestServer());
        for (String base : new String[] {app.getTestUrl(), app.getBaseUrl()}) {
            // Clients made after the switch use the new base, and `isTestServer` is true only for
            // the test URL.
            app.setOverrideBase(base);
            assertEquals(base.equals(app.getTestUrl()), app.isTestServer());
            assertTrue(app.createServerClient().buildNearbyInvoiceUrl(1, Map.of()).startsWith(base + "/invoice/"));
        }
    }
}
