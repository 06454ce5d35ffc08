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
    private static volatile AppDataLayer appDataLayer;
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

    public static AppDataLayer getInstance(){
        if (appDataLayer == null) {
            appDataLayer = new AppDataLayer();
        }
        return appDataLayer;
    }

    public ActiveManager getActiveManager() {
        if (activeManager == null) {
            activeManager = new ActiveManager();
        }
        return activeManager;
    }

    public AppManager getAppManager() {
        if (appManager == null) {
            appManager = new AppManager();
        }
        return appManager;
    }

    public DownloadManager getDownloadManager() {
        if (downloadManager == null) {
            downloadManager = new DownloadManager();
        }
        return downloadManager;
    }

    public FollowManager getFollowManager() {
        if (followManager == null) {
            followManager = new FollowManager();
        }
        return followManager;
    }

    public MessageManager getMessageManager() {
        if (messageManager == null) {
            messageManager = new MessageManager();
        }
        return messageManager;
    }

    public PartyManager getPartyManager() {
        if (partyManager == null) {
            partyManager = new PartyManager();
        }
        return partyManager;
    }

    public RecommendManager getRecommendManager() {
        if (recommendManager == null) {
            recommendManager = new RecommendManager();
        }
        return recommendManager;
    }

    public ResourceManager getResourceManager() {
        if (resourceManager == null) {
            resourceManager = new ResourceManager();
        }
        return resourceManager;
    }

    public SearchManager getSearchManager() {
        if (searchManager == null) {
            searchManager = new SearchManager();
        }
        return searchManager;
    }

    public StickerManager getStickerManager() {
        if (stickerManager == null) {
            stickerManager = new StickerManager();
        }
        return stickerManager;
    }

    public TimelineManager getTimelineManager() {
        if (timelineManager == null) {
            timelineManager = new TimelineManager();
        }
        return timelineManager;
    }

    public TopicManager getTopicManager() {
        if (topicManager == null) {
            topicManager = new TopicManager();
        }
        return topicManager;
    }

    public UserManager getUserManager() {
        if (userManager == null) {
            userManager = new UserManager();
        }
        return userManager;
    }

    public WxManager getWxManager() {
        if (wxManager == null) {
            wxManager = new WxManager();
        }
        return wxManager;
    }

}
