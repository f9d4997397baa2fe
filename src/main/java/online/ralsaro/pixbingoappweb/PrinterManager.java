/*
 * Wraps a printer service reached through AIDL. onPrinterStart builds the progress callback, then
 * starts and binds the service; the ServiceConnection stores the remote interface and tells the
 * listener when it is ready. The print, query and control methods forward to that stored
 * interface, and most of them pass the same callback, so the service's progress reports land in
 * the public length fields. Calls belong between onServiceConnected and onPrinterStop or a
 * disconnect. Remote failures are caught and logged, and the query methods return a fallback value
 * instead of throwing. The format helpers build the attribute maps that printTextWithAttributes
 * takes.
 */
package online.ralsaro.pixbingoappweb;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.xcheng.printerservice.IPrinterCallback;
import com.xcheng.printerservice.IPrinterService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrinterManager {

    private static final String TAG = "PrinterSample";

    private Context mContext;
    private PrinterManagerListener mListener;
    private IPrinterService mPrinterService;

    /**
     * Implemented by the owner. It is called from the ServiceConnection only after the remote
     * interface is stored, so the owner can start printing from inside it.
     */
    public interface PrinterManagerListener {
        public void onServiceConnected();
    }

    /**
     * Keys for the attribute maps given to the *WithAttributes calls. The format helpers fill only
     * the text size, alignment and typeface keys.
     */
    public static final String KEY_WEIGHT = "key_attributes_weight";
    public static final String KEY_ALIGN = "key_attributes_align";
    public static final String KEY_TYPEFACE = "key_attributes_typeface";
    public static final String KEY_TEXTSIZE = "key_attributes_textsize";
    public static final String KEY_LINESPACE = "key_attributes_linespace";

    public static final String KEY_MARGINLEFT = "key_attributes_marginleft";
    public static final String KEY_MARGINRIGHT = "key_attributes_marginright";
    public static final String KEY_MARGINTOP = "key_attributes_margintop";
    public static final String KEY_MARGINBOTTOM = "key_attributes_marginbottom";

    /**
     * Written by onLength in the callback, so these hold the values the service reported last.
     * They stay 0 until the first report arrives.
     */
    public long totalLen = 0;
    public long currentLen = 0;

    /**
     * Same as above, but for the double values reported through onRealLength.
     */
    public double realTotalLen = 0;
    public double realCurrentLen = 0;

    public PrinterManager(Context mContext, PrinterManagerListener listener) {
        this.mContext = mContext;
        this.mListener = listener;
    }

    /**
     * Created in onPrinterStart. Any forwarded call made before that passes null as the callback.
     */
    private IPrinterCallback mCallback = null;

    /**
     * The callback is built first so that it exists before any print call. Binding finishes
     * asynchronously in mConnectionService, so mPrinterService is set only later and not by the
     * time this method returns.
     */
    public void onPrinterStart() {
        mCallback = new IPrinterCallback.Stub() {

            @Override
            public void onException(int code, String msg) throws RemoteException {
                Log.w(TAG, "onException(" + code + "," + msg + ")");
            }

            @Override
            public void onLength(long cur, long total) throws RemoteException {
                currentLen = cur;
                totalLen = total;
            }

            @Override
            public void onComplete() {
                Log.i(TAG, "onComplete()");
            }

            @Override
            public void onRealLength(double rcur, double rtotal) throws RemoteException {
                realCurrentLen = rcur;
                realTotalLen = rtotal;
                Log.i(TAG, "realCurrent=" + rcur + ", realTotal=" + rtotal);
            }

        };

        Intent intent = new Intent();
        intent.setPackage("com.xcheng.printerservice");
        intent.setAction("com.xcheng.printerservice.IPrinterService");
        // The service is started as well as bound. A started service keeps running after unbind
        // until it stops itself or is stopped.
        mContext.startService(intent);
        mContext.bindService(intent, mConnectionService, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "onPrinterStarted");
    }

    /**
     * Only unbinds; the started service is not stopped here. onServiceDisconnected is not called
     * on a normal unbind, so mPrinterService keeps its last value. Unbinding when not bound
     * throws, and the catch absorbs that.
     */
    public void onPrinterStop() {
        try {
            Log.d(TAG, "OnPrinterStop");
            mContext.unbindService(mConnectionService);
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    private ServiceConnection mConnectionService = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "Service Disconnected");

            // With the reference cleared, later calls in the catch-Exception wrappers fail with a
            // NullPointerException, which those wrappers log.
            mPrinterService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            mPrinterService = IPrinterService.Stub.asInterface(service);
            // The listener fires only after the interface is stored, so it can print at once.
            mListener.onServiceConnected();
            Log.d(TAG, "Service Connected");

        }
    };

    public void sendRAWData(byte[] bytes) {
        try {
            mPrinterService.sendRAWData(bytes, mCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void printText(String text) {
        try {
            mPrinterService.printText(text, mCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Defaults are text size 22, alignment 1 and typeface 0. Each call builds a new map, so
     * changing one map never affects another.
     */
    public Map<String, Integer> format(){
      return format(22, 1);
    }

    public Map<String, Integer> format(Integer textSize){

        return format(textSize, 1);
    }

    /**
     * Passes alignment 0. formatRight passes 2, and the plain format overloads pass 1.
     */
    public Map<String, Integer> formatCenter(Integer textSize){

        return format(textSize, 0);
    }

    public Map<String, Integer> formatRight(Integer textSize){

        return format(textSize, 2);
    }

    public Map<String, Integer> format(Integer textSize, Integer alignment){
        Map<String, Integer> textFormat = new HashMap<String, Integer>();
        textFormat.put(PrinterManager.KEY_TEXTSIZE, textSize);
        textFormat.put(PrinterManager.KEY_ALIGN, alignment);
        textFormat.put(PrinterManager.KEY_TYPEFACE, 0); //Tipografia 0 - Normal
        return textFormat;
    }

    /**
     * Four newlines sent as plain text, giving blank feed lines after a receipt.
     */
    public void printBreakingLine() {
        printText("\n\n\n\n");
    }

    public void printTextWithAttributes(String text, Map textAttributes) {
        try {
            mPrinterService.printTextWithAttributes(text, textAttributes, mCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void printColumnsTextWithAttributes(String[] text, List columnsAttributes) {
        try {
            mPrinterService.printColumnsTextWithAttributes(text, columnsAttributes, mCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints the same data as two bar codes with a newline between them; the two calls differ only
     * in the third argument (300, then 320). If an earlier call throws, the calls after it are
     * skipped.
     */
    public void printBarCode(String data) {
        try {
            mPrinterService.printBarCode(data, 1, 300, 100, true, mCallback);
            mPrinterService.printText("\n", mCallback);
            mPrinterService.printBarCode(data, 1, 320, 100, true, mCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void printQRCode(String data) {
        try {
            mPrinterService.printQRCode(data, 0, 250, mCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void printBitmap(Bitmap bitmap) {
        try {
            mPrinterService.printBitmap(bitmap, mCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void printBitmap(Bitmap bitmap, Map attr) {
        try {
            mPrinterService.printBitmapWithAttributes(bitmap, attr, mCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void printWrapPaper(int n) {
        try {
            mPrinterService.printWrapPaper(n, mCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void printStepWrapPaper(int n) {
        try {
            mPrinterService.printStepWrapPaper(n, mCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setPrinterSpeed(int level) {
        try {
            mPrinterService.setPrinterSpeed(level, mCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No callback is passed here, unlike the print calls.
     */
    public void upgradePrinter() {
        try {
            mPrinterService.upgradePrinter();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty string when the remote call raises RemoteException.
     */
    public String getFirmwareVersion() {
        try {
            return mPrinterService.getFirmwareVersion();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getBootloaderVersion() {
        try {
            return mPrinterService.getBootloaderVersion();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return "";
    }

    public void printerInit(){
        try {
            Log.d(TAG, "printerInit do PrintManager");
            mPrinterService.printerInit(mCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void printerReset(){
        try {
            mPrinterService.printerReset(mCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 when the remote call raises RemoteException.
     */
    public int printerTemperature(Activity activity){
        int res = -1;
        try {
            res = mPrinterService.printerTemperature(mCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Returns false on RemoteException, so a failed query looks the same as having no paper.
     */
    public boolean printerPaper() {
        boolean hasPaper = false;
        try {
            hasPaper = mPrinterService.printerPaper(mCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return hasPaper;
    }

   /**
    * Polls paper and then temperature 99 times, with count running from 1 to 99, and logs each
    * result. There is no pause between polls. The first RemoteException ends the loop early.
    */
   public void hasPaperAndTemperatureTest(){
        int count = 1;
        while(count < 100){
            try {
                boolean paper = mPrinterService.printerPaper(mCallback);
                Log.d(TAG, "HasPaper: " + paper);

                int temperature = mPrinterService.printerTemperature(mCallback);
                Log.d(TAG, "Temperature: " + temperature);
                count++;
            } catch (RemoteException e) {
                e.printStackTrace();
                break;
            }
        }
   }
}
