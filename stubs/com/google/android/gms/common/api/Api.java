/*
 * Stand-in for Google Play services, a sign-in service that is not rebuilt: names an API a client
 * is built with.
 */
package com.google.android.gms.common.api;

public final class Api {
    private final String mName;

    public Api(String name) {
        mName = name;
    }

    public String toString() {
        return mName;
    }
}
