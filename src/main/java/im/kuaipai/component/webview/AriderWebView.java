/*
 * Wraps a WebView together with optional back, forward, refresh and close buttons into a small
 * in-app browser. Construction wires each given button to its click listener and then runs init,
 * which applies fixed web settings and installs an AriderWebChromeClient and AriderWebViewClient.
 * Back-button clicks and the hardware back key follow the same rule: step back in history when it
 * is allowed and possible, otherwise call onClose. The empty hooks onGoBack, onGoForward,
 * onRefresh and onClose are meant to be overridden by a subclass, and destroy tears the view down
 * when the screen goes away.
 */
package im.kuaipai.component.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belvinor.flying.log.Logger;

import im.kuaipai.commons.utils.ContextUtil;

public class AriderWebView {

    private static Logger logger = Logger.getInstance(AriderWebView.class.getName());

    private WebView webView;
    private View backButton;
    private View forwardButton;
    private View refreshButton;
    private View closedButton;
    /**
     * Both flags start true; setting one false blocks that kind of navigation even when the
     * WebView has history.
     */
    private boolean canGoBack = true;
    private boolean canGoForward = true;
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When back is blocked or there is no history, the click closes the screen instead of
            // doing nothing.
            if (canGoBack && webView.canGoBack()) {
                onGoBack();
                webView.goBack();
            } else {
                onClose();
            }
        }
    };
    private View.OnClickListener forwardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (canGoForward && webView.canGoForward()) {
                onGoForward();
                webView.goForward();
            }
        }
    };
    /**
     * onRefresh runs before the reload, the same hook-then-action order the back and forward
     * listeners use.
     */
    private View.OnClickListener refreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onRefresh();
            webView.reload();
        }
    };
    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onClose();
        }
    };
    
    private Activity activity;
    private WebViewClient webViewClient;
    private WebChromeClient webChromeClient;

    /**
     * Looks up each view by resource id in the activity's current layout, then passes them to the
     * view-based constructor.
     */
    public AriderWebView(Activity activity, int resWebView, int resBackButton,
            int resForwardButton, int resRefreshButton, int closeButton) {
        this(activity, (WebView) activity.findViewById(resWebView),
            activity.findViewById(resBackButton), activity.findViewById(resForwardButton),
            activity.findViewById(resRefreshButton), activity.findViewById(closeButton));
    }

    /**
     * The listener fields are initialised before this body runs, so the button setters can attach
     * them here; init runs last, after the buttons are in place.
     */
    public AriderWebView(Activity activity, WebView webView, View backButton, View forwardButton,
            View refreshButton, View closedButton) {
        
        this.activity = activity;
        this.webView = webView;
        
        setBackButton(backButton);
        setForwardButton(forwardButton);
        setRefreshButton(refreshButton);
        setClosedButton(closedButton);

        init();
        
    }
    
    /**
     * A version with no buttons, used when navigation comes only from the back key or from outside
     * code.
     */
    public AriderWebView(Activity activity, WebView webView) {
        this(activity, webView, null, null, null, null);
    }

    private void init() {
        setWebSettings(webView.getSettings());
        // The chrome client gets this wrapper so it can later reach the WebViewClient through
        // getWebViewClient.
        setWebChromeClient(new AriderWebChromeClient(activity, this));
        setWebViewClient(new AriderWebViewClient(this));
    }

    public void loadUrl(String url) {
        // Exceptions from loadUrl are logged and swallowed, so the caller gets no sign that
        // loading failed.
        try {
            webView.loadUrl(url);
        } catch (Exception e) {
            logger.e("[loadUrl]", e);
        }
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * 主要是解决当打开的页面含有webview，的戴销毁 ，要释放干掉
     */
    public void destroy() {
        
        // Detaches the view, clears every cookie from the process-wide CookieManager, hides the
        // view and frees its memory, then destroys it. The WebView must not be used after this.
        if (webView != null) {
            ((ViewGroup) webView.getParent()).removeAllViews();
            CookieManager.getInstance().removeAllCookie();
            webView.getSettings().setBuiltInZoomControls(true);
            webView.setVisibility(View.GONE);
            webView.freeMemory();
            webView.destroy();
        }
    }

    /**
     * Always returns true, so every key that reaches this method is treated as handled, not only
     * the back key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (canGoBack && webView.canGoBack()) {
                onGoBack();
                webView.goBack();
            } else {
                onClose();
            }
        }
        return true;
    }

    /**
     * Empty hooks for subclasses; each runs just before the matching WebView action, or in place
     * of it for onClose.
     */
    public void onGoBack() {};
    public void onGoForward() {};
    public void onRefresh() {};
    public void onClose() {};

    public View getBackButton() {
        return backButton;
    }

    /**
     * Passing null stores null and leaves the old button's listener attached.
     */
    public void setBackButton(View backButton) {
        this.backButton = backButton;
        if (this.backButton != null) {
            this.backButton.setOnClickListener(backClickListener);
        }
    }

    public View getForwardButton() {
        return forwardButton;
    }

    public void setForwardButton(View forwardButton) {
        this.forwardButton = forwardButton;
        if (this.forwardButton != null) {
            this.forwardButton.setOnClickListener(forwardClickListener);
        }
    }

    public View getRefreshButton() {
        return refreshButton;
    }

    public void setRefreshButton(View refreshButton) {
        this.refreshButton = refreshButton;
        if (this.refreshButton != null) {
            this.refreshButton.setOnClickListener(refreshClickListener);
        }
    }

    public View getClosedButton() {
        return closedButton;
    }

    public void setClosedButton(View closedButton) {
        this.closedButton = closedButton;
        if (this.closedButton != null) {
            this.closedButton.setOnClickListener(closeClickListener);
        }
    }

    public void setCanGoBack(boolean canGoBack) {
        this.canGoBack = canGoBack;
    }

    public void setCanGoForward(boolean canGoForward) {
        this.canGoForward = canGoForward;
    }

    public WebSettings getWebSettings() {
        return webView.getSettings();
    }

    /**
     * Turns on JavaScript, DOM storage and file access, and turns off saved passwords, saved form
     * data and zoom.
     */
    @SuppressLint("NewApi")
    public void setWebSettings(WebSettings webSettings) {
        
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setSupportZoom(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setDomStorageEnabled(true);
        
        // 缓存
        webSettings.setAppCacheMaxSize(5 * 1024 * 1024);
        // The app cache uses the application's cache directory and is capped at 5 * 1024 * 1024 =
        // 5,242,880 bytes.
        webSettings.setAppCachePath(ContextUtil.getAppContext().getCacheDir().getAbsolutePath());
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        
    }

    public WebViewClient getWebViewClient() {
        return webViewClient;
    }

    /**
     * Keeps its own reference because getWebViewClient reads this field; the chrome client relies
     * on it.
     */
    public void setWebViewClient(WebViewClient webViewClient) {
        this.webViewClient = webViewClient;
        webView.setWebViewClient(webViewClient);
    }

    public WebChromeClient getWebChromeClient() {
        return webChromeClient;
    }

    public void setWebChromeClient(WebChromeClient webChromeClient) {
        this.webChromeClient = webChromeClient;
        webView.setWebChromeClient(this.webChromeClient);
    }
    
    public String getUrl() {
        return webView.getUrl();
    }

    public void reload() {
        webView.reload();
    }
    
}
