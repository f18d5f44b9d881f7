/*
 * Fills a store detail screen from the current store (getBrandingId) and branding texts: name,
 * address, a weekly hours table, a status message, optional notice texts, and directions and phone
 * buttons. Status checks compare the store's current wait value or its state flag against fixed
 * negative codes. updateHoursText walks those checks in a fixed priority order to pick one branded
 * message template. updateMessages uses the emergency text and one code to decide whether the
 * hours table is shown. Templates become Spanned text with tappable links. onCreate fills the
 * content once, and onResume applies the brand accent colour each time the screen returns.
 */
package com.talratia.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talratia.model.BrandingConfig;
import com.talratia.model.BrandingConfig2;
import com.talratia.model.DataUtils;
import com.talratia.model.MessageTemplate;
import com.talratia.model.OpenHours;
import com.talratia.model.Store;
import com.talratia.valleymedlabs.R;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.text.DateFormatSymbols;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Shows details of the selected store: hours, status message and contact buttons.
 */
public final class StoreInfo extends BrandedActivity {
    /**
     * Flag 2 is Pattern.CASE_INSENSITIVE, so " ext", " EXT." and " Ext " all match; the optional
     * dot and space allow both " ext.89" and " ext 89".
     */
    private static final java.util.regex.Pattern EXT_PATTERN = java.util.regex.Pattern.compile(" ext\\.? ?", 2);

    /**
     * Builds the labels for each hour, and the hours themselves.
     *
     * @param labels the id of the labels
     * @param start  id of the start
     * @param dash   id of the dash
     * @param end    id of the end
     */
    private void bindHoursLabels(int labels, int start, int dash, int end) {
        // getWeekdays returns names at indexes 1 to 7, with index 0 empty, which is why the loop
        // starts at 1.
        DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
        String[] shortDays = symbols.getWeekdays();

        // Four parallel columns (day label, open time, dash, close time), each built with one line
        // per day.
        StringBuilder sbL = new StringBuilder();
        StringBuilder sbS = new StringBuilder();
        StringBuilder sbD = new StringBuilder();
        StringBuilder sbE = new StringBuilder();

        for (int i = 1; i < 8; i++) {
            // Each row starts with a newline, and substring(1) at the end drops the first one,
            // leaving seven newline-separated rows.
            sbL.append('\n');
            sbL.append(shortDays[i]);
            sbL.append(':');

            Store config = getBrandingId();
            // The same index 1 to 7 is passed as the ISO day; a null result leaves blank open,
            // dash and close rows for that day.
            OpenHours openHours = config == null ? null : config.getHoursOnIsoDay(i);
            // Every day gets a row in each column, with or without hours, so the columns line up.
            sbS.append('\n');
            sbD.append('\n');
            sbE.append('\n');
            if (openHours != null) {
                // Equal open and close times show the Closed text in the close column, with empty
                // open and dash cells.
                boolean allDay = openHours.hasSameOpenAndCloseTime();
                String temp;

                // formatTime output has " AM" and " PM" rewritten, so "9:00 AM" becomes "9:00
                // a.m.".
                sbS.append(allDay ? "" : (temp = DataUtils.formatTime(openHours.getOpenTime())) != null ? StringsKt.replace(StringsKt.replace(temp, " AM", " a.m.", false), " PM", " p.m.",
                        false) : null);
                sbD.append(allDay ? "" : " - ");
                sbE.append(allDay ? getString(R.string.Closed) : (temp = DataUtils.formatTime(openHours.getCloseTime())) != null ? StringsKt.replace(StringsKt.replace(temp, " AM", " a.m.", false), " PM", " p.m.",
                        false) : null);
            }
        }

        // Each column goes into its own view, so the rows line up across the four views.
        setViewText(labels, sbL.substring(1));
        setViewText(start, sbS.substring(1));
        setViewText(dash, sbD.substring(1));
        setViewText(end, sbE.substring(1));
    }

    public final boolean isStatusFourteen() { return matchesStatus(-14); }

    public final boolean isStatusTwo() { return matchesStatus(-2); }

    public final boolean isStatusFive() { return matchesStatus(-5); }

    /**
     * True only for status -6 with minutes until close in (0, minutesUnavailableBeforeClosing].
     * For example, 10 minutes left with a 15-minute window gives true; 0 or 20 minutes gives
     * false.
     */
    public final boolean isOpenNow() {
        Store config = getBrandingId();
        boolean isOpenNow = isStatusSix();
        return isOpenNow
                && config != null
                && config.getMinutesUntilClose() > 0
                && config.getMinutesUntilClose() <= config.getMinutesUnavailableBeforeClosing();
    }

    public final boolean isStatusSix() { return matchesStatus(-6); }

    public final boolean isStatusFour() { return matchesStatus(-4); }

    public final boolean isStatusEight() { return matchesStatus(-8); }

    public final boolean isStatusOne() { return matchesStatus(-1); }

    public final boolean isStatusTwelve() { return matchesStatus(-12); }

