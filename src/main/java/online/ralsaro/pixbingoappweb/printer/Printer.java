package online.ralsaro.pixbingoappweb.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * ESC/POS printer paired over Bluetooth. conect() opens an RFCOMM socket to the first bonded
 * device that accepts one; until then isConnected() is false and the receipts print nothing.
 */
public class Printer {

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private Context context;
    private BluetoothSocket socket;
    private OutputStream outputStream;

    public Printer(Context context) {
        this.context = context;
    }

    /** Connects off the lock, so that closeBT() on the UI thread never waits for a slow connect. */
    public void conect() {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (isConnected() || adapter == null || !adapter.isEnabled()) {
            return;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            try {
                BluetoothSocket candidate = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                candidate.connect();
                synchronized (this) {
                    socket = candidate;
                    outputStream = candidate.getOutputStream();
                }
                Log.d("Printer", "Conectado a " + device.getAddress());
                return;
            } catch (IOException e) {
                Log.e("Printer", "Falha ao conectar a " + device.getAddress(), e);
            }
        }
    }

    public synchronized boolean isConnected() {
        return socket != null && socket.isConnected() && outputStream != null;
    }

    public synchronized void closeBT() throws IOException {
        outputStream = null;
        if (socket != null) {
            BluetoothSocket closing = socket;
            socket = null;
            closing.close();
        }
    }

    /** Begins a receipt: initialises the printer (ESC @). */
    public void start() throws IOException {
        sendData(PrinterFormat.reset());
    }

    public void reset() throws IOException {
        sendData(PrinterFormat.reset());
    }

    /** Each character goes as one byte, so PrinterFormat's control characters reach the printer as they are. */
    public void sendData(String data) throws IOException {
        sendData(data.getBytes(StandardCharsets.ISO_8859_1));
    }

    public synchronized void sendData(byte[] data) throws IOException {
        if (outputStream == null) {
            throw new IOException("Impressora desconectada");
        }
        outputStream.write(data);
    }

    /** Finishes a receipt: feeds the paper past the cutter and flushes. */
    public synchronized void end() throws IOException {
        sendData(PrinterFormat.nextLine() + PrinterFormat.nextLine() + PrinterFormat.nextLine() + PrinterFormat.nextLine());
        outputStream.flush();
    }
}
