/*
 * Requests Android runtime permissions through TedPermission and reports the result through one
 * PermissionResponse callback. checkPermission picks either the constructor's default set or the
 * passed array, using its flag. On API 23 and later it hands that set to TedPermission, whose
 * listener passes granted (true) or denied (false) as the callback's first argument. Below API 23
 * it reports granted at once. isPermission(String[]) checks the current grant state synchronously
 * and shows no prompt.
 */
package com.pelmera.ybmengloo.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.util.ArrayList;

public class Permission {
    Context context;
    PermissionResponse permissionResponse;

    public String[] DefaultPermission;
    public boolean isPermission = false;

    public interface PermissionResponse{
        void Permission(boolean isSetting, boolean isPermission);
    }

    public Permission(Context context, String[] permission, PermissionResponse permissionResponse){
        this.context = context;
        this.permissionResponse = permissionResponse;

        if(DefaultPermission == null){
            DefaultPermission = new String[permission.length];
            DefaultPermission = permission;
        }
    }


    /**
     * The flag is stored in a field, not captured, so the listener echoes it back when the result
     * arrives. A second call made before the first result arrives overwrites the echoed value.
     */
    public void checkPermission(String[] permission, boolean isPermission) throws Exception {
        this.isPermission = isPermission;

        if (Build.VERSION.SDK_INT >= 23) {
            TedPermission.with(context)
                    .setPermissionListener(permissionlistener)
                    .setDeniedMessage("이 앱의 권한을 거부시 서비스를 사용할 수 없습니다.\n[설정] > [어플레케이션] 권한 설정을 부탁드립니다.")
                    .setPermissions(isPermission ? DefaultPermission : permission)
                    .check();

        } else {
            // Before API 23, permissions are granted at install, so success is reported without
            // asking.
            permissionResponse.Permission(true, isPermission);
        }
    }

    /**
     * 권한 관련 (Ted permission)
     */
    PermissionListener permissionlistener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            permissionResponse.Permission(true, isPermission);
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            permissionResponse.Permission(false, isPermission);
        }
    };

    public boolean isPermission(String[] permissions){
        for(int i = 0; i< permissions.length; i++){
            // Returns false at the first denied permission, so an empty array gives true.
            if (ContextCompat.checkSelfPermission(context, permissions[i]) == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }

        return true;
    }
}