    /**
     * True when either the current wait or the state flag equals code; a null store matches no
     * code.
     */
    public final boolean matchesStatus(int code) {
        Store config = getBrandingId();
        boolean matches = config != null && config.getCurrentWait() == code;
        if (!matches) {
            config = getBrandingId();
            if (config != null && config.getStateFlag() == code)
                matches = true;
            else
                matches = false;
        }

        return matches;
    }

    public final boolean isStatusThree() { return matchesStatus(-3); }

    public final boolean isStatusSeven() { return matchesStatus(-7); }

    public final Spanned toSpanned(String template) {
        // A null template yields null, which setText shows as empty text.
        MessageTemplate t = template == null ? null : MessageTemplate.Companion.parse(template);
        return t == null ? null : t.toSpanned(getBrandingId());
    }

    public final void updateHoursText() {
        // The business hours message is the default when no branch below applies.
        String template = getBrandingStore().getBusinessHoursMessage();

        Store config = getBrandingId();
        // The check-in-disabled message outranks every status code.
        boolean usePartnerMessage = config == null ? false : config.isCheckInDisabled();
        if (usePartnerMessage) {
            template = getBrandingStore().getCheckInDisabledMessage();
        } else if (isStatusOne()) {
            template = getBrandingStore().getNotAvailableMessage();
        } else if (isStatusTwo()) {
            template = getBrandingStore().getClosedMessage();
        } else if (isStatusThree()) {
            template = getBrandingStore().getViewDetailsMessage();
        } else if (isStatusFour()) {
            template = getBrandingStore().getComingSoonMessage();
        } else if (isStatusFive()) {
            template = getBrandingStore().getClosedMessage();
        } else if (isOpenNow()) {
            BrandingConfig2 brandingStore = getBrandingStore();
            config = getBrandingId();
            // The window length in minutes goes to the branded message; 0 when there is no store.
            template = brandingStore.getCloseRightNowMessage(config != null ? config.getMinutesUnavailableBeforeClosing() : 0);
        } else if (isStatusSix()) {
            BrandingConfig2 brandingStore = getBrandingStore();
            config = getBrandingId();
            template = brandingStore.getCloseSoonMessage(config != null ? config.getMinutesUnavailableBeforeClosing() : 0);
        } else if (isStatusSeven()) {
            template = getBrandingStore().getWaitlistFullMessage();
        } else if (isStatusEight()) {
            template = getBrandingStore().getLunchBreakMessage();
        } else if (isStatusEleven()) {
            template = getBrandingStore().getByApptMessage();
        } else if (isStatusTwelve()) {
            template = getBrandingStore().getPartnerMessage();
        } else if (isSpecialHoursActive()) {
            BrandingConfig2 brandingStore = getBrandingStore();
            config = getBrandingId();
            template = brandingStore.getOpenRightNowMessage(config != null ? config.getMinutesUnavailableAfterOpening() : 0);
        } else if (isStatusThirteen()) {
            BrandingConfig2 brandingStore = getBrandingStore();
            config = getBrandingId();
            template = brandingStore.getOpenSoonMessage(config != null ? config.getMinutesUnavailableAfterOpening() : 0);
        } else if (isStatusFourteen()) {
            template = getBrandingStore().getByApptWalkInMessage();
        }

        Spanned text = toSpanned(template);
        TextView textView = (TextView) findViewById(R.id.info_business_hours);
        // Needed for links in the Spanned text to respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(text);
    }

    public final boolean isSpecialHoursActive() {
        Store config = getBrandingId();
        // True only for status -13 with minutes since opening in [0,
        // minutesUnavailableAfterOpening). For example, 5 minutes after opening with a 10-minute
        // window gives true; 10 gives false.
        return isStatusThirteen() && config != null && config.getMinutesAfterOpen() >= 0 && config.getMinutesAfterOpen() < config.getMinutesUnavailableAfterOpening();
    }

    public final boolean isStatusThirteen() { return matchesStatus(-13); }

    public final boolean isStatusEleven() { return matchesStatus(-11); }

    public final void updateMessages() {
        Store config = getBrandingId();
        // An absent text becomes null here, and below an empty result is treated the same as
        // absent.
        Spanned emergencyText = toSpanned(config == null ? null : config.getEmergencyText());

        config = getBrandingId();
        Spanned messageText = toSpanned(config == null ? null : config.getMessageText());

        config = getBrandingId();
        Spanned hoursFooterText = toSpanned(config == null ? null : config.getHoursFooterText());

        TextView messageView = (TextView) findViewById(R.id.info_message);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());

        TextView footerView = (TextView) findViewById(R.id.info_footer);
        footerView.setMovementMethod(LinkMovementMethod.getInstance());

        TextView hoursTitleView = (TextView) findViewById(R.id.info_hours_title_textView);
        LinearLayout table = (LinearLayout) findViewById(R.id.info_hours_layout);

        boolean hasEmergencyText = emergencyText != null && emergencyText.toString().length() > 0;
        boolean hasMessageText = messageText != null && messageText.toString().length() > 0;
        boolean hasHoursFooterText = hoursFooterText != null && hoursFooterText.toString().length() > 0;

