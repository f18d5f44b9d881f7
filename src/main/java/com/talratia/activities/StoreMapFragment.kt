/*
 * Draws and manages store pins on a Google map hosted by this fragment. updateStoreMarker turns a
 * Store and the guest's CheckInState into a MarkerInfo: the icon type comes from resolveIconType
 * and the texts from getTitleText, getStatusText and getWaitText. It reuses the cached marker when
 * that info is unchanged; otherwise createMarker renders a bitmap with renderMarkerBitmap and adds
 * it to the map. State shared across calls is the marker cache keyed by store id, the leader
 * polylines and ground overlays, and the single search marker, and only clearOverlays and
 * clearSearchMarker remove the last two. Rendering needs onCreate to have set density first, and
 * every path that reaches getNciApp needs the fragment attached to an activity.
 */
package com.talratia.activities

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.os.Bundle

import androidx.collection.LongSparseArray
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.ColorUtils
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.GroundOverlay
import com.google.android.gms.maps.model.GroundOverlayOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.talratia.NCIApp
import com.talratia.model.BrandingConfig
import com.talratia.model.BrandingConfig2
import com.talratia.model.CheckInState
import com.talratia.model.DataUtils
import com.talratia.model.MarkerInfo
import com.talratia.model.MarkerInfoPair
import com.talratia.model.OpenHours
import com.talratia.model.Store
import com.talratia.valleymedlabs.R

import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Map work that needs a GoogleMap either receives one as a parameter or waits for it through
 * getMapAsync.
 */
class StoreMapFragment : SupportMapFragment() {
    /**
     * Display density read in onCreate. It stays 0 until then, and renderMarkerBitmap multiplies
     * by it to get pixel sizes, so a render before onCreate asks Bitmap.createBitmap for a
     * zero-sized bitmap, which throws.
     */
    private var density = 0f
    private var searchMarker: Marker? = null
    /**
     * Current marker per store id, together with the MarkerInfo it was drawn from, which
     * needsMarkerUpdate compares against; updateStoreMarker replaces entries and only removeMarker
     * drops them.
     */
    private val markerCache = LongSparseArray<MarkerInfoPair>()
    /**
     * Above this zoom, createMarker adds a small zoom-dependent term to the displacement of offset
     * markers; below minZoom no displacement is drawn at all.
     */
    private var zoomLimit = 15.5
    private var minZoom = 5.0
    /**
     * Leader lines and origin overlays added by createMarker for displaced markers. They
     * accumulate across rebuilds until clearOverlays removes them from the map and empties both
     * lists.
     */
    private var polylines: MutableList<Polyline> = ArrayList()
    private var overlays: MutableList<GroundOverlay?> = ArrayList()

    /**
     * Visual state of a store pin, chosen by resolveIconType and mapped to a branding color by
     * getMarkerColor, whose when expression covers every constant, so a new constant needs a
     * branch there.
     */
    enum class MapIconType {
        CHECK_IN, CHECKED_IN, INVITED_IN, CLOSED, NOT_AVAILABLE, PARTNER, COMING_SOON, DISABLED, DISABLED_CLOSED, BY_APPT, BY_APPT_WALK_IN, CLOSING_SOON, WAIT_LIST_FULL, LUNCH_BREAK, VIEW_DETAILS, WALK_IN_ONLY
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        density = resources.displayMetrics.density
    }

    /**
     * Replaces any previous search pin with one at searchLocation. The icon descriptor is built
     * synchronously from the app-wide branding resolver; only the marker add waits for
     * getMapAsync, and the result is kept in searchMarker so clearSearchMarker can remove it
     * later.
     */
    fun showSearchMarker(searchLocation: LatLng) {
        clearSearchMarker()
        val brand = getNciApp().getConfigFor(null).resolver
        val bitmapDescriptor = if (brand != null) brand.getSearchMarker(density) else null
        getMapAsync { map: GoogleMap ->
            val options = MarkerOptions()
            options.position(searchLocation)
            options.icon(bitmapDescriptor)
            searchMarker = map.addMarker(options)
        }
    }

    /**
     * Returns the marker for a store, rebuilding it only when needed. Example: a second call with
     * an unchanged MarkerInfo and no offset direction returns the cached marker as it is, without
     * resetting its snippet; a changed info removes the old marker from the map, creates a new one
     * and stores it under the same id.
     */
    fun updateStoreMarker(map: GoogleMap, store: Store, guest: CheckInState, context: Context): Marker {
        // The cache is keyed by store.id as a Long. getMarker and removeMarker expect
        // that same key.
        val existingPair = markerCache.get(store.id.toLong())
        val info = buildMarkerInfo(store, guest)
        if (existingPair != null && !needsMarkerUpdate(existingPair, info)) {
            return existingPair.marker
        }
        if (existingPair != null) {
            existingPair.marker.remove()
        }
        val pair = createMarker(store, map, info, context)
        // LongSparseArray.append falls back to put when the key is not larger than the last key,
        // so an existing entry for this store is overwritten rather than duplicated.
        markerCache.append(store.id.toLong(), pair)
        val marker = pair.marker
        // Only freshly created markers get a snippet here; the early return above leaves a reused
        // marker's old snippet in place.
        pair.marker.setSnippet(getMarkerSnippet(info, store, guest))
        return marker

    }

    /**
     * Looks up by the same Long store id that updateStoreMarker uses; null when the store has no
     * cached marker.
     */
    fun getMarker(storeId: Long): Marker? {
        val pair = markerCache.get(storeId)
        return pair?.marker
    }

