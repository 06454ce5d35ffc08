/*
 * Hosts a web page in an embedded WebView wrapped by AriderWebView, with a title bar, back and
 * close buttons, and a right-hand button that either shares or reloads. The static startActivity
 * helpers put the URL, title and optional media URL into the intent, and onCreate reads them back
 * to choose the button's role. In share mode a click builds a ShareMessage on a background thread,
 * including a square thumbnail loaded through Glide, then shows a ShareDialog on the main thread.
 * Page scripts can ask for an OAuth result through the "BiuOpen" bridge, and the result is handed
 * back to a named JavaScript function. onActivityResult passes file-chooser results to the chrome
 * client and all results to the Weibo SSO handler.
 */
package im.kuaipai.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.target.Target;
import com.belvinor.flying.annotation.view.ViewInject;
import com.belvinor.flying.log.Logger;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.utils.AnalyseUtil;
import im.kuaipai.component.share.ShareMessage;
import im.kuaipai.component.webview.AriderWebChromeClient;
import im.kuaipai.component.webview.AriderWebView;
import im.kuaipai.component.webview.AriderWebViewClient;
import im.kuaipai.component.weibo.WeiboService;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.dialog.ShareDialog;
import im.kuaipai.util.BitmapUtils;
import im.kuaipai.util.PhotoUtil;
import im.kuaipai.util.RippleUtil;
import im.kuaipai.util.SchedulersCompat;

import rx.functions.Action1;

public class WebBrowserActivity extends BaseActivity {
    private static Logger logger = Logger.getInstance(WebBrowserActivity.class.getName());
    /**
     * Intent extra keys written by the startActivity helpers and read in onCreate and
     * onPageFinished; only the four-argument overload sets MEDIA_URL.
     */
    public static final String WEB_URL = "WEB_URL";
    public static final String WEB_TITLE = "WEB_TITLE";
    public static final String MEDIA_URL = "MEDIA_URL";

    @ViewInject(id = R.id.close_button)
    private ImageView closeButton;

    @ViewInject(id = R.id.back_button)
    private ImageView backButton;

    /**
     * Bound to the share_button view, but it becomes a refresh button when no media URL was
     * passed.
     */
    @ViewInject(id = R.id.share_button)
    private ImageView freshButton;

    @ViewInject(id = R.id.progress_bar)
    private ProgressBar mProgressBar;

    @ViewInject(id = R.id.title)
    private TextView title;

    @ViewInject(id = R.id.web_view)
    private WebView webView;

    @ViewInject(id = R.id.loading_fail_tips)
    private LinearLayout loadingFailTips;

    /**
     * Created in onCreate in one of two variants; onKeyDown, onDestroy and onActivityResult all
     * dereference it, so they depend on onCreate having run.
     */
    private AriderWebView ariderWebView;

    /**
     * 用于分享
     * mMediaUrl如果不为空，则说明是有分享功能
     * 否则该按钮用作刷新
     */
    private String mMediaUrl;
    /**
     * The page URL from the intent, used as the link in the share message.
     */
    private String mUrl;

    /**
     * Without a media URL the right-hand button is set up as a refresh button.
     */
    public static void startActivity(Activity activity, String url, String title) {
        Intent intent = new Intent(activity, WebBrowserActivity.class);
        intent.putExtra(WEB_URL, url);
        intent.putExtra(WEB_TITLE, title);
        activity.startActivity(intent);
    }

    /**
     * A non-empty mediaUrl turns the right-hand button into a share button.
     */
    public static void startActivity(Activity activity, String url, String title, String mediaUrl) {
        Intent intent = new Intent(activity, WebBrowserActivity.class);
        intent.putExtra(WEB_URL, url);
        intent.putExtra(WEB_TITLE, title);
        intent.putExtra(MEDIA_URL, mediaUrl);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_browser);

        RippleUtil.setRippleBackground(this, backButton, freshButton, closeButton);

