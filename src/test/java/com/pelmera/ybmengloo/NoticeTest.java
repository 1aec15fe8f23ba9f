/*
 * Robolectric tests that drive the notice screens as a user would: the parent's notice book with
 * read marking, tabs, swipes and paging; a manager sending a notice to picked students; the
 * refusals of the send and student-pick screens; and the notice and event boards, whose detail
 * screen posts a URL and body into a WebView. Each test logs in through Harness and then follows
 * every started intent with Harness.next or Harness.nextIntent. Each step therefore needs the
 * previous screen to have started the next one. The helpers share no state except tab1, which
 * writes YBMUtils' static url, para and receiveData.
 */
package com.pelmera.ybmengloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.pelmera.ybmengloo.utils.MenuActivity;
import com.pelmera.ybmengloo.utils.WebUtil;
import com.pelmera.ybmengloo.utils.YBMUtils;
import com.pelmera.ybmengloo.vals.Alarm;
import com.pelmera.ybmengloo.vals.AppAlarm;
import com.pelmera.ybmengloo.vals.Child;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 13, 14, 17 and 18: the notice book, writing a notice, the notice and event boards. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebView.class)
public class NoticeTest extends Harness {
    /**
     * Login phones of the parent and the manager. The parent's phone is also the phone the manager
     * test passes to tab1 for the first child.
     */
    static final String PARENT = "01012345678", MANAGER = "01055550001";

    /**
     * Asks the adapter for a new row with no view to reuse, so each call builds a fresh view
     * rather than returning the one on screen. That is enough for reading texts and for
     * performItemClick, which only receives it as an argument.
     */
    static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    /**
     * Throws if the row has no view with this id or if that view is not a TextView.
     */
    static String rowText(ListView list, int i, int id) {
        return ((TextView) row(list, i).findViewById(id)).getText().toString();
    }

    /**
     * The adapter is set and filled after a background load, so reading the list before the wait
     * would find a null adapter or no rows.
     */
    static ListView loaded(Activity a, int id) throws Exception {
        ListView list = a.findViewById(id);
        Harness.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    static String posted(NoticeEventDetailActivity detail) {
        PostingWebView web = Shadow.extract(detail.findViewById(R.id.webview));
        return web.postedUrl + "?" + web.postedBody;
    }

    /** A horizontal fling over the view, from one side to past the other (so no row is tapped). */
    static void swipe(View v, boolean right) {
        // Rightward starts 10 px in from the left edge and ends 300 px past the right edge;
        // leftward mirrors this. For example, with a width of 480 a rightward fling starts at 10
        // and ends at 780.
        float from = right ? 10 : v.getWidth() - 10, to = right ? v.getWidth() + 300 : -300;
        long t = SystemClock.uptimeMillis();
        // One down, two moves and one up, sent 10 ms apart. Each x is a third further along, so
        // for 10 to 780 the x values are 10, about 266.7, about 523.3 and 780, all at y 40.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + i * 10, actions[i], from + (to - from) * i / 3, 40, 0);
            v.dispatchTouchEvent(e);
            // Each event goes back to MotionEvent's pool once the view has handled it.
            e.recycle();
        }
    }