    /**
     * Any positive offset direction forces a rebuild, since createMarker computes the displaced
     * position from the current camera zoom and not only from the info. Otherwise a missing pair,
     * or an info that differs by MarkerInfo's equals, triggers one.
     */
    private fun needsMarkerUpdate(existingPair: MarkerInfoPair?, info: MarkerInfo): Boolean {
        if (info.mapIconOffsetDirection > 0) {
            return true
        } else if (existingPair == null) {
            return true
        }
        return info != existingPair.info
    }

    /**
     * Takes every leader line and origin overlay off the map and empties both lists, skipping null
     * overlay entries; markers themselves stay on the map.
     */
    fun clearOverlays() {
        for (p in polylines) {
            p.remove()
        }
        polylines.clear()
        for (overlay in overlays) {
            if (overlay != null) {
                overlay.remove()
            } else {
                continue
            }
        }
        overlays.clear()
    }

    /**
     * Drops the store's cache entry, takes its marker off the map and returns that marker; returns
     * null and changes nothing when the id is not cached. Any leader line or overlay for it is
     * left for clearOverlays.
     */
    fun removeMarker(storeId: Long): Marker? {
        val pair = markerCache.get(storeId)
        if (pair != null) {
            markerCache.remove(storeId)
            val marker = pair.marker
            marker.remove()
            return marker
        }
        return null
    }

    /**
     * Renders the pin bitmap and adds it as a marker. With a positive offset direction and a
     * camera at or above minZoom, the pin moves north by offset, and west by scale for direction 1
     * or east by scale for any other positive value. A grey line then joins it to the true
     * location and a ground overlay marks that spot; otherwise the pin sits at info.location.
     */
    private fun createMarker(store: Store, map: GoogleMap, info: MarkerInfo, context: Context): MarkerInfoPair {
        val type = info.mapIconType
        val icon = renderMarkerBitmap(store, info.branding, type, info, context)
        var position = info.location
        val currentZoom = map.cameraPosition.zoom.toDouble()
        val belowMinZoom = currentZoom < minZoom
        if (info.mapIconOffsetDirection > 0 && !belowMinZoom) {
            // Example: with maxZoomLevel 21 and zoom 15, scale is about 0.00244 degrees and offset
            // about 0.00049. Since 15 is neither above zoomLimit nor below 10.5, both stay as they
            // are.
            var scale = computeZoomScale(map)
            var offset = scale / 5.0
            // computeZoomScale falls to 0 as zoom nears maxZoomLevel, so past zoomLimit a small
            // term grows with the distance beyond it, damped above 18, 19 and 20. Example: zoom 19
            // gives 3.5 * 1.0E-4, divided by 3 for being above 18, about 1.17E-4; 19 is not above
            // 19, so there is no further division.
            if (currentZoom > zoomLimit) {
                var factor = Math.abs(currentZoom - zoomLimit) * 1.0E-4
                if (currentZoom > 18.0) {
                    factor /= 3.0
                }
                if (currentZoom > 19.0) {
                    factor /= 3.0
                }
                if (currentZoom > 20.0) {
                    factor /= 2.0
                }
                scale += factor
                offset += factor / 5.0
            } else if (currentZoom < 10.5) {
                scale *= 1.2
                offset *= 1.2
            }
            val offsetLat = info.location.latitude + offset
            val offsetLng = info.location.longitude + if (info.mapIconOffsetDirection == 1) scale * -1 else scale
            val originLng = info.location.longitude
            position = LatLng(offsetLat, offsetLng)
            // Subtracting offset again gives back the store's latitude, so the line and the
            // overlay anchor at the true location.
            val originLat = offsetLat - offset
            run {
                val opts = PolylineOptions()
                opts.add(
                    LatLng(offsetLat, offsetLng),
                    LatLng(originLat, originLng)
                )
                opts.width(10.0f)
                opts.color(ColorUtils.setAlphaComponent(Color.GRAY, 235))
                val line = map.addPolyline(opts)
                polylines.add(line)
            }
            run {
                val opts = GroundOverlayOptions()
                opts.image(BitmapDescriptorFactory.fromResource(R.drawable.pinoriginaccessory))
                opts.anchor(0.5f, 0.5f)
                // Overlay size is in meters. With offset 0.00049 the overlay is about 32 m wide
                // and 21 m tall, so it scales with the displacement distance.
                val radius = (offset * 65000.0).toFloat()
                opts.position(LatLng(originLat, originLng), radius, 0.66f * radius)
                opts.zIndex(1.0f)
                val go = map.addGroundOverlay(opts)
                overlays.add(go)
            }

        }
        val opts = MarkerOptions()
        opts.position(position)
        opts.icon(BitmapDescriptorFactory.fromBitmap(icon))

        // The pair keeps the info so that needsMarkerUpdate can compare against it on the next
        // call.
        return MarkerInfoPair(map.addMarker(opts), info)
    }

    // Distance a marker is pushed away from its origin; shrinks as the map zooms in
    private fun computeZoomScale(map: GoogleMap): Double {
        // Example: maxZoom 21 and zoom 15 give 6^2.5 / 15^4 * 1.4 = 88.2 / 50625 * 1.4, about
        // 0.00244; a zoom equal to maxZoomLevel gives 0.
        val zoom = map.cameraPosition.zoom.toDouble()
        val maxZoom = map.maxZoomLevel.toDouble()
        return (maxZoom - zoom).pow(2.5) / zoom.pow(4.0) * 1.4
    }

