/*
 * Wraps a cached bitmap with its byte size, fixed when it is built, and a millisecond timestamp
 * that the cache compares for eviction.
 */
package es.beltelor.elgolico.utils;

import android.graphics.Bitmap;

import java.util.Date;

public class ImageCacheObject {

    public Bitmap image;

    public long timestamp;

    public int size;

    public ImageCacheObject(Bitmap image) {
        this.image = image;
        this.size = bitmapSize(image);
        resetTimestamp();
    }

    public void resetTimestamp() {
        timestamp = new Date().getTime();
    }

    public static int bitmapSize(Bitmap bitmap) {
        // For example, 100 rows of 400 bytes count as 40,000.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

}
