package im.kuaipai.core;

import im.kuaipai.model.User;
import im.kuaipai.net.AppDataLayer;

import java.util.List;

import rx.Observable;

/**
 * The users the current user follows, as kept in the user database, for picking users to @.
 */
public class RelationManager {
    private static volatile RelationManager instance;

    public static RelationManager getInstance() {
        if (instance == null) {
            synchronized (RelationManager.class) {
                if (instance == null) {
                    instance = new RelationManager();
                }
            }
        }
        return instance;
    }

    /**
     * The stored followings, ordered by nick.
     */
    public Observable<List<User>> getFollowings() {
        return AppDataLayer.getInstance().getFollowManager().getDbFollowingUsers();
    }

    /**
     * Brings the stored followings up to date with the server, in the background.
     */
    public void syncFollowing() {
        AppDataLayer.getInstance().getFollowManager().syncFollowing();
    }
}
