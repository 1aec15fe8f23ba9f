/*
 * Turns each push intent into a system notification and, when it carries a pushType extra, also a
 * dialog activity. onHandleIntent runs on the IntentService worker thread and passes the intent to
 * show, which always builds the notification first and then opens the dialog. Both paths split
 * pushType the same way: its first three characters become the type, and the text after its first
 * underscore becomes the index. Each notification also raises a badge count kept in shared
 * preferences and broadcasts it. handleMessage clears all of the app's notifications.
 */
package com.pelmera.ybmengloo;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.pelmera.ybmengloo.push.PushMesssageDialog;
import com.pelmera.ybmengloo.utils.BaseHandler;
import com.pelmera.ybmengloo.utils.IOnHandlerMessage;
import com.pelmera.ybmengloo.vals.PreferencesValues;

@SuppressLint("NewApi")
public class GCMIntentService extends IntentService implements PreferencesValues, IOnHandlerMessage {

	  private static final String TAG = "GCMIntentService";
	  
	  /**
	   * The handler is given this service as its IOnHandlerMessage target, so handleMessage below
	   * receives its messages.
	   */
	  private BaseHandler handler = new BaseHandler(this);

	  public GCMIntentService() {
	    // IntentService uses this string as the name of its worker thread.
	    super("YOUR_GCM_SENDER_ID");
	  }	  
	  
    private void show(Context context, Intent intent)
    {
        // GCM Notification 표시.
        generateNotification(context,intent, System.currentTimeMillis());
        
        // notification 외에 알림창으로도 받을 수 있도록 함.
        if( intent.getStringExtra("pushType") != null )
        	showDialog(context,intent);

    }	
    	 
    /**
     * 푸시메시지 알림창 표시.
     * @param context
     * @param intent
     */
    private static void showDialog(Context context, Intent intent)
    {
    	// 메시지 알림창 표시
    	Intent dialog = new Intent( context, PushMesssageDialog.class );
    	dialog.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	dialog.putExtra("title", context.getString(R.string.app_name));
    	dialog.putExtra("msg", intent.getStringExtra("msg"));
		// 자녀 아이디 추가
		dialog.putExtra("stu_id", intent.getStringExtra("stu_id"));
		
    	// 메시지 종류를 확인하기 위해 추가
    	String pushDataStr = intent.getStringExtra("pushType");
    	// Only reached when pushType is non-null, because show checks that first, but a value
    	// shorter than three characters still makes substring throw. For example, "abc_12" gives
    	// type "abc" and index "12".
    	String pushType = pushDataStr.substring(0,3);
    	int delim = pushDataStr.indexOf("_");
    	String dataIndex = "";
    	// Without an underscore the index stays an empty string rather than null.
    	if( delim != -1 )
    	{
    		dataIndex = pushDataStr.substring(delim+1);
    	}    		

    	dialog.putExtra("type", pushType);
    	dialog.putExtra("index", dataIndex);	  
    	
    	context.startActivity(dialog);
    }    

    /**
     * 일반 푸시메세지 표시
     * @param context
     * @param intent
     * @param when
     */
    private static void generateNotification(Context context, Intent intent, long when)
    {
        String title = context.getString(R.string.app_name);
        String msg = intent.getStringExtra("msg");
        String pushDataStr = intent.getStringExtra("pushType");
        // Every intent reaches this method, even one without pushType, so the null guard is needed
        // here. In that case type is null and index is "".
        String pushType = pushDataStr != null ? pushDataStr.substring(0,3) : null;
        int sIndex = pushDataStr != null ? pushDataStr.indexOf("_") : -1;
        String pushIndex = "";
        if( sIndex != -1 )
        	pushIndex =  pushDataStr.substring(sIndex+1)  ;
        
        String stuId = intent.getStringExtra("stu_id");

	  	String NOTIFICATION_CHANNEL_ID = context.getString(R.string.default_notification_channel_id);

	    // The tap action reopens the app's launch activity with type, index and stu_id as extras.
	    // Request code 0 with FLAG_UPDATE_CURRENT makes each new push replace the extras of the
	    // pending intent left by an earlier notification.
	    NotificationCompat.Builder builder =
	    		new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
	    				.setAutoCancel(true)
	    				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
	    				.setContentIntent(PendingIntent.getActivity(context, 0,
							context.getPackageManager().getLaunchIntentForPackage("com.pelmera.ybmengloo")
									.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
									.putExtra("type", pushType)
									.putExtra("index", pushIndex)
									.putExtra("stu_id", stuId), PendingIntent.FLAG_UPDATE_CURRENT))
					.setContentText(title)
					.setContentTitle(msg)
	    				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
							R.drawable.ic_launcher))
	    				.setColor(Color.BLACK)
	    				.setLights(Color.BLACK, 1000, 300)
	    				.setDefaults(Notification.DEFAULT_VIBRATE)
	    				.setSmallIcon(R.drawable.ic_launcher)
	    				;



	    NotificationManager notificationManager =
	    		(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	    // Since android Oreo notification channel is needed.
	    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
		    // On Android O and later a notification with no registered channel is not shown, so
		    // the channel is created before notify.
		    NotificationChannel channel = new NotificationChannel (NOTIFICATION_CHANNEL_ID, "P_YBM잉글루", NotificationManager.IMPORTANCE_DEFAULT);
		    notificationManager.createNotificationChannel(channel);
	    }

	    // The fixed id 0 means each new push replaces the previous notification instead of
	    // stacking.
	    notificationManager.notify(0, builder.build());
			
		// =================================배지================================		
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		
		// The count starts from 0 when none is stored, so the first push gives 1; a stored 4
		// becomes 5. commit writes it synchronously before the broadcast carries the same number.
		int mBageNumber = preferences.getInt(BADGE_COUNT_KEY, 0) + 1;

		preferences.edit().putInt(BADGE_COUNT_KEY, mBageNumber)
				.commit();

		Intent  bageUpdteIntent= new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		bageUpdteIntent.putExtra("badge_count", mBageNumber);
	    bageUpdteIntent.putExtra("badge_count_package_name", "com.pelmera.ybmengloo");
	    bageUpdteIntent.putExtra("badge_count_class_name", "com.pelmera.ybmengloo.IntroActivity");
	    
	    context.sendBroadcast(bageUpdteIntent);
	    // =================================배지================================
    }
    
    /***
    * handle Message
    *
    * @param msg
    */
    public void handleMessage(Message msg )
    {
    	NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE); 
    	// Removes every notification this app has posted, including the one with id 0.
    	mNotificationManager.cancelAll();
    }
    
    @Override
	protected void onHandleIntent(@Nullable Intent intent) {
		// Push Message Process!!
		show(this, intent);
	}
    
    public int onStartCommand(Intent intent, int flag, int startId){
    	  return super.onStartCommand(intent, flag, startId);
  	}
}
