package com.google.firebase.q;

public final class e {
    /**
     * @return the version text, or null when its class is not on the classpath
     */
    public static String a() {
        // Catching this Error lets callers run when that class is absent.
        try {
            return kotlin.KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}
