/*
 * Thin wrapper over the Umeng MobclickAgent SDK: init sets the channel and options, the activity
 * methods report sessions and pages, the fragment methods report pages unless isAnalyse opts out,
 * and onEvent records custom events. Every method that takes arguments drops the call silently
 * when they are null or empty.
 */
package im.kuaipai.commons.utils;

import android.content.Context;
import android.text.TextUtils;

import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.constant.BusinessDomain;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.fragment.BaseFragment;

import java.util.HashMap;

public  class AnalyseUtil {

    private static final Logger logger = Logger.getInstance(AnalyseUtil.class.getName());

    /**
     * Needs ContextUtil.setAppContext to have run first, since updateOnlineConfig gets that stored
     * context.
     */
    public static final void init() {
        AnalyticsConfig.setChannel(BusinessDomain.CHANNEL);
        // Turns off the SDK's automatic activity duration tracking, leaving page timing to the
        // onPageStart and onPageEnd calls below.
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.updateOnlineConfig(ContextUtil.getAppContext());
        AnalyticsConfig.enableEncrypt(true);
    }

    public static final void onResume(BaseActivity activity) {
        if (activity != null) {
            logger.d("[onResume]activity=" + activity.getClass().getSimpleName());
            MobclickAgent.onResume(activity);
        }
    }

    public static final void onPause(BaseActivity activity) {
        if (activity != null) {
            logger.d("[onPause]activity=" + activity.getClass().getSimpleName());
            MobclickAgent.onPause(activity);
        }
    }


    public static final void onPageStart(BaseActivity activity) {
        if (activity != null) {
            logger.d("[onPageStart]activity=" + activity.getClass().getSimpleName());
            // Pages are named by getSimpleName, so two classes with the same simple name in
            // different packages count as one page.
            MobclickAgent.onPageStart(activity.getClass().getSimpleName());
        }
    }

    public static final void onPageEnd(BaseActivity activity) {
        if (activity != null) {
            logger.d("[onPageEnd]activity=" + activity.getClass().getSimpleName());
            MobclickAgent.onPageEnd(activity.getClass().getSimpleName());
        }
    }

    public static final void onPageStart(BaseFragment fragment) {
        // Start and end use the same isAnalyse check, so they stay paired as long as it returns
        // the same value on both calls.
        if (fragment != null && fragment.isAnalyse()) {
            logger.d("[onPageStart]fragment=" + fragment.getClass().getSimpleName());
            MobclickAgent.onPageStart(fragment.getClass().getSimpleName());
        }
    }

    public static final void onPageEnd(BaseFragment fragment) {
        if (fragment != null && fragment.isAnalyse()) {
            logger.d("[onPageEnd]fragment=" + fragment.getClass().getSimpleName());
            MobclickAgent.onPageEnd(fragment.getClass().getSimpleName());
        }
    }

    public static final void onEvent(Context context, String eventId) {
        if (context != null && !TextUtils.isEmpty(eventId)) {
            logger.d(
                    "[onEvent]context=" + context.getClass().getSimpleName() + ",eventId="
                            + eventId);
            MobclickAgent.onEvent(context, eventId);
        }
    }

    public static final void onEvent(Context context, String eventId, HashMap<String, String> map) {
        // A null map drops the whole event rather than sending it without attributes.
        if (context != null && !TextUtils.isEmpty(eventId) && map != null) {
            logger.d(
                    "[onEvent]context=" + context.getClass().getSimpleName() + ",eventId="
                            + eventId);
            MobclickAgent.onEvent(context, eventId, map);
        }
    }

    /**
     * The single value is sent as a one-entry map under the key "value"; for example key "share"
     * becomes {value=share}.
     */
    public static final void onEvent(Context context, String eventId, String key) {
        if (context != null && !TextUtils.isEmpty(eventId) && !TextUtils.isEmpty(key)) {
            logger.d(
                    "[onEvent]context=" + context.getClass().getSimpleName() + ",eventId="
                            + eventId);
            HashMap<String, String> map = new HashMap<>();
            map.put("value", key);
            MobclickAgent.onEvent(context, eventId, map);
        }
    }

}