    /**
     * Builds a standalone sample icon that is returned rather than placed on a map. For walk-in
     * stores the bottomText is a fixed sample chosen by index (0, 1 and 2 give 15, 18 and 5, and
     * anything else gives an empty string); appointment stores get the real text from getWaitText.
     */
    fun renderPreviewIcon(store: Store, guest: CheckInState, isCheckedIn: Boolean, index: Int): Bitmap {
        val type = if (isCheckedIn) MapIconType.CHECKED_IN else MapIconType.CHECK_IN
        val brand = getNciApp().getConfigFor(store).resolver
        val isAppt = store.isAppointmentBased
        val timeText =
            if (isAppt) if (isCheckedIn) getString(R.string.Appt__Time) else getString(R.string.Next__Appt_) else getString(
                R.string.Est__Wait
            )
        val topText = if (isCheckedIn) getString(R.string.Checked_In) else getString(R.string.Check_In)
        val bottomText: String = if (isAppt) {
            getWaitText(store, guest)
        } else {
            if (index == 0) "15"
            else if (index == 1) "18"
            else if (index == 2) "5"
            else ""
        }
        // Arguments are positional, in the same order buildMarkerInfo uses; a store without a
        // location falls back to 0,0.
        val info = MarkerInfo(
            store.location ?: LatLng(0.0, 0.0),
            type,
            isAppt,
            timeText,
            topText,
            brand,
            bottomText,
            0
        )
        return renderMarkerBitmap(store, brand, type, info, getNciApp())

    }

