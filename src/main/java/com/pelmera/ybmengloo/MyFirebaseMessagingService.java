/*
 * Handles incoming Firebase Cloud Messaging messages. Each data payload becomes a notification
 * whose tap reopens the app's launch activity with extras taken from the payload. When the payload
 * also has pushType, PushMesssageDialog is started directly. Both paths split pushType the same
 * way: up to its first three characters become type, and the text after its first underscore
 * becomes index. Every notification goes to one channel and uses id 0, so a new push replaces the
 * one shown before.
 */
package com.pelmera.ybmengloo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelmera.ybmengloo.push.PushMesssageDialog;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Id and user-visible name of the single channel used for every notification.
     */
    private static final String channelId = "Engloo";
    private static final String channelName = "Engloo";
    private static Integer badge_count = 0;

    /**
     * Channels exist only from Android O on, so older versions skip this. Creating a channel that
     * already exists does not reset the user's settings, so calling it before every notification
     * is harmless.
     */
    public static void creatchannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan1 = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            chan1.setShowBadge(false);
            getManager(context).createNotificationChannel(chan1);
        }

    }

    private static NotificationManager getManager(Context context){
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Only messages with a data payload produce a notification or dialog; a notification-only
     * message is just logged. The notification is posted before the dialog is started.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            long time = System.currentTimeMillis();
            sendNotification(remoteMessage.getData(), time);

            if( remoteMessage.getData().get( "pushType" ) != null ) {
                showDialog( remoteMessage.getData() );
            }

            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Activities started from a Service need FLAG_ACTIVITY_NEW_TASK. pushType is non-null here
     * because the caller checks it. Example: "108_42" gives type "108" and index "42"; "107_5_x"
     * gives index "5_x"; "ab" gives type "ab" and index "".
     */
    private void showDialog(Map<String, String> data) {
        final Intent pushDialog = new Intent(this, PushMesssageDialog.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        pushDialog.putExtra("title", getString( R.string.app_name));
        pushDialog.putExtra("msg", data.get("msg"));
        pushDialog.putExtra("stu_id", data.get("stu_id"));
        pushDialog.putExtra("report_url",data.get("report_url"));
        String pushType = data.get( "pushType" );
        pushDialog.putExtra("type", pushType.substring( 0, Math.min( 3, pushType.length() ) ));
        pushDialog.putExtra("index", pushType.indexOf( "_" ) != -1 ? pushType.substring( pushType.indexOf("_")+1 ) : "" );
        pushDialog.putExtra("couponcode", data.get("couponcode"));
        pushDialog.putExtra("messageEx", data.get("messageEx"));

        startActivity(pushDialog);

    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(Map<String, String> messageBody, long pushTime) {
        String title 		= getString( R.string.app_name);
        String content 		= messageBody.get("msg");

        String pushType = messageBody.get( "pushType" );
        // Unlike showDialog, this runs for every data message, so a missing pushType gives a null
        // type and an empty index.
        String type = pushType != null ? pushType.substring( 0, Math.min( 3, pushType.length() ) ) : null;
        String index = pushType != null && pushType.indexOf( "_" ) != -1 ? pushType.substring( pushType.indexOf("_")+1 ) : "";
        String stu_id = messageBody.get("stu_id");

        // Carries the same extra keys that IntroActivity.handleMessage forwards. CLEAR_TOP and
        // SINGLE_TOP bring an existing instance of the launch activity forward instead of stacking
        // a new one.
        Intent intent = getPackageManager().getLaunchIntentForPackage("com.pelmera.ybmengloo");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("type", type );
        intent.putExtra("index", index);
        intent.putExtra("stu_id", stu_id);
        intent.putExtra("title", getString( R.string.app_name));
        intent.putExtra("msg", messageBody.get("msg"));
        intent.putExtra("report_url", messageBody.get("report_url"));
        intent.putExtra("couponcode", messageBody.get("couponcode"));
        intent.putExtra("messageEx", messageBody.get("messageEx"));

        // Request code 0 and FLAG_UPDATE_CURRENT reuse one PendingIntent and overwrite its extras.
        // A tap always delivers the most recent payload's values.
        PendingIntent pendingIntent = PendingIntent.getActivity(this , 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // setLights and setDefaults matter only before Android O; from O on, the channel's
        // settings decide sound, lights and vibration.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setContentText(title)
                .setContentTitle(content)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setColor(Color.BLACK)
                .setLights(Color.BLACK, 1000, 300)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setSmallIcon(R.drawable.ic_launcher);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must exist before notify on Android O and later, or the notification is not
        // shown.
        creatchannel(this);

        // A fixed id of 0 makes each new push replace the previous notification.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
