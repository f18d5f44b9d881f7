package com.talratia.activities;

import d.g;
import d.j.b.l;
import d.j.c.j;

/**
 * Forwards the disclosure dialog's answer to didTapProminentDisclosureIndicator on the activity
 * passed in.
 */
final class ProminentDisclosureHandler extends j implements l<Boolean, g> {
    ProminentDisclosureHandler(Object receiver) {
        super(1, receiver, CheckInStepActivity.class, "didTapProminentDisclosureIndicator", "didTapProminentDisclosureIndicator(Z)V", 0);
    }

    public final void onDisclosureToggled(boolean hasDisclosure){
        ((CheckInStepActivity)this.c).didTapProminentDisclosureIndicator(hasDisclosure);
    }

    @Override
    public Object b(final Object p1) {
        // The argument is unboxed from Boolean, so a null value throws NullPointerException.
        this.onDisclosureToggled((Boolean) p1);
        return g.a;
    }
}
