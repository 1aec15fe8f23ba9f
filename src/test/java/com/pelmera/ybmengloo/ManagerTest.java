/*
 * Logs in as a manager or a teacher through the login screen and checks what the home shows, then
 * drives the student list's check-in and check-out, a lesson choice reached from a notice's link,
 * and the eSLS client against a socket server opened in the test itself. Most tests start from
 * home(), which waits for both the home's answer and a session check, so later asserts read
 * settled names and badges. The request log also holds earlier tests' requests, so each test
 * counts a path before acting and compares afterwards. dialog() keeps only alerts, since a loading
 * dialog can be the latest one.
 */
package com.pelmera.ybmengloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvaria.sisa.com.util.S_ESLS_CP_CONNECT;
import com.calvaria.sisa.com.util.eSLSUtil;
import com.pelmera.ybmengloo.vals.Child;
import com.pelmera.ybmengloo.vals.InfoSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Jobs 7, 15 and 16: the manager's and teacher's home, student attendance, a student's lesson. */
@RunWith(RobolectricTestRunner.class)
public class ManagerTest extends Harness {

    /** How many requests the stand-in has logged on this path (none before the first). */
    static int count(String path) throws Exception {
        // Gives 0 while the log file does not exist yet, because requests() reads it with
        // Files.readAllLines, which throws on a missing file. Matching is a case-insensitive
        // substring, so "eSLS" also counts every "eSLS 4701" line.
        return new java.io.File(Harness.STANDIN, "requests.log").exists() ? Harness.requests(path).size() : 0;
    }

    /** A home after its Campus_Main answer and its session check on resume. */
    static MainActivity home(String phone, String id) throws Exception {
        // Taken before the login, so the wait below needs a session check made after this login
        // rather than one logged by an earlier test.
        int checks = count("app_login_check_v2");
        MainActivity home = Harness.loginManager(phone, id);
        Harness.waitUntil(() -> !text(home, R.id.student_textview).isEmpty()
                && count("app_login_check_v2") > checks);
        // The badge's text is later compared with info.new1, so the test waits until the badge has
        // become visible.
        Harness.waitUntil(() -> home.findViewById(R.id.menu2_badge).getVisibility() == View.VISIBLE);
        return home;
    }

    /** The newest parent notice: the seeded one, or one written today by another test. */
    static void assertNewestParentNotice(Activity home) {
        TextView t = home.findViewById(R.id.parent_notice1_textview);
        // The app's date format: a notice written today by another test matches by the prefix of a
        // space, the date and two spaces, e.g. " 2025.03.20  ".
        String today = new SimpleDateFormat("yyyy.MM.dd").format(new Date());
        assertEquals(View.VISIBLE, t.getVisibility());
        assertTrue(t.getText().toString(), t.getText().toString().equals(" 2025.03.10  교재 구입 시 쿠폰 번호를 알려 주세요.")
                || t.getText().toString().startsWith(" " + today + "  "));
    }

    @Test
    public void managerHomeShowsTheCampusNoticesAndBadges() throws Exception {
        MainActivity home = home("01055550001", "admin01");
        InfoSingleton info = InfoSingleton.getInstance();
        assertEquals("박원장", text(home, R.id.student_textview));
        assertNewestParentNotice(home);
        assertEquals(" 2025.03.08  4월부터 개정 교재를 사용합니다.", text(home, R.id.company_notice1_textview));
        assertEquals("서초캠퍼스 점검 안내", text(home, R.id.notice_textview));
        // the badges show the unread counts of the session check on resume
        assertTrue(info.new1 > 0);
        assertEquals(String.valueOf(info.new1), text(home, R.id.menu2_badge));
        // The expectation comes from the same unread counts, so the assert holds whether or not
        // the campus has anything new under new3.
        assertEquals(info.new3 > 0 ? View.VISIBLE : View.GONE, home.findViewById(R.id.menu3_badge).getVisibility());
    }

