/*
 * Builds one branding level from a JSON object layered over an optional parent level, and draws a
 * map marker in its check-in color. The companion collects the keys listed under the object's
 * "override" section, merged with the parent's keys, into a predicate. Lookups read a key from
 * "override" when it is in that set and from "branding" otherwise. Per-key mappers then merge each
 * looked-up value with a fallback from the parent, so a chain of configs resolves colors, the
 * multi-select flag and the text case from child to parent. The marker bitmap is drawn once and
 * then cached.
 */
package com.talratia.model

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import common.helpers.StackTraceLogger
import org.json.JSONObject
import java.util.HashSet
import java.util.Locale
import kotlin.math.min
import kotlin.math.roundToInt

class BrandingConfig(brandingJson: JSONObject, parent: BrandingConfig?) {
    @JvmField val checkedInColor: Int?
    @JvmField val checkInColor: Int?
    @JvmField val partnerColor: Int?
    @JvmField val comingSoonColor: Int?
    @JvmField val disabledColor: Int?
    @JvmField val closedColor: Int?
    @JvmField val notAvailableColor: Int?
    private val primaryColor: Int?
    @JvmField val byApptColor: Int?
    @JvmField val byApptWalkInColor: Int?
    @JvmField val closingSoonColor: Int?
    @JvmField val lunchBreakColor: Int?
    @JvmField val viewDetailsColor: Int?
    @JvmField val waitListFullColor: Int?
    @JvmField val walkInOnlyColor: Int?
    @JvmField val accentColor: Int?
    private val serviceMultiSelect: Boolean
    val textCase: TextCase
    /**
     * Keys that this level or any ancestor lists under "override"; collectOverrideKeys builds this
     * set, and child levels read it from here.
     */
    private val overrideKeys: Set<String>

    private var cachedMarkerIcon: com.google.android.gms.maps.model.BitmapDescriptor? = null

    val isServiceMultiSelect: Boolean get() = serviceMultiSelect

    /**
     * Order matters here. overrideKeys must be set before the predicate is built from it, and
     * checkInColor and primaryColor must be resolved before partnerColor and accentColor read
     * them.
     */
    init {
        overrideKeys = FACTORY.collectOverrideKeys(brandingJson, parent)

        val isOverride = FACTORY.overrideKeyTest(overrideKeys)
        val branding = FACTORY.rawLookup(isOverride, brandingJson)
        val override = FACTORY.brandingLookup(isOverride, brandingJson)

        FACTORY.boolOverrides(isOverride, branding)
        FACTORY.styleOverrides(isOverride, branding)
        FACTORY.stringOverrides(isOverride, branding)
        val bools = FACTORY.boolOverrides(isOverride, override)
        val ints = FACTORY.integerOverrides(isOverride, override)

        // Each combine returns the fallback for an overridden key when that fallback is non-null,
        // and otherwise the looked-up color. A missing key yields an empty string from optString,
        // so the fallback is kept.
        checkedInColor = ints.combine("checkedin", parent?.checkedInColor)
        checkInColor = ints.combine("checkin", parent?.checkInColor)
        // With a parent, the fallback is this level's own check-in color darkened to 60%. With no
        // parent there is no fallback, so an unset partner color stays null.
        partnerColor = ints.combine(
            "partner", parent?.let {
                checkInColor?.let {
                    darkenColor(it)
                }
            }
        )
        // Several state colors fall back to the parent's not-available color instead of the
        // parent's value for the same key.
        comingSoonColor = ints.combine("comingsoon", parent?.notAvailableColor)
        disabledColor = ints.combine("disabled", parent?.notAvailableColor)
        closedColor = ints.combine("closed", parent?.closedColor)
        notAvailableColor = ints.combine("notavailable", parent?.notAvailableColor)
        primaryColor = ints.combine("primary", parent?.primaryColor)
        byApptColor = ints.combine("byappt", parent?.notAvailableColor)
        byApptWalkInColor = ints.combine("byapptwalkin", parent?.notAvailableColor)
        closingSoonColor = ints.combine("closingsoon", parent?.notAvailableColor)
        lunchBreakColor = ints.combine("lunchbreak", parent?.notAvailableColor)
        viewDetailsColor = ints.combine("viewdetails", parent?.notAvailableColor)
        waitListFullColor = ints.combine("waitlistfull", parent?.notAvailableColor)
        walkInOnlyColor = ints.combine("walkinonly", parent?.notAvailableColor)

        // Primary takes precedence over check-in; if both are null, the accent is null too.
        accentColor = primaryColor ?: checkInColor

        // A boolean resolves to true only for the exact string "true", and any other non-empty
        // value gives false. A missing key keeps the parent's flag, or false at the root.
        serviceMultiSelect = bools.combine("servicemultiselect", parent?.isServiceMultiSelect ?: false)

        textCase = FACTORY.resolveTextCase(isOverride, override, parent)
    }

