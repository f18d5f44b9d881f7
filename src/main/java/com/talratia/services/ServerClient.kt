/*
 * Builds requests to the server API and runs them off the caller's thread. Each public method
 * builds a GET, POST, PUT or PATCH on the base URL, sometimes with a JSON body, and passes it to
 * executeAsync, which returns the request at once and runs fetchJson on a new thread. fetchJson
 * executes the request with a fresh client but a shared HttpContext, reads the body as text and
 * parses it with the given JsonParser. The value or exception is wrapped in an AsyncResult with
 * the caller's context and stack, then handed to the ResultConsumer on that background thread.
 */
package com.talratia.services

import android.net.Uri
import android.text.TextUtils
import android.util.Log
import com.google.android.gms.maps.model.LatLng
import com.library.android.common.data.AsyncResult
import com.library.android.common.data.ResultConsumer
import org.apache.http.HttpEntity
import org.apache.http.HttpEntityEnclosingRequest
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.methods.HttpPatch
import org.apache.http.client.methods.HttpPost
import org.apache.http.client.methods.HttpPut
import org.apache.http.client.methods.HttpRequestBase
import org.apache.http.entity.StringEntity
import org.apache.http.impl.client.DefaultHttpClient
import org.apache.http.message.BasicHeader
import org.apache.http.protocol.BasicHttpContext
import org.apache.http.protocol.HttpContext
import org.apache.http.util.EntityUtils
import org.json.JSONArray
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.util.Collections
import java.util.Locale
import java.util.concurrent.Callable

/**
 * Low level HTTP client for the server API
 */
class ServerClient(url: String) {

    /**
     * overrideBaseUrl, when set before construction, takes precedence over the constructor
     * argument; later changes don't affect clients that already exist.
     */
    private val baseUrl = overrideBaseUrl ?: url

    /**
     * Shared by every request of this client, so attributes set on it during one request remain
     * for later ones; fetchJson is synchronized, so one client's requests run one at a time.
     */
    private val httpContext: HttpContext = BasicHttpContext()

    interface JsonParser<JSON> {
        fun parse(json: String): JSON
    }

    /**
     * Runs the task on the current thread. On failure the AsyncResult carries the exception plus
     * the stack trace of callingStack, which was captured on the requesting thread, so errors
     * point back to the requester rather than the worker thread.
     */
    protected fun <T, V> callTask(task: Callable<T>, callingStack: Throwable, o: V): AsyncResult<T, V> =
            try {
                AsyncResult(task.call(), o)
            } catch (ex: Exception) {
                AsyncResult<T, V>(ex, callingStack.stackTrace.asList(), o)
            }


    private fun createEntity(entity: String, contentType: String): StringEntity {
        try {
            val sEntity = StringEntity(entity, "UTF-8")
            sEntity.setContentType(BasicHeader("Content-Type", contentType))
            return sEntity
        } catch (ex: UnsupportedEncodingException) {
            // This shouldn't ever happen. If it does, something might be wrong with the jvm
            // or androids implementation has some serious problem
            Log.wtf(LOG_TAG, ex)
            throw Error("Non-compliant VM: missing UTF-8")
        }

    }

    /** Retrieve and parse the JSON page at the given url  */
    @Synchronized
    fun <JSON> fetchJson(httpRequest: HttpRequestBase, parser: JsonParser<JSON>?): JSON? {
        var entity: HttpEntity? = null
        var httpClient: DefaultHttpClient? = null
        try {
            // A new client per call; its connection manager is shut down in finally, so no
            // connection outlives the request.
            httpClient = DefaultHttpClient()

            if (debugLogging) {
                Log.v(LOG_TAG, "Fetching " + httpRequest.uri)
                if (httpRequest is HttpEntityEnclosingRequest) {
                    val requestEntity = httpRequest.entity
                    if (requestEntity != null)
                        // Logging reads the request body; the StringEntity bodies built in this
                        // class are repeatable, so it can still be sent afterwards.
                        Log.v(LOG_TAG, "Request entity: " + EntityUtils.toString(requestEntity))
                }
            }
            val response = httpClient.execute(httpRequest, httpContext)
            entity = response.entity
            val jsonString = EntityUtils.toString(entity)
            if (debugLogging) Log.v(LOG_TAG, "Received " + jsonString)
            // A body ending in ')' is treated as an error payload, whatever the HTTP status, and
            // is turned into an exception by HttpStatusException's parser and thrown.
            if (jsonString[jsonString.length - 1] == ')')
                throw HttpStatusException.factory.parse(jsonString)
            // With no parser the body is still read but dropped, and null is returned;
            // postAppUsage relies on this.
            return if (parser != null)
                parser.parse(jsonString)
            else
                null
        } finally {
            if (entity != null)
                entity.consumeContent()
            if (httpClient != null)
                httpClient.connectionManager?.shutdown()
        }
    }

