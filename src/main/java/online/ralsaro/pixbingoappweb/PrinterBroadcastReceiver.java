/*
 * Logs the current and total length values from a received broadcast, each defaulting to 0 when
 * its extra is missing.
 */
package online.ralsaro.pixbingoappweb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PrinterBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        double currentlength = intent.getDoubleExtra("onRealCurrentLength",0);
        double totallength = intent.getDoubleExtra("onRealTotalLength",0);
        Log.d("PrinterBroadcast", "onRealCurrentLength: "+currentlength);
        Log.d("PrinterBroadcast", "onRealTotalLength: "+totallength);
    }
}
