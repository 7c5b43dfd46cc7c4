// Stand-in for Amap's com.amap.api.maps.model.BitmapDescriptor: the image of a marker or line
// texture. The bitmap may be null (a missing resource or asset does not crash the stand-in).
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
