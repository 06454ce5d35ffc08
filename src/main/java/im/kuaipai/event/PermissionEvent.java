/*
 * Carries a permission request code; the Granted and Denied subtypes share it through the base
 * getter, so a receiver can match each result to its request.
 */
package im.kuaipai.event;

public class PermissionEvent {

    private int mRequestCode;

    public PermissionEvent(int requestCode) {
        mRequestCode = requestCode;
    }

    public int getRequestCode() {
        return mRequestCode;
    }

    public static class PermissionGranted extends PermissionEvent {
        public PermissionGranted(int requestCode) {
            super(requestCode);
        }
    }

    public static class PermissionDenied extends PermissionEvent {
        public PermissionDenied(int requestCode) {
            super(requestCode);
        }
    }
}
