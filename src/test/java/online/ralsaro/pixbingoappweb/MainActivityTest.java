/*
 * Runs each bridge job of MainActivity under Robolectric twice: on a phone with a bonded Bluetooth
 * printer and on a terminal whose printer service binds, both set up by Host. The Bluetooth tests
 * match the raw ESC/POS text that reached the printer, and the service tests match the service's
 * recorded call lines. The other tests cover the settings screen, the saved server, the version,
 * scanning a TV's code, notifications and the printer progress broadcast.
 */
package online.ralsaro.pixbingoappweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** One test a job of the bridge "Android", started as the program starts: MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Launches a fresh phone host, runs the job with the named stubs/payloads file and returns the
     * printer's bytes as text, one character a byte.
     */
    private static String bluetooth(String job, String payload) throws Exception {
        return Host.bluetooth().print(job, Host.payload(payload));
    }

    /**
     * Joins the service's recorded calls with newlines, so an assertion can match one call line.
     * The first line must be printerInit, sent when the service binds and before the job runs.
     */
    private static String service(String job, String payload) throws Exception {
        Host host = Host.service();
        host.print(job, Host.payload(payload));
        assertEquals("printerInit", host.service.lines().get(0)); // onServiceConnected
        return String.join("\n", host.service.lines());
    }

    @Test
    public void startLoadsTheServerPageWithTheBridge() throws Exception {
        Host host = Host.bluetooth();
        // The page's first load is the default server on https port 30000, and the "Android"
        // bridge must already be attached by then.
        assertEquals("https://server.example:30000", shadowOf(host.webView()).getLastLoadedUrl());
        assertNotNull(host.bridge());
    }

    @Test
    public void printVendaOnBluetooth() throws Exception {
        String printed = bluetooth("printVenda", "venda");
        // Two ESC @ initialisations must come before any receipt text.
        assertTrue(printed.startsWith("\u001b@\u001b@"));
        assertTrue(printed.contains("DOACAO: 000123 - R$ 20.00"));
        assertTrue(printed.contains("COD VALID: AB12CD"));
        // GS v 0 is the raster header that Utils.decodeBitmap writes, so its presence shows that
        // an image was printed.
        assertTrue(printed.contains("\u001d" + "v0"));
    }

    @Test
    public void printVendaOnTheService() throws Exception {
        String printed = service("printVenda", "venda");
        assertTrue(printed.contains("printColumnsTextWithAttributes [Cartao: 00101, R$ 10.00]"));
        assertTrue(printed.contains("printQRCode https://server.example/venda/123"));

        // A second host with a ten-card sale, because from ten cards the receipt prints a card-id
        // list under a count header instead of grids.
        Host host = Host.service();
        host.print("printVenda", Host.venda(10));
        assertTrue(host.service.lines().toString().contains("----------10 CARTOES---------"));
    }

    @Test
    public void printCancelamentoOnBluetooth() throws Exception {
        // Both sample cards are listed, zero-padded to six digits, after a two-digit count.
        assertTrue(bluetooth("printCancelamento", "venda").contains("02 CARTOES CANCELADOS\n000101, 000102"));
    }

    @Test
    public void printCancelamentoOnTheService() throws Exception {
        assertTrue(service("printCancelamento", "venda").contains("000101, 000102"));
    }

    @Test
    public void printKitOnBluetooth() throws Exception {
        String printed = bluetooth("printKit", "kit");
        assertTrue(printed.contains("KIT ID: 000007\nNOME COMPRADOR: Maria\nSALDO: R$ 50.00"));
        assertTrue(printed.contains("LINK ACESSO: server.example/kit/7"));
    }

    @Test
    public void printKitOnTheService() throws Exception {
        assertTrue(service("printKit", "kit").contains("printQRCode https://server.example/kit/7"));
    }

    @Test
    public void printRecargaOnBluetooth() throws Exception {
        assertTrue(bluetooth("printRecarga", "recarga").contains("KIT ID: 000007\nVALOR RECARGA: R$ 30.00"));
    }

    @Test
    public void printRecargaOnTheService() throws Exception {
        assertTrue(service("printRecarga", "recarga").contains("VALOR RECARGA: R$ 30.00"));
    }

    @Test
    public void printValidacaoOnBluetooth() throws Exception {
        assertTrue(bluetooth("printValidacao", "validacao").contains("VALOR A RECEBER: R$ 95.00"));
    }

    @Test
    public void printValidacaoOnTheService() throws Exception {
        String printed = service("printValidacao", "validacao");
        assertTrue(printed.indexOf("VALOR A RECEBER: R$ 95.00") < printed.indexOf("RECARGA DE SALDO"));
    }

    @Test
    public void printFaturamentoOnBluetooth() throws Exception {
        assertTrue(bluetooth("printFaturamento", "faturamento").contains("FATURA: 000009"));
    }

    @Test
    public void printFaturamentoOnTheService() throws Exception {
        assertTrue(service("printFaturamento", "faturamento").contains("REPASSE....: R$ 105.00"));
    }

    @Test
    public void printResultOnBluetooth() throws Exception {
        String printed = bluetooth("printResult", "sorteio");
        assertTrue(printed.contains("RODADA 00045"));
        assertTrue(printed.contains("BOLA PREMIO 3.....: 72"));
    }

    @Test
    public void printResultOnTheService() throws Exception {
        assertTrue(service("printResult", "sorteio").contains("00102 - R$ 100.00"));
    }

    /**
     * The switch starts checked; once it is clicked off, the same sale still prints its validation
     * code but no longer carries the GS v 0 image.
     */
    @Test
    public void openConfigShowsTheQrSwitchThatDropsTheQrFromTheSale() throws Exception {
        Host host = Host.bluetooth();
        host.bridge().openConfig();
        Intent opened = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());

        // Starts SettingsActivity from the very intent that openConfig sent, so the test reads the
        // screen the page would open.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        SwitchPreferenceCompat qrcode = fragment.findPreference("qrcodeprint");
        assertTrue(qrcode.isChecked());
        qrcode.performClick();

        String printed = host.print("printVenda", Host.payload("venda"));
        assertTrue(printed.contains("COD VALID: AB12CD"));
        assertFalse(printed.contains("\u001d" + "v0"));
    }

    @Test
    public void setNewUrlSavesAndReloadsIt() throws Exception {
        Host host = Host.bluetooth();
        // setNewUrl takes a bare host; the page is reloaded over https on port 30000 once the
        // background work has run.
        host.bridge().setNewUrl("127.0.0.1");
        host.await();
        assertEquals("https://127.0.0.1:30000", shadowOf(host.webView()).getLastLoadedUrl());
        // A second, new host still reads the new value, which shows that it was saved rather than
        // held in the first activity.
        assertEquals("127.0.0.1", Host.bluetooth().bridge().getUrl());
    }

    @Test
    public void getVersionIsTheVersionCode() throws Exception {
        assertEquals(3, Host.bluetooth().bridge().getVersion());
    }

    /**
     * Plays the scanner: ativarTV must start CaptureActivity for a result, the test answers with
     * SCAN_RESULT as that activity would, and then waits so the work the result sets off is done.
     */
    private static void scan(Host host, String contents) throws Exception {
        host.bridge().ativarTV("vendedor1");
        ShadowActivity.IntentForResult scanner = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scanner.intent.getComponent().getClassName());
        shadowOf(host.activity).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
        host.await();
    }

    @Test
    public void ativarTVSendsTheServerAndSellerToTheScannedTV() throws Exception {
        // Port 0 picks a free loopback port with a backlog of one, and the scanned code is
        // "host:port" of this socket.
        try (ServerSocket tv = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            scan(Host.bluetooth(), "127.0.0.1:" + tv.getLocalPort());
            // Ten seconds, so the test fails instead of hanging if the activity never connects.
            tv.setSoTimeout(10000);
            try (Socket connection = tv.accept()) {
                // readUTF reads a two-byte length and then modified UTF-8, so the sender has to
                // frame the text the same way. The JSON holds the saved server host and the seller
                // passed to ativarTV, followed by a newline.
                assertEquals("{\"url\":\"server.example\",\"vendedor\":\"vendedor1\"}\n",
                        new DataInputStream(connection.getInputStream()).readUTF());
            }
        }
    }

    @Test
    public void ativarTVRejectsACodeThatIsNotHostAndPort() throws Exception {
        Host host = Host.bluetooth();
        // The first code has no port and the second has a port that is not a number; each is
        // rejected with one toast, hence a count of two.
        scan(host, "127.0.0.1");
        scan(host, "127.0.0.1:tv");
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("QRCODE inválido", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notifyPostsOnTheAppChannel() throws Exception {
        Host host = Host.bluetooth();
        host.bridge().notify("Titulo", "Mensagem");
        NotificationManager manager = host.activity.getSystemService(NotificationManager.class);
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        // The channel the notification names must exist in the manager, or the post would not
        // appear on it.
        assertNotNull(manager.getNotificationChannel(posted.getChannelId()));
        assertEquals("Mensagem", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void printProgressBroadcastIsLogged() throws Exception {
        Host host = Host.service();
        // The explicit component sends the broadcast straight to PrinterBroadcastReceiver; both
        // lengths go as double extras.
        host.activity.sendBroadcast(new Intent()
                .setComponent(new ComponentName(host.activity, PrinterBroadcastReceiver.class))
                .putExtra("onRealCurrentLength", 12.5).putExtra("onRealTotalLength", 40.0));
        host.await();
        // The first log line under the tag reports the current length just as it was sent, 12.5.
        assertEquals("onRealCurrentLength: 12.5", ShadowLog.getLogsForTag("PrinterBroadcast").get(0).msg);
    }
}
