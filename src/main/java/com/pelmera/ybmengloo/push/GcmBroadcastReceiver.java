/*
 * Handles each incoming push broadcast by posting a notification and, when a pushType extra is
 * present, also opening PushMesssageDialog. Both paths split pushType into a type (its first three
 * characters at most) and an index (the text after its first underscore), and forward stu_id and
 * the type-specific extras. Posting the notification also raises an unread counter kept in shared
 * preferences and broadcasts the new value for the app icon badge. Any exception is caught and
 * printed, so the receiver does not throw.
 */
package com.pelmera.ybmengloo.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.pelmera.ybmengloo.R;
import com.pelmera.ybmengloo.vals.PreferencesValues;

public class GcmBroadcastReceiver extends BroadcastReceiver implements PreferencesValues {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A push with unexpected extras fails inside show(), is only logged here, and does not
		// crash the receiver.
		try {
			show(context, intent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The notification is posted first in every case; the popup follows only when pushType is
	 * non-null, because showDialog splits it without checking.
	 */
	private void show(Context context, Intent intent) {

		// 노티피케이션 바
		generateNotification(context, intent, System.currentTimeMillis());

		// 팝업창 생성
		if ( intent.getStringExtra("pushType") != null) {
			 showDialog( context, intent );			 
		 }
		
	}
	
	/**
	 * 푸시 발생시 팝업창 생성
	 * @param context
	 * @param intent
	 */
	private static void showDialog( Context context, Intent intent ) {
		
		Intent popUp = new Intent(context, PushMesssageDialog.class);
		// NEW_TASK is needed to start an activity from a receiver context; CLEAR_TOP with
		// SINGLE_TOP reuses an open popup instead of stacking another.
		popUp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		popUp.putExtra("title", context.getString(R.string.app_name));
		popUp.putExtra("msg",intent.getStringExtra("msg"));
		popUp.putExtra("stu_id",intent.getStringExtra("stu_id"));
		String pushType = intent.getStringExtra("pushType");
		// type is the first three characters of pushType, or all of it if shorter: "108_25" gives
		// "108".
		popUp.putExtra("type", pushType.substring(0, Math.min(3, pushType.length())));
		// index is everything after the first underscore, or empty if there is none: "108_25"
		// gives "25", and "107" gives "".
		popUp.putExtra("index", pushType.indexOf("_") != -1 ? pushType.substring(pushType.indexOf("_") + 1) : "");
		popUp.putExtra("report_url", intent.getStringExtra("report_url"));
		popUp.putExtra("couponcode", intent.getStringExtra("couponcode"));
		popUp.putExtra("messageEx", intent.getStringExtra("messageEx"));
		context.startActivity(popUp);
	}

	/**
	 * Issues a notification to inform the user that server has sent a message.
	 */
	private static void generateNotification(Context context, Intent intent, long when) {
		String applicationName = context.getString(R.string.app_name);
		String msg = intent.getStringExtra("msg");
		String pushType = intent.getStringExtra("pushType");
		// This is the same split as in showDialog, but it tolerates a missing pushType: type
		// becomes null and index becomes empty.
		String type = pushType != null ? pushType.substring(0, Math.min(3, pushType.length())) : null;
		String index = pushType != null && pushType.indexOf("_") != -1 ? pushType.substring(pushType.indexOf("_") + 1) : "";
		String stu_id = intent.getStringExtra("stu_id");

		String channel_id = context.getString(R.string.default_notification_channel_id);
		// Tapping the notification relaunches the app's launch activity with the push extras
		// copied onto it.
		Intent mIntent = context.getPackageManager().getLaunchIntentForPackage("com.pelmera.ybmengloo");
		mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		mIntent.putExtra("type",type);
		mIntent.putExtra("index",index);
		mIntent.putExtra("stu_id",stu_id);
		mIntent.putExtra("report_url",intent.getStringExtra("report_url"));
		mIntent.putExtra("couponcode",intent.getStringExtra("couponcode"));
		mIntent.putExtra("messageEx",intent.getStringExtra("messageEx"));
		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
		// whose extras are overwritten by the latest push.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel_id)
			.setAutoCancel(true)
			.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
			.setContentIntent(contentIntent)
			.setContentText(applicationName) // 서브 내용
			.setContentTitle(msg) // 타이틀
			.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
			.setColor(Color.BLACK)
			.setLights(Color.BLACK, 1000, 300)
			.setDefaults(Notification.DEFAULT_VIBRATE)
			.setSmallIcon(R.drawable.ic_launcher);

		NotificationManager mNotificationMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		// From Android O a notification needs a channel; creating it again with the same id on
		// each push does not duplicate it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(channel_id, "P_YBM잉글루", NotificationManager.IMPORTANCE_DEFAULT);
			mNotificationMgr.createNotificationChannel(channel);
		}
		// The fixed id 0 means each push replaces the previous notification instead of adding
		// another.
		mNotificationMgr.notify(0, builder.build());
		// The count survives restarts and rises by one per push; commit() writes synchronously
		// before the value is broadcast.
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		int badgeCount = settings.getInt(BADGE_COUNT_KEY, 0);
		badgeCount++;
		settings.edit().putInt(BADGE_COUNT_KEY, badgeCount).commit();
		// The new count is sent with this package and the IntroActivity class name in the
		// BADGE_COUNT_UPDATE broadcast.
		Intent badge = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		badge.putExtra("badge_count", badgeCount);
		badge.putExtra("badge_count_package_name", "com.pelmera.ybmengloo");
		badge.putExtra("badge_count_class_name", "com.pelmera.ybmengloo.IntroActivity");
		context.sendBroadcast(badge);
	}
	

	
}
