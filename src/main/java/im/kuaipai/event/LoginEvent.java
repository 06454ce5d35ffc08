package im.kuaipai.event;

/**
 * Base type for login events. LoginFinishEvent carries no data.
 */
public class LoginEvent  {
    public static class LoginFinishEvent extends LoginEvent{

    }
}
