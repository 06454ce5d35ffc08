/*
 * Generic holder of a value plus an optional user id; the one-argument constructor leaves userId
 * null.
 */
package im.kuaipai.event;

public class PreferenceEvent<T> {

    private T value;
    private String userId;

    public PreferenceEvent(String userId, T t) {
        this.userId = userId;
        this.value = t;
    }

    public PreferenceEvent(T t) {
        this.value = t;
    }

    public static class NotifyBadge extends PreferenceEvent<Integer> {

        /**
         * The int is autoboxed to Integer to fit the generic base type.
         */
        public NotifyBadge(String userId, int value) {
            super(userId, value);
        }
    }

}
