package com.pelmera.ybmengloo.push;

import android.content.Context;
import android.content.Intent;

/**
 * Helper class used to communicate data between activities.
 */
public final class CommonUtilities {
    
    // service server 
    public static final String SERVER_URL = "http://203.0.113.10:8080/";
    
    
    // Google project id
    public static final String PROJECT_ID = "YOUR_GCM_PROJECT_ID"; 

    /**
     * Tag used on log messages.
     */
    public static final String TAG = "GCMengloo";

    /**
     * Intent used to display a message in the screen.
     */
    public static final String DISPLAY_MESSAGE_ACTION =
            "com.pelmera.ybmengloo.DISPLAY_MESSAGE";

    /**
     * Intent's extra that contains the message to be displayed.
     */
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Notifies UI to display a message.
     * <p>
     * This method is defined in the common helper because it's used both by
     * the UI and the background service.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    public static void displayMessage(Context context, String message) {
        // Implicit broadcast matched by action only. Receivers must register
        // DISPLAY_MESSAGE_ACTION exactly and read the text from EXTRA_MESSAGE.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        // Delivery is asynchronous and returns nothing. With no registered receiver the message is
        // dropped.
        context.sendBroadcast(intent);
    }
}
