/*
 * Robolectric tests of the parent's side: the home with one pager page per child, picking and
 * refreshing a child, the menus, the attendance calendar's month posts and alerts, the report
 * tabs, and uploading and deleting a child's picture. Most tests start with home(), which logs in
 * and then waits both for the App_Main_v2 request naming the first child and for the home's
 * progress dialog to close. request() scans the request log only past a count taken earlier, so a
 * count is taken before each action and the new request is waited for afterwards. Gallery serves a
 * fixed document and media row so that a gallery Uri resolves to a file the test wrote. pictures()
 * points external storage and FileProvider at a fresh Pictures directory.
 */
package com.pelmera.ybmengloo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.pelmera.ybmengloo.utils.MenuActivity;
import com.pelmera.ybmengloo.utils.YBMUtils;
import com.pelmera.ybmengloo.vals.InfoSingleton;
import com.pelmera.ybmengloo.vals.Photo;
import com.pelmera.ybmengloo.views.parent_child_view_pagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.List;

import javax.imageio.ImageIO;

/** Jobs 6, 9, 10, 11 and 12: parent home and child switch, menus, attendance calendar, reports, the child's photo. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebView.class)
public class ParentTest extends Harness {
    /**
     * The phone the parent logs in with, and the URL the attendance calendar posts to.
     */
    static final String PARENT = "01012345678";
    static final String CAL = "https://www.cyberesls.com/mobile/engloo/app_attendCal.asp";

    /** The phone's gallery: a document Uri and the media store row that holds its file. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so the provider instances Robolectric creates see the path the test sets. It must
         * be set before a picture result is handled.
         */
        static String file;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A documents authority answers with the single document id "image:42", whatever the
            // Uri.
            if (uri.getAuthority().endsWith("documents")) {
                MatrixCursor c = new MatrixCursor(new String[] { "document_id" });
                c.addRow(new Object[] { "image:42" });
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[] { "_id", "_data" });
            // A media query must pass selection args. Only id "42" returns a row, whose _data
            // column points to the test's file; any other id gets an empty cursor.
            if ("42".equals(args[0])) c.addRow(new Object[] { "42", file });
            return c;
        }

        /**
         * Returning true from onCreate lets the provider be registered. The write methods change
         * nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * A NoSuchFileException from Harness.requests is read as zero requests, so a count taken
     * before the first request on a path is 0.
     */
    static int count(String path) throws Exception {
        try {
            return Harness.requests(path).size();
        } catch (NoSuchFileException e) {
            return 0;
        }
    }

    /** Waits for a request on this path, after the first `before`, that names this part, and returns its line. */
    static String request(String path, int before, String part) throws Exception {
        // A one-element array lets the lambda store the matching line.
        String[] line = new String[1];
        Harness.waitUntil(() -> {
            List<String> l = count(path) > before ? Harness.requests(path) : java.util.Collections.emptyList();
            for (String s : l.subList(Math.min(before, l.size()), l.size())) {
                // The last line containing part wins, so a repeated request is matched by its
                // newest line.
                if (s.contains(part)) line[0] = s;
            }
            return line[0] != null;
        });
        return line[0];
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The home after the login and its session check, with the answer of App_Main_v2 shown. */
    static MainActivity home() throws Exception {
        // The count is taken before the login, so the home's own App_Main_v2 request is counted as
        // new and awaited.
        int before = count("App_Main_v2");
        MainActivity home = Harness.loginParent(PARENT);
        request("App_Main_v2", before, "child_id=S2001");
        shown(home);
        return home;
    }

    /** Waits until the home's load has been answered: its progress, shown for the request, is gone. */
    static void shown(MainActivity home) throws Exception {
        // Reads BaseActivityMain's private pDialog. It must have been shown at some point, so a
        // load that never showed its progress fails here instead of passing at once.
        java.lang.reflect.Field f = com.pelmera.ybmengloo.utils.BaseActivityMain.class.getDeclaredField("pDialog");
        f.setAccessible(true);
        android.app.Dialog progress = (android.app.Dialog) f.get(home);
        assertTrue(org.robolectric.shadows.ShadowDialog.getShownDialogs().contains(progress));
        Harness.waitUntil(() -> !progress.isShowing());
    }

    static String study(InfoSingleton info, int i) {
        // Builds "[lesson]\nstudy" from the child's entries at index i, in the same form as the
        // home's today text checked by the regex in the first test.
        return "[" + info.arr_todayChasi.get(i) + "]\n" + info.arr_todayStudy.get(i);
    }

    /** The page of the pager that shows this child. */
    static View page(MainActivity home, String name) {
        // Each pager child is one child's page, found by the name on it. If no page matches, an
        // AssertionError ends the test.
        ViewGroup pager = home.findViewById(R.id.viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View p = pager.getChildAt(i);
            if (name.equals(((TextView) p.findViewById(R.id.student_textview)).getText().toString())) return p;
        }
        throw new AssertionError("no page for " + name);
    }

    @Test
    public void homeShowsTheChildsTodayAndASwipeShowsTheSecondChild() throws Exception {
        MainActivity home = home();
        InfoSingleton info = InfoSingleton.getInstance();
        View page = page(home, "김하늘");
        assertEquals("2025.03.01~2026.02.28", ((TextView) page.findViewById(R.id.term_textview)).getText().toString());
        assertEquals("서초캠퍼스", ((TextView) page.findViewById(R.id.campus_textview)).getText().toString());
        // the seed checks S2001 in; the lesson may have been set by another test
        assertTrue(text(home, R.id.intime_textview).matches("\\d\\d:\\d\\d"));
        assertTrue(text(home, R.id.today_study_textview).matches("\\[\\d차시\\]\\n.+"));
        assertEquals("서초캠퍼스 휴원 안내", text(home, R.id.notice_textview));
        // the session check's unread count of tab 1
        View badge = home.findViewById(R.id.menu2_badge);
        // The badge is shown with the count only when new1 is above zero; otherwise it is hidden
        // with empty text.
        assertEquals(info.new1 > 0 ? View.VISIBLE : View.GONE, badge.getVisibility());
        assertEquals(info.new1 > 0 ? String.valueOf(info.new1) : "", ((TextView) badge).getText().toString());

        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(1);
        idle();
        assertEquals("S2002", info.selectedChildID);
        assertEquals("김바다", info.selectedChildName);
        assertEquals(study(info, 1), text(home, R.id.today_study_textview));
        // An empty out time is shown as "--:--".
        assertEquals(info.arr_outTime.get(1).isEmpty() ? "--:--" : info.arr_outTime.get(1), text(home, R.id.outtime_textview));
    }

    @Test
    public void aChildPickedInTheDialogBecomesTheHomesChild() throws Exception {
        MainActivity home = home();
        home.findViewById(R.id.menu_button).performClick();
        MenuActivity menu = Harness.next(home, MenuActivity.class);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.child_select_button).getVisibility());
        menu.findViewById(R.id.child_select_button).performClick();
        // The menu starts the child picker for a result, which is read here and built as its own
        // activity.
        ShadowActivity.IntentForResult pick = shadowOf(menu).getNextStartedActivityForResult();
        ChildrenSelectDialog dialog = Robolectric.buildActivity(ChildrenSelectDialog.class, pick.intent).setup().get();
        ListView list = dialog.findViewById(R.id.children_listview);
        assertEquals(2, list.getCount());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertTrue(dialog.isFinishing());

        int before = count("App_Main_v2");
        // Handing the dialog's code and data back to the menu starts a new home for the picked
        // child. That home must load child S2002 and open on pager item 1.
        shadowOf(menu).receiveResult(pick.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        MainActivity again = Harness.next(menu, MainActivity.class);
        request("App_Main_v2", before, "child_id=S2002");
        shown(again);
        assertEquals(1, ((ViewPager) again.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(study(InfoSingleton.getInstance(), 1), text(again, R.id.today_study_textview));
    }

    @Test
    public void refreshByButtonAndByPullAsksForTheChildsTodayAgain() throws Exception {
        MainActivity home = home();
        int before = count("App_Main_v2");
        home.findViewById(R.id.refresh_button).performClick();
        request("App_Main_v2", before, "child_id=S2001");
        shown(home);

        // a pull down on the page, past the trigger distance
        before = count("App_Main_v2");
        SwipeRefreshLayout refresh = home.findViewById(R.id.layout_refresh);
        long t = android.os.SystemClock.uptimeMillis();
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 120; y <= 900; y += 40) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 900, 0));
        assertTrue(refresh.isRefreshing());
        // the spinner's animation, which Robolectric does not end, hands over to the listener
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        assertEquals(false, refresh.isRefreshing());
        request("App_Main_v2", before, "child_id=S2001");
        shown(home);

        // a tablet with Wi-Fi only (no mobile or WiMAX network), its Wi-Fi off: the refresh says so
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The Wi-Fi is disconnected and no mobile network exists, so checkWIMAX reports no network
        // and the refresh shows the network error dialog instead of a request.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertEquals(false, YBMUtils.checkWIMAX(home));
        home.findViewById(R.id.refresh_button).performClick();
        idle();
        assertEquals("네트워크에 연결 할 수 없습니다.", Harness.dialogText());
    }

    @Test
    public void theMenuButtonOpensTheMenuAndAnEntryOpensItsScreen() throws Exception {
        MainActivity home = home();
        home.findViewById(R.id.menu_button).performClick();
        MenuActivity menu = Harness.next(home, MenuActivity.class);
        InfoSingleton info = InfoSingleton.getInstance();
        assertEquals("김하늘 학생", text(menu, R.id.student_textview));
        // The three menu badges show new1, new2 and new3 when they are above zero, and empty text
        // otherwise.
        int[] badges = { R.id.main_menu2_badge, R.id.main_menu3_badge, R.id.main_menu4_badge };
        int[] counts = { info.new1, info.new2, info.new3 };
        for (int i = 0; i < 3; i++) {
            assertEquals(counts[i] > 0 ? String.valueOf(counts[i]) : "", text(menu, badges[i]));
        }
        menu.findViewById(R.id.menu1_button).performClick();
        // An entry opens its screen and finishes the menu.
        assertEquals(AttendanceActivity.class.getName(), Harness.nextIntent(menu).getComponent().getClassName());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void theSlidingMenuOverAScreenTogglesAndAnEntryOpensItsScreen() throws Exception {
        MainActivity home = home();
        home.findViewById(R.id.menu_button).performClick();
        MenuActivity menu = Harness.next(home, MenuActivity.class);
        menu.findViewById(R.id.menu3_button).performClick();
        EventActivity events = Harness.next(menu, EventActivity.class);
        SlidingMenu sliding = (SlidingMenu) ((ViewGroup) events.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(false, sliding.isMenuShowing());
        events.findViewById(R.id.menu_button).performClick();
        assertEquals(true, sliding.isMenuShowing());
        // the entry of the screen it is on closes it
        sliding.getMenu().findViewById(R.id.menu3_button).performClick();
        assertEquals(false, sliding.isMenuShowing());
        events.findViewById(R.id.menu_button).performClick();
        sliding.getMenu().findViewById(R.id.menu4_button).performClick();
        assertEquals(NoticeActivity.class.getName(), Harness.nextIntent(events).getComponent().getClassName());
    }

    @Test
    public void aMonthPickedInTheCalendarStaysInWhatThePageIsPosted() throws Exception {
        MainActivity home = home();
        home.findViewById(R.id.menu1_button).performClick();
        ActivityController<AttendanceActivity> c = Robolectric.buildActivity(AttendanceActivity.class, Harness.nextIntent(home)).setup();
        AttendanceActivity cal = c.get();
        WebView web = cal.findViewById(R.id.webview);
        PostingWebView posted = Shadow.extract(web);
        // The calendar posts the parent, the child and date_chk to CAL, first on create and again
        // from onResume's session check, for 2 posts in all.
        String body = "phone=" + PARENT + "&parent_ID=P1001&child_ID=S2001&date_chk=Y";
        assertEquals(CAL, posted.postedUrl);
        assertEquals(body, posted.postedBody);
        Harness.waitUntil(() -> posted.posts == 2); // onResume's session check posts it again

        // the page's month link opens the picker on that month
        assertTrue(posted.getWebViewClient().shouldOverrideUrlLoading(web, "englooapp://go_date?year=2025&mon=3"));
        ShadowActivity.IntentForResult pick = shadowOf(cal).getNextStartedActivityForResult();
        // Pausing the calendar before building the picker follows the order Android uses when
        // another activity comes in front.
        c.pause();
        DateDialog date = Robolectric.buildActivity(DateDialog.class, pick.intent).setup().get();
        // The picker opens on the year and month named in the link.
        assertEquals(2025, ((NumberPicker) date.findViewById(R.id.year_picker)).getValue());
        assertEquals(3, ((NumberPicker) date.findViewById(R.id.month_picker)).getValue());
        ((NumberPicker) date.findViewById(R.id.month_picker)).setValue(11);
        date.findViewById(R.id.ok_button).performClick();
        shadowOf(cal).receiveResult(pick.intent, shadowOf(date).getResultCode(), shadowOf(date).getResultIntent());
        // The picked month is appended to the body at once. Resuming then posts twice more, for 4
        // in all, and the body still carries Year and Month.
        assertEquals(body + "&Year=2025&Month=11", posted.postedBody);
        c.resume();
        Harness.waitUntil(() -> posted.posts == 4);
        assertEquals(body + "&Year=2025&Month=11", posted.postedBody);

        // a day's alert opens the schedule popup: title, then the detail after "\n-"
        JsResult result = new JsResult(r -> { });
        assertTrue(posted.getWebChromeClient().onJsAlert(web, CAL, "어린이날\n-휴원합니다.", result));
        ScheduleDetailDialog detail = Harness.next(cal, ScheduleDetailDialog.class);
        assertEquals("어린이날", text(detail, R.id.title_textview));
        assertEquals("휴원합니다.", text(detail, R.id.detail_textview));
        // a title alone, with or without its newline, opens with an empty detail
        for (String alone : new String[] { "개원기념일", "개원기념일\n" }) {
            assertTrue(posted.getWebChromeClient().onJsAlert(web, CAL, alone, new JsResult(r -> { })));
            ScheduleDetailDialog titleOnly = Harness.next(cal, ScheduleDetailDialog.class);
            assertEquals("개원기념일", text(titleOnly, R.id.title_textview));
            assertEquals("", text(titleOnly, R.id.detail_textview));
        }
    }

    @Test
    public void theReportTabsLoadTheSelectedChildsReports() throws Exception {
        MainActivity home = home();
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(1);
        idle();
        home.findViewById(R.id.menu3_button).performClick();
        ActivityController<ReportActivity> c = Robolectric.buildActivity(ReportActivity.class, Harness.nextIntent(home)).setup();
        ReportActivity report = c.get();
        idle();
        assertEquals("리포트(김바다)", text(report, R.id.title_textview));
        String[] urls = new String[2];
        // Fragments without a view are skipped. A ReportFragment's URL goes to slot 0, and the
        // other fragment's URL goes to slot 1.
        for (Fragment f : report.getSupportFragmentManager().getFragments()) {
            if (f.getView() == null) continue;
            String url = shadowOf((WebView) f.getView().findViewById(R.id.report_webview)).getLastLoadedUrl();
            urls[f instanceof com.pelmera.ybmengloo.views.ReportFragment ? 0 : 1] = url;
        }
        assertArrayEquals(new String[] {
                "https://www.lessons.example/mobileapp/finallist?stuid=S2002#",
                "https://www.reading.example/adminlogin/mobile/mbooksLearning.do?PARENTS_ID=P1001&USER_ID=S2002" }, urls);

        // the final-test page asks to confirm, and the back key closes the dialog: the page's script goes on, cancelled
        for (Fragment f : report.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof com.pelmera.ybmengloo.views.ReportFragment)) continue;
            WebView web = f.getView().findViewById(R.id.report_webview);
            JsResult result = new JsResult(r -> { });
            // onJsConfirm returns true, so the page waits for the dialog. Cancelling the dialog,
            // as the back key does, must cancel the JsResult so the page's script gets its
            // negative answer.
            assertTrue(shadowOf(web).getWebChromeClient().onJsConfirm(web, urls[0], "삭제하시겠습니까?", result));
            ShadowDialog.getLatestDialog().cancel();
            idle();
            assertTrue(((ShadowJsResult) Shadow.extract(result)).wasCancelled());
        }
        // the second tab stays shown when the screen comes back from the background
        ((TabLayout) report.findViewById(R.id.tablayout)).getTabAt(1).select();
        ViewPager pager = report.findViewById(R.id.viewpager);
        assertEquals(1, pager.getCurrentItem());
        // A full trip to the background and back must keep the selected tab and the title.
        c.pause().stop().restart().start().resume();
        idle();
        Harness.settle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("리포트(김바다)", text(report, R.id.title_textview));
    }

    @Test
    public void aGalleryPictureIsUploadedAndServedAndADeleteClearsIt() throws Exception {
        // The 33-pixel width marks this picture, so the drawable check below can tell it apart
        // from the later 35- and 36-pixel pictures.
        File png = new File(pictures(), "gallery.png");
        ImageIO.write(new BufferedImage(33, 44, BufferedImage.TYPE_INT_RGB), "png", png);
        Gallery.file = png.getPath();
        // The same provider class answers both the document Uri and the media lookup it leads to.
        Robolectric.setupContentProvider(Gallery.class, "com.android.providers.media.documents");
        Robolectric.setupContentProvider(Gallery.class, "media");

        MainActivity home = home();
        page(home, "김하늘").findViewById(R.id.child_pic).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chooser's extra intents are kept for the delete step at the end.
        Parcelable[] others = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);

        int before = count("app_fileupok");
        // The result Uri's document id resolves through Gallery to the written file, which is
        // uploaded with the child's and the parent's ids.
        shadowOf(home).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.providers.media.documents/document/image%3A42")));
        assertTrue(request("app_fileupok", before, "child_ID=S2001").contains("parent_ID=P1001"));
        Harness.waitUntil(() -> {
            android.graphics.drawable.Drawable d = ((ImageView) page(home, "김하늘").findViewById(R.id.child_pic)).getDrawable();
            return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 33;
        });

        // the pager's own result handling shows the camera's picture, then the album's, on the page
        parent_child_view_pagerAdapter pagerAdapter = (parent_child_view_pagerAdapter) ((ViewPager) home.findViewById(R.id.viewpager)).getAdapter();
        for (int width : new int[] { 35, 36 }) {
            File shot = new File(png.getParentFile(), "picture" + width + ".png");
            ImageIO.write(new BufferedImage(width, 44, BufferedImage.TYPE_INT_RGB), "png", shot);
            Photo.cameraImageUri = Uri.fromFile(shot);
            pagerAdapter.onActivityResult(2004, Activity.RESULT_OK, width == 35 ? null : new Intent().setData(Uri.fromFile(shot)));
            Harness.waitUntil(() -> {
                android.graphics.drawable.Drawable d = ((ImageView) page(home, "김하늘").findViewById(R.id.child_pic)).getDrawable();
                return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == width;
            });
        }

        // the next answer names the stored picture, and the stand-in serves it
        int main = count("App_Main_v2");
        home.findViewById(R.id.refresh_button).performClick();
        request("App_Main_v2", main, "child_id=S2001");
        shown(home);
        // After a refresh, the home's answer names a picture URL for the child. The server must
        // serve the exact bytes of the gallery file at that URL.
        assertTrue(InfoSingleton.getInstance().child_pic.startsWith("https://images.example/pic/S2001_"));
        String url = InfoSingleton.getInstance().child_pic;
        assertArrayEquals(Files.readAllBytes(png.toPath()), fetch(url));

        // the chooser's delete entry opens the home that sends the empty picture
        Intent delete = null;
        // The delete entry is the extra intent whose "delete" extra is the string "true".
        for (Parcelable p : others) {
            if ("true".equals(((Intent) p).getStringExtra("delete"))) delete = (Intent) p;
        }
        before = count("app_fileupok");
        main = count("App_Main_v2");
        // A home built from the delete intent uploads an empty picture and reloads. The child's
        // URL and the first page's picture become empty, and the old URL returns 404.
        MainActivity after = Robolectric.buildActivity(MainActivity.class, delete).setup().get();
        request("app_fileupok", before, "child_ID=S2001");
        request("App_Main_v2", main, "child_id=S2001");
        shown(after);
        assertEquals("", InfoSingleton.getInstance().child_pic);
        assertEquals("", InfoSingleton.getInstance().arr_pic.get(0));
        assertEquals(null, fetch(url));
    }

    @Test
    public void aCameraPictureIsCroppedAndUploadedFromItsRealPath() throws Exception {
        pictures();
        MainActivity home = home();
        page(home, "김하늘").findViewById(R.id.child_pic).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(home).getNextStartedActivityForResult();
        // The camera entry, first among the extra intents, carries the output Uri the camera is
        // asked to write to.
        Uri out = ((Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(out.getPath().startsWith("/storage/emulated/0/Pictures/P1001_S2001")); // a phone's real path

        // the camera answers without data: no cropper, cancelled; a cropper, asked to write over the picture
        shadowOf(home).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals("취소 되었습니다.", ShadowToast.getTextOfLatestToast());
        ComponentName cropper = new ComponentName("com.android.gallery3d", "com.android.gallery3d.CropActivity");
        IntentFilter crop = new IntentFilter("com.android.camera.action.CROP");
        crop.addDataType("image/*");
        // A gallery crop activity is registered for the CROP action on images, so the same result
        // now starts it, with the camera's output Uri as the crop's output.
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(cropper);
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(cropper, crop);
        shadowOf(home).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult cropping = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(cropper, cropping.intent.getComponent());
        assertEquals(out, cropping.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        // a cancelled crop leaves the child's picture as it was
        String before = InfoSingleton.getInstance().child_pic;
        // A cancelled crop leaves child_pic unchanged. An accepted crop sets it to the output
        // file's path.
        shadowOf(home).receiveResult(cropping.intent, Activity.RESULT_CANCELED, null);
        assertEquals(before, InfoSingleton.getInstance().child_pic);
        shadowOf(home).receiveResult(cropping.intent, Activity.RESULT_OK, null);
        assertEquals(out.getPath(), InfoSingleton.getInstance().child_pic);
    }

    /** The external storage's Pictures, as a new process's FileProvider sees it; the camera allowed. */
    static File pictures() throws Exception {
        // FileProvider keeps its path setup per authority in the private static sCache. Clearing
        // it makes the next lookup read this test's storage directory, as a freshly started
        // process would.
        java.lang.reflect.Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
        // The public directories are placed under external storage, so Pictures resolves inside it
        // and can be created.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return pictures;
    }

    /** The bytes the stand-in serves at this URL, or null for 404. */
    static byte[] fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // A 404 status returns null without reading a body. Any other status reads the whole
        // stream, which throws if the status is an error other than 404.
        if (c.getResponseCode() == 404) return null;
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
