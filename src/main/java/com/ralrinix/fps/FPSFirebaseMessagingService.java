/*
 * Turns incoming push messages into system notifications that open the message centre.
 * onMessageReceived takes the title, body and optional message-centre id from either the
 * notification payload or the data map and passes them to showNotification. showNotification is
 * static, so any code with a Context can post the same notification. It makes sure the channel
 * exists, targets a single message when an id is given and the message list otherwise, and posts
 * under an id derived from the clock.
 */
package com.ralrinix.fps;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralrinix.fps.messagecentre.MessageCentreActivity;
import com.ralrinix.fps.messagecentre.MessageCentreDetailActivity;
import com.ralrinix.fps.model.Message;
import com.ralrinix.fps.utils.AppConstants;

import java.util.Date;
import java.util.Map;

public class FPSFirebaseMessagingService extends FirebaseMessagingService {

    public FPSFirebaseMessagingService() {

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String messageCenterId = data.get("messageCenterId");

        String subject = "";
        String message = "";
        // A notification payload wins: a blank title falls back to the app name and a blank body
        // to an empty string. In the data branch, title and body pass through as they are, and
        // they are null when the keys are missing. The id comes from the data map in both cases.
        if(remoteMessage.getNotification() != null) {
            subject = remoteMessage.getNotification().getTitle();
            if(TextUtils.isEmpty(subject))
                subject = getString(R.string.app_name);

            message = remoteMessage.getNotification().getBody();
            if(TextUtils.isEmpty(message))
                message = "";
        } else {
            subject = data.get("title");
            message = data.get("body");

        }

        showNotification(getApplicationContext(), messageCenterId, subject, message);
    }


    @Override
    public void onNewToken(String token) {

    }

    public static void showNotification(Context context, String messageId, String title, String message) {

        // Milliseconds modulo Integer.MAX_VALUE always fit a non-negative int, e.g. 2,147,483,650
        // % 2,147,483,647 = 3. The same value is the PendingIntent request code, so each
        // notification gets its own one-shot intent. Two notifications posted in the same
        // millisecond share an id, and the later one replaces the earlier.
        int notificationId = (int) (new Date().getTime() % Integer.MAX_VALUE);
        String channelId = AppConstants.systemMessageType;
        long[] vibrationPattern = new long[]{0, 1000};
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        {
            // Channels exist only from API 26. Creating a channel id that already exists keeps its
            // importance, lights and vibration, and updates only name and description, so the
            // description tracks the latest title.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription(title);
                channel.enableLights(true);
                channel.setLightColor(context.getColor(R.color.darkBlueColor));
                channel.setVibrationPattern(vibrationPattern);
                channel.enableVibration(true);
                notificationManager.createNotificationChannel(channel);
            }
        }

        Intent intent;
        // A null or empty id opens the message list. Otherwise the id must be a decimal integer
        // string, or parseInt throws, and the detail screen gets a Message carrying only that id.
        if(!TextUtils.isEmpty(messageId)){
            intent = new Intent(context, MessageCentreDetailActivity.class);
            Message messageCentre = new Message();
            messageCentre.setId(Integer.parseInt(messageId));
            intent.putExtra("messageCentre", messageCentre);
        }else{
            intent = new Intent(context, MessageCentreActivity.class);
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId,
                intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder noticeBuilder = new NotificationCompat.Builder(context, channelId);

        int notificationIcon = R.drawable.ic_notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationIcon = R.drawable.ic_notice;
        }

        noticeBuilder.setAutoCancel(true)
                .setColor(ContextCompat.getColor(context, R.color.darkBlueColor))
                .setContentTitle(title)
                .setContentText(message)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(notificationIcon)
                .setContentIntent(pendingIntent);

        noticeBuilder.setGroup("GROUP_1");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            noticeBuilder.setChannelId(channelId);
        notificationManager.notify(notificationId, noticeBuilder.build());
    }
}
