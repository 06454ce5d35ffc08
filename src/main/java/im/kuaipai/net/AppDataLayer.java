/*
 * Lazily creates and hands out a single shared instance of each network manager class. Callers
 * reach a manager by calling getInstance() and then its getter. Each getter builds its manager on
 * the first call and returns the stored object on every later call. Getters that are never called
 * never construct their manager. The managers are held by the one AppDataLayer, so every part of
 * the process that goes through it shares the same manager objects and any state they keep.
 */
package im.kuaipai.net;

import im.kuaipai.net.manager.ActiveManager;
import im.kuaipai.net.manager.AppManager;
import im.kuaipai.net.manager.DownloadManager;
import im.kuaipai.net.manager.FollowManager;
import im.kuaipai.net.manager.MessageManager;
import im.kuaipai.net.manager.PartyManager;
import im.kuaipai.net.manager.RecommendManager;
import im.kuaipai.net.manager.ResourceManager;
import im.kuaipai.net.manager.SearchManager;
import im.kuaipai.net.manager.StickerManager;
import im.kuaipai.net.manager.TimelineManager;
import im.kuaipai.net.manager.TopicManager;
import im.kuaipai.net.manager.UserManager;
import im.kuaipai.net.manager.WxManager;

public class AppDataLayer {
    /**
     * Written only inside the class-synchronized getInstance, so at most one AppDataLayer is ever
     * created.
     */
    private static volatile AppDataLayer appDataLayer;
    /**
     * Each manager field starts null and is set once by its getter. Nothing in this class resets
     * it to null.
     */
    private volatile ActiveManager activeManager;
    private volatile AppManager appManager;
    private volatile DownloadManager downloadManager;
    private volatile FollowManager followManager;
    private volatile MessageManager messageManager;
    private volatile PartyManager partyManager;
    private volatile RecommendManager recommendManager;
    private volatile ResourceManager resourceManager;
    private volatile SearchManager searchManager;
    private volatile StickerManager stickerManager;
    private volatile TimelineManager timelineManager;
    private volatile TopicManager topicManager;
    private volatile UserManager userManager;
    private volatile WxManager wxManager;

    /**
     * Static synchronized locks on the class object, so two threads making the first call cannot
     * both see null and create two instances.
     */
    public static synchronized AppDataLayer getInstance(){
        if (appDataLayer == null) {
            appDataLayer = new AppDataLayer();
        }
        return appDataLayer;
    }

    /**
     * Instance-level synchronized means all fourteen getters share one lock. While one manager's
     * constructor runs, callers of every other getter wait, even if their manager already exists.
     */
    public synchronized ActiveManager getActiveManager() {
        if (activeManager == null) {
            activeManager = new ActiveManager();
        }
        return activeManager;
    }

    /**
     * Returning one shared AppManager also means one shared gifInterval, so every caller reads the
     * value most recently set from server or cached config.
     */
    public synchronized AppManager getAppManager() {
        if (appManager == null) {
            appManager = new AppManager();
        }
        return appManager;
    }

    public synchronized DownloadManager getDownloadManager() {
        if (downloadManager == null) {
            downloadManager = new DownloadManager();
        }
        return downloadManager;
    }

    public synchronized FollowManager getFollowManager() {
        if (followManager == null) {
            followManager = new FollowManager();
        }
        return followManager;
    }

    public synchronized MessageManager getMessageManager() {
        if (messageManager == null) {
            messageManager = new MessageManager();
        }
        return messageManager;
    }

    public synchronized PartyManager getPartyManager() {
        if (partyManager == null) {
            partyManager = new PartyManager();
        }
        return partyManager;
    }

    public synchronized RecommendManager getRecommendManager() {
        if (recommendManager == null) {
            recommendManager = new RecommendManager();
        }
        return recommendManager;
    }

    public synchronized ResourceManager getResourceManager() {
        if (resourceManager == null) {
            resourceManager = new ResourceManager();
        }
        return resourceManager;
    }

    public synchronized SearchManager getSearchManager() {
        if (searchManager == null) {
            searchManager = new SearchManager();
        }
        return searchManager;
    }

    public synchronized StickerManager getStickerManager() {
        if (stickerManager == null) {
            stickerManager = new StickerManager();
        }
        return stickerManager;
    }

    public synchronized TimelineManager getTimelineManager() {
        if (timelineManager == null) {
            timelineManager = new TimelineManager();
        }
        return timelineManager;
    }

    public synchronized TopicManager getTopicManager() {
        if (topicManager == null) {
            topicManager = new TopicManager();
        }
        return topicManager;
    }

    public synchronized UserManager getUserManager() {
        if (userManager == null) {
            userManager = new UserManager();
        }
        return userManager;
    }

    /**
     * Same lazy pattern as the other getters. Adding a manager means adding a volatile field and a
     * synchronized getter of this shape.
     */
    public synchronized WxManager getWxManager() {
        if (wxManager == null) {
            wxManager = new WxManager();
        }
        return wxManager;
    }

}
