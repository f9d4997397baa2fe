// Stand-in (stubs/) for the POS terminal's printer service interface: the methods that PrinterManager calls.
package com.xcheng.printerservice;

import android.graphics.Bitmap;
import com.xcheng.printerservice.IPrinterCallback;

interface IPrinterService {
    void upgradePrinter();
    String getFirmwareVersion();
    String getBootloaderVersion();
    void printerInit(IPrinterCallback callback);
    void printerReset(IPrinterCallback callback);
    void printWrapPaper(int n, IPrinterCallback callback);
    void printStepWrapPaper(int n, IPrinterCallback callback);
    void setPrinterSpeed(int level, IPrinterCallback callback);
    int printerTemperature(IPrinterCallback callback);
    boolean printerPaper(IPrinterCallback callback);
    void sendRAWData(in byte[] data, IPrinterCallback callback);
    void printText(String text, IPrinterCallback callback);
    void printTextWithAttributes(String text, in Map attributes, IPrinterCallback callback);
    void printColumnsTextWithAttributes(in String[] text, in List attributes, IPrinterCallback callback);
    void printBarCode(String data, int symbology, int width, int height, boolean showText, IPrinterCallback callback);
    void printQRCode(String data, int modulesize, int size, IPrinterCallback callback);
    void printBitmap(in Bitmap bitmap, IPrinterCallback callback);
    void printBitmapWithAttributes(in Bitmap bitmap, in Map attributes, IPrinterCallback callback);
}
