/*
 * Wraps Android SharedPreferences in static getter/setter pairs, each bound to one fixed key and
 * default value. Three files are used: a device-wide "setting_file", a per-user settings file and
 * a per-user cache file. The per-user file names are rebuilt from the service's current user id on
 * every call, so reads and writes follow whichever id is current at that moment. Every setter
 * opens a fresh editor and commits synchronously, so the value is written when the call returns.
 * setNewNotifyCount also posts a badge event on the default EventBus after its write.
 */
package im.kuaipai.app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.belvinor.flying.log.Logger;

import de.greenrobot.event.EventBus;

import im.kuaipai.app.KuaipaiApp;
import im.kuaipai.event.PreferenceEvent;
import im.kuaipai.service.KuaipaiService;

public class PreferenceUtils {

    private static Logger logger = Logger.getInstance(PreferenceUtils.class.getName());

    /**
     * Device-wide store shared by all user ids. Values kept here, such as activation, web socket
     * data, texture size and the foreground flag, stay the same when the user id changes.
     */
    private static SharedPreferences getSharedPreferences() {
        return KuaipaiApp.instance().getSharedPreferences("setting_file",
                getSharePreferencesMode());
    }

    /**
     * The user id is read again on each call, so a switch of user takes effect with no reset. With
     * user id 42 this opens "setting_file_42", and values written under one id are not seen once
     * the id changes.
     */
    private static SharedPreferences getUserSharedPreferences() {
        return KuaipaiApp.instance().getSharedPreferences(
                "setting_file_" + KuaipaiService.getInstance().getUserId(), getSharePreferencesMode());
    }

    /**
     * Uses the same per-user naming as the settings file but a separate "cache_file_" prefix, so
     * user 42 gets "cache_file_42". Cache keys and settings keys therefore never share a file.
     */
    private static SharedPreferences getCacheSharedPreferences() {
        return KuaipaiApp.instance().getSharedPreferences(
                "cache_file_" + KuaipaiService.getInstance().getUserId(), getSharePreferencesMode());
    }

