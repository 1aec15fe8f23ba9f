package com.google.android.gms.gcm;

/**
 * A small stand-in for play-services-gcm's GoogleCloudMessaging, written for this project: the
 * app only declares a field of this type and calls nothing on it.
 */
public class GoogleCloudMessaging {
}