    /**
     * Example: "/invoice/%d/wait/public" with id 5 and query map {a=1, b=null, c="x y"} gives the
     * base plus "/invoice/5/wait/public?a=1&c=x%20y"; null values are skipped and count puts '&'
     * only between written pairs.
     */
    private fun buildUrl(format: String, queryParams: Map<String, Any?>, vararg urlParams: Any): String {
        val baseUrl = formatUrl(format, *urlParams)
        if (queryParams.isEmpty()) return baseUrl
        val builder = StringBuilder(baseUrl)
        builder.append('?')

        var count = 0
        for (entry in queryParams.entries) {
            if (entry.value != null) {
                if (count++ > 0)
                    builder.append('&')
                appendQueryParam(builder, entry)
            }
        }
        return builder.toString()
    }

    /**
     * Keys go in as given; values pass through toString and Uri.encode with commas left unescaped.
     */
    private fun appendQueryParam(builder: StringBuilder, entry: Map.Entry<String, Any?>) {
        builder.append(entry.key).append('=')
                .append(Uri.encode(entry.value.toString(), ","))
    }

    /**
     * The categories are joined with commas before formatUrl encodes the string, and the commas
     * survive that encoding.
     */
    fun <T> getStoreInfo(categories: List<String>, callback: ResultConsumer<JSONObject, T>, context: T): HttpGet =
            executeAsync(HttpGet(formatUrl("/store/info/public?category=%s", TextUtils.join(",", categories))), callback, context, objectParser)

    /**
     * The fields travel in the query string; this POST carries no body.
     */
    fun postNearbyInvoice(invoiceId: Long, fields: Map<String, Any?>, callback: ResultConsumer<JSONObject, Long?>): HttpPost =
            executeAsync<HttpPost, JSONObject, Long?>(HttpPost(buildNearbyInvoiceUrl(invoiceId, fields)), callback, null, objectParser)

    fun putCheckIn(storeId: Long, checkInJSON: JSONObject, callback: ResultConsumer<JSONObject, Long>): HttpPut {
        val request = HttpPut(formatUrl("/invoice/public?store=%d", storeId))
        request.entity = createEntity(checkInJSON.toString(), "application/json")
        return executeAsync(request, callback, storeId, objectParser)
    }

    /**
     * No parser and a consumer that discards the result, so the response and any exception are
     * ignored.
     */
    fun postAppUsage(category: String): HttpPost =
        executeAsync(HttpPost(formatUrl("/appusage/inc/public?category=%s", category)),
            ResultConsumer<Any?, Any?> { ignoreResult(it) }, null, null)

    fun postAlert(alertJSON: JSONObject, callback: ResultConsumer<JSONObject, Long?>): HttpPost {
        val request = HttpPost(formatUrl("/customer/alert/public"))
        request.entity = createEntity(alertJSON.toString(), "application/json")
        return executeAsync(request, callback, null, objectParser)
    }

    fun buildNearbyInvoiceUrl(invoiceId: Long, fields: Map<String, Any?>) =
            buildUrl("/invoice/%d/nearby/public", fields, invoiceId)

    fun getInvoiceWait(invoiceId: Long, fields: Map<String, Any?>, callback: ResultConsumer<JSONObject, Long>) =
            executeAsync(HttpGet(buildUrl("/invoice/%d/wait/public", fields, invoiceId)),
                    callback, invoiceId, objectParser)

    fun voidInvoice(invoiceId: Long, fields: Map<String, Any>, callback: ResultConsumer<JSONObject, Long>) =
            executeAsync(HttpGet(buildUrl("/invoice/%d/void/public", fields, invoiceId)),
                    callback, invoiceId, objectParser)

    fun getEmployees(storeId: Long, callback: ResultConsumer<JSONArray, Long>) =
            executeAsync(HttpGet(formatUrl("/emp/public?store=%d", storeId)), callback, storeId, arrayParser)

    fun getAvailableTimes(storeId: Long, employeeId: Long, productIds: List<Long>, callback: ResultConsumer<JSONArray, Any?>): HttpPost {
        // The emp query parameter is added only for a positive employeeId.
        val params = if (employeeId > 0L) Collections.singletonMap<String, Long>("emp", employeeId) else emptyMap<String, Any>()
        val url = buildUrl("/store/%d/availabletimes/public", params, storeId)
        val request = HttpPost(url)
        // The product ids are posted as a JSON array
        request.entity = createEntity(productIds.toString(), "application/json")
        return executeAsync(request, callback, null, arrayParser)
    }

