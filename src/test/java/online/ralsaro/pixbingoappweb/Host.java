package online.ralsaro.pixbingoappweb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;

import com.xcheng.printerservice.PrinterServiceStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the device for the tests and the start example: a phone with a bonded Bluetooth printer
 * and no terminal service, or a POS terminal whose printer service (the stand-in) binds.
 */
public class Host {
    public static final String SERVICE_ACTION = "com.xcheng.printerservice.IPrinterService";

    /** What reached the Bluetooth printer. */
    public final ByteArrayOutputStream bluetooth = new ByteArrayOutputStream();
    public final PrinterServiceStandIn service = new PrinterServiceStandIn();
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    public static Host bluetooth() throws Exception {
        Host host = new Host();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        shadowOf(app).declareActionUnbindable(SERVICE_ACTION);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // Robolectric hands the same socket to every caller: record what is written to it.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        shadowOf(socket).setOutputStream(new PipedOutputStream() {
            @Override public void write(int b) { synchronized (host.bluetooth) { host.bluetooth.write(b); } }
            @Override public void write(byte[] b, int off, int len) { synchronized (host.bluetooth) { host.bluetooth.write(b, off, len); } }
            @Override public void flush() { }
        });
        return host.launch();
    }

    public static Host service() throws Exception {
        Host host = new Host();
        Intent intent = new Intent().setPackage("com.xcheng.printerservice").setAction(SERVICE_ACTION);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName("com.xcheng.printerservice", "PrinterService"), host.service);
        return host.launch();
    }

    private Host launch() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        await();
        return this;
    }

    public WebView webView() {
        return activity.findViewById(R.id.webview);
    }

    /** The object that the page reaches as "Android". */
    public MainActivity.WebAppInterface bridge() {
        return (MainActivity.WebAppInterface) shadowOf(webView()).getJavascriptInterface("Android");
    }

    /** Waits for the background work: AsyncTask's serial queue, then ThreadPoolManager's, then the UI thread. */
    public void await() throws InterruptedException {
        CountDownLatch asyncTasks = new CountDownLatch(1);
        AsyncTask.execute(asyncTasks::countDown);
        asyncTasks.await(20, TimeUnit.SECONDS);
        CountDownLatch pool = new CountDownLatch(1);
        ThreadPoolManager.getInstance().executeTask(pool::countDown);
        pool.await(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls a print job on the bridge as the page does and waits for it: what reached the Bluetooth printer. */
    public String print(String job, Object payload) throws Exception {
        synchronized (bluetooth) {
            bluetooth.reset();
        }
        MainActivity.WebAppInterface.class.getMethod(job, String.class).invoke(bridge(), payload.toString());
        await();
        return printed();
    }

    /** The Bluetooth bytes, one character a byte. */
    public String printed() {
        synchronized (bluetooth) {
            return new String(bluetooth.toByteArray(), StandardCharsets.ISO_8859_1);
        }
    }

    /** The sample sale of stubs/payloads with that many cards, all like its first. */
    public static JSONObject venda(int cards) throws Exception {
        JSONObject venda = new JSONObject(payload("venda"));
        JSONArray cartoes = new JSONArray();
        for (int i = 0; i < cards; i++) {
            cartoes.put(new JSONObject(venda.getJSONArray("cartao_vendas").getJSONObject(0).toString()).put("cartela_id", 101 + i));
        }
        return venda.put("cartao_vendas", cartoes);
    }

    public static String payload(String name) throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/payloads", name + ".json")), StandardCharsets.UTF_8);
    }
}
