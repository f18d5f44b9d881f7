/*
 * Kotlin function object of arity 1, bound to one CheckInStepActivity and given to the
 * background-location disclosure dialog, so the user's accept or refuse choice reaches
 * didTapProminentDisclosureIndicator.
 */
package com.talratia.activities;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class ProminentDisclosureHandler extends FunctionReferenceImpl implements Function1 {
    ProminentDisclosureHandler(Object receiver) {
        // The arguments give the arity 1, the bound activity, the owning class, and the target
        // method's name and JVM signature, which takes a boolean.
        super(1, receiver, CheckInStepActivity.class, "didTapProminentDisclosureIndicator", "didTapProminentDisclosureIndicator(Z)V", 0);
    }

    public final void onDisclosureToggled(boolean hasDisclosure){
        ((CheckInStepActivity)this.receiver).didTapProminentDisclosureIndicator(hasDisclosure);
    }

    @Override
    public Object invoke(final Object p1) {
        // The argument must be a non-null Boolean; it is unboxed and forwarded, and Unit is
        // returned as a Kotlin function call expects.
        this.onDisclosureToggled((Boolean) p1);
        return Unit.INSTANCE;
    }
}