    /**
     * Draws a pin in dp onto a density-scaled ARGB bitmap: a blurred shadow stroke, a colored
     * gradient ring, a white-to-grey disc, a pointer triangle, a colored band, then text whose
     * layout depends on the wait state. Example with density 2: 107 by 122 dp becomes a 214 by 244
     * px bitmap, centerX is 53.5, centerY is 61 - 6.1 = 54.9, and radius is 53.5 - 3 - 8 = 42.5.
     */
    fun renderMarkerBitmap(store: Store, branding: BrandingConfig?, mapIconType: MapIconType, info: MarkerInfo, context: Context): Bitmap {

        val strokeScale = strokeScale()
        val baseWidth = iconWidth()
        val baseHeight = iconHeight()
        val outputWidth = baseWidth * strokeScale
        val outputHeight = baseHeight * strokeScale
        val widthPx = (outputWidth.toInt() * density).roundToInt()
        val heightPx = (outputHeight.toInt() * density).roundToInt()
        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Every later coordinate is in dp, and this scale maps it to pixels.
        canvas.scale(density, density)
        val baseColor = getMarkerColor(branding, mapIconType)
        // Darker shade from BrandingConfig.scaleColor, used at the gradient ends and for the
        // pointer.
        val darkColor = BrandingConfig.scaleColor(baseColor, 0.79f)
        val centerX = outputWidth / 2.0f
        val bottomInset = outputHeight / 20.0f
        val centerY = outputHeight / 2.0f - bottomInset
        // The outer edge of the 6-wide ring stroke lands iconPadding inside the bitmap edge: 42.5
        // + 3 = 45.5 = 53.5 - 8.
        val radius = centerX - 3.0f - iconPadding()

        // Shadow pass: a translucent black stroke with a solid blur and a shadow in the base
        // color, traced along part of the ring's right side and then a line down toward the
        // pointer tip.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 6f
        paint.setShadowLayer(5f, 3f, 3f, baseColor)
        paint.color = ColorUtils.setAlphaComponent(Color.BLACK, 178)
        paint.maskFilter = BlurMaskFilter(5f, BlurMaskFilter.Blur.SOLID)
        val shadowPath = Path()
        val radiusD = radius.toDouble()
        val startAngle = 0.43633232f.toDouble()
        shadowPath.moveTo(
            (radiusD * sin(startAngle)).toFloat() + centerX,
            centerY - (cos(startAngle) * radiusD).toFloat()
        )
        val endAngle = 1.2217305f.toDouble()
        shadowPath.lineTo(
            (sin(endAngle) * radiusD).toFloat() + centerX,
            centerY - (cos(endAngle) * radiusD).toFloat()
        )
        val shadowArc = RectF(
            centerX - radius,
            centerY - radius,
            centerX + radius,
            centerY + radius
        )
        // addArc starts a new contour at -20 degrees, measured clockwise from the positive x axis,
        // and sweeps 70 degrees.
        shadowPath.addArc(shadowArc, -20f, 70f)
        shadowPath.moveTo(
            sin(0.6981317f) * radius + centerX + 3.0f,
            centerY - cos(2.443461f) * radius
        )
        shadowPath.lineTo(centerX - 3.0f, outputHeight - 3.0f - 3.0f - 5.0f)
        canvas.drawPath(shadowPath, paint)

        val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        ringPaint.style = Paint.Style.STROKE
        ringPaint.strokeWidth = 6f
        val gradientBottom = outputHeight - bottomInset
        ringPaint.shader = LinearGradient(
            centerX,
            0f,
            centerX,
            gradientBottom,
            baseColor,
            darkColor,
            Shader.TileMode.CLAMP
        )
        // The ring stroke straddles radius, and the disc drawn next fills up to radius - 3,
        // exactly the stroke's inner edge.
        canvas.drawCircle(centerX, centerY, radius, ringPaint)
        ringPaint.style = Paint.Style.FILL
        ringPaint.strokeWidth = 6f
        ringPaint.shader = LinearGradient(
            centerX,
            0f,
            centerX,
            gradientBottom,
            Color.parseColor("#ffffff"),
            Color.parseColor("#bbbbbb"),
            Shader.TileMode.CLAMP
        )
        canvas.drawCircle(centerX, centerY, radius - 3.0f, ringPaint)
        val cx = centerX.toDouble()
        // 0.017453292 converts degrees to radians. With the sizes above, the triangle runs from
        // about (26.2, 87.5) to the dip at (53.5, 115.25) and on to (80.8, 87.5); both upper
        // corners share startY, and endX mirrors startX about centerX.
        val leftAngle = (140 * 0.017453292f).toDouble()
        val startX = (cx - sin(leftAngle) * radiusD).toFloat()
        val startY = (centerY - cos(leftAngle) * radiusD).toFloat()
        val endX = (cx + radiusD * sin((40 * 0.017453292f).toDouble())).toFloat()
        // With height 122 the dip sits at 122 - 3 - 3.75 = 115.25.
        val dipY = (outputHeight - 6.0f / 2.0 - 3.75f).toFloat()
        val circlePath = Path()
        circlePath.moveTo(startX, startY)
        circlePath.lineTo(centerX, dipY)
        circlePath.lineTo(endX, startY)
        circlePath.close()
        val pointerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        pointerPaint.style = Paint.Style.FILL_AND_STROKE
        pointerPaint.color = darkColor
        pointerPaint.strokeJoin = Paint.Join.ROUND
        // The 9-wide round-joined stroke drawn over the fill rounds the triangle's corners and
        // widens it past its path.
        pointerPaint.strokeWidth = 9f
        canvas.drawPath(circlePath, pointerPaint)
        // Colored band: with height 122 it runs from y 76.86 to 0.21 * 122 - 2.2 + 76.86 = 100.28,
        // and from x 4.5 to outputWidth - 4.5.
        val rectTop = 0.63f * outputHeight
        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        strokePaint.style = Paint.Style.STROKE
        strokePaint.color = Color.parseColor("#dddddd")
        strokePaint.strokeWidth = 1.0f
        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        fillPaint.style = Paint.Style.FILL
        val rectBottom = 0.21f * outputHeight - 2.2f + rectTop
        fillPaint.shader = LinearGradient(
            centerX,
            rectTop + 0.5f,
            centerX,
            rectBottom - 0.5f,
            baseColor,
            darkColor,
            Shader.TileMode.MIRROR
        )
        val rectF = RectF(
            4.5f,
            rectTop,
            outputWidth - 4.0f - 0.5f,
            rectBottom
        )
        // The layer and the clip confine both round-rect passes to rectF, and restoreToCount in
        // finally keeps the canvas save stack balanced even if drawing throws.
        val save = canvas.saveLayerAlpha(rectF, 255, Canvas.ALL_SAVE_FLAG)
        try {
            canvas.clipRect(rectF)
            canvas.drawRoundRect(rectF, 2.0f, 2.0f, fillPaint)
            canvas.drawRoundRect(rectF, 2.0f, 2.0f, strokePaint)
        } finally {
            canvas.restoreToCount(save)
        }
        val textColor = Color.parseColor("#494949")
        val baseSize = strokeScale() * iconHeight()
        // Picks one of three text layouts. If currentWait is -1 or above and the info is not
        // appointment-based, it is the wait layout; if currentWait is -1 or above and the info is
        // appointment-based, it is the appointment layout; if currentWait is below -1, it is the
        // wrapped label layout.
        val hasWaitTime = store.currentWait >= -1
        val isApptWaitTime = hasWaitTime && info.isAppointmentBased
        val isTimeWaitText = !isApptWaitTime && hasWaitTime
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        textPaint.color = textColor
        textPaint.textAlign = Paint.Align.CENTER
        val boldFont = ResourcesCompat.getFont(context, R.font.customfontbold)
        val regFont = ResourcesCompat.getFont(context, R.font.customfontnormal)

        if (isTimeWaitText) {
            if (mapIconType == MapIconType.CHECKED_IN) {
                // Each drawFittedText rect has equal top and bottom, so top is the baseline and
                // only the width counts. With center alignment, rect.left (centerX here) is the
                // text's center, and the width only caps how far the text gets squeezed.
                val textMy = resources.getString(R.string.Map_My).uppercase(Locale.getDefault())
                val myTop = baseSize * 0.22f
                val myRight = centerX + centerX / 2.0f - 2.0f
                textPaint.textSize = 10.0f
                textPaint.typeface = boldFont
                drawFittedText(canvas, textMy, RectF(centerX, myTop, myRight, myTop), textPaint)
            }
            val waitLabel = resources.getString(R.string.Est__Wait).uppercase(Locale.getDefault())
            val waitTop = baseSize * (if (mapIconType == MapIconType.CHECKED_IN) 0.29f else 0.27f)
            textPaint.textSize = 10.0f
            textPaint.typeface = boldFont
            val waitRight = centerX + centerX
            drawFittedText(
                canvas,
                waitLabel,
                RectF(centerX, waitTop, waitRight - 2.0f, waitTop),
                textPaint
            )
            val timeLabel = info.timeText
            val timeTop = baseSize * 0.49f
            textPaint.textSize = 30f
            textPaint.typeface = regFont
            drawFittedText(
                canvas,
                timeLabel,
                RectF(centerX - 1.5f, timeTop, waitRight, timeTop),
                textPaint
            )
            val minutesLabel = resources.getString(R.string.Min).uppercase(Locale.getDefault())
            val minTop = baseSize * 0.6f
            textPaint.textSize = 10.0f
            textPaint.typeface = boldFont
            val minutesRect = RectF(
                centerX,
                minTop,
                waitRight,
                minTop
            )
            // A wait of exactly -1 still uses this layout, but without the minutes unit.
            if (store.currentWait >= 0) {
                drawFittedText(canvas, minutesLabel, minutesRect, textPaint)
            }
        } else if (!isApptWaitTime) {
            // Label layout: up to 3 lines wrapped into line slots 1/8 of the height tall, starting
            // at 0.33 of the icon height.
            val label = info.topText?.uppercase(Locale.getDefault()) ?: ""
            val rectTop2 = baseSize * 0.33f
            textPaint.typeface = boldFont
            textPaint.textSize = 11.0f
            drawWrappedText(
                canvas,
                label,
                RectF(centerX, rectTop2, (centerX + centerX) * 1.08f, outputHeight / 8.0f + rectTop2),
                3,
                textPaint
            )
        } else {
            if (mapIconType == MapIconType.CHECKED_IN) {
                val checkedInLabel = resources.getString(R.string.Map_My).uppercase(Locale.getDefault())
                val checkedInTop = baseSize * 0.26f
                val checkedInRight = centerX + centerX - 2.0f
                textPaint.textSize = 10.0f
                textPaint.typeface = boldFont
                drawFittedText(
                    canvas,
                    checkedInLabel,
                    RectF(centerX, checkedInTop, checkedInRight, checkedInTop),
                    textPaint
                )
            }

            // Appointment layout: the heading reads the appointment time for a checked-in pin and
            // the next appointment otherwise, above info.timeText in size 17.
            val apptTimeLabel = if (mapIconType == MapIconType.CHECKED_IN) {
                resources.getString(R.string.Appt__Time)
            } else {
                resources.getString(R.string.Next__Appt_)
            }.uppercase(Locale.getDefault())
            val apptTop = baseSize * (if (mapIconType == MapIconType.CHECKED_IN) 0.34f else 0.32f)
            textPaint.typeface = boldFont
            textPaint.textSize = 10.0f
            val apptRight = centerX + centerX
            drawFittedText(
                canvas,
                apptTimeLabel,
                RectF(centerX, apptTop, 8.0f + apptRight, apptTop),
                textPaint
            )
            val apptValue = info.timeText
            val apptValueTop = baseSize * 0.5f
            textPaint.typeface = regFont
            textPaint.textSize = 17.0f
            val apptValueRect = RectF(
                centerX,
                apptValueTop,
                apptRight * 1.5f,
                apptValueTop
            )
            drawFittedText(canvas, apptValue, apptValueRect, textPaint)
        }
        // Bottom line in white at 0.77 of the height, 93.94 dp for height 122, which falls inside
        // the colored band (76.86 to 100.28).
        val bottomTop = baseSize * 0.77f
        val bottomPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        bottomPaint.color = Color.WHITE
        bottomPaint.typeface = regFont
        bottomPaint.textSize = 16.0f
        bottomPaint.textAlign = Paint.Align.CENTER
        var bottomText = info.bottomText ?: ""
        // Shorten long titles at the last word boundary within the first 15 characters
        if (bottomText.length > 16) {
            // Example: "North - Southside Clinic" has 24 characters. Its first 15 are "North -
            // Southsi"; trimming back to the space gives "North -", and removing the trailing
            // hyphen leaves "North". A text of exactly 16 characters is kept whole.
            var shortText = bottomText.substring(0, 15)
            while (shortText.isNotEmpty() && shortText[shortText.length - 1] != ' ') {
                shortText = shortText.substring(0, shortText.length - 1)
            }
            // When the first 15 characters hold no space, the raw 15-character cut is kept.
            if (shortText.isEmpty()) {
                shortText = bottomText.substring(0, 15)
            }
            val trimmed = shortText.trim { it <= ' ' }
            bottomText = trimmed
            if (trimmed.endsWith("-")) {
                val stripped = trimmed.substring(0, trimmed.length - 1)
                bottomText = stripped.trim { it <= ' ' }
            }
        }
        drawFittedText(
            canvas,
            bottomText,
            RectF(centerX, bottomTop, (centerX + centerX) * 1.35f, bottomTop),
            bottomPaint
        )

        return bitmap
    }

