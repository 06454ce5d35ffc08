/*
 * Builds a share sheet of action tiles for one ShareMessage: sending to WeChat friends or moments,
 * Weibo, Qzone or QQ, copying the link, saving the picture or GIF, setting a live wallpaper, or
 * sending a print request. The constructor inflates the layout and wires a click handler onto
 * every tile. Callers then hand in the activity, a cancel listener and the message, and
 * setShareMessage removes tiles that do not fit that message or the apps installed on the device.
 * Each tile click runs its action, calls the cancel listener so the host can close the panel, and
 * logs an analytics event when an activity has been set. The shareMessage and activity fields are
 * shared by all actions and are read at click time, not when the tiles are wired.
 */
package im.kuaipai.ui.views;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.belvinor.flying.log.Logger;
import com.tencent.mm.sdk.openapi.IWXAPI;

import im.kuaipai.R;
import im.kuaipai.app.settings.PreferenceUtils;
import im.kuaipai.commons.utils.AnalyseUtil;
import im.kuaipai.commons.utils.DisplayUtil;
import im.kuaipai.commons.utils.ToastUtil;
import im.kuaipai.component.qq.TencentService;
import im.kuaipai.component.share.ShareApiService;
import im.kuaipai.component.share.ShareConstants;
import im.kuaipai.component.share.ShareMessage;
import im.kuaipai.manager.WXApiManager;
import im.kuaipai.net.AppDataLayer;
import im.kuaipai.service.livewallpaper.BiuLiveWallpaper;
import im.kuaipai.service.livewallpaper.BiuLiveWallpaperConfig;
import im.kuaipai.ui.activity.WallpaperPreviewActivity;
import im.kuaipai.util.PhotoUtil;
import im.kuaipai.util.SchedulersCompat;
import im.kuaipai.util.SmartisanTool;

import rx.functions.Action1;

public class ShareView extends RelativeLayout{

    private final Logger logger = Logger.getInstance(ShareView.class.getSimpleName());

    private GridLayout gridLayout;

    private TextView shareTitle;

    private TextView shareWeixinFriend;
    private TextView shareWeixinCircle;
    private TextView shareWeibo;
    private TextView shareQzone;
    private TextView shareUrl;
    private TextView saveToLocal;
    private TextView shareQQ;
    private TextView shareAsWallpaper;
    private TextView printGif;
    private TextView cancelButton;

    /**
     * Set by setShareMessage and read by every action when its tile is clicked, so it must be set
     * before the panel is used; the save tile reads its isGif flag directly.
     */
    private ShareMessage shareMessage;
    /**
     * Passed to the share services, used to start wallpaper screens and to post the GIF save
     * toast; when null, the click handlers skip analytics logging.
     */
    private Activity activity;
    /**
     * Called through cancel() after each tile action and by the cancel button, which lets the host
     * dismiss the panel.
     */
    private View.OnClickListener cancelListener;
    private boolean isPopWindow;

    /**
     * The constructor's context, used for dialogs, system services and resources.
     */
    private Context context;

    public ShareView(Context context) {
        this(context, null);
    }

