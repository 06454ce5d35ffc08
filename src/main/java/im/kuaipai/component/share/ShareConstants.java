/*
 * Holds the WeChat and Weibo app keys and the default share link as mutable static strings.
 */
package im.kuaipai.component.share;

public class ShareConstants {
    public static String WeiboAppKey = "YOUR_WEIBO_APP_KEY";
    public static String WeixinAppKey = "YOUR_WEIXIN_APP_ID";
    public static String SHARE_URL_LINE = "http://share.example";
}