    /**
     * Null branding and a null color for the type both fall back to Color.BLUE. INVITED_IN shares
     * the checked-in color, and both disabled types share disabledColor.
     */
    private fun getMarkerColor(branding: BrandingConfig?, mapIconType: MapIconType): Int {
        if (branding == null) {
            return Color.BLUE
        }
        val color: Int? = when (mapIconType) {
            MapIconType.CHECK_IN -> branding.checkInColor
            MapIconType.CHECKED_IN -> branding.checkedInColor
            MapIconType.INVITED_IN -> branding.checkedInColor
            MapIconType.CLOSED -> branding.closedColor
            MapIconType.PARTNER -> branding.partnerColor
            MapIconType.DISABLED, MapIconType.DISABLED_CLOSED -> branding.disabledColor
            MapIconType.COMING_SOON -> branding.comingSoonColor
            MapIconType.BY_APPT -> branding.byApptColor
            MapIconType.LUNCH_BREAK -> branding.lunchBreakColor
            MapIconType.CLOSING_SOON -> branding.closingSoonColor
            MapIconType.VIEW_DETAILS -> branding.viewDetailsColor
            MapIconType.WAIT_LIST_FULL -> branding.waitListFullColor
            MapIconType.BY_APPT_WALK_IN -> branding.byApptWalkInColor
            MapIconType.WALK_IN_ONLY -> branding.walkInOnlyColor
            MapIconType.NOT_AVAILABLE -> branding.notAvailableColor
        }
        if (color == null) {
            return Color.BLUE
        }
        return color
    }

