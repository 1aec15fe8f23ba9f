/*
 * Drives the settings screen and incoming pushes through Robolectric, reaching settings from the
 * home screen's menu each time and checking both what the screen shows and the requests Harness
 * records for each server path. The toggle helper confirms a push dialog, then waits until a new
 * request for that path exists and the latest dialog has closed, and returns that request so tests
 * can read its parameters. Push tests hand a data map to the messaging service, or an intent to
 * the GCM receiver, then pull the popup or detail screen's start request from the application's
 * queue and build that activity with it. PostingWebView, installed as the WebView shadow, lets the
 * detail screen's post be read back.
 */
package com.pelmera.ybmengloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import android.widget.ImageButton;

import com.google.firebase.messaging.RemoteMessage;
import com.pelmera.ybmengloo.push.GcmBroadcastReceiver;
import com.pelmera.ybmengloo.push.PushMesssageDialog;
import com.pelmera.ybmengloo.utils.MenuActivity;
import com.pelmera.ybmengloo.vals.YBMEnglooPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Job 22: the settings screen (push choices, auto-login, versions, logout); job 23: a push arriving. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebView.class)
public class SettingPushTest extends Harness {
    /**
     * Parent phone used for each parent login here; the notice test expects this exact value after
     * phone= in the posted body.
     */
    static final String PARENT = "01012345678";