    fun darkenColor(color: Int): Int {
        return FACTORY.scaleColor(color, 0.6f)
    }

    /**
     * The density of the first call fixes the bitmap size; later calls return the cached
     * descriptor whatever density they pass.
     */
    fun getSearchMarker(density: Float): com.google.android.gms.maps.model.BitmapDescriptor {
        if (cachedMarkerIcon == null) {
            cachedMarkerIcon = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(drawSearchMarker(density))
        }

        return cachedMarkerIcon ?: com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(drawSearchMarker(density))
    }

    /**
     * Only LOWERCASE changes the text, and it uses US locale rules, so the result does not depend
     * on the device language.
     */
    fun applyTextCase(text: String?): String? {
        if (text == null || textCase != TextCase.LOWERCASE) {
            return text
        }

        return text.lowercase(Locale.US)
    }

    /**
     * Draws a teardrop pin in the check-in color with a light disc near its top. At density 2 the
     * bitmap is 60 by 84 pixels (42.24 × 2 = 84.48 rounds to 84) and the canvas is scaled by 60 /
     * 15 = 4, so the 21.12-unit-tall path spans about 84 pixels.
     */
    private fun drawSearchMarker(density: Float): Bitmap {
        val width = (30f * density).roundToInt()
        val height = (42.239998f * density).roundToInt()
        val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(out)

        /**
         * Width of the view box the path below is drawn in; the drawing is scaled
         * from it to the bitmap width.
        */
        val unscaledWidth = 15

        val scale = width.toFloat() / unscaledWidth.toFloat()
        canvas.scale(scale, scale)

        val path = Path().apply {
            moveTo(7.5f, 21.12f)
            cubicTo(7.3038f, 21.12f, 7.1178f, 21.02208f, 7f, 20.85568f)
            lineTo(1.6122f, 12.82944f)
            lineTo(1.4154f, 12.5376f)
            cubicTo(0.4896f, 11.1808f, 0f, 9.584f, 0f, 7.92f)
            cubicTo(0f, 3.55264f, 3.3642f, 0f, 7.5f, 0f)
            cubicTo(11.6358f, 0f, 15f, 3.55264f, 15f, 7.92f)
            cubicTo(15f, 9.584f, 14.5104f, 11.1808f, 13.5828f, 12.54016f)
            lineTo(13.3206f, 12.92416f)
            lineTo(8f, 20.85568f)
            cubicTo(7.8822f, 21.02208f, 7.6962f, 21.12f, 7.5f, 21.12f)
            close()
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
        }

        paint.color = checkInColor ?: Color.BLUE
        canvas.drawPath(path, paint)
        // The gradient runs from y 3.12 to 12.12, exactly the disc's vertical span (7.62 ± 4.5),
        // from white at the top to grey below. If the grey fails to parse there is no shader, and
        // the disc takes the pin's fill color.
        val shader = StackTraceLogger.parseColor("#d5d5d5")?.let { color ->
            LinearGradient(0f, 3.12f, 0f, 12.12f, Color.WHITE, color, Shader.TileMode.CLAMP)
        }
        paint.shader = shader
        canvas.drawCircle(7.5f, 7.62f, 4.5f, paint)

        return out
    }

    fun interface ValueMapper<T, V> {
        fun apply(key: T): V
    }

    fun interface OverridePredicate<T> {
        fun apply(a: T): Boolean
    }

    fun interface BinaryMapper<T, U, V> {
        fun combine(key: T, value: U): V
    }

    enum class TextCase {
        NORMAL,
        LOWERCASE
    }

