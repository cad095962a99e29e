// Stand-in for Google Play services' CameraUpdate: a new target and/or zoom for the stand-in GoogleMap's camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    /** NaN leaves the zoom unchanged. */
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
