package com.pelmera.ybmengloo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Test helpers: the stand-in's readiness and outboxes, and running the main looper until a condition holds. */
public class Harness {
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
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Boolean ok = condition.call();
            if (ok != null && ok) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            Thread.sleep(50);
        }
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

    /** Waits for the next activity that this one starts, and creates it as Android would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        final Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        if (!started[0].getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + started[0].getComponent().getClassName());
        }
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }
}
