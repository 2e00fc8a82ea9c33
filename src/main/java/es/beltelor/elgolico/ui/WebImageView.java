/*
 * Shows an image fetched from a URL. loadImage records the requested URL and starts a background
 * task. The task takes the bitmap from a cache shared by all instances, or else downloads, decodes
 * and caches it. Back on the UI thread, the bitmap is shown and the listener is called only if the
 * task's URL still matches the view's latest one.
 */
package es.beltelor.elgolico.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import es.beltelor.elgolico.utils.ImageCache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebImageView extends ImageView {

    /**
     * Shared by every instance, so views asking for the same URL reuse one download; the budget is
     * 10 MiB, counted as row bytes times height.
     */
    public static ImageCache imageCache = new ImageCache(1024*1024*10);

    WebImageView view;

    /**
     * Latest requested URL; after loadImage(a) and then loadImage(b), a's task finds b here and
     * its bitmap is dropped.
     */
    public String url;

    public interface OnImageLoaded {
        void onLoaded(ImageView view);
    };

    public OnImageLoaded onImageLoaded;

    public WebImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        view = this;
    }

    public WebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        view = this;
    }

    public void loadImage(String imageUrl) {
        url = imageUrl;
        DownloadTask task = new DownloadTask();
        task.execute(imageUrl);
    }

    private class DownloadTask extends AsyncTask<String, Void, Bitmap> {

        private String url;

        @Override
        protected Bitmap doInBackground(String... strings) {
            url = strings[0];
            Bitmap bitmap = null;
            try {
                if(imageCache.getImage(url) != null) {
                    bitmap = imageCache.getImage(url);
                } else {
                    URL aURL = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
                    try {
                        InputStream is = conn.getInputStream();
                        bitmap = BitmapFactory.decodeStream(is);
                    } finally {
                        conn.disconnect();
                    }
                    imageCache.putImage(url, bitmap);
                }
            } catch (Exception e) {
                // Any failure ends in a null bitmap, and onPostExecute still passes it to
                // setImageBitmap; this includes a stream that decodes to null, which makes
                // putImage throw.
                bitmap = null;
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Only show the result if the view has not been asked for another image meanwhile
            if(url.equals(view.url)) {
                view.setImageBitmap(bitmap);
                if(view.onImageLoaded != null) view.onImageLoaded.onLoaded(view);
            }
        }

    }

}
