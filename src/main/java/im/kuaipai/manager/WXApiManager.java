/*
 * Holds one WeChat IWXAPI handle for the app. It is created on the first getApi call from the
 * application context and the key in ShareConstants, then registered. isWxInstalled uses that
 * handle to report whether WeChat is on the device.
 */
package im.kuaipai.manager;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import im.kuaipai.commons.manager.BaseManager;
import im.kuaipai.commons.utils.ContextUtil;
import im.kuaipai.component.share.ShareConstants;

public class WXApiManager extends BaseManager {

    private static WXApiManager instance;
    private static final String APP_ID = ShareConstants.WeixinAppKey;
    private IWXAPI wxApi;

    public static WXApiManager getInstance() {
        if (instance == null) {
            instance = new WXApiManager();
        }
        return instance;
    }

    public IWXAPI getApi() {
        // Creation and registration happen once, and later calls reuse the stored handle.
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(ContextUtil.getAppContext(), APP_ID, false);
            wxApi.registerApp(APP_ID);
        }
        return instance.wxApi;
    }

    public boolean isWxInstalled() {
        IWXAPI iwxapi = getApi();
        // Registers the key again before every install check.
        iwxapi.registerApp(ShareConstants.WeixinAppKey);
        return iwxapi.isWXAppInstalled();
    }
}