    @SuppressWarnings("deprecation")
    private static int getSharePreferencesMode() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE;
    }

    public static boolean isActived() {
        return getSharedPreferences().getBoolean("biu_active", false);
    }

    /**
     * Returns commit()'s result, which is true only when the write succeeded; the other setters
     * discard it.
     */
    public static boolean setActived(boolean actived) {
        return getSharedPreferences().edit().putBoolean("biu_active", actived).commit();
    }

    public static void setHideAuthcode(boolean hide) {
        getSharedPreferences().edit().putBoolean("biu_hide_authcode", hide).commit();
    }

    public static boolean hideAuthcode() {
        return getSharedPreferences().getBoolean("biu_hide_authcode", false);
    }

    public static boolean isPushMessage() {
        return getSharedPreferences().getBoolean("biu_push_message", true);
    }

    public static void setBiuPushMessage(boolean push) {
        getSharedPreferences().edit().putBoolean("biu_push_message", push).commit();
    }

    public static void openSurprise(boolean open) {
        getSharedPreferences().edit().putBoolean("biu_surprise", open).commit();
    }

    public static boolean getSurpriseStatus() {
        return getSharedPreferences().getBoolean("biu_surprise", false);
    }

    public static void setBiuSaveGif(boolean save) {
        getSharedPreferences().edit().putBoolean("biu_save_gif", save).commit();
    }

    public static boolean getSaveGifStatus() {
        return getSharedPreferences().getBoolean("biu_save_gif", false);
    }

    /**
     * Returns an empty string when nothing is stored. The matching stamp below reads -1 until
     * setBiuWebSocket has run once.
     */
    public static String getBiuWebSocket() {
        return getSharedPreferences().getString("biu_web_socket", "");
    }

    public static long getBiuWebSocketStamp() {
        return getSharedPreferences().getLong("biu_web_socket_stamp", -1);
    }

    /**
     * Writes the payload and then its stamp, each through its own editor and commit; both commits
     * finish before this returns.
     */
    public static void setBiuWebSocket(String data, long timeStamp) {
        getSharedPreferences().edit().putString("biu_web_socket", data).commit();
        getSharedPreferences().edit().putLong("biu_web_socket_stamp", timeStamp).commit();
    }

    public static String getBiuWallpaperConfig() {
        return getSharedPreferences().getString("biu_wallpaper_config", "");
    }

    public static void setBiuWallpaperConfig(String json) {
        getSharedPreferences().edit().putString("biu_wallpaper_config", json).commit();
    }

    /**
     * Stored as a string rather than a boolean; an empty string comes back when no value has been
     * saved.
     */
    public static String getShowPartyTip() {
        return getSharedPreferences().getString("SHOW_PARTY_TIP", "");
    }

    public static void setShowPartyTip(String json) {
        getSharedPreferences().edit().putString("SHOW_PARTY_TIP", json).commit();
    }

    public static String getShowPartyCameraTip() {
        return getSharedPreferences().getString("SHOW_PARTY_CAMERA_TIP", "");
    }

    public static void setShowPartyCameraTip(String json) {
        getSharedPreferences().edit().putString("SHOW_PARTY_CAMERA_TIP", json).commit();
    }

    /**
     * The sound toggle lives in the per-user file, so each user id keeps its own setting, and an
     * unset value reads as true.
     */
    public static void setSwitchSound(boolean open) {
        getUserSharedPreferences().edit().putBoolean("switch_sound", open).commit();
    }

    public static boolean isSoundOpen() {
        return getUserSharedPreferences().getBoolean("switch_sound", true);
    }

    public static boolean isCameraFlashOpen() {
        return getUserSharedPreferences().getBoolean("CAMERA_IS_FLASHER_OPEN", false);
    }

    public static void setCameraFlashOpen(boolean open) {
        getUserSharedPreferences().edit().putBoolean("CAMERA_IS_FLASHER_OPEN", open)
                .commit();
    }

    public static boolean isCameraFlipOpen() {
        return getUserSharedPreferences().getBoolean("CAMERA_IS_FLIP_OPEN", false);
    }

    public static void setCameraFlipOpen(boolean open) {
        getUserSharedPreferences().edit().putBoolean("CAMERA_IS_FLIP_OPEN", open).commit();
    }

    /**
     * The key carries a "_V2" suffix, so a value saved under any other key name is not read here,
     * and an unset value reads as 200.
     */
    public static long getCameraIntervalValue() {
        return getUserSharedPreferences().getLong("CAMERA_INTERVAL_VALUE_V2",
                200L);
    }

    public static void setCameraIntervalValue(long value) {
        getUserSharedPreferences().edit().putLong("CAMERA_INTERVAL_VALUE_V2", value)
                .commit();
    }

    /**
     * Reads 0 for a user who never stored a time point.
     */
    public static long getFollowingTimepoint() {
        return getUserSharedPreferences().getLong("FOLLOWING_TIMEPOINT",
                0);
    }

    public static void setFollowingTimepoint(long timepoint) {
        getUserSharedPreferences().edit().putLong("FOLLOWING_TIMEPOINT", timepoint)
                .commit();
    }

    public static boolean getCameraIsGridOpen() {
        return getUserSharedPreferences().getBoolean("CAMERA_IS_GRID_OPEN",
                true);
    }

    public static void setCameraIsGridOpen(boolean isGridOpen) {
        getUserSharedPreferences().edit().putBoolean("CAMERA_IS_GRID_OPEN", isGridOpen)
                .commit();
    }

    /**
     * Free-form string. "AR_3_4" is returned for a user who never saved one, and nothing in
     * setCameraAspectRatio limits what it can store.
     */
    public static String getCameraAspectRatio() {
        return getUserSharedPreferences().getString("CAMERA_ASPECT_RATIO",
        		"AR_3_4");
    }

    public static void setCameraAspectRatio(String cameraAspectRatio) {
        getUserSharedPreferences().edit().putString("CAMERA_ASPECT_RATIO", cameraAspectRatio)
                .commit();
    }

    /**
     * Reads 0 when no timer value has been stored.
     */
    public static int getCameraTimerValue() {
        return getUserSharedPreferences().getInt("CAMERA_TIMER_VALUE",
                0);
    }

    public static void setCameraTimerValue(int value) {
        getUserSharedPreferences().edit().putInt("CAMERA_TIMER_VALUE", value)
                .commit();
    }
    public static boolean isCameraShowTips() {
        return getUserSharedPreferences().getBoolean("CAMERA_IS_SHOW_TIPS", true);
    }

    public static void setCameraShowTips(boolean open) {
        getUserSharedPreferences().edit().putBoolean("CAMERA_IS_SHOW_TIPS", open)
                .commit();
    }

    public static boolean isShowCandidate() {
        return getUserSharedPreferences().getBoolean("IS_SHOW_CANDIDATE", true);
    }

    public static void setShowCandidate(boolean open) {
        getUserSharedPreferences().edit().putBoolean("IS_SHOW_CANDIDATE", open)
                .commit();
    }

    /**
     * Kept per user, so each id has its own value; an empty string means none has been saved.
     */
    public static String getWeiboAccessToken() {
        return getUserSharedPreferences().getString("WEIBO_ACCESS_TOKEN", "");
    }

    public static void setWeiboAccessToken(String json) {
        getUserSharedPreferences().edit().putString("WEIBO_ACCESS_TOKEN", json).commit();
    }

    /**
     * Goes through setNewNotifyCount, so clearing also commits 0 and posts a badge event.
     */
    public static void clearNewNotifyCount() {
        setNewNotifyCount(0);
    }

    public static int getNewNotifyCount() {
        return getUserSharedPreferences().getInt("NEW_NOTIFY_COUNT", 0);
    }

    /**
     * Synchronized on the class, so the write and the event post run as one unit against other
     * calls to this method and to isForeground and setForegroundStatus, which share the same lock.
     * The event carries the user id read at post time and the new count, for example (42, 0) after
     * clearNewNotifyCount. The post comes after the commit, so a subscriber in this process that
     * calls getNewNotifyCount sees the new value.
     */
    public synchronized static void setNewNotifyCount(int count) {
        getUserSharedPreferences().edit().putInt("NEW_NOTIFY_COUNT", count).commit();
        EventBus.getDefault().post(new PreferenceEvent
                .NotifyBadge(KuaipaiService.getInstance().getUserId(), count));
    }

    public static void setHasNewSticker(boolean value) {
        getUserSharedPreferences().edit().putBoolean("HAS_NEW_STICKER", value).commit();
    }

    public static boolean hasNewSticker() {
        return getUserSharedPreferences().getBoolean("HAS_NEW_STICKER", false);
    }
    
    public static void setIsShowLocationPermission(boolean value) {
        getUserSharedPreferences().edit().putBoolean("IS_SHOW_LOCATION_PERMISSION", value).commit();
    }

    public static boolean isShowLocationPermission() {
        return getUserSharedPreferences().getBoolean("IS_SHOW_LOCATION_PERMISSION", true);
    }

    /**
     * Reads true for a user who has never set it.
     */
    public static boolean getGifMode() {
        return getUserSharedPreferences().getBoolean("gif_mode", true);
    }
    public static void setGifMode(boolean mode) {
        getUserSharedPreferences().edit().putBoolean("gif_mode", mode).commit();
    }

    public static void setHasUploadedPhones(boolean value) {
        getUserSharedPreferences().edit().putBoolean("HAS_UPLOADED_PHONES", value).commit();
    }

    public static boolean hasUploadedPhones() {
        return getUserSharedPreferences().getBoolean("HAS_UPLOADED_PHONES", false);
    }
    public static void setIsShowIntroduce(boolean value) {
        // The version text is part of the key name, so a different key name starts again from the
        // default true.
        getUserSharedPreferences().edit().putBoolean("IS_SHOW_INTRODUCE_V3.8.7", value).commit();
    }

    public static boolean isShowIntroduce() {
        return getUserSharedPreferences().getBoolean("IS_SHOW_INTRODUCE_V3.8.7", true);
    }

    /**
     * Both sticker caches sit in the per-user settings file, not in the cache file, and return an
     * empty string when unset.
     */
    public static String getStickerAllCache() {
        return getUserSharedPreferences().getString("sticker_all_cache", "");
    }
    public static void setStickerAllCache (String data) {
        getUserSharedPreferences().edit().putString("sticker_all_cache", data).commit();
    }
    public static String getStickerPersonalCache() {
        return getUserSharedPreferences().getString("sticker_personal_cache", "");
    }
    public static void setStickerPersonalCache (String data) {
        getUserSharedPreferences().edit().putString("sticker_personal_cache", data).commit();
    }
    /**
     * Stored as a long, unlike the int NEW_NOTIFY_COUNT above. The two keys are independent, and
     * only the notify count posts an event.
     */
    public static long getNewNoticeCount() {
        return getUserSharedPreferences().getLong("NEW_NOTICE_COUNT", 0);
    }
    public static void setNewNoticeCount(long count) {
        getUserSharedPreferences().edit().putLong("NEW_NOTICE_COUNT", count).commit();
    }

