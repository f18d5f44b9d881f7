/*
 * Supplies branding text, flags and message templates from a JSON object that may be layered over
 * a parent config, so keys missing here are looked up up the chain. Plain lookups go through
 * resolve, which parses the raw text and caches it per key. Localized lookups go through
 * getLocalizedFor, which caches per locale string and per key. Absence is carried by the DataUtils
 * None sentinel and turned into null, or into an Android string resource, at the public getters. A
 * static instance starts as an empty config and is replaced by loadBranding with a specific config
 * layered over the default one.
 */
package com.talratia.model;

import android.content.res.Resources;

import com.talratia.NCIApp;
import com.talratia.valleymedlabs.R;

import common.helpers.StackTraceLogger;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BrandingConfig2 {

    /**
     * Static holder whose methods forward to the static instance accessors and to loadBranding.
     */
    public static final Companion Companion = new Companion(null);
    /**
     * Passes text through unchanged for every plain string getter; it is set in the static block,
     * as are the other mappers.
     */
    private static final BrandingConfig.ValueMapper<String, String> identityMapper;
    /**
     * Results of resolve keyed by the plain key, with no locale; a missing key is stored as the
     * None sentinel so later calls skip the lookup.
     */
    private final Map<String, Object> cache;
    /**
     * One map per locale, keyed by Locale.toString() such as "en_US", each mapping a key to its
     * parsed value or None.
     */
    private final Map<String, Map<String, Object>> localizedCache;
    private static final BrandingConfig.ValueMapper<String, Boolean> booleanParser;
    /**
     * Set to an empty config by the static block, so it is non-null before loadBranding runs
     * unless setInstance is given null.
     */
    private static BrandingConfig2 instance;
    private final BrandingConfig2 parent;
    /**
     * Built from the same JSON with the parent's resolver as its parent, so the resolver chain
     * mirrors the config chain.
     */
    public BrandingConfig resolver;
    private static final BrandingConfig.ValueMapper<String, MessageTemplate> templateParser;

    /**
     * obj must be non-null; parent may be null for a root config.
     */
    public BrandingConfig2(JSONObject obj, BrandingConfig2 parent) {
        Intrinsics.checkNotNullParameter(obj, "obj");
        this.json = obj;
        this.parent = parent;
        this.cache = new HashMap<>();
        this.localizedCache = new HashMap<>();
        // When parent is non-null its resolver is read here, so a parent must be fully built
        // before its child.
        this.resolver = new BrandingConfig(this.json, parent == null ? null : parent.resolver);
    }

    /**
     * Throws if text is null; otherwise returns the same reference.
     */
    public static String checkText(String text) {
        validateText(text);
        return text;
    }

    /**
     * Needs the NCIApp singleton to exist; it is read on every call and nothing is cached.
     */
    private final String getResourceString(int id) {
        String text = NCIApp.Companion.getInstance().getResources().getString(id);
        Intrinsics.checkNotNullExpressionValue(text, "NCIApp.get().resources.getString(id)");
        return text;
    }

    /**
     * Returns the input unchanged when there is no resolver or when applyTextCase gives null.
     */
    public final String resolveString(String string) {
        BrandingConfig br = this.resolver;
        if (br != null) {
            String resolved = br.applyTextCase(string);
            if (resolved != null) {
                string = resolved;
            }
        }
        return string;
    }


    // Looks up a raw value (optionally through the override/branding sections), parses it and caches the result.
    private final <T> T resolve(String key, boolean checkOverride, BrandingConfig.ValueMapper<String, T> parse) {
        // A cached None counts as a hit, so a key missing from the whole chain is looked up only
        // once per config.
        Object value = this.cache.get(key);
        Object parsedValue;
        if (value == null) {
            Object rawValue;
            if (checkOverride) {
                rawValue = this.lookupOverride(key, false);
            } else {
                rawValue = this.lookupRaw(key);
            }
            // None passes through without parsing, so the mapper never sees the sentinel. Other JSON
            // values, such as true or 5, are parsed from their text.
            parsedValue = rawValue == DataUtils.INSTANCE.getNone() ? DataUtils.INSTANCE.getNone() : parse.apply(String.valueOf(rawValue));

            this.cache.put(key, parsedValue);
            value = parsedValue;
        }

        // The cast is unchecked; a mapper of the wrong type shows up only where the caller uses
        // the value.
        return value == DataUtils.INSTANCE.getNone() ? null : (T) value;
    }


    public static BrandingConfig2 getInstance() {
        return instance;
    }

    public static void setInstance(BrandingConfig2 config) {
        instance = config;
    }

    /** Kotlin sees Companion as the nested class, so it calls this rather than Companion's. */
    public static void loadBranding(Resources resources) {
        Companion.loadBranding(resources);
    }


    /**
     * Returns this config's value for the locale, or walks up the parents while the answer is
     * None; the result is None if no config in the chain has the key.
     */
    private Object getLocalizedValue(Locale loc, String key) {
        Object localValue = DataUtils.INSTANCE.getLocalizedValue(loc, this.json, key);

        Object value;
        if (localValue == DataUtils.INSTANCE.getNone() && this.parent != null) {
            value = this.parent.getLocalizedValue(loc, key);
        } else {
            value = localValue;
        }

        return value;
    }

    private static String validateText(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        return value;
    }

    /**
     * Only the exact text "true" gives true; "TRUE", "1" or "yes" give false.
     */
    private static final boolean parseBoolean(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        return Intrinsics.areEqual("true", value);
    }

    private static final Integer parseInt(String value) {
        return StackTraceLogger.parseIntOrNull(value);
    }

    private static final MessageTemplate parseTemplate(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        return MessageTemplate.Companion.parse(value);
    }

    // Overrides defined by a parent config win; the branding section is only consulted for this config's own lookup.
    private final Object lookupOverride(String key, boolean inheritedOnly) {
        // Ancestors are asked with inheritedOnly set, so only their override sections count. If
        // only the parent's branding section holds the key, the parent returns None, the child
        // finds nothing of its own, and the result is None.
        BrandingConfig2 parent = this.parent;
        if (parent != null) {
            Object definedLocal = parent.lookupOverride(key, true);
            if (definedLocal != DataUtils.INSTANCE.getNone()) {
                return definedLocal;
            }
        }

        // The override section of this config beats its own branding section for the same key.
        JSONObject override = this.json.optJSONObject("override");
        if (override != null && override.has(key)) {
            // optString gives the value as text; has() was checked first, so the key exists.
            Object v = override.optString(key);
            if (v == null) { v = DataUtils.INSTANCE.getNone(); }
            return v;
        } else {
            if (!inheritedOnly) {
                // The branding section is read only for the config the lookup started on.
                JSONObject branding = this.json.optJSONObject("branding");
                if (branding != null && branding.has(key)) {
                    Object v = branding.optString(key);
                    if (v == null) { v = DataUtils.INSTANCE.getNone(); }
                    return v;
                }
            }

            Object v = DataUtils.INSTANCE.getNone();
            return v;
        }

    }

    /**
     * Reads a top-level key, walking up the parents while the key is absent. An explicit JSON null
     * is JSONObject.NULL, not Java null, so it stops the walk and later reaches the mapper as the
     * text "null".
     */
    private final Object lookupRaw(String key) {
        Object v = this.json.opt(key);
        if(v == null) {
            if(this.parent != null) {
                v = this.parent.lookupRaw(key);
            } else {
                v = null;
            }
        }

        // Absent everywhere in the chain becomes None, so resolve can cache the miss.
        if(v == null) {
            v = DataUtils.INSTANCE.getNone();
        }

        return v;
    }

    /**
     * A missing key or a null parse result gives false.
     */
    private final boolean getFlag(String key, boolean checkOverride) {
        Boolean b = this.resolve(key, checkOverride, booleanParser);
        return b == null ? false : b;
    }

    /**
     * Creates the per-locale map on first use and keeps it for the life of the config.
     */
    private Map<String, Object> getLocaleCache(Locale loc) {
        Map<String, Object> cached = this.localizedCache.get(loc.toString());
        if (cached == null) {
            cached = new HashMap<>();
            Map<String, Map<String, Object>> caches = this.localizedCache;
            String localeName = loc.toString();
            Intrinsics.checkNotNullExpressionValue(localeName, "locale.toString()");
            caches.put(localeName, cached);
        }

        return cached;
    }

    /**
     * Uses the default locale; fallback is returned only when the whole chain lacks the key or the
     * mapper yields null.
     */
    private final String getStringOr(String key, String fallback) {
        String value = getLocalized(key, identityMapper);
        return value != null ? value : fallback;
    }

    /**
     * Always uses Locale.getDefault(), read at call time.
     */
    private final <T> T getLocalized(String key, BrandingConfig.ValueMapper<String, T> parse) {
        return getLocalizedFor(key, parse, null);
    }

    // JSON arrays are cached as they are; other values go through the mapper, a missing mapper yields null.
    private final <T> T getLocalizedFor(String key, BrandingConfig.ValueMapper<String, T> parse, Locale locale) {
        // A null locale means the default locale at the moment of the call, so the cache key
        // follows locale changes.
        if(locale == null) {
            locale = Locale.getDefault();
        }
        Intrinsics.checkNotNullExpressionValue(locale, "locale");

        Map<String, Object> localeCache = this.getLocaleCache(locale);
        Object cached = localeCache.get(key);
        // Unlike resolve, a cached None or null is not trusted and the lookup runs again, so
        // misses cost a walk of the chain on every call.
        if(cached == null || cached == DataUtils.INSTANCE.getNone()) {
            Object localizedValue = getLocalizedValue(locale, key);
            Object parsedValue;
            // Arrays skip the mapper; getServiceFilters relies on this and passes a null mapper.
            if(localizedValue instanceof JSONArray) {
                parsedValue = localizedValue;
            } else {
                parsedValue = null;
            }

            if(parsedValue == null) {
                if (localizedValue == DataUtils.INSTANCE.getNone()) {
                    parsedValue = DataUtils.INSTANCE.getNone();
                } else if(parse == null) {
                    parsedValue = null;
                } else {
                    String text;
                    // Numbers, booleans and objects are not strings, so the mapper receives empty
                    // text for them.
                    if(localizedValue instanceof String) {
                        text = (String) localizedValue;
                    } else {
                        text = null;
                    }

                    parsedValue = parse.apply(text == null ? "" : text);
                }
            }

            // Parsed values are cached, so the mapper runs once per key and locale while the value
            // is found.
            localeCache.put(key, parsedValue);
            cached = parsedValue;
        }

        // None turns into null for callers.
        if (cached != DataUtils.INSTANCE.getNone()) {
            return (T) cached;
        }

        return null;
    }

    public final String getLocationType() {
        return this.getLocalized("locationType", identityMapper);
    }

    public final String getCancelTitle() {
        return this.getLocalized("ncicanceltitle", identityMapper);
    }

    public final String getNciTitle() {
        return this.getLocalized("ncititle", identityMapper);
    }

    public final String getPersonalInfoLabel() {
        return this.getLocalized("personalInfoLabel", identityMapper);
    }

    /**
     * A missing key gives an empty list. Any exception while reading elements also gives an empty
     * list, never a partial one.
     */
    public final List<String> getServiceFilters(Locale locale) {
        JSONArray filters = this.getLocalizedFor("serviceFilters", null, locale);
        ArrayList<String> result;
        if (filters == null) {
            result = new ArrayList<>();
            return result;
        } else {
            ArrayList<String> values = new ArrayList<>();

            try {
                int length = filters.length();

                for(int index = 0; index < length; ++index) {

                    values.add(filters.getString(index));
                }
            } catch (Exception e) {
                result = new ArrayList<>();
                return result;
            }

            result = values;

            return result;
        }
    }

    public final String getServiceSelectLabel() {
        return this.getLocalized("serviceSelectLabel", identityMapper);
    }

    /**
     * The resource fallback is formatted with numMinutes. The branded text then has every "<min>"
     * replaced, case-sensitively: "Opens in <min> min" with 15 gives "Opens in 15 min".
     */
    public final String getOpenRightNowMessage(int numMinutes) {
        String fallback = NCIApp.Companion.getInstance().getResources()
                .getString(R.string.MinutesUnavailableAfterOpenRightNowText, Integer.valueOf(numMinutes));
        Intrinsics.checkNotNullExpressionValue(fallback, "NCIApp.get().resources.g\u2026 numMinutes\n            )");

        String text = this.getStringOr("availablerightnowmsg", fallback);
        // Runs on the fallback too, so a resource that contains "<min>" is also filled in.
        return StringsKt.replace(text, "<min>", String.valueOf(numMinutes), false);

    }

    /**
     * This fallback resource takes no format argument, so the minutes reach the text only through
     * "<min>".
     */
    public final String getOpenSoonMessage(int numMinutes) {
        String fallback = NCIApp.Companion.getInstance().getResources().getString(R.string.MinutesUnavailableAfterOpenText);
        Intrinsics.checkNotNullExpressionValue(fallback, "NCIApp.get().resources.g\u2026UnavailableAfterOpenText)");
        String text = this.getStringOr("availablesoonmsg", fallback);
        return StringsKt.replace(text, "<min>", String.valueOf(numMinutes), false);
    }

    public final String getCloseRightNowMessage(int numMinutes) {
        String fallback = NCIApp.Companion.getInstance().getResources()
                .getString(R.string.MinutesUnavailableBeforeCloseRightNowText, Integer.valueOf(numMinutes));
        Intrinsics.checkNotNullExpressionValue(fallback, "NCIApp.get().resources.g\u2026 numMinutes\n            )");

        String text = this.getStringOr("closingrightnowmsg", fallback);
        return StringsKt.replace(text, "<min>", String.valueOf(numMinutes), false);
    }

    public final String getCloseSoonMessage(int numMinutes) {
        String fallback = NCIApp.Companion.getInstance().getResources().getString(R.string.MinutesUnavailableBeforeCloseText);
        Intrinsics.checkNotNullExpressionValue(fallback, "NCIApp.get().resources.g\u2026availableBeforeCloseText)");
        String text = this.getStringOr("closingsoonmsg", fallback);
        return StringsKt.replace(text, "<min>", String.valueOf(numMinutes), false);
    }

    public final String getWaitExceedsClosingText() {
        return this.getLocalized("waitExceedsClosingText", identityMapper);
    }

    /**
     * Reads the top-level "phi" key through resolve without the override sections; the answer is
     * cached for the life of the config.
     */
    public final boolean isPhi() {
        return this.getFlag("phi",  false);
    }

    /**
     * The resource fallback is loaded on every call, even when a branded value exists.
     */
    public final String getByApptMessage() {
        return this.getStringOr("byapptmsg", this.getResourceString(R.string.ByApptOnlyMessageText));
    }

    public final String getByApptWalkInMessage() {
        return this.getStringOr("byapptwalkinmsg", this.getResourceString(R.string.ByApptOrWalkInMessageText));
    }

    public final String getClosedMessage() {
        return this.getStringOr("closedmsg", this.getResourceString(R.string.ClosedMessageText));
    }

    public final String getComingSoonMessage() {
        return this.getStringOr("comingsoonmsg", this.getResourceString(R.string.ComingSoonMessageText));
    }

    public final String getBusinessHoursMessage() {
        return this.getStringOr("businesshoursmsg", this.getResourceString(R.string.Check_In_During_Business_Hours));
    }

    public final String getLunchBreakMessage() {
        return this.getStringOr("lunchbreakmsg", this.getResourceString(R.string.LunchBreakMessageText));
    }

    public final String getPartnerMessage() {
        return this.getStringOr("partnermsg", this.getResourceString(R.string.PartnerMessageText));
    }

    public final String getNotAvailableMessage() {
        return this.getStringOr("notavailablemsg", this.getResourceString(R.string.UnavailableMessageText));
    }

    public final String getViewDetailsMessage() {
        return this.getStringOr("viewdetailsmsg", this.getResourceString(R.string.ViewDetailsMessageText));
    }

    public final String getWaitlistFullMessage() {
        return this.getStringOr("waitlistfullmsg", this.getResourceString(R.string.MinutesUnavailableLongWaitBeforeCloseText));
    }

    public final String getCheckInDisabledMessage() {
        return this.getStringOr("checkindisabledmsg", this.getResourceString(R.string.checkInDisabled));
    }

    // Maps a service filter of the current language to the English filter at the same position.
    public final String translateService(String serviceName) {

        // Only the language is compared, so en_GB and en_US both count as English and return the
        // name as given, with null turned into "".
        boolean isEnglish = Intrinsics.areEqual(Locale.getDefault().getLanguage(), Locale.ENGLISH.getLanguage());

        if (isEnglish) {
            return serviceName != null ? serviceName : "";
        } else {
            List<String> localFilters = this.getServiceFilters((Locale)null);

            int size = localFilters.size();
            // Stays 0 when serviceName is not in the local list, so an unknown name maps to the
            // first English filter.
            int index = 0;

            // The first match wins, so duplicates map to the earliest position. With local
            // ["Corte", "Color"] and English ["Cut", "Color"], "Color" gives index 1 and returns
            // "Color", while "X" returns "Cut".
            for (int position = 0; position < size; ++position) {
                if (Intrinsics.areEqual(localFilters.get(position), serviceName)) {
                    index = position;
                    break;
                }
            }

            List<String> englishFilters = this.getServiceFilters(Locale.ENGLISH);

            String result;
            // An English list shorter than the found index yields "".
            if (englishFilters.size() > index) {
                result = englishFilters.get(index);
            } else {
                result = "";
            }

            return result;
        }
    }


    public final String getAppointmentSelectLabel() {
        return this.getLocalized("appointmentSelectLabel", identityMapper);
    }

    /**
     * Falls back to the generic cancel template when no appointment-specific one exists; that can
     * also be null.
     */
    public final MessageTemplate getCancelApptTemplate() {
        MessageTemplate template = this.getLocalized("cancelApptTemplate", templateParser);
        return template == null ? this.getCancelTemplate() : template;
    }

    public final MessageTemplate getCancelTemplate() {
        return this.getLocalized("cancelTemplate", templateParser);
    }

    public final MessageTemplate getCancelledApptTemplate() {
        MessageTemplate template = this.getLocalized("cancelledApptTemplate", templateParser);
        return template == null ? this.getCancelledTemplate() : template;
    }

    public final MessageTemplate getCancelledTemplate() {
        return this.getLocalized("cancelledTemplate", templateParser);
    }

    /**
     * Plain top-level lookup without overrides; a missing key gives "".
     */
    public final String getCategory() {
        String res = this.resolve("category", false, identityMapper);
        return res == null ? "" : res;
    }

    public final String getCheckin() {
        return this.getLocalized("checkin", identityMapper);
    }

    public final String getCheckinContinue() {
        return this.getLocalized("checkincontinue", identityMapper);
    }

    public final String getCheckinFinish() {
        return this.getLocalized("checkinfinish", identityMapper);
    }

    public final MessageTemplate getCheckedInApptTemplate() {
        MessageTemplate template = this.getLocalized("checkedInApptTemplate", templateParser);
        return template == null ? this.getCheckedInTemplate() : template;
    }

    public final MessageTemplate getCheckedInTemplate() {
        return this.getLocalized("checkedInTemplate", templateParser);
    }

    public final String getClosingSoonText() {
        return this.getLocalized("closingSoonText", identityMapper);
    }

    public final String getDefaultQuery() {
        return this.getLocalized("defaultQuery", identityMapper);
    }

    public final String getEmployeeSelectLabel() {
        return this.getLocalized("employeeSelectLabel", identityMapper);
    }

    /**
     * Source of all lookups; set once in the constructor and shared with the resolver.
     */
    private final JSONObject json;

    static {
        // The mappers must be assigned before instance, since the constructor runs at the end of
        // this block.
        identityMapper = StringMapper.INSTANCE;
        booleanParser = BrandingConfig2::parseBoolean;
        BrandingConfig.ValueMapper<String, Integer> intParser = s -> parseInt(s);
        templateParser = BrandingConfig2::parseTemplate;
        // Gives getInstance an empty root config until loadBranding replaces it.
        BrandingConfig2.instance = new BrandingConfig2(new JSONObject(), (BrandingConfig2)null);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Reads the static field, so it sees the latest setInstance.
         */
        public final BrandingConfig2 getInstance() {
            return BrandingConfig2.getInstance();
        }

        public final void setInstance(BrandingConfig2 temp) {
            // A null config throws here, unlike a direct call to the static setter.
            Intrinsics.checkNotNullParameter(temp, "<set-?>");
            BrandingConfig2.setInstance(temp);
        }

        // Loads the default branding and layers the specific branding on top of it.
        public final void loadBranding(Resources resources) {
            try {
                // With null resources both layers become empty JSON objects.
                String base = resources == null ? "{}" : StackTraceLogger.readRawResource(resources, R.raw.defaultbranding);
                BrandingConfig2 base_config = new BrandingConfig2(new JSONObject(base), (BrandingConfig2)null);

                String branding_data = resources == null ? "{}" : StackTraceLogger.readRawResource(resources, R.raw.branding);

                // The specific branding's parent is the default one, so keys missing from it fall
                // back to the defaults.
                BrandingConfig2 specific_config = new BrandingConfig2(new JSONObject(branding_data), base_config);

                // Runs only after both files parse; on failure the previous instance stays in
                // place.
                setInstance(specific_config);

            } catch (IOException exc) {
                // Wrapped in Error, not Exception, so catch (Exception) blocks do not swallow a
                // missing or malformed branding file.
                throw new Error("Unable to read required data file", (Throwable)exc);
            } catch (JSONException exc) {
                throw new Error("Unable to parse required data file", (Throwable)exc);
            }
        }
    }
}