    companion object FACTORY {
        /**
         * With no parent and no override the result is an empty set. A parent with no override
         * reuses the parent's set as is. In every other case the result is the parent's keys plus
         * this level's override keys.
         */
        fun collectOverrideKeys(brandingJson: JSONObject, parent: BrandingConfig?): Set<String> {
            val ret: HashSet<String>

            val override = brandingJson.optJSONObject("override")
            if (parent == null) {
                if (override == null) {
                    return setOf()
                }

                ret = HashSet(override.length())

            } else {
                if (override == null) {
                    return parent.overrideKeys
                }

                ret = HashSet(parent.overrideKeys)
            }

            override.keys().forEach {
                ret.add(it)
            }

            return ret
        }

        private fun isKeyOverridden(overrideKeys: Set<String>, key: String): Boolean {
            return key in overrideKeys
        }

        fun overrideKeyTest(overrideKeys: Set<String>): OverridePredicate<String> {
            return OverridePredicate {
                isKeyOverridden(overrideKeys, it)
            }
        }

        private fun rawStringOf(config: JSONObject?, key: String): String? {
            return config?.optString(key)
        }

        /**
         * Picks the section by the predicate: for an overridden key "primary" it reads
         * override.primary, otherwise branding.primary. A missing section gives null, and a
         * missing key gives an empty string.
         */
        private fun brandingStringOf(isOverride: OverridePredicate<String>, root: JSONObject, key: String): String? {
            var res = if (isOverride.apply(key)) {
                "override"
            } else {
                "branding"
            }

            return root.optJSONObject(res)?.optString(key)
        }

        fun rawLookup(isOverride: OverridePredicate<String>?, brandingJson: JSONObject?): ValueMapper<String, String?> {
            return ValueMapper {
                rawStringOf(brandingJson, it)
            }
        }

        fun brandingLookup(isOverride: OverridePredicate<String>, root: JSONObject): ValueMapper<String, String?> {
            return ValueMapper {
                brandingStringOf(isOverride, root, it)
            }
        }

        fun boolOverrides(isOverride: OverridePredicate<String>, raw: ValueMapper<String, String?>): BinaryMapper<String, Boolean, Boolean> {
            return BinaryMapper { key, value -> isOverriddenTrue(isOverride, raw, key, value) }
        }
        /**
         * For an overridden key the passed value wins outright, with no lookup.
         */
        private fun isOverriddenTrue(isOverride: OverridePredicate<String>, branding: ValueMapper<String, String?>, key: String, value: Boolean): Boolean {
            if (isOverride.apply(key)) {
                return value
            }

            val branding = branding.apply(key)
            if (!branding.isNullOrEmpty()) {
                return "true" == branding
            }

            return value
        }

        private fun integerOverrides(isOverride: OverridePredicate<String>, raw: ValueMapper<String, String?>): BinaryMapper<String, Int?, Int?> {
            return IntegerOverrideMapper(isOverride, raw)
        }

        fun stringOverrides(isOverride: OverridePredicate<String>, raw: ValueMapper<String, String?>): BinaryMapper<String, String?, String?> {
            return BinaryMapper { key, value -> stringOverride(isOverride, raw, key, value) }
        }
        /**
         * Unlike the integer and style mappers, this returns an empty looked-up string as is; only
         * null falls back to value.
         */
        private fun stringOverride(isOverride: OverridePredicate<String>, raw: ValueMapper<String, String?>, key: String, value: String?): String? {
            if (isOverride.apply(key) && value != null) {
                return value
            }

            val file = raw.apply(key)
            return file ?: value
        }

        fun styleOverrides(isOverride: OverridePredicate<String>, raw: ValueMapper<String, String?>): BinaryMapper<String, MessageTemplate?, MessageTemplate?> {
            return StyleOverrideMapper(isOverride, raw)
        }

        /**
         * An overridden text option inherits the parent's case, or NORMAL at the root. Otherwise
         * only a value equal to "lowercase", ignoring case, gives LOWERCASE.
         */
        private fun resolveTextCase(isOverride: OverridePredicate<String>, raw: ValueMapper<String, String?>, parent: BrandingConfig?): TextCase {
            if (isOverride.apply("textoption")) {
                return parent?.textCase ?: TextCase.NORMAL
            }

            if (TextCase.LOWERCASE.toString().equals(raw.apply("textoption"), ignoreCase = true)) {
                return TextCase.LOWERCASE
            }

            return TextCase.NORMAL
        }

        class IntegerOverrideMapper(
            private val isOverride: OverridePredicate<String>,
            private val raw: ValueMapper<String, String?>,
            ) : BinaryMapper<String, Int?, Int?> {

            /**
             * Example: for key "checkin" with a non-null parent color, an overridden key returns
             * the parent color. A key that is not overridden reads branding.checkin and parses it,
             * keeping the parent color when that string is empty.
             */
            override fun combine(key: String, value: Int?): Int? {
                if (isOverride.apply(key) && value != null) {
                    return value
                }

                val file = raw.apply(key)
                return if (file.isNullOrEmpty()) {
                    value
                } else {
                    StackTraceLogger.parseColor(file)
                }
            }
        }

        class StyleOverrideMapper(
            private val isOverride: OverridePredicate<String>,
            private val raw: ValueMapper<String, String?>,
            ) : BinaryMapper<String, MessageTemplate?, MessageTemplate?> {

            /**
             * Follows the same rule as IntegerOverrideMapper, except that non-empty strings are
             * parsed by MessageTemplate.parse.
             */
            override fun combine(key: String, value: MessageTemplate?): MessageTemplate? {
                if (isOverride.apply(key) && value != null) {
                    return value
                }

                val file = raw.apply(key)
                return if (file.isNullOrEmpty()) {
                    value
                } else {
                    MessageTemplate.parse(file)
                }
            }
        }

        /**
         * Multiplies each of red, green and blue by the factor and rounds, keeping alpha. For
         * example, red 200 at 0.6 gives 120, and factors above 1 are capped at 255 per channel.
         */
        fun scaleColor(color: Int, factor: Float): Int {
            return Color.argb(
                Color.alpha(color),
                min((Color.red(color) * factor).roundToInt(), 255),
                min((Color.green(color) * factor).roundToInt(), 255),
                min((Color.blue(color) * factor).roundToInt(), 255),
                )
        }
    }
}
