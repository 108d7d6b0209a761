/*
 * Receives Firebase Cloud Messaging messages and turns their data payloads into notifications. The
 * payload map is serialized to JSON with Gson, where every value is a string because the FCM data
 * map holds strings. The JSON is handed to ZActivity.sendNotification, which parses it and posts
 * the notification; an exception there is printed together with the JSON.
 */
package ru.mellabex.zcontrol;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

public class ZFCMService extends FirebaseMessagingService
{
    private static final String TAG = "ZFCMService";

    /**
     * Counter used only by exceptionNotification, separate from ZActivity's counter.
     */
    private static int nextNotifyId = 10000;

    public ZFCMService()
    {
    }

    @Override
    public void onNewToken(String token)
    {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        // Messages with an empty data map, such as notification-only ones, post nothing here.
        if (remoteMessage.getData().size() > 0)
        {
            Gson gson = new Gson();

            String json = gson.toJson(remoteMessage.getData());

            try
            {
                // Runs in the service context, so no activity needs to be running.
                ZActivity.sendNotification(this, json);
            }
            catch (Exception e)
            {
                // The payload is printed along with the error so the message that failed can be
                // inspected.
                System.out.println(e.toString());
                System.out.println(json);
            }
        }

    }

    /**
     * Posts a default-importance notification on its own channel, with the given text as its
     * expandable body.
     */
    private void exceptionNotification(String text)
    {
        String channelId = "Mellabex Notify Channel";
        String channelName = "ZControl notification channel";

        Intent intent = new Intent(this, ZActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle("Отладка")
                        .setContentText("Исключительная ситуация")
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text));

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            NotificationChannel channel = new NotificationChannel(channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // Incremented before use and then wrapped: from 50000 the next value, 50001, resets to
        // 10000, so ids stay within 10000..50000.
        nextNotifyId += 1;

        if ( nextNotifyId > 50000 )
        {
            nextNotifyId = 10000;
        }

        notificationManager.notify(nextNotifyId, notificationBuilder.build());
    }
}
