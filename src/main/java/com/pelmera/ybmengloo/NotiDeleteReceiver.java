/*
 * Declares a broadcast receiver whose onReceive does nothing, so any broadcast it receives is
 * ignored.
 */
package com.pelmera.ybmengloo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelmera.ybmengloo.vals.PreferencesValues;

public class NotiDeleteReceiver extends BroadcastReceiver implements PreferencesValues{
    @Override
    public void onReceive(Context context, Intent intent) {
    }


}
