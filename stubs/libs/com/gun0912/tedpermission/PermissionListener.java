package com.gun0912.tedpermission;

import java.util.ArrayList;

/**
 * A small stand-in for TedPermission's PermissionListener, written for this project: only the
 * members the app calls.
 */
public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}
