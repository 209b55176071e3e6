package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult (Play services are not rebuilt): the
 * SUCCESS code only.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
