/*
 * Defines timeline event subtypes on a base that holds an optional timeline id and a boolean mode.
 * Which base field is set depends on the constructor a subtype calls. Id-based subtypes fill
 * timelineId and SwitchMode fills mode. Other subtypes leave both at null or false and keep their
 * data in their own fields. Nested subtypes can read the private base fields because they share
 * one top-level class.
 */
package im.kuaipai.event;

import android.support.annotation.NonNull;

import com.belvinor.live.top.dto.timeline.TimelineDetail;

import im.kuaipai.model.TimelineDraft;

public class TimelineEvent {

    private String timelineId;

    private boolean mode;

    public TimelineEvent() {

    }

    public TimelineEvent(String timelineId) {
        this.timelineId = timelineId;
    }

    public TimelineEvent(boolean mode) {
        this.mode = mode;
    }


    public boolean getGifMode() {
        return mode;
    }


    public String getTimelineId() {
        return timelineId;
    }

    public static class TimelineLike extends TimelineEvent {

        public TimelineLike(String timelineId) {
            super(timelineId);
        }
    }

    public static class TimelineUnlike extends TimelineEvent {

        public TimelineUnlike(String timelineId) {
            super(timelineId);
        }
    }

    /**
     * Keeps its own copy of the id, shadowing the base field. The override returns that copy,
     * which always equals the base value set in the same constructor.
     */
    public static class CommentDelete extends TimelineEvent {
        private String timelineId;

        public CommentDelete(String timelineId) {
            super(timelineId);
            this.timelineId = timelineId;
        }

        @Override
        public String getTimelineId() {
            return timelineId;
        }
    }

    public static class Delete extends TimelineEvent {
        public Delete(String timelineId) {
            super(timelineId);
        }
    }

    /**
     * Uses the no-argument base constructor, so getTimelineId returns null here; the id lives only
     * in the public draftId field.
     */
    public static class DraftDelete extends TimelineEvent {
        public String draftId;

        public DraftDelete(String draftId) {
            this.draftId = draftId;
        }
    }

    public static class PublishSuccess extends TimelineEvent {
        public final TimelineDetail timelineDetail;
        public final String draftId;

        public PublishSuccess(@NonNull TimelineDetail timelineDetail, @NonNull String draftId) {
            this.timelineDetail = timelineDetail;
            this.draftId = draftId;
        }

    }

    /**
     * Stores its id in the base timelineId, so getPublishId returns the same value as
     * getTimelineId.
     */
    public static class PublishFail extends TimelineEvent {


        public PublishFail(String timelineId) {
            super(timelineId);
        }

        public String getPublishId() {
            return super.timelineId;
        }
    }

    /**
     * Only subtype that sets mode; getGifMode returns false for every other subtype.
     */
    public static class SwitchMode extends TimelineEvent {
        public SwitchMode(boolean mode) {
            super(mode);
        }
    }

    public static class SaveDraft extends TimelineEvent {

        private TimelineDraft timelineDraft;

        /**
         * A null draft throws NullPointerException here, because draft.getId is called to fill the
         * base timelineId.
         */
        public SaveDraft(TimelineDraft draft) {
            super(draft.getId());
            timelineDraft = draft;
        }

        /**
         * Asks the draft on each call instead of returning the base timelineId captured at
         * construction.
         */
        public String getDraftId() {
            return timelineDraft.getId();
        }

        public TimelineDraft getTimelineDraft() {
            return timelineDraft;
        }


    }

    public static class SaveGallery extends TimelineEvent {
        String draftId;

        public SaveGallery(String draftId) {
            super(draftId);
            this.draftId = draftId;

        }

        public String getDraftId() {
            return draftId;
        }

    }

    /**
     * The int flag is stored as given; nothing here checks its range.
     */
    public static class RefreshList extends TimelineEvent {
        public int flag;

        public RefreshList(int flag) {
            this.flag = flag;
        }
    }
}
