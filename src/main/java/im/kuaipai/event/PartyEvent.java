/*
 * Collects live-party event subtypes under an empty base class. Several are field-less markers.
 * The rest carry background-music objects or ids, download progress, user and party ids, or a JSON
 * string. Unlike HiPartyEvent, most of the data here sits in public mutable fields rather than
 * behind getters.
 */
package im.kuaipai.event;

import im.kuaipai.model.BiuMusic;

public class PartyEvent {

    public static class StartLive extends PartyEvent {

    }

    public static class StopLive extends PartyEvent {

    }

    public static class HideUserInfo extends PartyEvent {

    }

    public static class ShowUserInfo extends PartyEvent {

    }

    public static class DownloadBgmFinish extends PartyEvent {
        private BiuMusic music;

        public DownloadBgmFinish(BiuMusic music) {
            this.music = music;
        }


        public BiuMusic getBiuMusic() {
            return music;
        }
    }

    /**
     * Identifies the download by a string id plus an int progress value; both fields are public
     * and non-final, so any holder can overwrite them.
     */
    public static class DownloadBgmProgress extends PartyEvent {
        public String id;
        public int progress;

        public DownloadBgmProgress(String id, int progress) {
            this.id = id;
            this.progress = progress;

        }
    }

    public static class BgmDeleteEvent extends PartyEvent {
        public String bgmId;

        public BgmDeleteEvent(String id) {
            bgmId = id;
        }

    }

    public static class SelectedBgmEvent extends PartyEvent {
        private BiuMusic mMusic;

        public SelectedBgmEvent(BiuMusic music) {
            mMusic = music;
        }

        public BiuMusic getMusic() {
            return mMusic;
        }
    }

    /**
     * Names both the user and the party, so one event identifies which application in which party
     * it concerns.
     */
    public static class ApplyOrRejectEvent extends PartyEvent {
        public String uid;
        public String partyId;

        public ApplyOrRejectEvent(String uid, String partyId) {
            this.uid = uid;
            this.partyId = partyId;
        }

    }

    public static class ApplyListEmptyEvent extends PartyEvent {
    }

    /**
     * Holds the JSON text as given; nothing here parses or validates it.
     */
    public static class DeletePartyPicEvent extends PartyEvent {
        public String deleteTidJson;

        public DeletePartyPicEvent(String jsonStr) {
            deleteTidJson = jsonStr;
        }
    }

    public static class CreatePartyEvent extends PartyEvent {
    }

    public static class ExitPartyEvent extends PartyEvent {

    }
}
