/*
 * Wraps the outcome of an asynchronous search that returns a JSONArray, keeping the check-in mode
 * it was fetched for and the map point it was searched around. Factory.create is the entry point.
 * On failure it builds the result from the source's error and calling stack; otherwise it builds
 * it from the returned array. Either way, fetchMode, searchLocation and the caller's state are
 * attached.
 */
package com.talratia.model;

import com.library.android.common.data.AsyncResult;

import com.google.android.gms.maps.model.LatLng;
import com.talratia.CheckInMode;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;

public final class SearchResult extends AsyncResult<JSONArray, Object> {
    public static final Factory factory = new Factory(null);
    @NotNull
    public final CheckInMode fetchMode;
    @NotNull
    public final LatLng searchLocation;

    private SearchResult(AsyncResult<JSONArray, ?> result, CheckInMode fetchMode, Object state, LatLng searchLocation) {
        // Failure form: only the error and calling stack are passed up, so no JSONArray data is
        // set.
        super(result.getError(), result.getCallingStack(), state);
        this.fetchMode = fetchMode;
        this.searchLocation = searchLocation;
    }

    public SearchResult(AsyncResult result, CheckInMode fetchMode, Object state, LatLng searchLocation, DefaultConstructorMarker defaultConstructorMarker) {
        this(result, fetchMode, state, searchLocation);
    }

    private SearchResult(JSONArray data, CheckInMode fetchMode, Object state, LatLng searchLocation) {
        // Success form: the array and state go to the base class, with no error.
        super(data, state);
        this.fetchMode = fetchMode;
        this.searchLocation = searchLocation;
    }

    public SearchResult(JSONArray data, CheckInMode fetchMode, Object state, LatLng searchLocation, DefaultConstructorMarker defaultConstructorMarker) {
        this(data, fetchMode, state, searchLocation);
    }

    public static final class Factory {
        private Factory() {}

        public Factory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        @NotNull
        public final SearchResult create(@NotNull AsyncResult<JSONArray, ?> result, @Nullable Object state, @NotNull CheckInMode fetchMode, @NotNull LatLng searchLocation) {
            Intrinsics.checkNotNullParameter(result, "result");
            Intrinsics.checkNotNullParameter(fetchMode, "fetchMode");
            Intrinsics.checkNotNullParameter(searchLocation, "searchLocation");
            // Picks the constructor by isFailed(), so the result data is read only when the call
            // succeeded; the null trailing argument only selects the public overloads.
            return result.isFailed() ? new SearchResult(result, fetchMode, state, searchLocation, null) : new SearchResult(result.getResult(), fetchMode, state, searchLocation, null);
        }
    }
}
