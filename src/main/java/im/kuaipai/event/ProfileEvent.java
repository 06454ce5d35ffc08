/*
 * Carries avatar update data in public mutable fields: a GIF avatar URL, a still avatar URL, and
 * the frame count, width and height.
 */
package im.kuaipai.event;

public class ProfileEvent {

    public String gifAvatarUrl;
    public String avatarUrl;
    public int frameCount;
    public int frameWidth;
    public int frameHeight;

    public ProfileEvent(String gifAvatarUrl, String avatarUrl, int frameCount, int frameWidth, int frameHeight) {
        this.gifAvatarUrl = gifAvatarUrl;
        this.avatarUrl = avatarUrl;
        this.frameCount = frameCount;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    /**
     * Adds no fields; it passes all five values unchanged to the base constructor.
     */
    public static class UpdateAvatar extends ProfileEvent {

        public UpdateAvatar(String gifAvatarUrl, String avatarUrl, int frameCount, int frameWidth, int frameHeight) {
            super(gifAvatarUrl, avatarUrl, frameCount, frameWidth, frameHeight);
        }
    }

}
