/*
 * Builds the publish screen for a finished GIF and turns it into a saved draft. onCreateView wires
 * the header, the description box, the @ and tag pickers, location tracking and the Weibo and
 * WeChat share toggles, then registers for EventBus permission events. The frame data and bitmap
 * come from GifProcessFragment's static fields. publish reads the text on the main thread and runs
 * generateDraft on an IO thread, which writes the image and thumbnail to the draft disk cache and
 * stores the draft in the user DB. It then queues the upload, posts timeline events and returns to
 * MainActivity. Picker results come back through onActivityResult, and other results go to the
 * Weibo SSO handler.
 */
package im.kuaipai.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.belvinor.flying.bitmap.core.DiskCache;
import com.belvinor.flying.bitmap.tool.BitmapTool;
import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.address.Address;

import de.greenrobot.event.EventBus;

import im.kuaipai.R;
import im.kuaipai.commons.fragment.BaseFragment;
import im.kuaipai.commons.utils.AnalyseUtil;
import im.kuaipai.commons.utils.ToastUtil;
import im.kuaipai.component.weibo.WeiboService;
import im.kuaipai.event.FragmentEvent;
import im.kuaipai.event.PermissionEvent;
import im.kuaipai.event.TimelineEvent;
import im.kuaipai.manager.WXApiManager;
import im.kuaipai.model.TimelineDraft;
import im.kuaipai.model.User;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.service.location.BiuLocation;
import im.kuaipai.service.location.BiuLocationManager;
import im.kuaipai.ui.activity.AddTagActivity;
import im.kuaipai.ui.activity.AtUserActivity;
import im.kuaipai.ui.activity.MainActivity;
import im.kuaipai.ui.views.GifBiuProView;
import im.kuaipai.util.BaiduMapSDKUtil;
import im.kuaipai.util.LocationUtil;
import im.kuaipai.util.PermissionUtil;
import im.kuaipai.util.RippleUtil;
import im.kuaipai.util.TagAtUtil;
import im.kuaipai.util.UploadCompact;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class CameraPublishFragment extends BaseFragment {

    private static final Logger logger = Logger.getInstance(CameraPublishFragment.class.getName());

    // header view
    private ImageView leftButton;
    private TextView rightButton;

    protected Handler handler = new Handler();
    protected GifBiuProView gifView;
    protected EditText descText;
    private LinearLayout atButton;
    private LinearLayout tagButton;
    private ImageView weiboButton;
    private ImageView wechatButton;
    protected boolean isWeiboShare;
    protected boolean isWechatShare;

    // 记录@的好友信息
    private ArrayList<User> choosedUsers;
    protected BiuLocation biuLocation;
    private BiuLocationManager biuLocationManager;

    /**
     * restoreInstanceState runs before initWeiboShare and initWechatShare, so any share flags it
     * sets pick their first icons. It is empty here, but being protected, a subclass can fill it.
     * initData must follow initView because it configures gifView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View mainView = inflater.inflate(R.layout.fragment_camera_publish, container, false);
        restoreInstanceState(savedInstanceState);
        initHeaderView(mainView);
        initView(mainView);
        initData();
        initLocation();
        initWeiboShare();
        initWechatShare();
        EventBus.getDefault().register(this);
        return mainView;
    }

    private void initHeaderView(View mainView) {
        leftButton = (ImageView) mainView.findViewById(R.id.left_button);
        rightButton = (TextView) mainView.findViewById(R.id.right_button);
        RippleUtil.setRippleBackground(getContext(), leftButton, rightButton);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Each tap first locks the button for 5 seconds. The publish itself runs only when
                // the button's alpha is exactly 1.0f, so a dimmed button just starts the lockout.
                onButtonClick();
                if(rightButton.getAlpha() == 1.0f){
                    publish();
                    AnalyseUtil.onEvent(getActivity(), "CAMERA_PUBLISH");
                }
            }
        });
    }

    /**
     * Blocks repeated taps from starting several publishes: the button stays unclickable for 5000
     * ms and then re-enables itself through the shared handler.
     */
    private void onButtonClick() {
        rightButton.setClickable(false);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rightButton.setClickable(true);
            }
        }, 5000);
    }

    private void initView(View mainView) {
        gifView = (GifBiuProView) mainView.findViewById(R.id.gif_view);
        descText = (EditText) mainView.findViewById(R.id.desc_text);
        addDescTexWatcher();
        weiboButton = (ImageView) mainView.findViewById(R.id.weibo_button);
        wechatButton = (ImageView) mainView.findViewById(R.id.wechat_button);
        // The WeChat toggle is shown only when the WeChat app is installed. Its flag can still be
        // toggled in code, but users cannot reach a hidden button.
        if (WXApiManager.getInstance().getApi().isWXAppInstalled()) {
            wechatButton.setVisibility(View.VISIBLE);
        } else {
            wechatButton.setVisibility(View.GONE);
        }

        atButton = (LinearLayout) mainView.findViewById(R.id.at_button);
        tagButton = (LinearLayout) mainView.findViewById(R.id.tag_button);
        atButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Request code 1001 marks the @-user picker and 1002 the tag picker.
                // onActivityResult tells the two apart by these codes, and the current description
                // is passed to the picker as its parameter.
                getBaseActivity().startActivityForResult(AtUserActivity.class, 1001,
                        descText.getText().toString());
                AnalyseUtil.onEvent(getActivity(), "CAMERA_AT");
            }
        });

        tagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getBaseActivity().startActivityForResult(AddTagActivity.class, 1002);
                AnalyseUtil.onEvent(getActivity(), "CAMERA_TAG");
            }
        });
    }

    /**
     * Typing "@" opens the @-user picker. Example: "hi" becomes "hi@", which has length 3 > 2 and
     * ends with "@", so the picker opens and the text is reset to "hi".
     */
    private void addDescTexWatcher() {
        descText.addTextChangedListener(new TextWatcher() {

            private String beforeText;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                logger.d("[beforeTextChanged]" + "s=" + s);
                beforeText = String.valueOf(s);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The length check also stops a loop: setText re-enters this watcher with shorter
                // text, so the condition is false the second time. Deleting back to a trailing "@"
                // also does not trigger, because the text shrank.
                if (s.toString().length() > beforeText.length() && s.toString().endsWith("@")) {
                    getBaseActivity().startActivityForResult(AtUserActivity.class,
                            1001, descText.getText().toString());
                    descText.setText(s.toString().substring(0, s.toString().length() - 1));
                }
            }
        });
    }

    /**
     * Shows the processed GIF using the frame count, frame size and bitmap left in
     * GifProcessFragment's statics. These values are read again by generateDraft and saveBitmap.
     */
    protected void initData() {
        gifView.clearStatus();
        gifView.setIsCutEdge(false);
        gifView.setSize(GifProcessFragment.frameCount);
        gifView.setRatio(GifProcessFragment.frameWidth, GifProcessFragment.frameHeight);
        gifView.setImageBitmap(GifProcessFragment.resultGifBitmap);
    }

    private void initLocation() {
        // Request code 34 ties this request to the PermissionEvent handlers at the end of the
        // class. Location starts here only when requestPermission returns true; otherwise it
        // starts later on the granted event.
        if (PermissionUtil.requestPermission(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, getBaseActivity(), 34,
                R.string.permission_explanation_location_when_add_tag)) {
            innerInitLocation();
        }
    }

    /**
     * Initializes the Baidu map SDK once if needed, then keeps biuLocation updated with every fix.
     * biuLocation stays null until the first fix arrives. generateDraft passes whatever it holds
     * at that moment to LocationUtil.locationToAddress.
     */
    public void innerInitLocation() {
        if (!BaiduMapSDKUtil.isInitialized()) {
            BaiduMapSDKUtil.init();
        }
        biuLocationManager = new BiuLocationManager(getActivity(), new BiuLocationManager.BiuLocationListener() {
            @Override
            public void onLocationChanged(BiuLocation location) {
                logger.d("[onLocationChanged]");
                biuLocation = location;
            }
        });
        biuLocationManager.activate(true);
    }

    protected void initWeiboShare() {
        if (isWeiboShare) {
            weiboButton.setImageResource(R.drawable.post_share_weibo_open_icon);
        } else {
            weiboButton.setImageResource(R.drawable.post_share_weibo_close_icon);
        }

        weiboButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turning sharing off needs no check. Turning it on needs a valid Weibo token;
                // without one, the login flow runs and the flag becomes true only in onSuccess.
                // onFail leaves sharing off. The analytics event is logged on every tap, whatever
                // the outcome.
                if (isWeiboShare) {
                    weiboButton.setImageResource(R.drawable.post_share_weibo_close_icon);
                    isWeiboShare = false;
                } else {
                    if (WeiboService.getInstance().isValidAccessToken()) {
                        weiboButton.setImageResource(R.drawable.post_share_weibo_open_icon);
                        isWeiboShare = true;
                    } else {
                        WeiboService.getInstance().login(getActivity(), new WeiboService.AuthCallBack() {
                            @Override
                            public void onSuccess(String uid, String accessToken, long expiresTime) {
                                weiboButton.setImageResource(R.drawable.post_share_weibo_open_icon);
                                isWeiboShare = true;
                                // 存储access token
                                WeiboService.getInstance().saveAccessToken(accessToken, expiresTime);
                            }

                            @Override
                            public void onFail() {
                            }
                        });
                    }
                }
                AnalyseUtil.onEvent(getActivity(), "CAMERA_SHARE_WEIBO");
            }
        });
    }

    protected void initWechatShare() {
        if (isWechatShare) {
            wechatButton.setImageResource(R.drawable.post_share_wechat_highlight);
        } else {
            wechatButton.setImageResource(R.drawable.post_share_wechat_nomarl);
        }

        wechatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the flag and calls initWechatShare again. That swaps the icon and installs
                // a fresh listener of the same kind.
                isWechatShare = !isWechatShare;
                initWechatShare();
                AnalyseUtil.onEvent(getActivity(), "CAMERA_SHARE_WECHAT");
            }
        });
    }

    /**
     * Runs on an IO thread from publish and does disk and DB work. The bitmap goes under a
     * millisecond key and the thumbnail under key + 1. If there is no draft cache, saveBitmap
     * returns -1, so the thumbnail key becomes 0. The description is trimmed again before it is
     * stored as the content.
     */
    private TimelineDraft generateDraft(String description) {
        TimelineDraft draft = new TimelineDraft();
        Bitmap bitmap = GifProcessFragment.resultGifBitmap;
        draft.setFrameCount(GifProcessFragment.frameCount);
        draft.setFrameWidth(GifProcessFragment.frameWidth);
        draft.setFrameHeight(GifProcessFragment.frameHeight);
        long bitmapKey = saveBitmap(bitmap);
        draft.setBitMapKey(bitmapKey);
        draft.setThumbnailKey(1 + bitmapKey);
        draft.setContent(description.trim());     // 去除首尾空行
        draft.setIsWeiboShare(isWeiboShare);
        draft.setIsWechatShare(isWechatShare);

        // 处理@的好友列表
        List<String> atNicks = TagAtUtil.parseAtUsers(description);
        List<String> atUids = new ArrayList<>();
        // For each nick parsed from the description, every chosen user with a non-null, equal nick
        // adds its uid. A nick parsed twice therefore adds its uid twice. When the picker was
        // never used, choosedUsers is null and the list stays empty.
        for (int i = 0; choosedUsers != null && i < atNicks.size(); i++) {
            for (User user : choosedUsers) {
                if (user.getNick()!=null&&user.getNick().equals(atNicks.get(i))) {
                    atUids.add(user.getUid());
                }
            }
        }
        draft.setAtUsers(atUids);

        // 设置定位
        Address address = LocationUtil.locationToAddress(biuLocation);
        draft.setLat(address.getLat());
        draft.setLng(address.getLng());
        draft.setCity(address.getCity());

        // 设置stickerTopicId
        if (GifProcessFragment.stickerTopicIds != null && GifProcessFragment.stickerTopicIds.size() > 0) {
            String[] arrays = new String[GifProcessFragment.stickerTopicIds.size()];
            GifProcessFragment.stickerTopicIds.toArray(arrays);
            draft.setStickerTopicIds(JSON.toJSONString(arrays));
        }

        // The draft is persisted before it is returned. onNext then reads its id to pass to
        // MainActivity.
        KuaipaiService.getInstance().getFlyingUserDB().saveOrUpdate(draft);
        return draft;
    }

    /**
     * Stores the full image under the current millis at JPEG quality 100, and a thumbnail under
     * key + 1 at quality 85. Returns -1 when there is no draft cache; an IOException is rethrown unchecked. The
     * thumbnail, when created, is recycled in finally on both paths.
     */
    private long saveBitmap(Bitmap bitmap) {
        long bitmapKey = System.currentTimeMillis();
        DiskCache draftCache = KuaipaiService.getDraftCache();
        Bitmap destBitmap = null;
        try {
            if (draftCache != null) {
                byte[] bytes = BitmapTool.bitmap2Bytes(bitmap, Bitmap.CompressFormat.JPEG, 100);
                if (bytes != null && bytes.length > 0) {
                    draftCache.insert(bitmapKey, bytes);
                }
                // The width is fixed at 180 and the height is scaled by frameCount * frameHeight /
                // frameWidth, so the aspect ratio holds only when the source is frameWidth wide
                // and frameCount frames of frameHeight tall. Example: 4 frames of 320x240 give
                // 180*4*240/320 = 540. The multiplication happens before the integer division,
                // which keeps precision but can overflow int for very large sizes.
                destBitmap = Bitmap.createScaledBitmap(bitmap, 180, 180 * GifProcessFragment.frameCount
                        * GifProcessFragment.frameHeight / GifProcessFragment.frameWidth, true);
                bytes = BitmapTool.bitmap2Bytes(destBitmap, Bitmap.CompressFormat.JPEG, 85);
                if (bytes != null && bytes.length > 0) {
                    draftCache.insert(1 + bitmapKey, bytes);
                }
            } else {
                bitmapKey = -1;
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            BitmapTool.recycle(destBitmap);
        }
        return bitmapKey;
    }

    /**
     * subscribeOn(mainThread) makes the deferred text read happen on the UI thread when
     * subscribed. generateDraft then runs on Schedulers.io, and the result is delivered back on
     * the main thread for UI work.
     */
    protected void publish() {
        Observable.defer(new Func0<Observable<String>>() {
            @Override
            public Observable<String> call() {
                return Observable.just(descText.getText().toString().trim()); // 去除首尾空格
            }
        }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(Schedulers.io()).flatMap(new Func1<String, Observable<TimelineDraft>>() {
            @Override
            public Observable<TimelineDraft> call(String desc) {
                return Observable.just(generateDraft(desc));
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<TimelineDraft>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // Any exception from generateDraft reaches here and only shows a toast, including
                // the RuntimeException that wraps a cache IOException. The screen stays open so
                // the user can retry.
                ToastUtil.showToast(R.string.generate_publish_gif_failed);
            }

            @Override
            public void onNext(TimelineDraft timelineDraft) {
                // Hands the draft to the upload queue, tells listeners to scroll to the following
                // feed and to record the saved draft, then leaves this screen.
                UploadCompact.getInstance().putDraftIn(timelineDraft);
                EventBus.getDefault().post(new FragmentEvent.ScrollToFollowing());
                EventBus.getDefault().post(new TimelineEvent.SaveDraft(timelineDraft));
                startMainActivity(timelineDraft.getId());
            }
        });
    }

    protected void startMainActivity(String id) {
        Intent i = new Intent();
        i.setClass(getActivity(), MainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP returns to an existing MainActivity, with IndexFragment and the
        // draft id as extras. overridePendingTransition is called after finish so that the closing
        // screen uses the bottom_out exit animation.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("PARAMS_KEY", IndexFragment.class.getName());
        i.putExtra("KEY_DRAFT_ID", id);
        getActivity().startActivity(i);
        getActivity().finish();
        getActivity().overridePendingTransition(0, R.anim.bottom_out);
    }

    protected void restoreInstanceState(Bundle savedInstanceState) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        logger.d("[onSaveInstanceState]");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Pairs with the register call in onCreateView and stops location updates started by
        // innerInitLocation. The manager may still be null if permission was never granted.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        if (biuLocationManager != null) {
            biuLocationManager.deactive();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result from 1001 adds @ mentions and one from 1002 appends a tag. Every other
        // result goes to the Weibo SSO handler, including cancelled picker results, so the Weibo
        // login started from the share toggle can complete.
        if (resultCode == Activity.RESULT_OK && requestCode == 1001) {
            showAtUser(data.getSerializableExtra("user_list"));
        } else if (resultCode == Activity.RESULT_OK && requestCode == 1002) {
            String tag = data.getStringExtra("result_tag");
            if (!TextUtils.isEmpty(tag)) {
                TagAtUtil.display(getBaseActivity(), descText, descText.getText().toString() + tag, false, 0);
                descText.setSelection(descText.length());
            }
        } else {
            if (WeiboService.getInstance().getSsoHandler() != null) {
                WeiboService.getInstance().getSsoHandler().authorizeCallBack(requestCode, resultCode, data);
            }
        }
    }

    private void showAtUser(Serializable data) {
        if (data != null) {
            choosedUsers = (ArrayList<User>) data;
            StringBuffer sb = new StringBuffer();
            String desc = descText.getText().toString();
            for (int i = 0; i < choosedUsers.size(); i++) {
                if (!desc.contains(choosedUsers.get(i).getNick())) {
                    sb.append("@");
                    sb.append(choosedUsers.get(i).getNick());
                    sb.append(" ");
                }
            }
            TagAtUtil.display(getBaseActivity(), descText, descText.getText().toString() + sb.toString(), false, 0);
            descText.setSelection(descText.length());
        }
    }

    /**
     * Code 34 matches the location request in initLocation. When granted, location tracking
     * starts; when denied, only an explanation toast is shown, and biuLocation stays null.
     */
    public void onEventMainThread(PermissionEvent.PermissionGranted event) {
        switch (event.getRequestCode()) {
            case 34:
                innerInitLocation();
                break;
        }
    }

    public void onEventMainThread(PermissionEvent.PermissionDenied event) {
        switch (event.getRequestCode()) {
            case 34:
                ToastUtil.showToast(R.string.permission_explanation_location);
                break;
        }
    }
}