        // The intent title is shown at once; when it is empty, onPageFinished later replaces it
        // with the page's own title.
        title.setText(getIntent().getStringExtra(WEB_TITLE));
        mMediaUrl = getIntent().getStringExtra(MEDIA_URL);
        mUrl = getIntent().getStringExtra(WEB_URL);
        if (!TextUtils.isEmpty(mMediaUrl)) {
            freshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Glide's blocking get() must stay off the main thread, so the message is
                    // built in doInBackground and the dialog is shown in onPostExecute.
                    // THREAD_POOL_EXECUTOR lets repeated clicks run in parallel instead of
                    // queueing on AsyncTask's default serial executor.
                    new AsyncTask<Void, Void, ShareMessage>() {
                        @Override
                        protected ShareMessage doInBackground(Void... params) {
                            try {
                                // Returning null means onPostExecute shows no dialog.
                                if (TextUtils.isEmpty(mMediaUrl)
                                        || TextUtils.isEmpty(mUrl)) return null;
                                String nick = KuaipaiService.getInstance().getName();
                                if (TextUtils.isEmpty(nick)) nick = getString(R.string.null_name);
                                String shareString = getString(R.string.explore_party_share, nick);
                                Bitmap bitmap = null;
                                try {
                                    // Asks PhotoUtil for a 180-pixel-wide version of the media
                                    // image, then crops it square; SIZE_ORIGINAL requests the
                                    // result at its loaded size.
                                    String u = PhotoUtil.getPicByWidth(mMediaUrl, 180);
                                    bitmap = Glide.with(WebBrowserActivity.this)
                                            .load(u)
                                            .asBitmap()
                                            .transform(new BitmapTransformation(WebBrowserActivity.this) {

                                                @Override
                                                protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
                                                    return BitmapUtils.squareBitmap(toTransform);
                                                }

                                                @Override
                                                public String getId() {
                                                    // This id keys Glide's cache for the transformation,
                                                    // so squared bitmaps are not mixed up with plain
                                                    // ones loaded from the same URL.
                                                    return "im.kuaipai.ui.activity.WebBrowserActivity.square";
                                                }
                                            })
                                            .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                                            .get();
                                } catch (Exception e) {
                                    // ignore
                                }

                                // If the thumbnail load failed, bitmap is still null here; the
                                // message is built anyway, only without width and height.
                                ShareMessage message = new ShareMessage("分享网页", shareString, shareString, mUrl, bitmap, mMediaUrl, false);

                                message.setIsTopic(true);
                                message.setNick(nick);
                                message.mediaUrl = mMediaUrl;
                                if (bitmap != null) {
                                    message.width = bitmap.getWidth();
                                    message.height = bitmap.getHeight();
                                }
                                message.frames = 1;
                                return message;
                            } catch (Exception e) {
                                // ignore.
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(ShareMessage shareMessage) {
                            if (shareMessage != null) {
                                // The dialog sits at the bottom of the screen and closes when the
                                // user taps outside it.
                                final ShareDialog dialog = new ShareDialog(WebBrowserActivity.this, R.style.select_dialog, shareMessage);
                                dialog.getWindow().setGravity(Gravity.BOTTOM);
                                dialog.setCanceledOnTouchOutside(true);
                                dialog.show();
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
            // Share mode passes null where the other branch passes freshButton, so the button
            // keeps the share listener set above. onClose also finishes the activity.
            ariderWebView = new AriderWebView(WebBrowserActivity.this, webView, backButton, null, null, closeButton) {
                @Override
                public void onClose() {
                    super.onClose();
                    WebBrowserActivity.this.finish();
                }
            };
        } else {
            // Refresh mode swaps in the refresh icon and hands freshButton to AriderWebView.
            freshButton.setImageResource(R.drawable.webview_refresh_icon);
            ariderWebView = new AriderWebView(WebBrowserActivity.this, webView, backButton, null, freshButton, closeButton) {
                @Override
                public void onClose() {
                    super.onClose();
                    WebBrowserActivity.this.finish();
                }
            };
        }
        ariderWebView.setCanGoBack(true);
        ariderWebView.setWebViewClient(new AriderWebViewClient(ariderWebView) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            // Applies the page title only when the intent carried no title, so an explicit title
            // is never overwritten.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String intentTitle = getIntent().getStringExtra(WEB_TITLE);
                if (TextUtils.isEmpty(intentTitle)) {
                    title.setText(view.getTitle());
                }
            }
        });
        // Exposes JavascriptBridge to page scripts as window.BiuOpen; only its
        // @JavascriptInterface method, oauth, can be called from the page.
        ariderWebView.getWebView().addJavascriptInterface(new JavascriptBridge(), "BiuOpen");
        // The cast holds because the client was just set above as an AriderWebViewClient; the
        // progress bar is attached to that same instance.
        AriderWebViewClient ariderWebViewClient = (AriderWebViewClient) ariderWebView.getWebViewClient();
        ariderWebViewClient.setProgressBar(mProgressBar);

        if (TextUtils.isEmpty(KuaipaiService.getInstance().getUserId())) {
            ariderWebView.loadUrl(getIntent().getStringExtra(WEB_URL));
        } else {
            ariderWebView.loadUrl(getIntent().getStringExtra(WEB_URL));
        }
    }

    /**
     * Every key goes to AriderWebView and its return value is final; super.onKeyDown is never
     * called here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return ariderWebView.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyseUtil.onPageStart(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyseUtil.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ariderWebView.destroy();
    }


    /**
     * Request code that onActivityResult checks before answering the page's pending file upload.
     */
    public static final int FILECHOOSER_RESULTCODE = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled chooser or a missing intent delivers null, so the page's pending upload
        // request is still answered.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            ValueCallback<Uri> mUploadMessage = ((AriderWebChromeClient) ariderWebView.getWebChromeClient()).getUploadFile();
            if (null == mUploadMessage) return;
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            mUploadMessage.onReceiveValue(result);
        }
        // This runs for every request code, including the file chooser, so the Weibo SSO handler
        // receives results for its own login flow.
        if (WeiboService.getInstance().getSsoHandler() != null) {
            WeiboService.getInstance().getSsoHandler().authorizeCallBack(requestCode, resultCode, intent);
        }
    }

    /**
     * Methods here are called from page JavaScript through the name registered in onCreate.
     */
    private class JavascriptBridge {
        @JavascriptInterface
        public void oauth(final String callback) {
            logger.d("[onLink]callback=" + callback);
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // Captures the URL at request time so the reply can be matched to the page
                    // that asked for it.
                    final String pageUrl = ariderWebView.getUrl();
                    getDataLayer().getUserManager()
                            .oauthAction(pageUrl, "biu")
                            .compose(WebBrowserActivity.this.<String>bindToLifecycle())
                            .compose(SchedulersCompat.<String>applyIoSchedulers())
                            .subscribe(new Action1<String>() {
                                       @Override
                                       public void call(String s) {
                                           // Drops the result if the page has navigated away
                                           // meanwhile, so the callback never runs in a different
                                           // page.
                                           if (!TextUtils.equals(pageUrl, ariderWebView.getUrl())) return;
                                           // Calls the page function named by callback with the
                                           // result as a single-quoted string; for example,
                                           // callback "onAuth" and result "abc" run
                                           // javascript:onAuth('abc').
                                           ariderWebView.loadUrl("javascript:" + callback + "('" + s + "')");
                                       }
                                   },
                                    new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable throwable) {

                                        }
                                    });
                }
            });
        }
    }
}