    @Test
    public void teacherHomeHasOnlyTheParentNotices() throws Exception {
        MainActivity home = home("01055550002", "teacher01");
        assertEquals("최선생", text(home, R.id.student_textview));
        assertNewestParentNotice(home);
        // The teacher's layout lacks these views, so findViewById gives null rather than a hidden
        // view.
        assertNull(home.findViewById(R.id.company_notice1_textview));
        assertNull(home.findViewById(R.id.notice_textview));
        assertNull(home.findViewById(R.id.menu3_button));
        assertNull(home.findViewById(R.id.menu4_button));
    }

    /** The student list from the manager home's first menu, with every child shown (spinner1's 전체). */
    static StudentListActivity studentList() throws Exception {
        MainActivity home = home("01055550001", "admin01");
        home.findViewById(R.id.menu1_button).performClick();
        // next() fails unless the started intent names StudentListActivity, and it creates that
        // screen from the intent.
        StudentListActivity list = Harness.next(home, StudentListActivity.class);
        Harness.waitUntil(() -> !text(list, R.id.info_textview).isEmpty());
        ((Spinner) list.findViewById(R.id.spinner1)).setSelection(1);
        ListView lv = list.findViewById(R.id.listview);
        // Item 1 of spinner1 shows every child; waiting for three rows also waits for the list to
        // be laid out after the reload.
        Harness.waitUntil(() -> lv.getChildCount() == 3);
        return list;
    }

