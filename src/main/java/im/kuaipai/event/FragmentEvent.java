/*
 * Two field-less marker events whose class alone tells a receiver what happened.
 */
package im.kuaipai.event;

public class FragmentEvent {

    public static class FreshFollowing extends FragmentEvent{}
    public static class ScrollToFollowing extends FragmentEvent{}
}
