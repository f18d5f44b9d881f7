/*
 * Shows a powered-by screen whose two buttons hand off to other apps: one opens an email view
 * whose subject names this app, the other opens the dialer with a number filled in. Both buttons
 * are tinted on each resume with the branding accent color, or blue when none is set.
 */
package com.talratia.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.talratia.model.BrandingConfig;
import com.talratia.model.BrandingConfig2;
import com.talratia.valleymedlabs.R;

public final class PoweredBy extends BrandedActivity {
    public static final Companion companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        /**
         * A non-zero labelRes is read as a string resource, so the label follows the current
         * locale; with 0 the plain nonLocalizedLabel from ApplicationInfo is used instead.
         */
        public final String getAppLabel(Context context) {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            int stringId = applicationInfo.labelRes;
            String appName = stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
            return appName;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.poweredby);
        findViewById(R.id.poweredbyscroller).getBackground().setDither(true);
    }

    public final void onEmailClick(View v) {
        Intent intent = new Intent("android.intent.action.VIEW");
        // The subject is a fixed prefix, then the app label, then " Android"; the mailto URI lets
        // the receiving mail app fill the subject in.
        intent.setData(Uri.parse("mailto:licensing@vendor.example?subject="
                + "Vendor Licensing Information - " + companion.getAppLabel(this) + " Android"));
        startActivity(intent);
    }

    public final void onPhoneClick(View v) {
        // ACTION_DIAL only fills in the number; the user still has to place the call.
        Intent intent = new Intent("android.intent.action.DIAL");
        intent.setData(Uri.parse("tel:5555550100"));
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BrandingConfig it = getBrandingStore().resolver;
        Integer num = Color.BLUE;
        if (it != null) {
            Integer accentColor = it.accentColor;
            if (accentColor != null) {
                num = accentColor;
            }
        }
        // Same fallback as the license screen: branding accent when present, else blue.
        int accent = num.intValue();
        ((Button) findViewById(R.id.license_phone)).getBackground().setColorFilter(accent, PorterDuff.Mode.MULTIPLY);
        ((Button) findViewById(R.id.license_email)).getBackground().setColorFilter(accent, PorterDuff.Mode.MULTIPLY);
    }

    @Override
    public BrandingConfig2 getBrandingStore() {
        return getApp().getConfig();
    }
}
