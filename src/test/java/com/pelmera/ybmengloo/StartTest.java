/*
 * Drives the app's start under Robolectric in three cases. A normal launch goes from IntroActivity
 * to activity_Access and, once the storage permission is granted through the TedPermission helper
 * screen, on to LoginActivity. A launch with a lowered installed versionCode makes the splash show
 * an AlertDialog instead of starting anything. A denied permission ends with the access screen
 * finishing. Robolectric gives each test a fresh application, so preferences and grants do not
 * carry over.
 */
package com.pelmera.ybmengloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.gun0912.tedpermission.TedPermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: the splash's version check against the stand-in, the storage gate, the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends Harness {
    /** The stand-in's version message (stubs/server/data.txt). */
    static final String STORE_MESSAGE = "새 버전이 나왔습니다. 업데이트 후 이용해 주세요.";

    @Test
    public void versionCheckPassesThenAccessGateThenLoginOncePermitted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setup() runs the splash through its lifecycle.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        activity_Access access = Harness.next(intro, activity_Access.class);
        assertTrue(((TextView) access.findViewById(R.id.txtInfo)).getText().toString().contains("YBM NET"));
        // the store's page was read in the background
        Harness.waitUntil(() -> "3.0".equals(app.getSharedPreferences("login", Context.MODE_PRIVATE).getString("market_version", null)));

        access.findViewById(R.id.btnAccessAuthority).performClick();
        TedPermissionActivity ask = Harness.next(access, TedPermissionActivity.class);
        // The grant must be put on the shadow application before the result arrives. The helper
        // screen rereads checkSelfPermission rather than trusting grantResults, so without this
        // line it would report a denial.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 10 matches the helper's own request code; the stub's handler does not look at it.
        ask.onRequestPermissionsResult(10, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Harness.next(access, LoginActivity.class);
        // Once the grant is reported, the access screen opens the login screen and closes itself.
        assertTrue(access.isFinishing());
    }

    @Test
    public void olderInstalledVersionIsBlockedWithTheServersMessage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The installed versionCode must be lowered before the activity is built, so the splash
        // compares against 29.
        info.versionCode = 29;
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // The dialog only appears after the version has been read off the main thread, so the test
        // polls for it instead of checking at once.
        Harness.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(STORE_MESSAGE, shadowOf(dialog).getMessage().toString());
        // A blocked launch must start no next screen.
        assertEquals(null, shadowOf(intro).getNextStartedActivity());
    }

    @Test
    public void deniedStoragePermissionClosesTheGate() throws Exception {
        // This test starts at the access screen directly and skips the splash's version check.
        activity_Access access = Robolectric.buildActivity(activity_Access.class).setup().get();
        access.findViewById(R.id.btnAccessAuthority).performClick();
        TedPermissionActivity ask = Harness.next(access, TedPermissionActivity.class);
        // No grant is recorded, so the helper finds the permission missing and shows its
        // denied-message dialog.
        ask.onRequestPermissionsResult(10, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog denied = (AlertDialog) ShadowDialog.getLatestDialog();
        // Dismissing the dialog is what hands the denied list to the listener. The access screen
        // finishes only after that, which is why the test waits.
        denied.dismiss();
        Harness.waitUntil(access::isFinishing);
    }
}
