/*
 * Groups party event types as static nested subclasses of an empty base, so a receiver can accept
 * HiPartyEvent broadly or one subtype. In every subtype the fields are set once in the
 * constructor, have no setters and are only read through getters. Most subtypes carry the whole
 * PartyDetail. Some carry a draft id or a draft, one carries a user and a flag, and StartInvite
 * carries nothing, so the subtype itself names what happened.
 */
package im.kuaipai.event;

import com.belvinor.live.top.dto.party.PartyDetail;
import com.belvinor.live.top.dto.timeline.TimelineDetail;
import com.belvinor.live.top.dto.user.User;

import im.kuaipai.model.BiuMusic;
import im.kuaipai.model.HPTimelineDraft;

public class HiPartyEvent {


    /**
     * Carries both the party and the new music, so a receiver gets both from one event.
     */
    public static class MusicChanged extends HiPartyEvent {

        private PartyDetail mParty;
        private BiuMusic mMusic;

        public MusicChanged(PartyDetail party, BiuMusic music) {
            mParty = party;
            mMusic = music;
        }

        public PartyDetail getParty() {
            return mParty;
        }

        public BiuMusic getMusic() {
            return mMusic;
        }
    }

    /**
     * Carries only the draft id, so a receiver has to match it against drafts it already holds.
     */
    public static class PublishFailed extends HiPartyEvent {
        private String mDraftId;

        public PublishFailed(String draftId) {
            mDraftId = draftId;
        }

        public String getDraftId() {
            return mDraftId;
        }
    }

    /**
     * Links the published timeline to the draft id it came from. Its simple name matches
     * TimelineEvent.PublishSuccess, so code that imports both must qualify one of them.
     */
    public static class PublishSuccess extends HiPartyEvent {
        private TimelineDetail mTimelineDetail;
        private String mDraftId;

        public PublishSuccess(TimelineDetail timelineDetail, String draftId) {
            mTimelineDetail = timelineDetail;
            mDraftId = draftId;
        }

        public TimelineDetail getTimelineDetail() {
            return mTimelineDetail;
        }

        public String getDraftId() {
            return mDraftId;
        }
    }

    public static class DraftRemoved extends HiPartyEvent {

        private String mDraftId;

        public DraftRemoved(String draftId) {
            mDraftId = draftId;
        }

        public String getDraftId() {
            return mDraftId;
        }
    }

    /**
     * This subtype and the next six each wrap the full PartyDetail rather than a single changed
     * value. The subtype's class says what happened, and the receiver reads the current values
     * from the party.
     */
    public static class NameChanged extends HiPartyEvent {

        private PartyDetail mParty;

        public NameChanged(PartyDetail party) {
            mParty = party;
        }

        public PartyDetail getParty() {
            return mParty;
        }
    }

    public static class DescChanged extends HiPartyEvent {

        private PartyDetail mParty;

        public DescChanged(PartyDetail party) {
            mParty = party;
        }

        public PartyDetail getParty() {
            return mParty;
        }
    }

    public static class PrivacyChanged extends HiPartyEvent {

        private PartyDetail mParty;

        public PrivacyChanged(PartyDetail party) {
            mParty = party;
        }

        public PartyDetail getParty() {
            return mParty;
        }
    }

    public static class PubPicChanged extends HiPartyEvent {

        private PartyDetail mParty;

        public PubPicChanged(PartyDetail party) {
            mParty = party;
        }

        public PartyDetail getParty() {
            return mParty;
        }
    }

    public static class AllowApplyChanged extends HiPartyEvent {

        private PartyDetail mParty;

        public AllowApplyChanged(PartyDetail party) {
            mParty = party;
        }

        public PartyDetail getParty() {
            return mParty;
        }
    }

    public static class Closed extends HiPartyEvent {

        private PartyDetail mParty;

        public Closed(PartyDetail party) {
            mParty = party;
        }

        public PartyDetail getParty() {
            return mParty;
        }
    }

    public static class PartyCreated extends HiPartyEvent {

        private PartyDetail mParty;

        public PartyCreated(PartyDetail party) {
            mParty = party;
        }

        public PartyDetail getParty() {
            return mParty;
        }
    }

    /**
     * Carries the draft object itself, not its id, unlike the other draft events in this class.
     */
    public static class Publish extends HiPartyEvent {

        private HPTimelineDraft mDraft;

        public Publish(HPTimelineDraft draft) {
            mDraft = draft;
        }

        public HPTimelineDraft getDraft() {
            return mDraft;
        }
    }

    /**
     * Has no fields; its type is the whole message.
     */
    public static class StartInvite extends HiPartyEvent {

    }

    /**
     * Bundles a user with a boolean, so one event type carries both the true and false case for
     * that user; the flag is read with getInvite.
     */
    public static class InviteFriend extends HiPartyEvent {

        private User mUser;
        private boolean mInvite;

        public InviteFriend(User user, boolean invite) {
            mUser = user;
            mInvite = invite;
        }

        public User getUser() {
            return mUser;
        }

        public boolean getInvite() {
            return mInvite;
        }
    }
}