    static View row(StudentListActivity list, String id) {
        ListView lv = list.findViewById(R.id.listview);
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView name = lv.getChildAt(i).findViewById(R.id.name_textview);
            // The parentheses keep ids apart: "(S2003)" is not a suffix of a name ending
            // "(S12003)".
            if (name.getText().toString().endsWith("(" + id + ")")) return lv.getChildAt(i);
        }
        throw new AssertionError("no row " + id);
    }

    static String inTime(StudentListActivity list, String id) {
        return ((TextView) row(list, id).findViewById(R.id.intime_textview)).getText().toString();
    }

    static String hhmm() {
        // Zero-padded HH:mm compares as text in time order, e.g. "09:58" < "10:01", which the
        // check-in assert relies on.
        return new SimpleDateFormat("HH:mm").format(new Date());
    }

    /** The latest alert (the loading dialog shows in between). */
    static AlertDialog dialog() {
        // Gives null while the loading dialog is the latest one, so callers that compare with an
        // earlier alert keep waiting.
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog ? (AlertDialog) d : null;
    }

    @Test
    public void checkInOfTwoStudentsAndTooEarlyCheckOut() throws Exception {
        StudentListActivity list = studentList();
        assertTrue(text(list, R.id.info_textview).endsWith(" / 3"));
        row(list, "S2002").findViewById(R.id.check_button).performClick();
        row(list, "S2003").findViewById(R.id.check_button).performClick();
        // The count before the push is the index of this test's own 4701 request in the log.
        int sent = count("eSLS 4701");
        String from = hhmm();
        list.findViewById(R.id.push_in_button).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.waitUntil(() -> count("eSLS 4701") > sent);
        // One request carries both checked students, in the order they were checked, with send='1'
        // and inout='in'.
        assertTrue(Harness.requests("eSLS 4701").get(sent)
                .contains("<itemlist send='1' inout='in'><item>1002</item><item>1003</item></itemlist>"));
        // the list reloads: both rows show the in-time just recorded
        Harness.waitUntil(() -> !inTime(list, "S2003").isEmpty() && !inTime(list, "S2002").isEmpty());
        String in = inTime(list, "S2003");
        // The in-time must lie between the minute before the push and now, and both rows share it
        // because one request checked them in.
        assertTrue(in, in.compareTo(from) >= 0 && in.compareTo(hhmm()) <= 0);
        assertEquals(in, inTime(list, "S2002"));

        row(list, "S2003").findViewById(R.id.checkout_button).performClick();
        AlertDialog ask = dialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for an alert other than the confirmation: the refusal that follows the confirmed
        // check-out.
        Harness.waitUntil(() -> dialog() != null && dialog() != ask);
        assertEquals("입실처리 후 3분이 지나야 퇴실 처리가 가능합니다.", shadowOf(dialog()).getMessage().toString());
        // The refused check-out leaves the row's check-out button in place.
        assertEquals(View.VISIBLE, row(list, "S2003").findViewById(R.id.checkout_button).getVisibility());

        // the write button takes the rows shown to the notice screen
        list.findViewById(R.id.write_button).performClick();
        Intent write = Harness.nextIntent(list);
        assertEquals(WriteNoticeActivity.class.getName(), write.getComponent().getClassName());
        // All three shown rows reach the notice screen, not only the two that were checked.
        ArrayList<Child> chosen = write.getParcelableArrayListExtra("childArray");
        assertEquals(3, chosen.size());
    }

    @Test
    public void checkInWithNoStudentChosenAsksForOne() throws Exception {
        StudentListActivity list = studentList();
        int sent = count("eSLS");
        list.findViewById(R.id.in_button).performClick();
        assertEquals("입실 처리 할 학생을 선택하세요.", shadowOf(dialog()).getMessage().toString());
        // Nothing was chosen, so the alert shows at once and no eSLS request of any code is
        // logged.
        assertEquals(sent, count("eSLS"));
    }

    /** An eSLS header as the stand-in writes it: status at 6, the first data size at 48. */
    static byte[] eslsHeader(int status, int size) {
        // 432 zero bytes, little-endian: shorts at offsets 0, 6, 40 and 44, and the data size as
        // an int at 48.
        ByteBuffer b = ByteBuffer.allocate(432).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort(0, (short) 7409).putShort(6, (short) status).putShort(40, (short) 1).putShort(44, (short) 1).putInt(48, size);
        return b.array();
    }

    /**
     * The check-in's request to an eSLS server that drops the first connection, stalls in the
     * second answer and cuts the third short: the app asks again after the interval until the whole
     * answer comes (the fourth), and closes each connection it made.
     */
    @Test
    public void checkInRequestIsAskedAgainUntilTheWholeAnswerComes() throws Exception {
        String answer = "<server isok='1'></server>";
        // Port 0 takes a free port; the socket listens on loopback only.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        List<Boolean> closedByApp = new CopyOnWriteArrayList<>();
        Thread esls = new Thread(() -> {
            // Four connections: the first is closed at once, the second gets half the answer and
            // then waits, the third gets half and is closed by the server, the fourth gets the
            // whole answer.
            for (int n = 0; n < 4; n++) {
                try (Socket s = server.accept()) {
                    if (n == 0) continue;
                    s.setSoTimeout(20000);
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    OutputStream out = s.getOutputStream();
                    out.write(eslsHeader(2001, 0));
                    byte[] h = new byte[432];
                    in.readFully(h);
                    // Reads exactly the request's data size from offset 48 of its header, so the
                    // answer is written only after the whole request has arrived.
                    in.readFully(new byte[ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN).getInt(48)]);
                    byte[] b = answer.getBytes(StandardCharsets.US_ASCII);
                    out.write(eslsHeader(2011, b.length));
                    out.write(b, 0, n < 3 ? b.length / 2 : b.length);
                    out.flush();
                    if (n == 2) continue;
                    // After the whole answer the app sends one more 432-byte header; reading it
                    // first lets the next read see the close instead.
                    if (n == 3) in.readFully(new byte[432]);
                    // read() gives -1 only when the app has closed its end; a 20-second timeout or
                    // any other error lands in the catch and records false.
                    closedByApp.add(in.read() == -1);
                } catch (Exception e) {
                    closedByApp.add(false);
                }
            }
        });
        esls.start();
        S_ESLS_CP_CONNECT connect = new S_ESLS_CP_CONNECT("127.0.0.1", server.getLocalPort(), 5, 500);
        try {
            assertEquals(answer, new eSLSUtil().getStringData(connect, (short) 4701, "<client></client>", "SJIS"));
            // Joined before the server socket closes, so closing cannot cut off an accept that is
            // still pending.
            esls.join(30000);
        } finally {
            server.close();
        }
        // Only the second and fourth connections record a result, so exactly two trues mean the
        // app closed both of them.
        assertEquals(Arrays.asList(true, true), closedByApp);
    }

    static void pick(Activity a, int button, int item) throws Exception {
        a.findViewById(button).performClick();
        shadowOf(dialog()).clickOnItem(item);
        // The chooser is the latest alert; the pick is done once it no longer shows.
        Harness.waitUntil(() -> !dialog().isShowing());
    }

    @Test
    public void lessonPickedFromTheCurriculumIsRegistered() throws Exception {
        MainActivity home = home("01055550001", "admin01");
        home.findViewById(R.id.notice_textview).performClick();
        NoticeEventDetailActivity detail = Harness.next(home, NoticeEventDetailActivity.class);
        WebView web = detail.findViewById(R.id.webview);
        String link = "englooapp://go_setting?set_date=2025.03.20&student_ID=S2003&chasi=2%EC%B0%A8%EC%8B%9C"
                + "&info=Unit+2&today=2025.03.20";
        // True means the screen's own client handles the link, which starts ChasiSelectActivity
        // with the link's parameters.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        ChasiSelectActivity chasi = Harness.next(detail, ChasiSelectActivity.class);
        assertEquals("[2차시]\nUnit 2", text(chasi, R.id.content_textview));
        SharedPreferences login = chasi.getSharedPreferences("login", 0);
        // The pickers are used only once the "login" preferences hold curri_version, which appears
        // after the screen is created.
        Harness.waitUntil(() -> login.contains("curri_version"));

        pick(chasi, R.id.curri_select_button, 1);
        assertEquals("Reading Jump", text(chasi, R.id.curri_textview));
        pick(chasi, R.id.step_select_button, 0);
        assertEquals("Step - 1", text(chasi, R.id.step_textview));
        pick(chasi, R.id.chasi_select_button, 1);
        assertEquals("[2차시] 그림책 My Day 읽기", text(chasi, R.id.chasi_textview));

        int sent = count("Campus_attend_curri_reg");
        chasi.findViewById(R.id.finish_button).performClick();
        Harness.waitUntil(chasi::isFinishing);
        List<String> reg = Harness.requests("Campus_attend_curri_reg");
        // Finish sends exactly one registration.
        assertEquals(sent + 1, reg.size());
        // The student and date come from the link, the admin and campus from the login, and the
        // codes from the three picks.
        for (String p : new String[] { "student_ID=S2003", "admin_ID=admin01", "campus_ID=C01", "set_date=2025.03.20",
                "curriculum_code=RJ1-02", "step_code=201", "step=1" })
            assertTrue(reg.get(sent), reg.get(sent).contains(p));
        assertEquals(Activity.RESULT_OK, shadowOf(chasi).getResultCode());
        // Month 3 is the month of the set_date 2025.03.20.
        assertEquals(3, shadowOf(chasi).getResultIntent().getIntExtra("month", 0));

        // a save the server refuses (a student of the other campus): its retry sends the save again
        ChasiSelectActivity other = org.robolectric.Robolectric.buildActivity(ChasiSelectActivity.class, new Intent()
                .putExtra("date", "2025.03.20").putExtra("studentID", "S2004").putExtra("chasi", "")
                .putExtra("info", "").putExtra("today", "2025.03.20")).setup().get();
        // Lets the new screen's loading finish before its pickers are used.
        Harness.settle();
        pick(other, R.id.curri_select_button, 1);
        pick(other, R.id.step_select_button, 0);
        pick(other, R.id.chasi_select_button, 1);
        int refused = count("Campus_attend_curri_reg");
        other.findViewById(R.id.finish_button).performClick();
        // The refusal alert offers a retry button labelled 재시도; getButton is checked for null
        // before its text is read.
        Harness.waitUntil(() -> dialog() != null && dialog().isShowing() && dialog().getButton(AlertDialog.BUTTON_POSITIVE) != null
                && "재시도".contentEquals(dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText()));
        // The refusal came from exactly one request.
        assertEquals(refused + 1, count("Campus_attend_curri_reg"));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.settle();
        // Pressing retry sends one more request, at index refused + 1, carrying the same student.
        assertEquals(refused + 2, count("Campus_attend_curri_reg"));
        assertTrue(Harness.requests("Campus_attend_curri_reg").get(refused + 1).contains("student_ID=S2004"));
    }
}