    /**
     * The running application's "login" preferences, read directly so tests can check
     * parent_auto_login, market_version and badge_count without going through any screen.
     */
    static SharedPreferences login() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE);
    }

    /** The home screen's menu, then its setting entry. */
    static SettingActivity settings(MainActivity main) throws Exception {
        // A click only records a start under Robolectric, so each screen is taken from
        // Harness.next for its expected class before its own buttons are pressed.
        main.findViewById(R.id.menu_button).performClick();
        MenuActivity menu = Harness.next(main, MenuActivity.class);
        menu.findViewById(R.id.setting_button).performClick();
        return Harness.next(menu, SettingActivity.class);
    }

    static int icon(SettingActivity s, int id) {
        // Compares images by the resource id they were created from, so push_on and push_off are
        // checked as resource ids rather than as drawable objects.
        return shadowOf(((ImageButton) s.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Presses a push toggle, checks the code's dialog, confirms it: the request the stand-in then received. */
    static String toggle(SettingActivity s, int button, String title, String choice, String path) throws Exception {
        // The click only opens the confirmation; the request goes out when its positive button is
        // pressed, which is why the count is taken between the two.
        s.findViewById(button).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(d).getTitle().toString());
        // Message ends with title, " 수신 ", the choice and a fixed suffix: title "리포트 알림" with
        // choice "거부" must end "리포트 알림 수신 거부처리 되었습니다.".
        assertTrue(shadowOf(d).getMessage().toString().endsWith(title + " 수신 " + choice + "처리 되었습니다."));
        // Counting first lets the wait below tell this toggle's request apart from those of
        // earlier toggles on the same path.
        int before = Harness.requests(path).size();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // sent, and the screen has its answer (the progress dialog is gone)
        Harness.waitUntil(() -> Harness.requests(path).size() > before && !ShadowDialog.getLatestDialog().isShowing());
        List<String> sent = Harness.requests(path);
        // The newest request for the path, taken to be this toggle's as long as nothing else posts
        // to that path during the wait.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void parentTurnsThePushOfReportsOffAndTheNextLoginReturnsIt() throws Exception {
        // the intro stores the store's version
        Harness.nextIntent(Robolectric.buildActivity(IntroActivity.class).setup().get());
        // The settings screen's recent version comes from this stored value; "3.0" also matches
        // the current version asserted below.
        Harness.waitUntil(() -> "3.0".equals(login().getString("market_version", null)));
        MainActivity home = Harness.loginParent(PARENT);
        SettingActivity s = settings(home);
        assertEquals("3.0", text(s, R.id.current_version));
        assertEquals("3.0", text(s, R.id.recent_version));
        // For a parent the first, second and fifth notice rows all show; the manager test expects
        // rows one and five gone.
        for (int id : new int[] {R.id.notice1_layout, R.id.notice2_layout, R.id.notice5_layout})
            assertEquals(View.VISIBLE, s.findViewById(id).getVisibility());
        assertEquals(R.drawable.push_on, icon(s, R.id.notice5_button));
        String sent = toggle(s, R.id.notice5_button, "리포트 알림", "거부", "App_setting_v2.asp");
        // A parent's report toggle posts to App_setting_v2.asp with report=N and the parent id
        // P1001 that the parent login returned.
        assertTrue(sent, sent.contains("report=N") && sent.contains("parent_id=P1001"));

        // the app is closed (a new process shows none of this session's screens) and started
        // again: it logs in by itself
        Harness.closeScreens(home);
        Harness.freshProcess();
        // With auto-login still on, the new login screen reaches the home screen by itself, and
        // Harness.home returns that screen so settings can be reopened.
        SettingActivity again = settings(Harness.home(Robolectric.buildActivity(LoginActivity.class).setup().get()));
        // The off state now comes from the second login, not from this session's screens; toggling
        // back then sends report=Y.
        assertEquals(R.drawable.push_off, icon(again, R.id.notice5_button));
        assertTrue(toggle(again, R.id.notice5_button, "리포트 알림", "동의", "App_setting_v2.asp").contains("report=Y"));
    }

    @Test
    public void managersNoticeToggleChangesWhatTheStandInReceives() throws Exception {
        // admin01 is the manager id that Campus_setting.asp requests carry as id=.
        SettingActivity s = settings(Harness.loginManager("01055550001", "admin01"));
        // For a manager the parent-only first and fifth rows are hidden.
        assertEquals(View.GONE, s.findViewById(R.id.notice1_layout).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.notice5_layout).getVisibility());
        // the login's notice flag (on in the seed)
        assertEquals(R.drawable.push_on, icon(s, R.id.notice4_button));
        String off = toggle(s, R.id.notice4_button, "NOTICE 알림", "거부", "Campus_setting.asp");
        assertTrue(off, off.contains("notice=N") && off.contains("id=admin01"));
        // The icon flips on the same screen once the answer arrives, before the notice is toggled
        // back on.
        assertEquals(R.drawable.push_off, icon(s, R.id.notice4_button));
        assertTrue(toggle(s, R.id.notice4_button, "NOTICE 알림", "동의", "Campus_setting.asp").contains("notice=Y"));
        // the parents' and head office's notice-book toggle is the login's parent_notify flag, sent as notify
        assertEquals(R.drawable.push_on, icon(s, R.id.notice2_button));
        String book = toggle(s, R.id.notice2_button, "학부모 알림장 알림", "거부", "Campus_setting.asp");
        // Each Campus_setting request carries all three flags: with notice turned back on, turning
        // the notice book off sends notify=N while event=Y and notice=Y stay as they are.
        assertTrue(book, book.contains("notify=N") && book.contains("event=Y") && book.contains("notice=Y"));
        assertTrue(toggle(s, R.id.notice2_button, "학부모 알림장 알림", "동의", "Campus_setting.asp").contains("notify=Y"));
    }

    @Test
    public void autoLoginTurnsOffAfterItsDialogAndOnWithoutOne() throws Exception {
        SettingActivity s = settings(Harness.loginParent(PARENT));
        assertEquals(R.drawable.push_on, icon(s, R.id.auto_login_button));
        s.findViewById(R.id.auto_login_button).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("자동 로그인을 해제하시겠습니까?", shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the queued main-thread work from the click before the icon and stored flag are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.push_off, icon(s, R.id.auto_login_button));
        // Default true, so a missing key fails: the flag must be stored as false.
        assertFalse(login().getBoolean("parent_auto_login", true));

        s.findViewById(R.id.auto_login_button).performClick();
        // Turning auto-login back on opens no dialog, so the latest alert dialog is still the one
        // confirmed above.
        assertEquals(d, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(R.drawable.push_on, icon(s, R.id.auto_login_button));
        assertTrue(login().getBoolean("parent_auto_login", false));
    }

    @Test
    public void logoutReturnsToTheLoginScreenWithTheStoredLoginCleared() throws Exception {
        SettingActivity s = settings(Harness.loginParent(PARENT));
        // Auto-login is on first, so finding it off afterwards shows the logout cleared it.
        assertTrue(login().getBoolean("parent_auto_login", false));
        s.findViewById(R.id.logout_btn).performClick();
        LoginActivity screen = Harness.next(s, LoginActivity.class);
        assertTrue(s.isFinishing());
        assertFalse(login().getBoolean("parent_auto_login", true));
        // Both the stored phone_number and the new login screen's phone field are empty.
        assertEquals("", YBMEnglooPreference.getValue(s, "phone_number"));
        assertEquals("", text(screen, R.id.phonenumber_edittext));
    }

    /** The next activity of this class started from anywhere (the service starts the popup). */
    static Intent started(Class<?> type) throws Exception {
        // One-slot array because the lambda can only capture effectively final locals; the
        // matching intent is written into it.
        Intent[] found = new Intent[1];
        Harness.waitUntil(() -> {
            // Drains the queue of started-activity intents, dropping each one whose component
            // class is not the requested type, so dropped intents are gone for later calls;
            // waitUntil retries while no match has arrived.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName()))
                    return (found[0] = i) != null;
            return false;
        });
        // Returned so the caller can build the activity with this intent and its extras.
        return found[0];
    }

    /** A logged-in parent's phone, app running, receives a push: the popup it opens. */
    static PushMesssageDialog push(String type, String... more) throws Exception {
        MainActivity main = Harness.loginParent(PARENT);
        // Android lists the app's running task; Robolectric lists none unless told
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // One running task with the home screen on top and two activities, so code that queries
        // running tasks finds this app.
        task.topActivity = main.getComponentName();
        task.numActivities = 2;
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        Map<String, String> data = new HashMap<>();
        data.put("msg", "새 소식이 도착했습니다.");
        data.put("pushType", type);
        data.put("stu_id", "S2001");
        // Extra keys and values come in pairs: push("107_5", "couponcode", code, "messageEx",
        // date) adds two entries; an odd count fails on more[i + 1].
        for (int i = 0; i < more.length; i += 2) data.put(more[i], more[i + 1]);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // The service is created and its onMessageReceived called directly with this data map.
        service.onMessageReceived(new RemoteMessage("push-standin", data, null));
        // The popup's start request is found and built with that intent so its extras reach it.
        return Robolectric.buildActivity(PushMesssageDialog.class, started(PushMesssageDialog.class)).setup().get();
    }

    @Test
    public void noticePushShowsANotificationAndThePopupWhoseOkOpensTheNotice() throws Exception {
        PushMesssageDialog popup = push("105_2");
        NotificationManager nm = (NotificationManager) popup.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification the manager reports; it must be on the expected channel, and that
        // channel must be registered.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Engloo", n.getChannelId());
        assertNotNull(nm.getNotificationChannel("Engloo"));
        assertEquals("새 소식이 도착했습니다.", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The push's msg is both the notification title and the popup's message text.
        assertEquals("새 소식이 도착했습니다.", text(popup, R.id.message));

        popup.findViewById(R.id.ok_button).performClick();
        // OK on the popup starts the detail screen, which is built here from that start request.
        PushDetailActivity detail = Robolectric.buildActivity(PushDetailActivity.class, started(PushDetailActivity.class)).setup().get();
        assertEquals("공지사항", text(detail, R.id.title_textview));
        PostingWebView web = Shadow.extract(detail.findViewById(R.id.webview));
        assertEquals("https://api.app.example/mobile/engloo/app_board_v2.asp", web.postedUrl);
        // The body joins the push's stu_id, the logged-in parent id and phone, then type, idx and
        // num values for push type 105_2.
        assertEquals("child_id=S2001&parent_id=P1001&phone=" + PARENT + "&type=2&idx=2&num=1", web.postedBody);

        // a push that names no child, the app running: the popup opens with its OK
        Map<String, String> data = new HashMap<>();
        data.put("msg", "새 소식이 도착했습니다.");
        data.put("pushType", "105_2");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage("push-standin", data, null));
        PushMesssageDialog noChild = Robolectric.buildActivity(PushMesssageDialog.class, started(PushMesssageDialog.class)).setup().get();
        // Without stu_id the popup still offers its OK button.
        assertEquals(View.VISIBLE, noChild.findViewById(R.id.ok_button).getVisibility());
        // the app opened by that push: the main screen shows and opens no notice
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, new Intent(noChild, MainActivity.class).putExtra("type", "105")).setup().get();
        Harness.settle();
        // After queued work settles, the main screen opened with type 105 is still not finishing.
        assertFalse(opened.isFinishing());
    }

    @Test
    public void aPushWithoutATypeOrWithAShortOneStillShowsItsNotification() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Map<String, String> data = new HashMap<>();
        data.put("msg", "출석했습니다.");
        data.put("stu_id", "S2001");
        // This map has no pushType, yet a notification titled with msg must still appear.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage("push-standin", data, null));
        assertEquals("출석했습니다.", shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // the GCM receiver: a notification and the badge for each, the popup for the short type
        int badge = login().getInt("badge_count", 0);
        // The receiver is called directly with a plain intent; this one has no pushType.
        new GcmBroadcastReceiver().onReceive(app, new Intent().putExtra("msg", "하원했습니다.").putExtra("stu_id", "S2001"));
        assertEquals("하원했습니다.", shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(badge + 1, login().getInt("badge_count", 0));
        new GcmBroadcastReceiver().onReceive(app, new Intent().putExtra("msg", "새 소식이 도착했습니다.").putExtra("pushType", "9").putExtra("stu_id", "S2001"));
        assertEquals("새 소식이 도착했습니다.", shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(badge + 2, login().getInt("badge_count", 0));
        // The short type "9" opens the popup, and its intent carries the type as the "type" extra.
        assertEquals("9", started(PushMesssageDialog.class).getStringExtra("type"));
    }

    @Test
    public void couponPushShowsTheCouponNumber() throws Exception {
        // couponcode and messageEx go into the push data as extra pairs.
        PushMesssageDialog popup = push("107_5", "couponcode", "CP-2025-0310", "messageEx", "2025.12.31");
        popup.findViewById(R.id.ok_button).performClick();
        PushDetailActivity coupon = Robolectric.buildActivity(PushDetailActivity.class, started(PushDetailActivity.class)).setup().get();
        assertEquals("쿠폰번호 : CP-2025-0310", text(coupon, R.id.coupon_num));
        // The detail screen shows the code and messageEx after fixed Korean prefixes.
        assertEquals("유효기간 : 2025.12.31", text(coupon, R.id.coupon_date));

        // the same push through the GCM receiver
        new GcmBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent().putExtra("msg", "새 소식이 도착했습니다.")
                .putExtra("pushType", "107_5").putExtra("stu_id", "S2001").putExtra("couponcode", "CP-2025-0311").putExtra("messageEx", "2026.01.31"));
        // The receiver also starts the popup, found and built the same way as the service's.
        PushMesssageDialog again = Robolectric.buildActivity(PushMesssageDialog.class, started(PushMesssageDialog.class)).setup().get();
        again.findViewById(R.id.ok_button).performClick();
        coupon = Robolectric.buildActivity(PushDetailActivity.class, started(PushDetailActivity.class)).setup().get();
        assertEquals("쿠폰번호 : CP-2025-0311", text(coupon, R.id.coupon_num));
        // The new code and date show that the second push's extras, not the first's, reached the
        // detail screen.
        assertEquals("유효기간 : 2026.01.31", text(coupon, R.id.coupon_date));
    }
}