    fun getEmployeeWaitTimes(storeId: Long, callback: ResultConsumer<JSONObject, Long>) =
            executeAsync(HttpGet(formatUrl("/store/%d/employeeWaitTimes/public", storeId)), callback,
                    storeId, objectParser)

    fun getWaitTime(waitId: Long, callback: ResultConsumer<JSONObject, Long>) =
            executeAsync(HttpGet(formatUrl("/wait/%d/public", waitId)), callback,
                    waitId, objectParser)

    /**
     * Under Locale.US, %f prints six decimals with a dot, so latitude 1.5 becomes 1.500000; a null
     * services becomes an empty value.
     */
    fun <T> getNearbyStores(location: LatLng, tzOffset: Int, category: String, services: String?, callback: ResultConsumer<JSONArray, T>, context: T) =
            executeAsync(
                HttpGet(
                    formatUrl(
                        "/store/public?lat=%f&lng=%f&tzoffset=%d&category=%s&services=%s",
                        location.latitude, location.longitude, tzOffset, category, services ?: ""
                    )
                ), callback, context, arrayParser
            )

    fun postCustomerAlert(customerId: Long, postJSON: JSONObject, callback: ResultConsumer<JSONObject, Long?>) =
            executeAsync(HttpPost(formatUrl("/customer/%d/alert/public", customerId)).also {
                it.entity = createEntity(postJSON.toString(), "application/json")
            }, callback, null, objectParser)

    /**
     * Same URL and body as postCustomerAlert, sent as PATCH.
     */
    fun postCustomerAlertEntity(customerId: Long, postJSON: JSONObject, callback: ResultConsumer<JSONObject, Long?>) =
            executeAsync(HttpPatch(formatUrl("/customer/%d/alert/public", customerId)).also {
                it.entity = createEntity(postJSON.toString(), "application/json")
            }, callback, null, objectParser)

    fun getProducts(storeId: Long, callback: ResultConsumer<JSONArray, Long>) =
            executeAsync(HttpGet(formatUrl("/product/public?store=%d", storeId)),
                    callback, storeId, arrayParser)

    @Suppress("UNCHECKED_CAST")
    private fun <T: HttpRequestBase, J, V> executeAsync(request: T, consumer: ResultConsumer<J, V>, context: V, parser: JsonParser<J>?): T =
            request.also {
                // With a null parser fetchJson returns null, so the consumer receives null as the
                // value.
                runInBackground ( Callable<J> {fetchJson(request, parser) as J}, consumer, context)
            }

    /**
     * Only String arguments are URI-encoded, with commas kept; numbers are formatted by the
     * pattern with Locale.US, so decimals use a dot on any device locale.
     */
    private fun formatUrl(format: String, vararg args: Any): String =
            baseUrl + String.format(Locale.US, format,
                    *args.map { if (it is String) Uri.encode(it, ",") else it }.toTypedArray() )

    private fun <T, V> runInBackground(task: Callable<T>, consumer: ResultConsumer<T, V>, context: V) {
        // Created on the caller's thread so its stack trace records who made the request; callTask
        // attaches it to failures.
        val callingStack = Throwable()
        // One new thread per request; the consumer is called on that thread, not the main thread.
        Thread { deliverResult(consumer, this, task, callingStack, context) }.start()
    }

    companion object {

        private const val LOG_TAG = "ServerService"
        /**
         * Read once when the companion initializes; setting it later switches verbose request and
         * response logging for every client.
         */
        var debugLogging = Log.isLoggable(LOG_TAG, Log.VERBOSE)
        var overrideBaseUrl: String? = null

        private val arrayParser = object : JsonParser<JSONArray> {
            override fun parse(json: String): JSONArray {
                return JSONArray(json)
            }
        }

        private val objectParser = object : JsonParser<JSONObject> {
            override fun parse(json: String): JSONObject {
                return JSONObject(json ?: "{}")
            }
        }

        /**
         * Lets code outside this class, such as the geofence task, call fetchJson directly with
         * the object parser.
         */
        fun getObjectParser(): JsonParser<JSONObject> = objectParser

        private fun ignoreResult(result: AsyncResult<*, *>) {}

        private fun <T, V> deliverResult(callback: ResultConsumer<T, V>, client: ServerClient, task: Callable<T>, callingStack: Throwable, context: V) {
            callback.accept(client.callTask(task, callingStack, context))
        }
    }
}
