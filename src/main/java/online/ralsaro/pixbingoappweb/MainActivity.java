package online.ralsaro.pixbingoappweb;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonObject;
import com.google.zxing.WriterException;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import online.ralsaro.pixbingoappweb.controllers.Faturamento;
import online.ralsaro.pixbingoappweb.controllers.Sorteio;
import online.ralsaro.pixbingoappweb.controllers.Validacao;
import online.ralsaro.pixbingoappweb.controllers.Venda;
import online.ralsaro.pixbingoappweb.printer.Printer;

import org.json.JSONException;

public class MainActivity extends AppCompatActivity implements PrinterManager.PrinterManagerListener {

    private WebView webView;
    /**
     * Created only on devices that report Bluetooth LE, otherwise null; onPause, onResume and
     * forceConection skip it when null.
     */
    private Printer printer;
    private Context context;
    /**
     * Host used when no "url" preference is saved; it holds only the host, since the scheme and
     * port 30000 are added when loading.
     */
    public String url_padrao = "server.example";
    private Socket socket;
    private SharedPreferences preferences;
    /**
     * Created in the first onResume and reused on later resumes; its callback arrives through
     * onServiceConnected.
     */
    private PrinterManager printerManager;
    /**
     * Set to true only in onServiceConnected and never reset here; each print method reads it to
     * choose PrinterManager over the Bluetooth printer.
     */
    private Boolean isServiceConnected = false;
    /**
     * Seller data from the last ativarTV call, kept until the scanned QR code leads to
     * startSocket.
     */
    private String vendedor;
    /**
     * Current host, static so it is shared; it is read when loading the page and when messaging
     * the TV, and setNewUrl replaces it.
     */
    public static String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.context = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Uses the saved host, falling back to url_padrao, before the page is loaded below.
        url = preferences.getString("url", url_padrao);
        webView = findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCachePath("/data/data/" + getPackageName() + "/cache");
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webView.loadUrl(String.format("https://%s:30000",url));
        // Only the methods of WebAppInterface marked @JavascriptInterface can be called from the
        // page, as window.Android.
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        WebView.setWebContentsDebuggingEnabled(true);