        // Emergency text, or status -4 without it, replaces the normal content. The hours title
        // and table turn INVISIBLE and keep their layout space, while the footer is GONE.
        boolean isOffOnly = hasEmergencyText || isStatusFour();
        if (isOffOnly) {
            if (hasEmergencyText) {
                messageView.setVisibility(View.VISIBLE);
                messageView.setText(emergencyText);
            } else
                messageView.setVisibility(View.GONE);

            hoursTitleView.setVisibility(View.INVISIBLE);
            table.setVisibility(View.INVISIBLE);
            footerView.setVisibility(View.GONE);
        } else {
            hoursTitleView.setVisibility(View.VISIBLE);
            table.setVisibility(View.VISIBLE);

            if (hasMessageText) {
                messageView.setVisibility(View.VISIBLE);
                messageView.setText(messageText);
            } else
                messageView.setVisibility(View.GONE);

            if (hasHoursFooterText) {
                footerView.setVisibility(View.VISIBLE);
                footerView.setText(hoursFooterText);
            } else
                footerView.setVisibility(View.GONE);
        }
    }

    public final void onButton1(View view) {
        Store config = getBrandingId();
        if (config == null)
            return;

        // Nothing happens without a store.
        getApp().openMaps(this, config);
    }

    public final void onButton2(View view) {
        String dial = "";

        Store config = getBrandingId();
        if (config != null)
            dial = config.getPhone();

        // Splits at most once on the extension marker. For example, "(555) 123-4567 ext. 89" gives
        // "(555) 123-4567" and "89". The first part loses its parentheses, spaces and dashes,
        // producing "tel:5551234567;89". A missing number gives just "tel:".
        String[] parts = EXT_PATTERN.split(dial != null ? dial : "",
                2);
        String parsed = Intrinsics.stringPlus("tel:", (new Regex("[() -]")).replace(parts[0], ""));
        String uri = parts.length > 1 ? parsed + ";" + parts[1] : parsed;

        // ACTION_DIAL opens the dialer with the number filled in, without placing the call.
        Intent intent = new Intent("android.intent.action.DIAL");
        intent.setData(Uri.parse(uri));
        startActivity(intent);
    }

    /** Title-bar Next: the store's wait reminder. */
    @Override
    public void goNext(View view) {
        startActivity(new Intent(this, RemindersActivity.class));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById or setViewText below.
        setContentView(R.layout.storeinfo);
        getTitleNextButton().setVisibility(View.VISIBLE);
        getTitleNextButton().setText(R.string.title_reminders);

        Store config = getBrandingId();
        setTitle(config == null ? null : config.getBrandName());

        config = getBrandingId();
        setViewText(R.id.info_storename, config == null ? null : config.getName());

        config = getBrandingId();
        setViewText(R.id.info_address, config == null ? null : Store.getAddress$default(config, false, 1, null));

        // The hours table, status message and notice texts are filled once here and are not
        // refreshed on resume.
        bindHoursLabels(R.id.info_hourslabels, R.id.info_openhours, R.id.info_dashhours, R.id.info_closehours);
        updateHoursText();
        updateMessages();
        setViewTextResource(R.id.button1, R.string.directionsbtn_text);

        Button secondButton = (Button) findViewById(R.id.button2);
        config = getBrandingId();
        String dial = config != null ? config.getPhone() : null;

        if (dial == null)
            dial = "";

        // The button label is the raw phone text, or empty when there is none.
        secondButton.setText(dial);
        String tenant = getBrandingStore().getCategory();
        boolean isDynacare = tenant == null ? false : StringsKt.startsWith(tenant, "Acme Diagnostics", false);
        // Hidden when the category starts with the fixed prefix and status -11 holds, or when the
        // number has no digit other than 0; the class means "0 or any non-digit". For example, ""
        // or "000" hides the button, while "555-0100" keeps it.
        if (isDynacare && isStatusEleven() || (new Regex("[0[^\\d]]*")).matches(dial))
            secondButton.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        BrandingConfig brandingConfig = getBrandingStore().resolver;
        // Accent colour or blue, recomputed on every resume.
        int tint = brandingConfig == null
                || brandingConfig.accentColor == null
                ? Color.BLUE
                : brandingConfig.accentColor;

        // Brand store name label text
        TextView serviceName = (TextView) findViewById(R.id.info_storename);
        serviceName.setTextColor(tint);

        // Brand directions button
        Button btn = (Button) findViewById(R.id.button1);
        // The directions label is passed through resolveString before the button is tinted.
        btn.setText(getBrandingStore().resolveString(btn.getText().toString()));
        // MULTIPLY blends the accent into the existing background rather than replacing its
        // colour.
        btn.getBackground().setColorFilter(tint, PorterDuff.Mode.MULTIPLY);

        // Brand tel number button
        btn = (Button) findViewById(R.id.button2);
        btn.getBackground().setColorFilter(tint, PorterDuff.Mode.MULTIPLY);
        // The phone button's text colour comes from a ColorStateList built from the same accent.
        btn.setTextColor(DataUtils.toColorStateList(tint));
    }
}
