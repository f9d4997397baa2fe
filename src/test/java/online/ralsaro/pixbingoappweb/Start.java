/*
 * Runs one bridge call, chosen by system properties, against a freshly launched MainActivity and
 * prints everything it produced. run picks the kind of Host, builds the arguments, finds the
 * bridge method by reflection and invokes it; for ativarTV it also plays the scanner and a
 * listening TV. After a last wait, print reports the Bluetooth bytes through readable, the
 * service's call lines, notifications, a started activity, the latest toast and any snackbar text.
 */
package online.ralsaro.pixbingoappweb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start example (see README), not a test: launches MainActivity under Robolectric on a phone
 * with a bonded Bluetooth printer (-Dprinter=bluetooth, the default) or on a POS terminal whose
 * printer service is the stand-in of stubs/ (-Dprinter=service), calls one bridge method the way
 * the page does, waits for the background work and prints what came back.
 * -Djob=bridge method, -Dinput=payload file (print jobs), -Dargs=a|b (setNewUrl, notify),
 * -Dscan=scanned text for ativarTV (default: a TV listening here on 127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        String job = System.getProperty("job", "getVersion");
        // Any value other than "service", including none, gives the Bluetooth phone.
        Host host = "service".equals(System.getProperty("printer")) ? Host.service() : Host.bluetooth();
        List<Object> args = new ArrayList<>();
        // The file's text becomes the first argument, and the args property adds more after it.
        // For example, -Dargs=Titulo|Mensagem gives two strings, which selects notify(String,
        // String).
        if (System.getProperty("input") != null) {
            args.add(new String(Files.readAllBytes(Paths.get(System.getProperty("input"))), StandardCharsets.UTF_8));
        }
        if (System.getProperty("args") != null) {
            args.addAll(Arrays.asList(System.getProperty("args").split("\\|")));
        }
        Method method = null;
        // The match is by name and argument count only; if several methods match, the last one
        // found wins. Every argument is a String, so a method with other parameter types fails at
        // invoke.
        for (Method m : MainActivity.WebAppInterface.class.getMethods()) {
            if (m.getName().equals(job) && m.getParameterCount() == args.size()) {
                method = m;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("no bridge call " + job + " with " + args.size() + " argument(s)");
        }
        // The TV socket is opened for every job, so the default scan target is already listening
        // before ativarTV runs.
        try (ServerSocket tv = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Object result = method.invoke(host.bridge(), args.toArray());
            // For void methods invoke returns null, so only a real result is printed.
            if (method.getReturnType() != void.class) {
                System.out.println("returned: " + result);
            }
            if (job.equals("ativarTV")) {
                String scan = System.getProperty("scan", "127.0.0.1:" + tv.getLocalPort());
                ShadowActivity.IntentForResult scanner = shadowOf(host.activity).getNextStartedActivityForResult();
                System.out.println("scanner started: " + scanner.intent.getComponent().getClassName() + ", scanned: " + scan);
                shadowOf(host.activity).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", scan));
                host.await();
                // Accepts only when the default target was scanned; any other code has nothing
                // listening here, and accept would just wait until the timeout.
                if (scan.equals("127.0.0.1:" + tv.getLocalPort())) {
                    tv.setSoTimeout(10000);
                    try (Socket connection = tv.accept()) {
                        System.out.print("the TV received: " + new DataInputStream(connection.getInputStream()).readUTF());
                    }
                }
            }
        }
        // Waits once more, for work that the job or the scan result queued after the earlier
        // waits.
        host.await();
        print(host);
    }

    private static void print(Host host) {
        if (host.bluetooth.size() > 0) {
            System.out.println("Bluetooth printer received:\n" + readable(host.bluetooth.toByteArray()));
        }
        for (String line : host.service.lines()) {
            System.out.println("printer service: " + line);
        }
        for (Notification n : shadowOf(host.activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("notification on " + n.getChannelId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // Reports only the first activity started that has not yet been consumed, for example
        // SettingsActivity after openConfig.
        Intent started = shadowOf(host.activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("activity started: " + started.getComponent().getClassName());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Snackbars are views in the window rather than shadow records, so they are found by
        // walking the decor view.
        snackbars(host.activity.getWindow().getDecorView());
    }

    private static void snackbars(View view) {
        // Depth-first: each view is checked, and then its children are checked in order.
        if (view.getId() == com.google.android.material.R.id.snackbar_text) {
            System.out.println("snackbar: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                snackbars(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Text as it is, control bytes in hex, a raster image (GS v 0) as its size. */
    private static String readable(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            // Requires all eight header bytes (i to i+7) before it reads the width and height.
            if (b == 0x1D && i + 7 < bytes.length && bytes[i + 1] == 'v' && bytes[i + 2] == '0') {
                int widthBytes = (bytes[i + 4] & 0xFF) + (bytes[i + 5] & 0xFF) * 256;
                int height = (bytes[i + 6] & 0xFF) + (bytes[i + 7] & 0xFF) * 256;
                out.append(String.format("[GS v 0: image %dx%d dots]", widthBytes * 8, height));
                // Skips the rest of the header and the raster, and the loop's i++ steps past the
                // last byte. For example, 48 bytes a row by 384 rows skips 7 + 18432 and reports
                // 384x384 dots.
                i += 7 + widthBytes * height;
            } else if (b == '\n' || (b >= 0x20 && b < 0x7F)) {
                out.append((char) b);
            } else {
                out.append(String.format("[%02X]", b));
            }
        }
        return out.toString();
    }
}
