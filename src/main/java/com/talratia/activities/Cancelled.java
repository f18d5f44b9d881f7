/*
 * Shows the screen that follows a cancelled check in. onCreate fills the title with the store
 * name, hides the back control, applies any branded cancel title and wires the done button to
 * onDone. onResume then styles the screen each time it becomes visible: it tints the title and
 * button with the branding accent colour and fills the message from the appointment or plain
 * cancelled template. onDone closes the screen with RESULT_OK.
 */
package com.talratia.activities;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talratia.model.BrandingConfig;
import com.talratia.model.MessageTemplate;
import com.talratia.model.Store;
import com.talratia.valleymedlabs.R;

/**
 * Shows the message for a cancelled check in.
 */
public final class Cancelled extends BrandedActivity {

    /**
     * Static target of the button's click lambda; it only forwards to onDone.
     */
    private static final void handleDoneClick(Cancelled activity, View view) {
        activity.onDone(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cancelled);
        // The back control is hidden on this screen.
        getTitleBackButton().setVisibility(View.GONE);
        // A null store leaves the title with null text instead of failing.
        Store store = getApp().getStore();
        ((TextView) findViewById(R.id.cancelled_title)).setText(store == null ? null : store.getName());
        ((Button) findViewById(R.id.checkin_button)).setOnClickListener(view -> handleDoneClick(this, view));
        // The layout's own title stays unless branding supplies a cancel title.
        String title = getBrandingStore().getCancelTitle();
        if (title != null) {
            setTitle(title);
        }
    }

    /**
     * CheckInConfirmation starts this screen with request code 1, so RESULT_OK goes back to it.
     */
    public final void onDone(View view) {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BrandingConfig branding = getBrandingStore().resolver;
        // Blue is kept unless both the branding config and its accentColor are non-null; an
        // accentColor of 0xFF00AA00, for example, tints the title and button green.
        int color = Color.BLUE;
        if (branding != null) {
            Integer accentColor = branding.accentColor;
            if (accentColor != null) {
                color = accentColor;
            }
        }
        ((TextView) findViewById(R.id.cancelled_title)).setTextColor(color);
        TextView textView = (TextView) findViewById(R.id.cancelled_template);
        // Lets links inside the spanned template text respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        MessageTemplate messageTemplate;
        Store store = getBrandingId();
        if (store != null && store.isAppointmentBased()) {
            messageTemplate = getBrandingStore().getCancelledApptTemplate();
        } else {
            messageTemplate = getBrandingStore().getCancelledTemplate();
        }
        // A missing template clears the text.
        textView.setText(messageTemplate == null ? null : messageTemplate.toSpanned(getBrandingId()));
        Button button = (Button) findViewById(R.id.checkin_button);
        // MULTIPLY blends the accent colour into the existing button background.
        button.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        button.setText(getBrandingStore().resolveString(getResources().getString(R.string.donebtn_text)));
    }
}