    public ShareView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShareView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        // initView must run first because bindListener attaches handlers to the views that
        // initView looks up.
        initView();
        bindListener();
    }

    private void initView(){
        inflate(getContext(), R.layout.widget_share_dark, this);
        shareTitle = (TextView) findViewById(R.id.share_title);
        gridLayout = (GridLayout) findViewById(R.id.grid_layout);
        shareWeixinFriend = (TextView) findViewById(R.id.share_weixin_friend);
        shareWeixinCircle = (TextView) findViewById(R.id.share_weixin_circle);
        shareWeibo = (TextView) findViewById(R.id.share_weibo);
        shareQzone = (TextView) findViewById(R.id.share_qzone);
        shareUrl = (TextView) findViewById(R.id.share_url);
        saveToLocal = (TextView) findViewById(R.id.save_to_local);
        shareQQ = (TextView) findViewById(R.id.share_qq);
        shareAsWallpaper = (TextView) findViewById(R.id.share_as_wallpaper);
        printGif = (TextView) findViewById(R.id.share_print);
        cancelButton = (TextView) findViewById(R.id.cancel_button);
    }

    /**
     * Hides tiles for apps that are missing: both WeChat tiles when WeChat is absent, and the QQ
     * friend tile when QQ is absent; the Qzone tile is left in place either way.
     */
    private void setGridLayoutParams(){
        if (!isWXAppInstalled())
        {
            gridLayout.removeView(shareWeixinFriend);
            gridLayout.removeView(shareWeixinCircle);
        }

        if (!TencentService.isInstalled(context))
            gridLayout.removeView(shareQQ);
    }

    /**
     * Registers the WeChat app key on the shared IWXAPI on every call, then asks whether WeChat is
     * installed.
     */
    private boolean isWXAppInstalled(){
        //创建一个IWXAPI，并注册AppId
        IWXAPI api = WXApiManager.getInstance().getApi();
        api.registerApp(ShareConstants.WeixinAppKey);
        return api.isWXAppInstalled();
    }

    private void bindListener(){
        shareWeixinFriend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                shareWeixin();
                cancel(v);
                if(activity != null)
                    AnalyseUtil.onEvent(activity, "SHARE_WECHAT_FRIEND", activity.getClass().getSimpleName());
            }
        });
        shareWeixinCircle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                shareWeixinCircle();
                cancel(v);
                if(activity != null)
                    AnalyseUtil.onEvent(activity, "SHARE_WECHAT_MOMENTS", activity.getClass().getSimpleName());
            }
        });
        shareWeibo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                shareWeibo();
                cancel(v);
                if(activity != null)
                    AnalyseUtil.onEvent(activity, "SHARE_WEIBO", activity.getClass().getSimpleName());
            }
        });
        shareQzone.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                shareQqZone();
                cancel(v);
                if(activity != null)
                    AnalyseUtil.onEvent(activity, "SHARE_QQ_ZONE", activity.getClass().getSimpleName());
            }
        });
        shareUrl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                copyUrl();
                cancel(v);
                if(activity != null)
                    AnalyseUtil.onEvent(activity, "SHARE_URL", activity.getClass().getSimpleName());
            }
        });
        saveToLocal.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // isGif picks the saver: GIFs are written from shareMessage.gif, other messages
                // from the shareMessage.pic bitmap.
                if(shareMessage.isGif){
                    saveGif();
                }else{
                    saveImg();
                }
                cancel(v);
                if(activity != null)
                    AnalyseUtil.onEvent(activity, "SAVE_LOCALE", activity.getClass().getSimpleName());
            }
        });
        shareQQ.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToQQ();
                cancel(v);
                if(activity != null)
                    AnalyseUtil.onEvent(activity, "SHARE_QQ_FRIEND", activity.getClass().getSimpleName());
            }
        });
        shareAsWallpaper.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                shareAsWallpaper();
                cancel(v);
                if(activity != null)
                    AnalyseUtil.onEvent(activity, "SET_AS_WALLPAPER");
            }
        });
        printGif.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText editText = new EditText(context);
                editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                editText.setSingleLine(true);
                editText.setHint(R.string.print_timeline_hints);
                editText.setHintTextColor(getResources().getColor(R.color.base_text));
                new AlertDialog.Builder(context, R.style.confirm_dialog_style)
                        .setTitle(R.string.print_timeline_dialog_title)
                        .setView(editText)
                        .setPositiveButton(R.string.print_gif, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String text = editText.getText().toString();
                                // Empty input and input holding anything other than ASCII letters
                                // and digits are rejected with separate toasts; for example "AB12"
                                // passes while "AB 12" or "ab-1" fail.
                                if(TextUtils.isEmpty(text)){
                                    ToastUtil.showToast(R.string.print_timeline_blank_error);
                                }else if(!text.matches("^[A-Za-z0-9]+$")){
                                    ToastUtil.showToast(R.string.print_timeline_illegal_string);
                                }else{
                                    // Sends the timeline id and the code on IO schedulers; a true
                                    // result shows the success toast, while false or any error
                                    // shows the print error toast.
                                    AppDataLayer.getInstance().getTimelineManager().printTimelineAction(shareMessage.timelineId, editText.getText().toString().trim())
                                            .compose(SchedulersCompat.<Boolean>applyIoSchedulers())
                                            .subscribe(new Action1<Boolean>() {
                                                @Override
                                                public void call(Boolean aBoolean) {
                                                    if(aBoolean){
                                                        ToastUtil.showToast(R.string.print_timeline_success);
                                                    }else{
                                                        ToastUtil.showToast(R.string.print_timeline_error);
                                                    }
                                                }
                                            },new Action1<Throwable>() {
                                                @Override
                                                public void call(Throwable throwable) {
                                                    ToastUtil.showToast(R.string.print_timeline_error);
                                                }
                                            });
                                }
                            }
                        }).setNegativeButton(R.string.cancel, null).show();
                // Read only after show(), once the dialog has placed the EditText in a parent;
                // before that getLayoutParams() returns null. The cast expects that parent to be a
                // FrameLayout.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) editText.getLayoutParams();
                layoutParams.leftMargin = layoutParams.rightMargin = DisplayUtil.dip2px(20);
                layoutParams.topMargin = DisplayUtil.dip2px(8);
                editText.setLayoutParams(layoutParams);

                // The share panel is closed right after the print dialog opens; the dialog stays
                // up on its own.
                cancel(v);
                if(activity != null)
                    AnalyseUtil.onEvent(activity, "PRINT_GIF");
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel(v);
            }
        });
    }

    /**
     * Does nothing when no cancel listener has been set.
     */
    private void cancel(View view){
        if(cancelListener != null){
            cancelListener.onClick(view);
        }
    }

    /**
     * Title and cancel button appear only in popup mode; embedded use hides both.
     */
    public void setIsPopWindow(boolean isPopWindow){
        this.isPopWindow = isPopWindow;
        if(isPopWindow){
            shareTitle.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
        }else{
            shareTitle.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
        }
    }

    /**
     * A null message is replaced with the common message from ShareApiService. Tiles are only ever
     * removed here, never added back, so the tile set reflects every message passed in so far.
     */
    public void setShareMessage(ShareMessage shareMessage){
        if (shareMessage == null) {
            shareMessage = ShareApiService.getCommonMessage(context);
        }
        this.shareMessage = shareMessage;

        // Topic, home page, profile card, QR code and party messages lose the wallpaper and print
        // tiles, and also the save tile unless qrcodeBmp is set. For example, a QR code message
        // keeps save but drops wallpaper and print.
        if (this.shareMessage.isTopic || shareMessage.isHomePage || shareMessage.fromProfileCard || shareMessage.qrcodeBmp || shareMessage.isParty){
            gridLayout.removeView(shareAsWallpaper);
            if(!shareMessage.qrcodeBmp)
                gridLayout.removeView(saveToLocal);
            gridLayout.removeView(printGif);
        }
        else {
            // For other messages, only the two listed Smartisan models lose the wallpaper tile.
            if (SmartisanTool.isSmartisanJG() || SmartisanTool.isSmartisanT1())
                gridLayout.removeView(shareAsWallpaper);
        }

        shareTitle.setText(shareMessage.title);

        // Runs after the message-based removals so that tiles for missing WeChat or QQ are dropped
        // as well.
        setGridLayoutParams();
    }

    public void setActivity(Activity activity){
        this.activity = activity;
    }

    public void setCancelListener(OnClickListener listener) {
        cancelListener = listener;
    }



    private void shareWeixin() {
        ShareApiService.getInstance().shareWithWeixin(activity, shareMessage);
    }

    private void shareWeixinCircle() {
        ShareApiService.getInstance().shareWithFriendsCircle(shareMessage);
    }

    /**
     * Weibo does not share at once; it opens an edit dialog, and the share is sent from that
     * dialog's confirm button.
     */
    private void shareWeibo() {
        showWeiboEditDialog();
    }

    private void shareQqZone() {
        ShareApiService.getInstance().shareToQzone(activity, shareMessage);
    }

    /**
     * Places shareMessage.url on the clipboard as unlabeled plain text, then confirms with a
     * toast.
     */
    private void copyUrl() {
        ClipboardManager cmb = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(null, shareMessage.url);
        cmb.setPrimaryClip(clip);

        ToastUtil.showToast(R.string.copy_success);
    }

    /**
     * Runs on a worker thread that polls every 500 ms until shareMessage.gif is filled, then
     * writes the GIF to storage. A toast is shown only when a non-empty path comes back, and it is
     * posted to the activity's main looper so it runs on the UI thread. This means activity must
     * be set for the toast.
     */
    private void saveGif(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (shareMessage.gif == null) {
                    SystemClock.sleep(500);
                }

                final String path = PhotoUtil.saveGifToLocal(shareMessage.gif);
                if(!TextUtils.isEmpty(path)){
                    new Handler(activity.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showToast(activity.getString(R.string.gif_save_path, path));
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Saves the picture on a worker thread with no completion toast here; PhotoUtil receives the
     * activity along with the bitmap.
     */
    private void saveImg(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                PhotoUtil.saveImgToLocal(activity,shareMessage.pic);
            }
        }).start();
    }

    private void shareToQQ(){
        ShareApiService.getInstance().shareToQQ(activity, shareMessage);
    }

    /**
     * Builds the wallpaper config from the message's media URL, size and frame count, and hands it
     * to WallpaperPreviewActivity through a static field. If this app's live wallpaper is already
     * active, it opens the preview. Otherwise it saves the config to preferences as JSON and
     * launches the system live wallpaper screen. A null message does nothing.
     */
    private void shareAsWallpaper(){
        if(shareMessage != null){
            BiuLiveWallpaperConfig biuWallpaperConfig = new BiuLiveWallpaperConfig();
            biuWallpaperConfig.setUrl(shareMessage.mediaUrl);
            biuWallpaperConfig.setWidth(shareMessage.width);
            biuWallpaperConfig.setHeight(shareMessage.height);
            biuWallpaperConfig.setFrames(shareMessage.frames);
            WallpaperPreviewActivity.mBiuWallpaperConfig = biuWallpaperConfig;

            WallpaperManager wallpaperManager = WallpaperManager.getInstance(activity);
            WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();
            // The current live wallpaper counts as ours only when both its package and its service
            // class match this app, compared case-insensitively; a static wallpaper gives null
            // info and takes the else branch.
            if(wallpaperInfo != null && wallpaperInfo.getPackageName().equalsIgnoreCase(activity.getApplicationContext().getPackageName())
                    && wallpaperInfo.getServiceName().equalsIgnoreCase(BiuLiveWallpaper.class.getCanonicalName())){
                Intent intent = new Intent();
                intent.setClass(activity, WallpaperPreviewActivity.class);
                activity.startActivity(intent);
            }
            else {
                PreferenceUtils.setBiuWallpaperConfig(JSON.toJSONString(biuWallpaperConfig));

                Intent i = new Intent();
                // Above API 15 the system screen is pointed straight at the BiuLiveWallpaper
                // component; on older versions only the generic live wallpaper chooser can be
                // opened.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    //启动系统的设置动态墙纸的Actividity
                    i.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                    String pkg = BiuLiveWallpaper.class.getPackage().getName();
                    String cls = BiuLiveWallpaper.class.getCanonicalName();
                    ComponentName componentName = new ComponentName(activity, BiuLiveWallpaper.class);
                    i.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, componentName);
                }
                else
                    i.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);

                activity.startActivity(i);
            }
        }
    }
    /**
     * Shows a bottom, full-width dialog with a preview of the media and an editable caption;
     * confirm builds descWeibo from the caption, cuts it to fit the length limit and shares it
     * through ShareApiService.
     */
    public void showWeiboEditDialog(){
        final Dialog dialog = new Dialog(context, R.style.share_weibo_dialog);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        dialog.setContentView(R.layout.dialog_weibo_share);
        dialog.show();
        window.setLayout(DisplayUtil.getDisplayWidth(), LayoutParams.WRAP_CONTENT);

        TextView cancel = (TextView) dialog.findViewById(R.id.share_cancel);
        TextView confirm = (TextView) dialog.findViewById(R.id.share_confirm);
        GifBiuProView gif = (GifBiuProView) dialog.findViewById(R.id.share_gif);
        final EditText textInputLayout = (EditText) dialog.findViewById(R.id.share_text);

        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        confirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String temp = textInputLayout.getText().toString();
                shareMessage.descWeibo = context.getString(R.string.share_timeline_weibo, temp);
                // Counts the trimmed length of caption plus space plus URL against 140 and cuts
                // the excess from the user's text only. For example, a total of 150 gives over 10,
                // so a 30-char entry drops to 20. Math.max keeps the cut at zero or above, so the
                // template and URL can never be shortened.
                int over = TextUtils.getTrimmedLength(shareMessage.descWeibo + " " + shareMessage.url) - 140;
                if(over > 0){
                    temp = temp.substring(0, Math.max(0, temp.length() - over));
                    shareMessage.descWeibo = context.getString(R.string.share_timeline_weibo, temp);
                }
                ShareApiService.getInstance().shareWithWeiBo(activity, shareMessage);
                dialog.dismiss();
            }
        });

        // Messages with a bitmap get a square, center-cropped preview; others are sized from the
        // media's width and height.
        if (shareMessage.pic != null){
            gif.setScaleType(ImageView.ScaleType.CENTER_CROP);
            changeGifViewSize(gif, 1, 1);
        }
        else{
            changeGifViewSize(gif, shareMessage.width, shareMessage.height);
            gif.setRatio(shareMessage.width, shareMessage.height);
        }

        // Bitmap-based message kinds show shareMessage.pic directly; the rest load mediaUrl with
        // Glide at original size after the view is told the frame count.
        if (shareMessage.isHomePage || shareMessage.fromProfileCard || shareMessage.isParty || shareMessage.qrcodeBmp)
            gif.setImageBitmap(shareMessage.pic);
        else {
            gif.setSize(shareMessage.frames);
            Glide.with(getContext()).load(shareMessage.mediaUrl).override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).into(gif);
        }
        // Prefills the caption with the existing descWeibo and moves the cursor to the end.
        textInputLayout.setText(shareMessage.descWeibo);
        textInputLayout.setSelection(textInputLayout.getText().length());
        // Runs 200 ms after show() on a Handler for the current thread, then gives the caption
        // focus and asks for the soft keyboard.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                textInputLayout.setFocusable(true);
                textInputLayout.setFocusableInTouchMode(true);
                textInputLayout.requestFocus();
                // 使一个控件获取焦点，并弹出键盘
                InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(textInputLayout, 0);
            }
        }, 200);
    }

    /**
     * Sets the width from the width_large dimension and changes the height only for an exact 3:4
     * ratio. For example, 300x400 gives 0.75, so a 600 px width becomes 800 px high. Any other
     * ratio, including the 1x1 used for bitmaps, keeps the layout's own height.
     */
    private void changeGifViewSize(GifBiuProView gifBiuProView, int width, int height){
        float ratio = (float)width/height;
        ViewGroup.LayoutParams layoutParams = gifBiuProView.getLayoutParams();
        layoutParams.width = context.getResources().getDimensionPixelSize(R.dimen.width_large);
        if(ratio == 3.0f/4){
            layoutParams.height = layoutParams.width * 4/3;
        }
        gifBiuProView.setLayoutParams(layoutParams);
    }
}
