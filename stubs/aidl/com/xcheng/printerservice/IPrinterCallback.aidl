// Stand-in (stubs/) for the POS terminal's printer callback interface: the methods that PrinterManager implements.
package com.xcheng.printerservice;

interface IPrinterCallback {
    void onException(int code, String msg);
    void onLength(long current, long total);
    void onComplete();
    void onRealLength(double realCurrent, double realTotal);
}