    /** Opens the student list from the write screen, checks these children and completes. */
    static void pick(WriteNoticeActivity write, String... ids) throws Exception {
        // The write screen starts the picker for a result. Robolectric only records the intent, so
        // the test builds the dialog activity from it itself.
        write.findViewById(R.id.to_listbutton).performClick();
        Intent open = Harness.nextIntent(write);
        AlarmSelectStudentDialog dialog = Robolectric.buildActivity(AlarmSelectStudentDialog.class, open).setup().get();
        ((Spinner) dialog.findViewById(R.id.spinner1)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ListView list = dialog.findViewById(R.id.listview);
        // Every row whose Child id is among ids is clicked once. An id with no row is skipped
        // without error, so a later assertion has to catch it.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (Arrays.asList(ids).contains(((Child) list.getAdapter().getItem(i)).id)) {
                list.performItemClick(row(list, i), i, i);
            }
        }
        // Completing must finish the dialog. Its result is then handed to the write screen with
        // RESULT_OK and no data, because two separately built activities exchange no results.
        dialog.findViewById(R.id.complete_button).performClick();
        assertTrue(dialog.isFinishing());
        shadowOf(write).receiveResult(open, Activity.RESULT_OK, null);
    }

    /** A child's tab 1 as the stand-in serves it to the parent's notice book. */
    static String tab1(String phone, String parentId, String childId) throws Exception {
        // Builds the same parameters the notice book sends for page 1 of tab 1 and fetches them
        // directly, without any screen.
        WebUtil util = new WebUtil(RuntimeEnvironment.getApplication());
        util.setFactor("phone", phone);
        util.setFactor("parent_id", parentId);
        util.setFactor("child_id", childId);
        util.setFactor("page", "1");
        // YBMUtils.url and para are static fields that HttpCon reads. A concurrent request through
        // YBMUtils would overwrite them.
        YBMUtils.url = "https://www.notice-server.example/mobile/engloo/app_noti_list1.asp";
        YBMUtils.para = util.getFactor();
        // HttpCon is a Thread. Joining it makes sure its run has ended before receiveData is read.
        Thread get = new YBMUtils.HttpCon();
        get.start();
        get.join();
        return YBMUtils.receiveData;
    }

    /**
     * The parent's notice book: read marking on open, the coupon view, tab changes by button and
     * by swipe, and paging to the end of the list.
     */
    @Test
    public void parentNoticeBookReadsMarksSwitchesTabsAndPages() throws Exception {
        MainActivity home = Harness.loginParent(PARENT);
        home.findViewById(R.id.menu2_button).performClick();
        AlarmRenewalActivity book = Harness.next(home, AlarmRenewalActivity.class);
        ListView list = loaded(book, R.id.gridview);
        assertEquals("학부모 알림장 (김하늘)", text(book, R.id.title_textview));
        // Page 1 holds 24 rows. The scroll step below relies on this count.
        assertEquals(24, list.getAdapter().getCount());

        // an unread notice: marked read at the stand-in, then its text opens
        int unread = -1, coupon = -1;
        // coupon ends as the last row of kind "7", and unread as the first other row whose
        // read_chk is "N". If either is missing it stays -1, and getItem(-1) then fails the test.
        for (int i = 0; i < 24; i++) {
            Alarm a = (Alarm) list.getAdapter().getItem(i);
            if ("7".equals(a.kind)) coupon = i;
            else if (unread < 0 && "N".equals(a.read_chk)) unread = i;
        }
        Alarm opened = (Alarm) list.getAdapter().getItem(unread);
        String shown = rowText(list, unread, R.id.content_textview);
        assertEquals(View.VISIBLE, row(list, unread).findViewById(R.id.new_image).getVisibility());
        list.performItemClick(row(list, unread), unread, unread);
        AlarmDetailDailog detail = Harness.next(book, AlarmDetailDailog.class);
        assertEquals(shown, text(detail, R.id.content_textview));
        // Only the newest App_read_check request is checked. It must carry idx equal to the opened
        // notice's id.
        List<String> reads = Harness.requests("App_read_check.asp");
        assertTrue(reads.get(reads.size() - 1).contains("idx=" + opened.id));

        // the coupon notice opens the coupon view
        list.performItemClick(row(list, coupon), coupon, coupon);
        AlarmDetailDailog couponView = Harness.next(book, AlarmDetailDailog.class);
        assertEquals("쿠폰번호 : CP-2025-0310", text(couponView, R.id.coupon_num));
        assertEquals("유효기간 : 2025.12.31", text(couponView, R.id.coupon_date));

        // tabs by button and by swipe (each tab's page comes in the background)
        book.findViewById(R.id.alarm3_button).performClick();
        // A tab's rows load in the background, so each change is followed by settle before row 0
        // is read.
        Harness.settle();
        assertEquals("3월 20일 오후 7시에 설명회가 있습니다.", rowText(list, 0, R.id.content_textview));
        // A rightward fling over the list changes the tab, so row 0's text differs from what tab 3
        // showed.
        swipe(list, true);
        Harness.settle();
        assertEquals("숙제는 12쪽까지입니다.", rowText(list, 0, R.id.content_textview));
        // After returning to tab 1, the notice opened earlier is listed again with its new mark
        // hidden, which shows the read mark took effect.
        book.findViewById(R.id.alarm1_button).performClick();
        Harness.settle();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (opened.id.equals(((Alarm) list.getAdapter().getItem(i)).id)) {
                assertEquals(View.GONE, row(list, i).findViewById(R.id.new_image).getVisibility());
            }
        }

        // at the bottom of page 1 the next page comes
        Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
        f.setAccessible(true);
        AbsListView.OnScrollListener scroll = (AbsListView.OnScrollListener) f.get(list);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // First visible 18 plus 6 visible equals the total of 24, so the listener sees the bottom
        // of page 1.
        scroll.onScroll(list, 18, 6, 24);
        // The 600 ms idle lets the load that the bottom triggers run before the request log is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Harness.settle();
        List<String> pages = Harness.requests("app_noti_list1.asp");
        assertTrue(pages.get(pages.size() - 1).contains("page=2"));
        // page 2 comes after page 1; at the bottom of the whole list no further page is asked
        int total = AppAlarm.total_cnt;
        assertEquals(total, list.getAdapter().getCount());
        // The opened notice stays at its index, so page 2's rows were appended after page 1's
        // rather than replacing them.
        assertEquals(opened.id, ((Alarm) list.getAdapter().getItem(unread)).id);
        // At the bottom of the full list (for example first 44, visible 6, total 50), no request
        // is added and the count stays the same.
        scroll.onScroll(list, total - 6, 6, total);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Harness.settle();
        assertEquals(pages.size(), Harness.requests("app_noti_list1.asp").size());
        assertEquals(total, list.getAdapter().getCount());

        // the older notice book asks the notice list, not the session check, for the child's notices
        int lists = Harness.requests("App_noti_list.asp").size();
        // AlarmActivity is built directly with an empty intent, and its grid must be filled after
        // exactly one more App_noti_list request.
        AlarmActivity older = Robolectric.buildActivity(AlarmActivity.class, new Intent()).setup().get();
        GridView grid = older.findViewById(R.id.gridview);
        Harness.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        assertEquals(lists + 1, Harness.requests("App_noti_list.asp").size());
    }

    /**
     * A manager sends to two picked students. The parent without the app gets the SMS screen, the
     * other parent gets a push, and both children list the notice.
     */
    @Test
    public void managerWritesToTwoChosenStudentsPushForAppUserSmsForTheOther() throws Exception {
        MainActivity home = Harness.loginManager(MANAGER, "admin01");
        home.findViewById(R.id.menu2_button).performClick();
        AlarmRenewalActivity book = Harness.next(home, AlarmRenewalActivity.class);
        // As a manager, the book's first button carries a different label and the second tab and
        // write buttons are shown.
        assertEquals("학부모 알림장", ((Button) book.findViewById(R.id.alarm1_button)).getText().toString());
        assertEquals(View.VISIBLE, book.findViewById(R.id.alarm2_button).getVisibility());
        assertEquals(View.VISIBLE, book.findViewById(R.id.write_button).getVisibility());
        book.findViewById(R.id.write_button).performClick();
        WriteNoticeActivity write = Harness.next(book, WriteNoticeActivity.class);

        pick(write, "S2002", "S2003");
        assertEquals("김바다 외 1명", text(write, R.id.to_textview));
        // The millisecond suffix varies from run to run, so the push filter and the tab 1 checks
        // find this run's notice rather than an earlier one with the same text.
        String message = "내일 견학 " + System.currentTimeMillis() % 100000;
        Harness.type(write, R.id.message_edittext, message);
        write.findViewById(R.id.send_button).performClick();
        assertEquals("알림장을 전송하시겠습니까?", dialogText());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the parent without the app gets the SMS app, the other a push
        Intent sms = Harness.nextIntent(write);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:01087654321", sms.getDataString());
        assertEquals(message, sms.getStringExtra("sms_body"));
        Harness.waitUntil(() -> "알림 전송 완료".equals(ShadowToast.getTextOfLatestToast()));
        // After sending, the recipient field shows its empty prompt again.
        assertEquals("수신인을 선택하세요.", text(write, R.id.to_textview));
        List<String> regs = Harness.requests("Campus_noti_reg.asp");
        // The registration request lists the picked ids, each followed by a comma.
        assertTrue(regs.get(regs.size() - 1).contains("child_ID=S2002,S2003,"));
        List<String> pushes = new ArrayList<>();
        // Only pushes that carry this message are counted. Exactly one must exist, addressed to
        // the first child and its parent.
        for (String p : Harness.pushOutbox()) if (p.contains("message=" + message)) pushes.add(p);
        assertEquals(1, pushes.size());
        assertTrue(pushes.get(0).contains("stu_ID=S2002") && pushes.get(0).contains("par_ID=P1001"));

        // listed in both children's tab 1 and in the campus's own list
        assertTrue(tab1("01012345678", "P1001", "S2002").contains(message));
        assertTrue(tab1("01087654321", "P1002", "S2003").contains(message));
        write.findViewById(R.id.back_button).performClick();
        AlarmRenewalActivity back = Harness.next(write, AlarmRenewalActivity.class);
        // Back from the write screen, the book's first row is the newest notice, which is the one
        // just sent.
        assertEquals(message, rowText(loaded(back, R.id.gridview), 0, R.id.content_textview));
    }

    /**
     * Sending needs a recipient and a non-blank message. Each missing item shows its prompt, and
     * no registration request is made.
     */
    @Test
    public void sendingWithoutRecipientOrMessageShowsThePromptsAndSendsNothing() throws Exception {
        MainActivity home = Harness.loginManager(MANAGER, "admin01");
        home.findViewById(R.id.write_alarm_button).performClick();
        WriteNoticeActivity write = Harness.next(home, WriteNoticeActivity.class);
        int before = Harness.requests("Campus_noti_reg.asp").size();

        Harness.type(write, R.id.message_edittext, "준비물 안내");
        write.findViewById(R.id.send_button).performClick();
        assertEquals("수신인을 선택하세요.", dialogText());

        pick(write, "S2002");
        // A message of spaces counts as empty, so the text is checked after trimming.
        Harness.type(write, R.id.message_edittext, "   ");
        write.findViewById(R.id.send_button).performClick();
        assertEquals("메시지를 입력하세요.", dialogText());
        // Neither refused send added a Campus_noti_reg request.
        assertEquals(before, Harness.requests("Campus_noti_reg.asp").size());
    }

    /**
     * On a campus where no parent has the app, two children picked through two separate name
     * searches are refused together on completion.
     */
    @Test
    public void twoSmsOnlyChildrenCheckedInTwoSearchesAreRefused() throws Exception {
        MainActivity home = Harness.loginManager("01055550003", "admin02");
        home.findViewById(R.id.write_alarm_button).performClick();
        WriteNoticeActivity write = Harness.next(home, WriteNoticeActivity.class);
        write.findViewById(R.id.to_listbutton).performClick();
        AlarmSelectStudentDialog dialog = Robolectric.buildActivity(AlarmSelectStudentDialog.class, Harness.nextIntent(write)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ListView list = dialog.findViewById(R.id.listview);
        // both parents of the campus have no app: each child checked after its own name search
        for (String name : new String[] { "이별", "박하나" }) {
            Harness.type(dialog, R.id.searchtxt, name);
            dialog.findViewById(R.id.search_button).performClick();
            assertEquals(1, list.getAdapter().getCount());
            list.performItemClick(row(list, 0), 0, 0);
        }
        dialog.findViewById(R.id.complete_button).performClick();
        // The refusal leaves the dialog open so the selection can be changed.
        assertEquals("SMS는 1건만 발송할 수 있습니다.", dialogText());
        assertFalse(dialog.isFinishing());
    }

    /**
     * The notice board lists its items, and the detail screen posts the board URL and parameters,
     * then posts again with the month picked from the page's date link.
     */
    @Test
    public void noticeBoardListsItemsAndDetailPostsUrlBodyAndPickedMonth() throws Exception {
        MainActivity home = Harness.loginParent(PARENT);
        home.findViewById(R.id.menu_button).performClick();
        MenuActivity menu = Harness.next(home, MenuActivity.class);
        menu.findViewById(R.id.menu4_button).performClick();
        NoticeActivity board = Harness.next(menu, NoticeActivity.class);
        ListView list = loaded(board, R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("서초캠퍼스 휴원 안내", rowText(list, 0, R.id.title_textview));
        assertEquals("3월 학부모 공지", rowText(list, 1, R.id.title_textview));
        assertEquals("2", rowText(list, 1, R.id.count_textview));

        list.performItemClick(row(list, 0), 0, 0);
        NoticeEventDetailActivity detail = Harness.next(board, NoticeEventDetailActivity.class);
        String first = "https://api.app.example/mobile/engloo/app_board_v2.asp?child_id=S2001&parent_id=P1001"
                + "&phone=01012345678&type=2&idx=2&num=12";
        assertEquals(first, posted(detail));

        // the page's date link opens the month picker; the choice re-posts the page
        WebView web = detail.findViewById(R.id.webview);
        // shouldOverrideUrlLoading returns true for the app's go_date scheme, so the WebView does
        // not load it and the activity opens the month picker instead.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "englooapp://go_date?year=2025&mon=3"));
        Intent ask = Harness.nextIntent(detail);
        DateDialog date = Robolectric.buildActivity(DateDialog.class, ask).setup().get();
        // The picker starts on the month named in the link's mon parameter.
        assertEquals(3, ((NumberPicker) date.findViewById(R.id.month_picker)).getValue());
        ((NumberPicker) date.findViewById(R.id.month_picker)).setValue(4);
        date.findViewById(R.id.ok_button).performClick();
        shadowOf(detail).receiveResult(ask, Activity.RESULT_OK, shadowOf(date).getResultIntent());
        // The re-post keeps the original body and appends Year and Month.
        assertEquals(first + "&Year=2025&Month=4", posted(detail));
    }

    /**
     * The manager's event board lists one event, toggles the sliding menu that wraps the screen,
     * and posts the campus board for the event's detail.
     */
    @Test
    public void eventBoardForManagerWithSlidingMenuAndDetail() throws Exception {
        MainActivity home = Harness.loginManager(MANAGER, "admin01");
        home.findViewById(R.id.menu_button).performClick();
        MenuActivity menu = Harness.next(home, MenuActivity.class);
        menu.findViewById(R.id.menu3_button).performClick();
        EventActivity events = Harness.next(menu, EventActivity.class);
        ListView list = loaded(events, R.id.listview);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("신규 원생 모집 이벤트", rowText(list, 0, R.id.title_textview));
        assertEquals("2025.03.04", rowText(list, 0, R.id.date_textview));

        // SlidingMenu wraps the screen's layout, so it is the first child of the content frame.
        SlidingMenu sliding = (SlidingMenu) ((ViewGroup) events.findViewById(android.R.id.content)).getChildAt(0);
        assertFalse(sliding.isMenuShowing());
        events.findViewById(R.id.menu_button).performClick();
        assertTrue(sliding.isMenuShowing());
        assertEquals("박원장 원장", ((TextView) sliding.getMenu().findViewById(R.id.student_textview)).getText().toString());

        list.performItemClick(row(list, 0), 0, 0);
        NoticeEventDetailActivity detail = Harness.next(events, NoticeEventDetailActivity.class);
        assertEquals("https://api.app.example/mobile/engloo/Campus_board_v2.asp?id=admin01&campus_ID=C01"
                + "&phone=01055550001&type=1&idx=7&num=41&camp_name=서초캠퍼스", posted(detail));
    }
}
