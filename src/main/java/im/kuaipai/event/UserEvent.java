/*
 * Defines user event subtypes that reuse one private name field for different strings: a profile
 * name, a signature or a phone number. The key events use the no-argument constructor, which
 * leaves name null, and keep their counts in public long fields.
 */
package im.kuaipai.event;

public class UserEvent {
    private String name;

    public UserEvent() {

    }

    public UserEvent(String name) {
        this.name = name;
    }

    public static class ProfileUpdateEvent extends UserEvent {

        public ProfileUpdateEvent(String name) {
            super(name);
        }

        /**
         * Reading super.name works because private members are accessible across one top-level
         * class.
         */
        public String getName() {
            return super.name;
        }
    }

    public static class SignatureUpdate extends UserEvent {

        public SignatureUpdate(String sign) {
            super(sign);
        }

        /**
         * Returns the signature from the shared name field.
         */
        public String getSign() {
            return super.name;
        }
    }

    public static class BindPhoneEvent extends UserEvent {
        public BindPhoneEvent(String phone) {
            super(phone);
        }
    }

    public static class PunchKeyEvent extends UserEvent {
        public long totalKeys;

        public PunchKeyEvent(long total) {
            this.totalKeys = total;
        }
    }

    public static class ApplyKeyEvent extends UserEvent {
        public long cutKeys;

        public ApplyKeyEvent(long cutKeys) {
            this.cutKeys = cutKeys;
        }

    }
}
