package im.kuaipai.component.webview;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * View client of an AriderWebView: shows the page's load progress on the progress bar, if one is
 * set. Links load in the same WebView.
 */
public class AriderWebViewClient extends WebViewClient {

    private ProgressBar progressBar;

    /**
     * @param ariderWebView the wrapper that installs this client; the client needs nothing from it
     */
    public AriderWebViewClient(AriderWebView ariderWebView) {
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        onProgressChanged(view, 0);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        onProgressChanged(view, 100);
    }

    /**
     * Called by AriderWebChromeClient. The bar is hidden once the page has loaded.
     */
    public void onProgressChanged(WebView view, int newProgress) {
        if (progressBar != null) {
            progressBar.setProgress(newProgress);
            progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
        }
    }
}
