/*
 * Checks sign-in through Robolectric: a parent's PIN login, the manager and teacher homes,
 * auto-login in a fresh process, the banner popup, a session ended by a login elsewhere, login
 * errors and the demo button. Most steps go through Harness helpers, and results are read from
 * screens, from the InfoSingleton instance and from the requests Harness records per server path.
 * The banner test swaps the shared banner list and puts it back in a finally block.
 */
package com.pelmera.ybmengloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;

import com.pelmera.ybmengloo.vals.Banner;
import com.pelmera.ybmengloo.vals.InfoSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 2 to 5 and 8: PIN by SMS, parent and manager login, auto-login, demo, session check. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends Harness {
    /**
     * Parent phone number whose login gives children S2001 and S2002 and parent id P1001.
     */
    static final String PARENT = "01012345678";

    @Test
    public void parentAsksPinAndLogsInToTheirChildren() throws Exception {
        MainActivity home = Harness.loginParent(PARENT);
        InfoSingleton info = InfoSingleton.getInstance();
        assertEquals("P1001", info.parentId);
        // Both children in the order the login returned, with the first one selected.
        assertEquals(Arrays.asList("S2001", "S2002"), info.id);
        assertEquals("S2001", info.selectedChildID);
        assertNotNull(home.findViewById(R.id.viewpager));
        List<String> logins = Harness.requests("App_login_v2.asp");
        // The newest App_login_v2 request is this login's and carries the phone.
        assertTrue(logins.get(logins.size() - 1).contains("phone=" + PARENT));
    }

    @Test
    public void managerLandsOnTheManagerHome() throws Exception {
        MainActivity manager = Harness.loginManager("01055550001", "admin01");
        // Waits for the home screen to show the name from the login answer; the campus alarm view
        // exists on the manager's home but not the teacher's.
        Harness.waitUntil(() -> "박원장".equals(text(manager, R.id.student_textview)));
        assertNotNull(manager.findViewById(R.id.campus_alarm));
    }

    /** In its own method: the manager's login above leaves the manager's auto-login on. */
    @Test
    public void teacherLandsOnTheTeacherHome() throws Exception {
        MainActivity teacher = Harness.loginManager("01055550002", "teacher01");
        Harness.waitUntil(() -> "최선생".equals(text(teacher, R.id.student_textview)));
        assertNull(teacher.findViewById(R.id.campus_alarm));
    }

    @Test
    public void theNextStartLogsInByItselfAndTheBannerWaitsTillTomorrow() throws Exception {
        LoginActivity first = Harness.loginScreen();
        // Image requests counted before login, so the wait below sees a new fetch of the banner
        // picture.
        int images = Harness.requests("/banner/parent1.png").size();
        Harness.enterPin(first, Harness.askPin(first, PARENT, null));
        Intent shown = Harness.nextIntent(first);
        assertEquals(BannerDialog.class.getName(), shown.getComponent().getClassName());
        BannerDialog banner = Robolectric.buildActivity(BannerDialog.class, shown).setup().get();
        Harness.waitUntil(() -> Harness.requests("/banner/parent1.png").size() > images);
        Harness.bannerLoaded(banner);
        ((CheckBox) banner.findViewById(R.id.checkbox)).setChecked(true); // not again today
        banner.findViewById(R.id.close_button).performClick();
        assertTrue(banner.isFinishing());

        // The login count before restarting: exactly one new request, carrying auto=1, shows the
        // fresh process logged in by itself.
        int before = Harness.requests("App_login_v2.asp").size();
        Harness.freshProcess();
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent started = Harness.nextIntent(again);
        // MainActivity, not BannerDialog, starts now because the checkbox was set before closing.
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        List<String> logins = Harness.requests("App_login_v2.asp");
        assertEquals(before + 1, logins.size());
        assertTrue(logins.get(before).contains("auto=1"));
        assertEquals(Arrays.asList("S2001", "S2002"), InfoSingleton.getInstance().id);
    }

    @Test
    public void theBannerStepsThroughFourPages() throws Exception {
        ArrayList<Banner> banners = InfoSingleton.getInstance().bannerArray;
        // Copy of the shared list, so the finally block can put it back.
        List<Banner> given = new ArrayList<>(banners);
        banners.clear();
        for (int i = 0; i < 4; i++) {
            Banner b = new Banner();
            b.imageUrl = "https://images.example/banner/parent1.png";
            // Four pages with the same image and an empty link.
            b.link = "";
            banners.add(b);
        }
        BannerDialog banner = null;
        try {
            banner = Robolectric.buildActivity(BannerDialog.class).setup().get();
            ViewPager pager = banner.findViewById(R.id.viewpager);
            // the pages one and more behind the shown one are taken out as the user moves on
            for (int i = 1; i < 4; i++) {
                pager.setCurrentItem(i);
                // Lets the page change finish on the main thread before the current page is
                // checked.
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(i, pager.getCurrentItem());
            }
            Harness.bannerLoaded(banner);
            banner.findViewById(R.id.close_button).performClick();
            assertTrue(banner.isFinishing());
        } finally {
            // its window goes before the list it shows is given back
            if (banner != null) Harness.closeScreens(banner);
            banners.clear();
            banners.addAll(given);
        }
    }

    @Test
    public void aLoginOnAnotherPhoneEndsThisSession() throws Exception {
        Harness.loginParent(PARENT);
        // The same phone logs in elsewhere; the next screen built must then end this session.
        Harness.loginElsewhere(PARENT, null);
        MainActivity resumed = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the latest dialog shows the duplicate-login text.
        Harness.waitUntil(() -> resumed.getString(R.string.login_du_text).equals(dialogText()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent loggedOut = Harness.nextIntent(resumed);
        assertEquals(LoginActivity.class.getName(), loggedOut.getComponent().getClassName());
        // Confirming it goes back to login and stores auto-login as off.
        assertFalse(resumed.getSharedPreferences("login", 0).getBoolean("parent_auto_login", false));

        // another parent logs in, in the same process: only their child's values
        Harness.closeScreens(resumed);
        // The new login screen is built from the logged-out intent.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loggedOut).setup().get();
        Harness.enterPin(login, Harness.askPin(login, "01033334444", null));
        Harness.home(login);
        InfoSingleton info = InfoSingleton.getInstance();
        // Only the second parent's single child and its term date remain; nothing from the first
        // parent is kept.
        assertEquals(Arrays.asList("S2005"), info.id);
        assertEquals(Arrays.asList("2025.05.01"), info.arr_term_s);
        assertEquals("2025.05.01", info.term_s);
    }

    @Test
    public void loginErrorsShowTheirTexts() throws Exception {
        LoginActivity login = Harness.loginScreen();
        login.findViewById(R.id.certification_number_button).performClick();
        // The PIN button with no phone typed shows the login_not_edited text.
        Harness.waitUntil(() -> login.getString(R.string.login_not_edited).equals(dialogText()));

        // no PIN asked yet: the timer is not running
        Harness.type(login, R.id.phonenumber_edittext, PARENT);
        // A PIN entered before one was asked gets the time-out message.
        Harness.enterPin(login, "123456");
        Harness.waitUntil(() -> dialogText().contains("인증 제한시간이 초과되었습니다"));

        String pin = Harness.askPin(login, PARENT, null);
        // Always a wrong PIN: "000000", unless that is the real one, then "111111".
        Harness.enterPin(login, pin.equals("000000") ? "111111" : "000000");
        Harness.waitUntil(() -> dialogText().equals("인증번호가 일치하지 않습니다."));

        // an account with no child on the books: the login says it failed rather than closing its dialog silently
        Harness.enterPin(login, Harness.askPin(login, "01044445555", null));
        Harness.waitUntil(() -> dialogText().equals("데이터 통신에 실패했습니다."));
    }

    @Test
    public void demoButtonOpensTheDemo() throws Exception {
        LoginActivity login = Harness.loginScreen();
        login.findViewById(R.id.demo_button).performClick();
        // Harness.next finding DemoActivity is the check.
        Harness.next(login, DemoActivity.class);
    }
}
