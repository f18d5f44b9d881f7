/*
 * Base screen that themes itself from the current store's branding. onCreate records the store
 * from the application, and brandingStore looks up that store's config again on every access.
 * onResume then colors and relabels the back and next title buttons, and outlines the next
 * button's shapes in the accent color. setContentView fills the title and the back label right
 * after inflating the layout, because the views exist only once the layout is inflated.
 */
package com.talratia.activities

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.DrawableContainer
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import com.talratia.NCIApp
import com.talratia.model.BrandingConfig2
import com.talratia.model.DataUtils
import com.talratia.model.Store
import com.talratia.valleymedlabs.R
import com.mellania.android.shared.activities.BaseActivity

abstract class BrandedActivity : BaseActivity() {
    val app: NCIApp
        get() = application as NCIApp

    /**
     * Recomputed on every read from brandingId, so a read before onCreate looks up the config with
     * a null store.
     */
    open val brandingStore: BrandingConfig2
        get() = app.getConfigFor(brandingId)

    /**
     * Set only in onCreate: the current store, or null before one is chosen.
     */
    protected var brandingId: Store? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        brandingId = app.store
    }

    open fun onPoweredByClick(v: View) {
        val intent = Intent(this, LicensePreview::class.java)
        startActivity(intent)
    }

    /**
     * Runs after onCreate, so brandingId is already set. Blue is used when no accent color
     * resolves. Both labels are resolved again from their current text on every resume.
     */
    override fun onResume() {
        super.onResume()
        val brandingConfig = brandingStore.resolver
        val color = brandingConfig?.accentColor ?: Color.BLUE
        val state = DataUtils.toColorStateList(color)
        titleBackButton.setTextColor(state)
        titleBackButton.text = brandingStore.resolveString(titleBackButton.text.toString())
        titleNextButton.setTextColor(state)
        titleNextButton.text = brandingStore.resolveString(titleNextButton.text.toString())

        // One density-independent pixel converted to pixels, then truncated: at density 2.625 this
        // gives 2.625 and a stroke width of 2.
        val scale = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            1f,
            resources.displayMetrics
        )
        val strokeWidth = scale.toInt()

        // Outline every shape of the button's state list in the accent color
        val drawable = titleNextButton.background as StateListDrawable
        // The next button's background must be a StateListDrawable, or the cast throws. Only
        // GradientDrawable children get the stroke; children of other kinds are left unchanged.
        drawable.constantState?.let { state ->
            if (state is DrawableContainer.DrawableContainerState) {
                state.children?.forEach { child ->
                    (child as? GradientDrawable)?.setStroke(strokeWidth, color)
                }
            }
        }
    }
    
    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        titleTextView.text = title

        // The launching intent may carry its own back label under this extra; otherwise the Back
        // string resource is used.
        titleBackButton.text = getExtraOrDefault("BackButtonTextKey", getString(R.string.Back))
    }

    /** The "powered by" bar at the foot of the branded screens. */
    protected val footerBar: View
        get() = findViewById(R.id.footer_bar)

    protected fun setViewTextResource(viewId: Int, stringResId: Int) {
        val textView = findViewById<TextView>(viewId)
        textView.setText(stringResId)
    }

    protected fun setViewText(viewId: Int, text: CharSequence?) {
        val textView = findViewById<TextView>(viewId)
        textView.text = text
    }
}