//-------------------------------Cache Preference---------------//

    public static void setCacheTimeline(String tag, String data) {
        // The tag is appended with no separator, so tag "home" uses the key "cache_timelinehome",
        // and each distinct tag gets its own entry.
        getCacheSharedPreferences().edit().putString("cache_timeline" + tag, data).commit();
    }
    /**
     * Unlike the other cache getters, this one defaults to null, so callers must treat a missing
     * timeline as null rather than "".
     */
    public static String getCacheTimeline(String tag) {
        return getCacheSharedPreferences().getString("cache_timeline" + tag, null);
    }
    public static String getProfileGifData() {
        return getCacheSharedPreferences().getString("profile_gif_data", "");
    }
    public static void setProfileGifData(String data) {
        getCacheSharedPreferences().edit().putString("profile_gif_data", data).commit();
    }
    public static String getProfileGifFavor() {
        return getCacheSharedPreferences().getString("profile_gif_favor", "");
    }
    public static void setProfileGifFavor(String data) {
        getCacheSharedPreferences().edit().putString("profile_gif_favor", data).commit();
    }
    public static String getProfileUserFollowing() {
        return getCacheSharedPreferences().getString("profile_user_following", "");
    }
    public static void setProfileUserFollowing(String data) {
        getCacheSharedPreferences().edit().putString("profile_user_following", data).commit();
    }
    public static String getProfileUserFollowed() {
        return getCacheSharedPreferences().getString("profile_user_followed", "");
    }

    public static void setProfileUserFollowed(String data) {
        getCacheSharedPreferences().edit().putString("profile_user_followed", data).commit();
    }

    public static String getProfileUserData() {
        return getCacheSharedPreferences().getString("profile_user_data","");
    }
    public static void setProfileUserData(String data) {
        getCacheSharedPreferences().edit().putString("profile_user_data", data).commit();
    }
    public static String getCacheExploreTopic() {
        return getCacheSharedPreferences().getString("CACHE_EXPLORE_TOPIC", "");
    }
    public static void setCacheExploreTopic(String data) {
        getCacheSharedPreferences().edit().putString("CACHE_EXPLORE_TOPIC", data).commit();
    }

    public static String getCacheNotifyList() {
        return getCacheSharedPreferences().getString("CACHE_NOTIFY_LIST", "");
    }
    public static void setCacheNotifyList(String data) {
        getCacheSharedPreferences().edit().putString("CACHE_NOTIFY_LIST", data).commit();
    }
    /**
     * The phone data goes to the cache file, while the HAS_UPLOADED_PHONES flag lives in the
     * settings file; each is set by its own call.
     */
    public static String getUploadedPhones() {
        return getCacheSharedPreferences().getString("UPLOADED_PHONES", "");
    }
    public static void setUploadedPhones(String data) {
        getCacheSharedPreferences().edit().putString("UPLOADED_PHONES", data).commit();
    }

    /**
     * Empty string when no ad data has been cached for the current user id.
     */
    public static String getAdCache() {
        return getCacheSharedPreferences().getString("ad_cache","");
    }
    public static void setAdCache(String data) {
        getCacheSharedPreferences().edit().putString("ad_cache", data).commit();
    }

    public static String getWsuriCache() {
        return getCacheSharedPreferences().getString("WSURI_CACHE", "");
    }

    public static void setWsuriCache(String data) {
        getCacheSharedPreferences().edit().putString("WSURI_CACHE", data).commit();
    }

    /**
     * Kept in the device-wide file rather than per user; 0 means no size has been stored yet.
     * getCheckedTextureSize below records separately whether a check has been stored.
     */
    public static int getBiuMaxTextureSize() {
        return getSharedPreferences().getInt("biu_max_texture_size", 0);
    }

    public static void setBiuMaxTextureSize(int size) {
        getSharedPreferences().edit().putInt("biu_max_texture_size", size).commit();
    }

    public static boolean getCheckedTextureSize() {
        return getSharedPreferences().getBoolean("biu_has_checked_texture_size", false);
    }

    public static void setCheckedTextureSize(boolean status){
        getSharedPreferences().edit().putBoolean("biu_has_checked_texture_size", status).commit();
    }

    /**
     * The stored key is "mosaic_switch", not a name matching the method; it reads true until it is
     * set.
     */
    public static boolean getHDSwitch() {
        return getUserSharedPreferences().getBoolean("mosaic_switch", true);
    }
    public static void setHDSwitch(boolean open) {
        getUserSharedPreferences().edit().putBoolean("mosaic_switch", open).commit();
    }
    /**
     * Reads 0 for a user with no stored time.
     */
    public static long getLastHdCheckTime() {
        return getUserSharedPreferences().getLong("last_hd_notice_time", 0);
    }
    public static void setLastHdCheckTime(long time) {
        getUserSharedPreferences().edit().putLong("last_hd_notice_time", time).commit();
    }
    /**
     * Reads -1 when no network type has been stored for the current user.
     */
    public static int getCurrentNetworkType(){
       return getUserSharedPreferences().getInt("current_network_enviroment",-1);
    }
    public static void setCurrentNetworkType(int type){
        getUserSharedPreferences().edit().putInt("current_network_enviroment", type).commit();
    }
    /**
     * Shares the class lock with setForegroundStatus and setNewNotifyCount. The flag lives in the
     * device-wide file and defaults to false.
     */
    public synchronized static boolean isForeground(){
        return getSharedPreferences().getBoolean("biu_foreground_status",false);
    }
    public synchronized static void setForegroundStatus(boolean status){
        getSharedPreferences().edit().putBoolean("biu_foreground_status", status).commit();
    }
    public static boolean getShowNewPartyMp4() {
    	return getUserSharedPreferences().getBoolean("SHOW_NEW_PARTY_MP4", true);
    }
    /**
     * One-way flag: this only ever writes false, and nothing in this class writes true, so
     * getShowNewPartyMp4 returns true for a user until this is first called.
     */
    public static void setShowedNewPartyMp4() {
    	getUserSharedPreferences().edit().putBoolean("SHOW_NEW_PARTY_MP4", false).commit();
    }
    
    /**
     * Uses the same one-way pattern: it reads true for each user id until setUpgradeDatabase
     * commits false, and nothing in this class sets it back.
     */
    public static boolean needUpgradeDatabase() {
    	return getUserSharedPreferences().getBoolean("UPGRADE_DATABASE", true);
    }
    public static void setUpgradeDatabase() {
    	getUserSharedPreferences().edit().putBoolean("UPGRADE_DATABASE", false).commit();
    }
}