    /**
     * Order matters. The guest's own store wins first (invited before checked in), then check-in
     * disabled splits into DISABLED or DISABLED_CLOSED, then codes -2 and -5 give CLOSED. The
     * remaining codes are tested in the listed order, so a store whose currentWait and stateFlag
     * match two codes gets the earlier one. Example: currentWait 12, stateFlag 0, walk-in,
     * check-in enabled falls past every code and returns CHECK_IN.
     */
    private fun resolveIconType(store: Store, guest: CheckInState): MapIconType {
        if (guest.isInvited && guest.matchesStoreId(store.id)) {
            return MapIconType.INVITED_IN
        } else if (guest.matchesStoreId(store.id)) {
            return MapIconType.CHECKED_IN
        }
        if (!store.isCheckInDisabled) {
            if (!matchesStatus(store, -2) && !matchesStatus(store, -5)) {
                // An appointment store without a date skips every code below and ends as
                // NOT_AVAILABLE.
                if (!store.isAppointmentBased || store.date != null) {
                    if (matchesStatus(store, -3)) {
                        return MapIconType.VIEW_DETAILS
                    } else if (matchesStatus(store, -12)) {
                        return MapIconType.PARTNER
                    } else if (matchesStatus(store, -13)) {
                        return MapIconType.WALK_IN_ONLY
                    } else if (matchesStatus(store, -4)) {
                        return MapIconType.COMING_SOON
                    } else if (matchesStatus(store, -11)) {
                        return MapIconType.BY_APPT
                    } else if (matchesStatus(store, -14)) {
                        return MapIconType.BY_APPT_WALK_IN
                    } else if (matchesStatus(store, -7) || matchesStatus(store, -9)) {
                        return MapIconType.WAIT_LIST_FULL
                    } else if (matchesStatus(store, -6)) {
                        return MapIconType.CLOSING_SOON
                    } else if (matchesStatus(store, -8)) {
                        return MapIconType.LUNCH_BREAK
                    }
                    // CHECK_IN needs a non-negative wait and a zero stateFlag. Anything else
                    // here is NOT_AVAILABLE.
                    if (store.isAppointmentBased || store.currentWait >= 0) {
                        if (store.currentWait < 0 || store.stateFlag != 0) {
                            return MapIconType.NOT_AVAILABLE
                        }
                        return MapIconType.CHECK_IN
                    }
                }
                return MapIconType.NOT_AVAILABLE
            }
            return MapIconType.CLOSED
        } else if (store.currentWait >= 0 && store.stateFlag == 0) {
            return MapIconType.DISABLED
        } else {
            return MapIconType.DISABLED_CLOSED
        }
    }

    /**
     * Gathers everything a pin depends on into one MarkerInfo, whose equality drives
     * needsMarkerUpdate. Arguments are positional: title fourth, status fifth, wait text seventh,
     * store.offset last. The status text can come from getOpeningHoursText, which reads the clock,
     * so an unchanged store can still yield a different info later. For currentWait below -1 the
     * wait text is left empty.
     */
    fun buildMarkerInfo(store: Store, guest: CheckInState): MarkerInfo {
        val location = store.location ?: LatLng(0.0, 0.0)
        var iconType = resolveIconType(store, guest)
        var isAppointmentWaitTime : Boolean = store.isAppointmentBased
        val timeText = getTitleText(store, guest)
        val bottomText = getStatusText(store, guest)
        var resolver : BrandingConfig? = getNciApp().getConfigFor(store).resolver

        val waitDuration = if (store.currentWait >= -1) {
            getWaitText(store, guest)
        } else {
            ""
        }

        return MarkerInfo(
            location, iconType,
            isAppointmentWaitTime,
            timeText, bottomText, resolver, waitDuration
            , store.offset
        )

    }

    /**
     * Snippet text is "name, address - " followed by the wait or the status. When the guest is
     * checked in at this store, the guest's position replaces the store wait and "Checked in, " is
     * added. Example: a wait of 1 gives "Estimated wait 1 minute", and a wait of -1 gives
     * "Estimated wait unavailable".
     */
    fun getMarkerSnippet(info: MarkerInfo?, store: Store, guest: CheckInState): String {
        var prefix = store.name + ", " + store.fullAddress + " - "
        val statusText = getStatusText(store, guest)
        return if (store.currentWait >= -1) {
            var wait = store.currentWait
            if (guest.matchesStoreId(store.id)) {
                wait = guest.position
                prefix += "Checked in, "
            }
            val unit = if (wait == 1) "minute" else "minutes"
            prefix + "Estimated wait " + (if (wait >= 0) "$wait $unit" else "unavailable")
        } else {
            prefix + statusText
        }
    }

    /**
     * This returns "Opens at" only when now is before today's open time and today is not flagged
     * closed all day. Otherwise it looks at later days and reports Closed if the search wraps back
     * to today.
     */
    fun getOpeningHoursText(store: Store): String {
        // Calendars use the device time zone with US locale rules, and the day index comes from
        // OpenHours.dayMapper.
        val now = GregorianCalendar(Locale.US)
        val dayIndex = OpenHours.dayMapper.toIsoDay(now[Calendar.DAY_OF_WEEK])
        val hoursForDay = store.getHoursForDay(dayIndex)
        val openDateCal = GregorianCalendar(Locale.US)
        openDateCal.time = hoursForDay.openTime ?: DataUtils.copy(Date())
        if (hoursForDay.hasSameOpenAndCloseTime() || !now.before(openDateCal)) {
            var checkNextDay = dayIndex % 7
            // Steps forward through day indexes, wrapping with % 7, until a day whose open and
            // close times differ or the start day is reached again.
            while (++checkNextDay != dayIndex && store.getHoursForDay(checkNextDay).hasSameOpenAndCloseTime()) {
                checkNextDay %= 7
            }
            // Getting back to dayIndex while that day still has no open window means no open day
            // was found, so the text is Closed.
            return if (checkNextDay == dayIndex && store.getHoursForDay(checkNextDay).hasSameOpenAndCloseTime()) {
                getString(R.string.Closed)
            } else {
                val dayName = formatDayName(dayIndex, checkNextDay)
                store.getHoursForDay(checkNextDay)
                getString(R.string.Open_on) + " " + dayName + "."
            }
        }
        val formattedShortTime = hoursForDay.formatShortTime(hoursForDay.openTime)
        return getString(R.string.Opens_at) + " " + formattedShortTime
    }

