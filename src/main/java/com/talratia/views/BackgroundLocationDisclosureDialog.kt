package com.talratia.views

import android.app.Dialog
import android.content.Context
import android.widget.Button
import com.talratia.valleymedlabs.R

/**
 * The prominent disclosure shown before the app asks for location access: the location is also
 * used in the background while the guest is checked in, to tell the store when they arrive.
 * onResult gets true when the guest accepts and false when they decline.
 */
class BackgroundLocationDisclosureDialog(context: Context, private val onResult: (Boolean) -> Unit) : Dialog(context) {

    init {
        setContentView(R.layout.background_location_disclosure)
        setCancelable(false)
        findViewById<Button>(R.id.disclosure_accept).setOnClickListener { answer(true) }
        findViewById<Button>(R.id.disclosure_decline).setOnClickListener { answer(false) }
    }

    private fun answer(accepted: Boolean) {
        dismiss()
        onResult(accepted)
    }
}