        WebViewClient client = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.e("CARREGANDO","Carregando...");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.e("CARREGANDO","Página carregada");
                // Makes the WebView visible after each page finishes loading.
                webView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Every certificate error cancels the load, so a host whose certificate the device
                // rejects shows no page.
                handler.cancel();
            }


        };

        webView.setWebViewClient(client);
        webView.setWebChromeClient(new MyWebChromeClient(this));

            // The connection attempt runs on an AsyncTask worker so that it does not run on the UI
            // thread.
            if (getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
               printer = new Printer(this);
                AsyncTask.execute(()->{ printer.conect();});
            }

    }
    @Override
    protected void onPause(){
        super.onPause();
        // No Bluetooth printer exists on this device, so there is nothing to close.
        if (printer == null) {
            return;
        }
        try {
            // Drops the Bluetooth link while the activity is in the background; onResume connects
            // again.
            printer.closeBT();
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (printer != null) {
            AsyncTask.execute(()->{ printer.conect();});
        }
        // The manager is created and started only once; later resumes keep the same instance.
        if (printerManager == null) {
            printerManager = new PrinterManager(this,this);
            printerManager.onPrinterStart();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        printerManager.onPrinterStop();
    }

    /**
     * Bridge called from page JavaScript; UI changes go through runOnUiThread and print jobs
     * through AsyncTask, not the calling thread.
     */
    public class WebAppInterface{
        Context mContext;
        /**
         * Incremented on each notify call, so each notification gets a new id and does not replace
         * an earlier one.
         */
        int notify_id = 1;
        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * Runs first in every print task: if the Bluetooth printer exists but reports no
         * connection, it is closed and reconnected on the same worker thread before printing.
         */
        private void forceConection(){
            if(printer != null && !printer.isConnected()){
                try{
                    printer.closeBT();
                    printer.conect();
                }catch (IOException e){
                    e.printStackTrace();
                }

            }
        }
        @JavascriptInterface
        public void printVenda(String venda) {
            Snackbar.make(MainActivity.this.webView,"Imprimindo Cartelas",Snackbar.LENGTH_LONG).show();
            AsyncTask.execute(()->{
                forceConection();
                try {
                    // The qrcodeprint preference, true when unset, is passed to Venda.imprimir on
                    // both routes.
                    Boolean qrcodeprint = preferences.getBoolean("qrcodeprint",true);
                    if(isServiceConnected){
                        Venda v = new Venda(printerManager);
                        v.imprimir(venda,qrcodeprint);
                    }else{
                        Venda v = new Venda(printer);
                        v.imprimir(venda,qrcodeprint);
                    }

                }catch (IOException | JSONException | WriterException e){
                    Snackbar.make(MainActivity.this.webView,"Falha na impressão",Snackbar.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            });
        }
        @JavascriptInterface
        public void printCancelamento(String venda){
            Snackbar.make(MainActivity.this.webView,"Imprimindo Cancelamento",Snackbar.LENGTH_LONG).show();
            AsyncTask.execute(()->{
                forceConection();
                try {
                    if(isServiceConnected){
                        Venda v = new Venda(printerManager);
                        v.printCancelamento(venda);
                    }else{
                        Venda v = new Venda(printer);
                        v.printCancelamento(venda);
                    }

                } catch (IOException|JSONException e) {
                    Snackbar.make(MainActivity.this.webView,"Falha na impressão",Snackbar.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            });
        }

        @JavascriptInterface
        public void printFaturamento(String recibo){
            Snackbar.make(MainActivity.this.webView,"Imprimindo Faturamento",Snackbar.LENGTH_LONG).show();
            AsyncTask.execute(()->{
                forceConection();
                try {
                    if(isServiceConnected){
                        Faturamento f = new Faturamento(printerManager);
                        f.reciboPositivo(recibo);
                    }else{
                        Faturamento f = new Faturamento(printer);
                        f.recibo(recibo);
                    }
                } catch (IOException | JSONException e) {
                    Snackbar.make(MainActivity.this.webView,"Falha na impressão",Snackbar.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            });
        }

        @JavascriptInterface
        public void printKit(String recibo){
            Snackbar.make(MainActivity.this.webView,"Imprimindo Kit",Snackbar.LENGTH_LONG).show();
            AsyncTask.execute(()->{
                forceConection();
                try {

                    if(isServiceConnected){
                        Venda v = new Venda(printerManager);
                        v.imprimirKit(recibo);
                    }else{
                        Venda v = new Venda(printer);
                        v.imprimirKit(recibo);
                    }

                } catch (JSONException|IOException|WriterException e) {
                    Snackbar.make(MainActivity.this.webView,"Falha na impressão",Snackbar.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            });
        }
        @JavascriptInterface
        public void printValidacao(String recibo){
            Snackbar.make(MainActivity.this.webView,"Imprimindo Recibo",Snackbar.LENGTH_SHORT).show();
            AsyncTask.execute(()->{
                forceConection();
                try {
                    if(isServiceConnected){
                        Validacao valida = new Validacao(printerManager);
                        valida.imprimirRecibo(recibo);
                    }else{
                        Validacao valida = new Validacao(printer);
                        valida.imprimirRecibo(recibo);
                    }
                } catch (JSONException | IOException e) {
                    Snackbar.make(MainActivity.this.webView,"Falha na impressão",Snackbar.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            });
        }
        @JavascriptInterface
        public void printRecarga(String recibo){
            Snackbar.make(MainActivity.this.webView,"Imprimindo recibo",Snackbar.LENGTH_SHORT).show();
            AsyncTask.execute(()->{
                forceConection();
                try {
                    if(isServiceConnected){
                        Venda v = new Venda(printerManager);
                        v.imprimirRecarga(recibo);
                    }else{
                        Venda v = new Venda(printer);
                        v.imprimirRecarga(recibo);
                    }
                } catch (JSONException | IOException | WriterException e) {
                    Snackbar.make(MainActivity.this.webView,"Falha na impressão",Snackbar.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            });
        }
        @JavascriptInterface
        public void openConfig(){

            // Opens SettingsActivity on top of the web page.
            startActivity(new Intent(mContext,SettingsActivity.class));
        }
        @JavascriptInterface
        public void printResult(String result){
            Snackbar.make(MainActivity.this.webView,"Imprimindo Resultado de Partida",Snackbar.LENGTH_LONG).show();
            AsyncTask.execute(()->{
                forceConection();
                try {
                    if(isServiceConnected){
                        Sorteio sorteio = new Sorteio(printerManager);
                        sorteio.imprimir(result);
                    }else{
                        Sorteio sorteio = new Sorteio(printer);
                        sorteio.imprimir(result);
                    }

                } catch (IOException | JSONException e) {
                    Snackbar.make(MainActivity.this.webView,"Falha na impressão",Snackbar.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            });
        }
        @JavascriptInterface
        public boolean setNewUrl(String newUrl){
            preferences.edit().putString("url",newUrl).apply();
            url = newUrl;
            Snackbar.make(MainActivity.this.webView,"Aguarde, mudando para " + url,Snackbar.LENGTH_LONG).show();
            runOnUiThread(() -> {
                webView.loadUrl(String.format("https://%s:30000",url));
            });
            return false;
        }
        @JavascriptInterface
        public String getUrl(){
            // Reads the saved preference rather than the static field; after setNewUrl both hold
            // the same value.
            return preferences.getString("url",url_padrao);
        }
        @JavascriptInterface
        public int getVersion(){
            try {
                return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();

            }
            return 0;
        }
        @JavascriptInterface
        public void ativarTV(String dados){
            vendedor = dados;
            IntentIntegrator scanner = new IntentIntegrator(MainActivity.this);
            scanner.setDesiredBarcodeFormats("QR_CODE");
            scanner.setBeepEnabled(true);
            scanner.initiateScan();

        }
        @JavascriptInterface
        public void notify(String title,String msg){
            String NOTIFICATION_CHANNEL = "online.ralsaro.pixbingoappweb.Channel";
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.createNotificationChannel(new NotificationChannelCompat.Builder(NOTIFICATION_CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT).setName(getString(R.string.app_name)).build());
            NotificationCompat.Builder b = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
                    .setSmallIcon(R.drawable.ic_baseline_notifications_24)
                    .setColor(getResources().getColor(R.color.green))
                    .setContentTitle(title)
                    .setContentText(msg);
            Notification notification = b.build();
            notificationManager.notify(notify_id++, notification);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK){
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode,resultCode,data);
            String ip = result.getContents();
            AsyncTask.execute(()->{
                startSocket(ip);
            });
        }

    }

    // Sends the current url and seller to the TV whose "host:port" was read from the QR code
    private void startSocket(String ip) {
        Log.e("SOCKET IP", ip);
        String[] ipSplit = ip.split(":");
        if (ipSplit.length ==2){
            String ip_conexao = ipSplit[0];
            try {
                // A non-numeric port throws NumberFormatException, and the Socket constructor
                // throws IllegalArgumentException for a port outside 0–65535; both are caught
                // below and show the invalid QR code toast.
                Integer porta_conexao = Integer.parseInt(ipSplit[1]);
                socket = new Socket(ip_conexao, porta_conexao);
                Log.e("SOCKET","Conectado");
                DataOutputStream transmitir = new DataOutputStream(
                        new BufferedOutputStream(
                                socket.getOutputStream()));
                // The message is a JSON object with the current url and seller data, for example
                // {"url":"server.example","vendedor":"..."}, with a newline appended.
                JsonObject obj = new JsonObject();
                obj.addProperty("url",url);
                obj.addProperty("vendedor",vendedor);
                String msg = obj.toString();
                msg += "\n";
                // writeUTF sends a two-byte length before the modified UTF-8 text, so the receiver
                // has to read that prefix; text over 65535 encoded bytes throws an IOException
                // that is caught below.
                transmitir.writeUTF(msg);
                transmitir.flush();
                socket.close();
            }catch (UnknownHostException e){
                Log.e("UNKNOWNHOSTEXCEPTION",e.getMessage());
                Snackbar.make(webView,"Falha na conexão, tente reiniciar a TV",Snackbar.LENGTH_LONG).show();
                e.printStackTrace();
            }catch (IOException e){
                Log.e("SOCKET EXCEPTION",e.getMessage());
                Snackbar.make(webView,"Falha na conexão, tente reiniciar a TV",Snackbar.LENGTH_LONG).show();
                e.printStackTrace();
            }catch (IllegalArgumentException e){
                runOnUiThread(() -> Toast.makeText(context,"QRCODE inválido",Toast.LENGTH_LONG).show());
            }finally{
                // Also closes the socket when sending fails after the connection opened.
                try { if (socket != null) socket.close(); } catch (IOException ignored) {}
            }
        }else{
            runOnUiThread(() -> Toast.makeText(context,"QRCODE inválido",Toast.LENGTH_LONG).show());
        }

    }

    @Override
    public void onServiceConnected() {
        // The service printer is initialized before the flag is set, so print calls switch to
        // PrinterManager only after printerInit returns.
        printerManager.printerInit();

        isServiceConnected = true;
    }
}
