/*
 * Static helpers for the model layer: recognizing JSON nulls, formatting and parsing dates in
 * fixed US patterns, building button color states, and walking localized or dotted JSON paths. The
 * date formats are single instances held by the object and work in the default time zone.
 */
package com.talratia.model

import android.content.res.ColorStateList
import android.graphics.Color
import org.json.JSONException
import org.json.JSONObject
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DataUtils {
    private val none = JSONObject.NULL

    /**
     * Treats null, JSONObject.NULL and the literal string "null" all as absent.
     */
    fun isPresent(value: Any?): Boolean {
        return !(value == null || value === none || value == "null")
    }

    fun getNone(): Any {
        return none
    }

    @JvmStatic
    fun <T : Any?> firstNonNull(vararg values: T): T? {
        for (value in values) {
            if (value != null) {
                return value
            }
        }
        return null
    }

    /**
     * Checks identity first, then equals; two nulls are equal, while null and non-null are not.
     */
    @JvmStatic
    fun equals(a: Any?, b: Any?): Boolean {
        return a === b || a != null && a == b
    }

    /**
     * Returns the negated raw offset in minutes, lowered by a further 60 while daylight time is in
     * effect. At UTC+1 it returns -60, and -120 during daylight time.
     */
    @JvmStatic
    fun getTimeZoneOffsetMinutes(): Int {
        val tz = TimeZone.getDefault()
        var offset = tz.rawOffset / -60000

        val now = Date()
        if (tz.inDaylightTime(now)) {
            offset -= 60
        }

        return offset
    }

    private val DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    private val DATE_TIME_FORMAT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)

    private val TIME_FORMAT = SimpleDateFormat("h:mm a", Locale.US)

    private fun formatWith(fmt: DateFormat, date: Date?): String? {
        return fmt.format(date ?: return null)
    }

    @JvmStatic
    fun formatDateTime(date: Date?): String? {
        return formatWith(DATE_TIME_FORMAT, date)
    }

    fun formatShortDate(date: Date?): String? {
        return formatWith(DATE_FORMAT, date)
    }

    /**
     * For example, 15:05 formats as "3:05 PM".
     */
    @JvmStatic
    fun formatTime(date: Date?): String? {
        return formatWith(TIME_FORMAT, date)
    }

    /**
     * A null format, a null string, or text the format cannot parse all yield null.
     */
    fun parseDate(fmt: DateFormat?, dateString: String?): Date? {
        if (fmt == null || dateString == null) {
            return null
        }

        try {
            return fmt.parse(dateString)
        } catch (ignored: ParseException) {
        }
        return null
    }

    fun parseShortDate(dateString: String?): Date? {
        return parseDate(DATE_FORMAT, dateString)
    }

    @JvmStatic
    fun parseDateTime(dateString: String?): Date? {
        return parseDate(DATE_TIME_FORMAT, dateString)
    }

    /**
     * Pressed and focused use the color at 80% brightness (the HSV value); disabled uses it at
     * alpha 127, about half opaque. The first matching state set wins, so pressed beats disabled,
     * and the empty set is the default.
     */
    @JvmStatic
    fun toColorStateList(color: Int): ColorStateList {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)

        val lowerValue = 0.8f
        hsv[2] *= lowerValue
        val pressed = Color.HSVToColor(hsv)
        val disabled = Color.argb(127, Color.red(color), Color.green(color), Color.blue(color))

        return ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf(android.R.attr.state_focused),
                intArrayOf(-android.R.attr.state_enabled),
                intArrayOf() // default
            ),
            intArrayOf(pressed, pressed, disabled, color)
        )
    }

    @JvmStatic
    fun copy(date: Date?): Date? {
        return date?.let {
            Date(it.time)
        }
    }

    @JvmStatic
    @Throws(JSONException::class)
    fun parseJsonToMap(json: String?): Map<String, Any?> {
        // A null string parses as an empty object. Values keep their org.json types, and a JSON
        // null stays JSONObject.NULL.
        val payload = JSONObject(json ?: "{}")
        val ret: MutableMap<String, Any?> = HashMap(payload.length())
        val iter = payload.keys()
        while (iter.hasNext()) {
            val key = iter.next()
            val value = payload[key]
            ret[key] = value
        }
        return ret
    }

    /**
     * Empty or null text is returned unchanged; otherwise only the first character changes, using
     * the device locale's rules.
     */
    fun capitalize(text: String?): String? {
        if (text == null || text.isEmpty()) {
            return text
        }

        return text.substring(0, 1).uppercase(Locale.getDefault()) + text.substring(1)
    }

    /**
     * Starts from node[name], then replaces it with node[language][name] and then
     * node[language][country][name] where present. For fr_CA, the deepest of node.name,
     * node.fr.name and node.fr.CA.name wins, and finding nothing gives JSONObject.NULL.
     */
    fun getLocalizedValue(locale: Locale, node: JSONObject?, name: String?): Any? {
        var value: Any? = node?.opt(name)

        val spec = arrayOf(
            locale.language,
            locale.country
        )

        var current = node
        for (compName in spec) {
            current = current?.optJSONObject(compName)
            if (current == null) {
                break
            }

            if (current.has(name)) {
                value = current.opt(name)
            }
        }

        if (value == null) {
            value = none
        }

        return value
    }

    /**
     * Follows a dotted path: "a.b.c" returns source.a.b.c, and any missing or non-object step
     * throws JSONException.
     */
    @Throws(JSONException::class)
    fun getNestedJson(source: JSONObject, name: String): JSONObject {
        var node = source
        var remain = name

        var i = remain.indexOf('.')
        while (i >= 0) {
            val compName = remain.substring(0, i)
            node = node.getJSONObject(compName)

            remain = remain.substring(i + 1)
            i = remain.indexOf('.')
        }

        return node.getJSONObject(remain)
    }
}