    /**
     * Sets the calendar's day of week from the index through dayMapper; this moves the date within
     * the current week, but only the day name is formatted.
     */
    private fun formatDayName(dayOfWeek: Int, openOnNextDay: Int): String {
        val cal = GregorianCalendar(Locale.US)
        cal[Calendar.DAY_OF_WEEK] = OpenHours.dayMapper.toCalendarDay(openOnNextDay)

        // "%ta" in the US locale gives a short day name such as "Mon".
        return String.format(Locale.US, "%ta", cal)
    }

    /**
     * Invited guests at this store see the ready message; everyone else sees the store name, or an
     * empty string when it has none.
     */
    fun getTitleText(store: Store, guest: CheckInState): String {
        return if (guest.isInvited && guest.matchesStoreId(store.id)) {
            getString(R.string.Map_Were_Ready_For_You)
        } else {
            store.name ?: ""
        }
    }

    /**
     * First match wins: the invited guest, then the guest's own store (Checked In), then codes
     * that apply whatever the check-in timing. The remaining codes are only consulted when any of
     * the three before-open flags is false; when all three are true, the opening hours text is
     * shown instead.
     */
    fun getStatusText(store: Store, guest: CheckInState): String {
        var bottomText = ""

        if (guest.isInvited && guest.matchesStoreId(store.id)) {
            bottomText = getString(R.string.Come_On_In)
        } else if (!guest.matchesStoreId(store.id)) {
            if (matchesStatus(store, -2)) {
                bottomText = getOpeningHoursText(store)
            } else if (matchesStatus(store, -5)) {
                bottomText = getString(R.string.Closed)
            } else if (matchesStatus(store, -3)) {
                bottomText = getString(R.string.View_Details)
            } else if (matchesStatus(store, -4)) {
                bottomText = getString(R.string.Coming_Soon)
            } else if (matchesStatus(store, -8)) {
                bottomText = getString(R.string.Lunch_Break)
            } else if (matchesStatus(store, -11)) {
                bottomText = getString(R.string.ByApptOnlyIconText)
            } else if (matchesStatus(store, -12)) {
                bottomText = getString(R.string.PartnerIconText)
            } else if (matchesStatus(store, -13)) {
                bottomText = getString(R.string.Walk_In_Only)
            } else if (matchesStatus(store, -14)) {
                bottomText = getString(R.string.ByApptOrWalkInIconText)
            } else if (!store.isCheckInBeforeOpenAllowed || !store.isBeforeOpenSameDay || !store.isCheckInAllowedNow) {
                if (matchesStatus(store, -6)) {
                    bottomText = DataUtils.firstNonNull(
                        getStoreStyles().closingSoonText,
                        getString(R.string.Closing_Soon)
                    )!!
                } else if (matchesStatus(store, -7) || matchesStatus(store, -9)) {
                    bottomText = DataUtils.firstNonNull(
                        getStoreStyles().waitExceedsClosingText,
                        getString(R.string.Wait_List_Full)
                    )!!
                } else if (matchesStatus(store, -1)) {
                    bottomText = getString(R.string.Not_Available)
                } else if (store.isCheckInDisabled) {
                    bottomText = store.name ?: ""
                } else if (store.isAppointmentBased && store.date != null) {
                    // A store-supplied mapIconText replaces the default Check In label.
                    bottomText = if (store.mapIconText == null) {
                        getString(R.string.Check_In)
                    } else {
                        store.mapIconText!!
                    }
                } else if (!store.isAppointmentBased && store.currentWait >= 0) {
                    bottomText = if (store.mapIconText == null) {
                        getString(R.string.Check_In)
                    } else {
                        store.mapIconText!!
                    }
                } else {
                    bottomText = getString(R.string.Not_Available)
                }

            } else {
                bottomText = getOpeningHoursText(store)
            }
        } else {
            bottomText = getString(R.string.Checked_In)
        }

        return bottomText
    }

    /**
     * Picks the wait line in this order: the guest's own appointment timestamp, the store's next
     * appointment date, the guest's queue position at a walk-in store, and otherwise the store's
     * waitText. Example: a guest at a walk-in store with position 4 gets "4", while position -1
     * gives the N_A string.
     */
    private fun getWaitText(store: Store?, guest: CheckInState): String {

        if (store == null) {
            return getString(R.string.N_A)
        }
        var date: Date?
        var position = 0
        if (guest.matchesStoreId(store.id) && store.isAppointmentBased && guest.timestamp != null
        ) {
            if (guest.timestamp == null) {
                return getString(R.string.N_A)
            }
            date = guest.timestamp
        } else if (store.isAppointmentBased && store.date != null) {
            date = store.date
        } else if (guest.matchesStoreId(store.id) && !store.isAppointmentBased) {
            position = guest.position
            if (position >= 0) {
                return position.toString()
            } else {
                return getString(R.string.N_A)
            }
        } else return store.waitText
        return DataUtils.formatTime(date)!!
    }

    /**
     * App-wide styles rather than per-store ones: getConfigFor is called with null.
     */
    fun getStoreStyles(): BrandingConfig2 {
        return getNciApp().getConfigFor(null)
    }

    /**
     * Does nothing when there is no search pin; otherwise removes it and forgets it, so a second
     * call does nothing.
     */
    fun clearSearchMarker() {
        if (searchMarker != null) {
            searchMarker!!.remove()
            searchMarker = null
        }
    }

    /**
     * requireActivity throws IllegalStateException when the fragment is not attached, so every
     * method that reaches this needs an attached fragment.
     */
    fun getNciApp(): NCIApp {
        return requireActivity().application as NCIApp
    }

