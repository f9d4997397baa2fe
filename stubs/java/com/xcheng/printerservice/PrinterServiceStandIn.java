/*
 * Stand-in (stubs/) for the POS terminal's printer service, which is part of the device and is not
 * rebuilt here. It prints nothing: each call it receives becomes one line in lines(), with its text
 * and attributes, and it answers PrinterManager's questions plainly (paper loaded, 30 degrees).
 */
package com.xcheng.printerservice;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PrinterServiceStandIn extends IPrinterService.Stub {

    private final List<String> lines = new ArrayList<>();

    public synchronized List<String> lines() {
        return new ArrayList<>(lines);
    }

    private synchronized void record(String call, Object... args) {
        StringBuilder line = new StringBuilder(call);
        for (Object arg : args) {
            line.append(' ').append(arg instanceof Map ? new TreeMap<>((Map<?, ?>) arg) : arg);
        }
        lines.add(line.toString());
    }

    @Override public void upgradePrinter() { record("upgradePrinter"); }
    @Override public String getFirmwareVersion() { return "stand-in"; }
    @Override public String getBootloaderVersion() { return "stand-in"; }
    @Override public void printerInit(IPrinterCallback callback) { record("printerInit"); }
    @Override public void printerReset(IPrinterCallback callback) { record("printerReset"); }
    @Override public void printWrapPaper(int n, IPrinterCallback callback) { record("printWrapPaper", n); }
    @Override public void printStepWrapPaper(int n, IPrinterCallback callback) { record("printStepWrapPaper", n); }
    @Override public void setPrinterSpeed(int level, IPrinterCallback callback) { record("setPrinterSpeed", level); }
    @Override public int printerTemperature(IPrinterCallback callback) { return 30; }
    @Override public boolean printerPaper(IPrinterCallback callback) { return true; }
    @Override public void sendRAWData(byte[] data, IPrinterCallback callback) { record("sendRAWData", data.length + " bytes"); }
    @Override public void printText(String text, IPrinterCallback callback) { record("printText", text); }

    @Override
    public void printTextWithAttributes(String text, Map attributes, IPrinterCallback callback) {
        record("printTextWithAttributes", text, attributes);
    }

    @Override
    public void printColumnsTextWithAttributes(String[] text, List attributes, IPrinterCallback callback) {
        record("printColumnsTextWithAttributes", Arrays.toString(text), attributes);
    }

    @Override
    public void printBarCode(String data, int symbology, int width, int height, boolean showText, IPrinterCallback callback) {
        record("printBarCode", data, symbology, width, height, showText);
    }

    @Override
    public void printQRCode(String data, int moduleSize, int size, IPrinterCallback callback) {
        record("printQRCode", data, moduleSize, size);
    }

    @Override
    public void printBitmap(Bitmap bitmap, IPrinterCallback callback) {
        record("printBitmap", bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Override
    public void printBitmapWithAttributes(Bitmap bitmap, Map attributes, IPrinterCallback callback) {
        record("printBitmapWithAttributes", bitmap.getWidth() + "x" + bitmap.getHeight(), attributes);
    }
}
