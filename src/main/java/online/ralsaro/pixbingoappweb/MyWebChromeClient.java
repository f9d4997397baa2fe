package online.ralsaro.pixbingoappweb;

import android.content.Context;
import android.webkit.WebChromeClient;

/** The page's chrome (alerts, progress, title) for MainActivity's WebView. */
public class MyWebChromeClient extends WebChromeClient {

    public MyWebChromeClient(Context context) {
        super();
    }
}
