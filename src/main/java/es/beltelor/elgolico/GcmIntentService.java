package es.beltelor.elgolico;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import es.beltelor.elgolico.activities.NotificationsActivity;
import es.beltelor.elgolico.network.ElgolicoApiClient;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 *
 */
public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;
    private NotificationManager mNotificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    public static final String TAG = "GCM Demo";

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type, ignoring any message
             * types that are not handled here.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("Deleted messages on server: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());

                SharedPreferences settings = getSharedPreferences("notifications", MODE_PRIVATE);

                Boolean acceptsResultNotifications = settings.getBoolean("resultNotifications", false);
                Boolean acceptsCommentNotifications = settings.getBoolean("commentNotifications", false);
                Boolean acceptsStartNotifications = settings.getBoolean("startNotifications", false);

                // Only show the notification if the user accepts its type
                int notificationType = Integer.parseInt(extras.getString("notification_type", "0"));
                if ((notificationType == 0 || notificationType == 1) && acceptsResultNotifications) {
                    sendNotification(extras.getString("message"));
                } else if (notificationType == 2 && acceptsCommentNotifications) {
                    sendNotification(extras.getString("message"));
                } else if (notificationType == 3 && acceptsStartNotifications) {
                    sendNotification(extras.getString("message"));
                }

                Log.i(TAG, "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }


    // Put the message into a notification and post it, then refresh the
    // notification count from the server.
    private void sendNotification(String msg) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, NotificationsActivity.class), 0);

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.icon_football)
                        .setContentTitle("ElGolico")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg)
                        .setSound(sound)
                        .setVibrate(new long[] { 1000, 500, 1000})
                        .setLights(Color.BLUE, 1000, 4000)
                        .setAutoCancel(true);

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

        RequestParams params = new RequestParams();
        ElgolicoApiClient.getInstance().get(
                "/api/get_notifications",
                params,
                loadNotifications);
    }

    Context context = this;

    JsonHttpResponseHandler loadNotifications = new JsonHttpResponseHandler() {
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                if (response.getString("status").equals("OK")) {
                    JSONArray receivedNotifications = (JSONArray) response.get("notifications");

                    CustomApplication.numNotifications = receivedNotifications.length();

                    Intent intent = new Intent("notifications_received");
                    context.sendBroadcast(intent);
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            throwable.printStackTrace();
        }
    };
}
