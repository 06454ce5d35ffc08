/*
 * Base fragment that logs each lifecycle callback, reports page start and end to analytics around
 * resume and pause, and cancels the AsyncTasks registered for it through AsyncTaskExecutor when
 * destroyed. It also hands out the data layer, header helpers that delegate to HeaderUtil, show,
 * hide and back hooks for subclasses, and showHdNotice, which sets HD mode from the network type
 * and login state.
 */
package im.kuaipai.commons.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvinor.flying.log.Logger;

import im.kuaipai.R;
import im.kuaipai.app.settings.PreferenceUtils;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.helper.AsyncTaskExecutor;
import im.kuaipai.commons.utils.AnalyseUtil;
import im.kuaipai.commons.utils.HeaderUtil;
import im.kuaipai.net.AppDataLayer;
import im.kuaipai.service.KuaipaiService;
import im.kuaipai.ui.dialog.DialogUtil;
import im.kuaipai.util.CompatUtil;

public class BaseFragment extends RxFragment {

    /**
     * Keyed by getClass(), so a subclass instance logs under the subclass's name rather than
     * BaseFragment.
     */
    private Logger logger = Logger.getInstance(this.getClass().getName());

    /**
     * Fetched once per fragment from AppDataLayer.getInstance() and returned by getDataLayer.
     */
    private final AppDataLayer mAppDataLayer = AppDataLayer.getInstance();

    /**
     * 初始化头部
     * @param parent    头部布局对应的root节点
     * @param titleText 中间文本
     *
     * @param leftIcon 左边按钮图片
     * @param leftText 左边按钮文本
     * @param leftOnclickLisener   左边按钮点击监听事件
     * @param rightIcon 右边按钮图片
     * @param rightText 右边按钮文本
     * @param rightOnclickLisener  右边按钮点击监听事件
     */
    public static void initHeader(View parent, String titleText, int leftIcon, int leftText, View.OnClickListener leftOnclickLisener,
                                  int rightIcon, int rightText, View.OnClickListener rightOnclickLisener) {
        HeaderUtil
                .initHeader(parent, titleText, leftIcon, leftText, leftOnclickLisener, rightIcon, rightText, rightOnclickLisener);
    }


    public AppDataLayer getDataLayer() {
        return mAppDataLayer;
    }

    @Override
    public void onAttach(Activity activity) {
        logger.d("[onAttach]");
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logger.d("[onCreate]");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.d("[onCreateView]");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        logger.d("[onStart]");
        super.onStart();
    }

    @Override
    public void onResume() {
        logger.d("[onResume]");
        super.onResume();
        // Runs after super.onResume and pairs with onPageEnd in onPause, so analytics times the
        // span in which the fragment is resumed.
        AnalyseUtil.onPageStart(this);
    }

    @Override
    public void onPause() {
        logger.d("[onPause]");
        super.onPause();
        AnalyseUtil.onPageEnd(this);
    }

    @Override
    public void onDestroy() {
        logger.d("[onDestroy]");
        super.onDestroy();
        // Cancels every task started with AsyncTaskExecutor.execute(this, ...), so their
        // onPostExecute does not run after the fragment is gone.
        AsyncTaskExecutor.destroy(this);
    }

    @Override
    public void onDetach() {
        logger.d("[onDetach]");
        super.onDetach();
    }
    
    /**
     * onShow, onHide and onBackPressed only log here; subclasses override them, and onBackPressed
     * answers false unless overridden.
     */
    public void onShow() {
        logger.d("[onShow]");
    }

    public void onHide() {
        logger.d("[onHide]");
    }

    public boolean onBackPressed() {
        logger.d("[onBackPressed]");
        return false;
    }

    protected void hideHeaderShadow(View parent) {
        HeaderUtil.hideShadow(parent);
    }

    protected void hideHeader() {
        HeaderUtil.hideHeader(getActivity());
    }

    /**
     * A plain cast: it throws ClassCastException if the host activity is not a BaseActivity, and
     * gives null while the fragment is detached.
     */
    protected BaseActivity getBaseActivity(){
        return (BaseActivity) getActivity();
    }


     /**
      * The check runs when a user id is set and at least 10 * 60 * 1000 = 600000 ms have passed
      * since the last check, or at once on Wi-Fi. On mobile with HD on it asks whether to switch;
      * on Wi-Fi it stores the network type and turns HD on. Example: logged in, last check 4
      * minutes ago, on mobile: the outer test fails and nothing is shown.
      */
     public void showHdNotice(){
        long now = System.currentTimeMillis();
        int networkType = CompatUtil.getNetworkType(getBaseActivity());
        if((!TextUtils.isEmpty(KuaipaiService.getInstance().getUserId())
                && now - PreferenceUtils.getLastHdCheckTime() >= 10 * 60 * 1000)
                || networkType == CompatUtil.NETWORK_WIFI){
            // 高清开启时确认是否切换
            if(networkType == CompatUtil.NETWORK_MOBILE
                    && KuaipaiService.getHdStatus()){
                   DialogUtil.showCommonConfirmDlg(getBaseActivity(),
                            R.string.switch_to_mosaic_gif,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    // clear HD status
                                    KuaipaiService.setHdStatus(false, true);
                                    dialog.dismiss();
                                }
                            }, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    
            // 默认开启
            } else if(networkType == CompatUtil.NETWORK_WIFI){
                PreferenceUtils.setCurrentNetworkType(networkType);
                KuaipaiService.setHdStatus(true, false);
            }

        }
        // Written on every call, even when the outer test failed, so the ten-minute window counts
        // from the latest call rather than the latest dialog.
        PreferenceUtils.setLastHdCheckTime(now);
    }
    
    /**
     * Page-tracking switch read by AnalyseUtil; true here, so a subclass overrides it to stay out
     * of page statistics.
     */
    public boolean isAnalyse(){
        return true;
    }

}
