package com.pelmera.ybmengloo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelmera.ybmengloo.parser.XmlParser;
import com.pelmera.ybmengloo.utils.WebUtil;
import com.pelmera.ybmengloo.vals.InfoSingleton;
import com.pelmera.ybmengloo.vals.YBMEnglooPreference;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The base of the tests that run the app against the stand-in, and their helpers: the stand-in's
 * readiness and outboxes, running the main looper until a condition holds, the login screens.
 */
public class Harness {
    @BeforeClass
    public static void standIn() throws Exception {
        awaitStandIn();
    }

    @After
    public void letBackgroundWorkFinish() throws Exception {
        settle();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static final File STANDIN = new File("target/standin");

    /** The build starts the stand-in in the background; wait until it answers. */
    public static void awaitStandIn() throws Exception {
        long end = System.currentTimeMillis() + 180000;
        while (true) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", 443), 500);
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) throw new AssertionError("stand-in did not start", e);
                Thread.sleep(300);
            }
        }
    }

    /** Runs the main looper (background threads run for real) until the condition holds. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Boolean ok = condition.call();
            if (ok != null && ok) return;
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time; last dialog: " + dialogText());
            }
            Thread.sleep(50);
        }
    }

    /** How many SMS the stand-in has sent to this phone. */
    public static int smsCount(String phone) throws Exception {
        File f = new File(STANDIN, "sms_outbox.txt");
        if (!f.exists()) return 0;
        int n = 0;
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith(phone + "\t")) n++;
        }
        return n;
    }

    /** The requests the stand-in received on this path (lines of path TAB decoded parameters). */
    public static List<String> requests(String pathPart) throws Exception {
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        for (String line : Files.readAllLines(new File(STANDIN, "requests.log").toPath(), StandardCharsets.UTF_8)) {
            if (line.toLowerCase().contains(pathPart.toLowerCase())) out.add(line);
        }
        return out;
    }

    /**
     * Lets the app's background work finish inside the test that started it: Robolectric keeps
     * the main looper from one test to the next, so a late answer would reach a screen of an
     * earlier test. Call it after each test.
     */
    public static void settle() throws Exception {
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        // quiet for a few rounds: a task that a delivered result starts is seen in the next round
        final int[] quietRounds = {0};
        waitUntil(() -> (quietRounds[0] = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quietRounds[0] + 1 : 0) >= 3);
    }

    /** The text of the dialog that shows last, or "" when it has none. */
    public static String dialogText() {
        android.app.Dialog last = ShadowDialog.getLatestDialog();
        return last instanceof android.app.AlertDialog ? String.valueOf(shadowOf((android.app.AlertDialog) last).getMessage()) : "";
    }

    /** The last PIN that the stand-in's SMS gateway sent to this phone, or null. */
    public static String lastPin(String phone) throws Exception {
        File f = new File(STANDIN, "sms_outbox.txt");
        if (!f.exists()) return null;
        String pin = null;
        List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
        for (String line : lines) {
            if (!line.contains(phone)) continue;
            Matcher m = Pattern.compile("\\b(\\d{6})\\b").matcher(line.replace(phone, ""));
            if (m.find()) pin = m.group(1);
        }
        return pin;
    }

    public static List<String> pushOutbox() throws Exception {
        return Files.readAllLines(new File(STANDIN, "push_outbox.txt").toPath(), StandardCharsets.UTF_8);
    }

    /** Waits for the next intent that this activity starts. */
    public static Intent nextIntent(Activity from) throws Exception {
        final Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Waits for the next activity that this one starts, and creates it as Android would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        Intent started = nextIntent(from);
        if (started.getComponent() == null || !started.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + started);
        }
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /**
     * The app's static state as a new process has it: Robolectric keeps static fields from one
     * test to the next, and a real start goes through IntroActivity, which drops InfoSingleton.
     */
    public static void freshProcess() throws Exception {
        InfoSingleton.removeInstance();
        Field pref = YBMEnglooPreference.class.getDeclaredField("pref");
        pref.setAccessible(true);
        pref.set(null, null);
    }

    /**
     * Removes every window shown so far: the earlier screens, which Android would have destroyed
     * by now while Robolectric keeps laying them out over lists that a logout or login empties.
     */
    public static void closeScreens(Activity any) {
        android.view.WindowManager wm = any.getWindowManager();
        for (View window : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews()) {
            wm.removeViewImmediate(window);
        }
    }

    /** The login screen as the access gate opens it, with storage permission held. */
    public static LoginActivity loginScreen() throws Exception {
        freshProcess();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Asks for a PIN through the screen's own fields (a manager id switches to the manager form) and reads it from the SMS outbox. */
    public static String askPin(LoginActivity login, String phone, String managerId) throws Exception {
        int before = smsCount(phone);
        final android.app.Dialog shown = ShadowDialog.getLatestDialog();
        if (managerId == null) {
            type(login, R.id.phonenumber_edittext, phone);
            login.findViewById(R.id.certification_number_button).performClick();
        } else {
            if (login.findViewById(R.id.layoutlogin_manager).getVisibility() != android.view.View.VISIBLE) {
                login.findViewById(R.id.manager_button).performClick();
            }
            type(login, R.id.phonenumber_edittext_manager, phone);
            type(login, R.id.id_edittext_manager, managerId);
            login.findViewById(R.id.certification_number_button_manager).performClick();
        }
        // the screen's answer (the sent dialog) clears the PIN field and starts the timer
        waitUntil(() -> smsCount(phone) > before && ShadowDialog.getLatestDialog() != shown
                && ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        return lastPin(phone);
    }

    /** Types the PIN and presses login in the form that shows. */
    public static void enterPin(LoginActivity login, String pin) {
        if (login.findViewById(R.id.layoutlogin_manager).getVisibility() == android.view.View.VISIBLE) {
            type(login, R.id.certification_number_edittext_manager, pin);
            login.findViewById(R.id.certification_button_manager).performClick();
        } else {
            type(login, R.id.certification_number_edittext, pin);
            login.findViewById(R.id.certification_button).performClick();
        }
    }

    /**
     * Waits until the banner's images have come in or failed (no spinner shows), as a person who
     * looks at the banner would: a load still running at the close would land in the disk cache
     * after the close has cleared it, and a later banner would not ask the stand-in again.
     */
    public static void bannerLoaded(BannerDialog banner) throws Exception {
        android.support.v4.view.ViewPager pager = banner.findViewById(R.id.viewpager);
        waitUntil(() -> {
            if (pager.getAdapter().getCount() > 0 && pager.getChildCount() == 0) return false;
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (pager.getChildAt(i).findViewById(R.id.progress).getVisibility() != View.GONE) return false;
            }
            return true;
        });
    }

    /** After a successful login: closes the banner popup if it shows, and creates the home screen. */
    public static MainActivity home(LoginActivity login) throws Exception {
        Intent started = nextIntent(login);
        if (started.getComponent().getClassName().equals(BannerDialog.class.getName())) {
            BannerDialog banner = Robolectric.buildActivity(BannerDialog.class, started).setup().get();
            bannerLoaded(banner);
            banner.findViewById(R.id.close_button).performClick();
            shadowOf(login).receiveResult(started, Activity.RESULT_OK, null);
            started = nextIntent(login);
        }
        if (!started.getComponent().getClassName().equals(MainActivity.class.getName())) {
            throw new AssertionError("started " + started);
        }
        MainActivity home = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        settle(); // the session check and the home's data have come in
        return home;
    }

    /** A parent's login through the login screen: PIN by SMS, then the home screen. */
    public static MainActivity loginParent(String phone) throws Exception {
        LoginActivity login = loginScreen();
        enterPin(login, askPin(login, phone, null));
        return home(login);
    }

    /** A manager's or teacher's login through the login screen's manager form. */
    public static MainActivity loginManager(String phone, String id) throws Exception {
        LoginActivity login = loginScreen();
        enterPin(login, askPin(login, phone, id));
        return home(login);
    }

    /** The same phone logs in on another device, through the app's own request code. */
    public static void loginElsewhere(String phone, String managerId) throws Exception {
        int before = smsCount(phone);
        WebUtil pin = new WebUtil(RuntimeEnvironment.getApplication());
        pin.setParam("type", managerId == null ? "1" : "2");
        pin.setParam("phone", phone);
        if (managerId != null) pin.setParam("admin_ID", managerId);
        pin.setParam("encrypt", "1");
        Object[] sent = XmlParser.post(RuntimeEnvironment.getApplication(), "https://www.login-server.example/mobile/engloo/App_PIN.asp", pin.getParam(), 0);
        if (!"1".equals(sent[0])) throw new AssertionError("PIN elsewhere: " + sent[2]);
        waitUntil(() -> smsCount(phone) > before);
        WebUtil login = new WebUtil(RuntimeEnvironment.getApplication());
        login.setParam("phone", phone);
        if (managerId != null) login.setParam("id", managerId);
        login.setParam("PIN", lastPin(phone));
        login.setParam("os_type", "2");
        login.setParam("device_ID", "another-phone");
        login.setParam("encrypt", "1");
        Object[] answer = XmlParser.post(RuntimeEnvironment.getApplication(), "https://www.login-server.example/mobile/engloo/"
                + (managerId == null ? "App_login_v2.asp" : "Campus_login.asp"), login.getParam(), 0);
        if (!"1".equals(answer[0])) throw new AssertionError("login elsewhere: " + answer[2]);
    }
}
