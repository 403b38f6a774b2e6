/*
 * Stand-in for Google Play services, a sign-in service that is not rebuilt: an OAuth scope a
 * client asks for.
 */
package com.google.android.gms.common.api;

public final class Scope {
    private final String mUri;

    public Scope(String uri) {
        mUri = uri;
    }

    public String toString() {
        return mUri;
    }
}
