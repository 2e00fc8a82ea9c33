/*
 * Keeps bitmaps by string id within a byte budget and evicts the least recently used entries,
 * where recency is the timestamp set on put and refreshed by each getImage.
 */
package es.beltelor.elgolico.utils;

import android.graphics.Bitmap;

import java.util.HashMap;

public class ImageCache {

    public HashMap<String, ImageCacheObject> storage;

    public int maxSize;

    public int totalSize;

    public ImageCache(int maxSize) {
        storage = new HashMap<String, ImageCacheObject>();
        this.maxSize = maxSize;
        totalSize = 0;
    }

    public void putImage(String id, Bitmap image) {
        ImageCacheObject object = new ImageCacheObject(image);
        // Evicts the oldest entries until the new one fits: with maxSize 100, totalSize 90 and a
        // 30-byte image, entries go until totalSize is at most 70.
        while(totalSize+object.size > maxSize) {
            ImageCacheObject oldest = null;
            String oldestKey = null;
            for(String key : storage.keySet()) {
                ImageCacheObject entry = storage.get(key);
                if(oldest == null || oldest.timestamp > entry.timestamp) {
                    oldest = entry;
                    oldestKey = key;
                }
            }
            // With storage empty the image is stored anyway, so one image larger than maxSize
            // leaves totalSize above it.
            if(oldest == null) break;
            storage.remove(oldestKey);
            totalSize -= oldest.size;
        }
        storage.put(id, object);
        totalSize += object.size;
    }

    public Bitmap getImage(String id) {
        ImageCacheObject object = storage.get(id);
        if(object != null) {
            object.resetTimestamp();
            return object.image;
        }
        return null;
    }

}