    /**
     * Squeezes the text horizontally when it is wider than rect, then restores the paint's scale
     * even if drawing throws, since the same Paint is reused for later texts. Example: text
     * measuring 120 in a 60-wide rect draws at half the horizontal scale, and narrower text draws
     * unscaled. The text is drawn at (rect.left, rect.top), so rect.top is the baseline.
     */
    private fun drawFittedText(
        canvas: Canvas,
        text: String?,
        rect: RectF,
        paint: Paint
    ) {
        val originalScale = paint.textScaleX
        val neededScale = rect.width() / paint.measureText(text)
        if (neededScale < 1.0f) {
            paint.textScaleX = originalScale * neededScale
        }
        try {
            canvas.drawText(text ?: "", rect.left, rect.top, paint)
        } finally {
            paint.textScaleX = originalScale
        }
    }

    /**
     * Explicit newlines win: the text is split on them with no width check. Otherwise
     * splitTextToWidth packs the words into at most maxLines lines.
     */
    private fun drawWrappedText(
        canvas: Canvas,
        text: String,
        rect: RectF,
        maxLines: Int,
        paint: Paint
    ) {
        val lines: Array<String> =
            if (text.contains("\n")) text.split("\n").toTypedArray() else splitTextToWidth(
                text,
                rect.width(),
                maxLines,
                paint,
                true
            )
        drawTextLines(canvas, lines, rect, maxLines, paint)
    }

    /**
     * Lines are drawn one rect height apart from rect.top, and a block of fewer than maxLines
     * lines is pushed down to center it. Example: one line in a 3-line block with height 15.25
     * moves down by 2 * 15.25 / 2 = 15.25. When there are more lines than maxLines, all are drawn
     * with no offset.
     */
    private fun drawTextLines(
        canvas: Canvas,
        lines: Array<String>,
        rect: RectF,
        maxLines: Int,
        paint: Paint
    ) {
        val height: Float = rect.height()
        var y = rect.top
        if (lines.size < maxLines) {
            y += ((maxLines - lines.size) * height) / 2.0f
        }
        for (line in lines) {
            drawFittedText(
                canvas, line, RectF(
                    rect.left, y, rect.right,
                    y + height
                ), paint
            )
            y += height
        }
    }

    /**
     * Joins parts from startIndex up to but not including endIndex. parts[startIndex] is always
     * read, so startIndex must be a valid index.
     */
    private fun joinWords(parts: Array<String>, startIndex: Int, endIndex: Int, delimiter: String): String {
        val sb = StringBuilder(30)
        sb.append(parts[startIndex])
        for (i in (startIndex + 1) until endIndex) {
            sb.append(delimiter).append(parts[i])
        }
        return sb.toString()
    }

    // Splits text into at most maxLines lines fitting maxWidth; retries once with a 10% wider limit
    private fun splitTextToWidth(
        text: String,
        maxWidth: Float,
        maxLines: Int,
        paint: Paint,
        allowShrink: Boolean
    ): Array<String> {
        // Text with no spaces is split on hyphens instead. Every piece but the last gets its
        // hyphen back, so the pieces are then joined and measured with no delimiter.
        var delim = " "
        if (!text.contains(delim)) {
            delim = "-"
        }

        val result: Array<String>
        var words = text.split(delim).toTypedArray()

        // A single piece, meaning text with no space and no hyphen, is returned whole however wide
        // it is.
        if (words.size == 1) {
            result = words
        } else {
            if (words.size >= 2 && "-" == delim) {
                val lastWord = words[words.size - 1]
                val header: MutableList<String> = ArrayList(words.dropLast(1))

                // Example: "Check-In-Now" becomes "Check-", "In-" and "Now", joined later with an
                // empty delimiter.
                words = header.map { it + "-" }.plus(lastWord).toTypedArray()
                delim = ""
            }

            val spaceWidth = paint.measureText(delim)
            val lines: MutableList<String> = ArrayList()
            var i = 0
            var lastSplit = 0
            // Greedy packing: lineWidth starts at -spaceWidth so the first word on a line pays no
            // leading delimiter, and words are added while the running width stays within
            // maxWidth.
            while (i < words.size && lines.size < maxLines) {
                var lineWidth = -spaceWidth
                var word = words[i]
                do {
                    val wordWidth = paint.measureText(word)
                    if (lineWidth + spaceWidth + wordWidth <= maxWidth) {
                        lineWidth += wordWidth + spaceWidth
                        ++i
                        if (i >= words.size) {
                            break
                        }
                        word = words[i]
                        continue
                    }
                    break
                } while (true)
                // If not even one word fit, that word becomes a line of its own, whatever its
                // width, and the scan moves past it.
                if (lastSplit < i) {
                    lines.add(joinWords(words, lastSplit, i, delim))
                    lastSplit = i
                } else {
                    lastSplit = i + 1
                    word = words[i]
                    fitText(word, maxWidth, paint)
                    lines.add(word)
                    i = lastSplit
                }
            }
            // Words left over once maxLines lines are filled trigger one retry with 10 percent
            // more width, for example 100 becoming 110. That retry passes false, so its result is
            // returned even if it still drops words.
            result = if (allowShrink && i < words.size) {
                splitTextToWidth(
                    text, maxWidth * 1.1f, maxLines, paint,
                    false
                )
            } else lines.toTypedArray()
        }
        return result
    }

    private fun fitText(
        word: String,
        maxWidth: Float,
        paint: Paint
    ): String {
        return word
    }

    /**
     * Fixed icon geometry in dp plus the shared status-code test. With strokeScale at 1, the
     * output size equals the base 107 by 122.
     */
    companion object IconMetrics {
        /**
         * A code matches when it appears in either currentWait or stateFlag.
         */
        private fun matchesStatus(store: Store, status: Int): Boolean {
            return store.currentWait == status || store.stateFlag == status
        }

        private fun iconHeight(): Float {
            return 122.0f
        }

        private fun iconWidth(): Float {
            return 107.0f
        }

        private fun iconPadding(): Float {
            return 8.0f
        }

        private fun strokeScale(): Float {
            return 1.0f
        }
    }
}
