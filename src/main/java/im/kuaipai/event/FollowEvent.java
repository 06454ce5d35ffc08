/*
 * Carries a user id for follow changes; the nested Follow and UnFollow subtypes tell the direction
 * while sharing the uid field and getter.
 */
package im.kuaipai.event;

public class FollowEvent {
    private String uid;


    public FollowEvent(String uid) {
        this.uid = uid;
    }
    public String getUid(){
        return uid;
    }
    public static class UnFollow extends FollowEvent {
        public UnFollow(String uid) {
            super(uid);
        }
    }

    public static class Follow extends FollowEvent {
        public Follow(String uid) {
            super(uid);
        }
    }
}
