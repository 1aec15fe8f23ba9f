package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A small stand-in for Firebase's FirebaseMessagingService, written for this project: only the
 * members the app calls. Firebase's push service cannot be reached; a stand-in push hands its
 * RemoteMessage to onMessageReceived of the running service.
 */
public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
