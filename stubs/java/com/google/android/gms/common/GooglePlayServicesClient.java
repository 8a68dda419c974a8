/*
 * Stand-in for Google Play services' GooglePlayServicesClient, of which the app uses only the
 * ConnectionCallbacks interface.
 */
package com.google.android.gms.common;

import android.os.Bundle;

/**
 * Lacks the library's connect, disconnect and isConnected methods.
 */
public interface GooglePlayServicesClient {

    /** Told when a location client connects and disconnects. */
    public interface ConnectionCallbacks {
        public void onConnected(Bundle connectionHint);

        public void onDisconnected();
    }
}
