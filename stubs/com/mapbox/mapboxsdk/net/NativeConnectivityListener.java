// Stand-in for the Mapbox SDK 9.2.1 class of the same name, the Java side of the native map
// engine's connectivity hook. The engine (libmapbox-gl) cannot be loaded on the JVM, so there is
// nothing to tell about connectivity changes.
package com.mapbox.mapboxsdk.net;

class NativeConnectivityListener implements ConnectivityListener {

    NativeConnectivityListener() {
    }

    NativeConnectivityListener(long nativePtr) {
    }

    @Override
    public void onNetworkStateChanged(boolean connected) {
    }
}
