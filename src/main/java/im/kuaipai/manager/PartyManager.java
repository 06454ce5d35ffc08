/*
 * Wraps the party, music and recommendation RPC calls behind callback-style methods. Most methods
 * pass their arguments straight to one static call on IPartyQuery, IPartyAction or
 * IRecommendQuery, with the caller's CallBack wrapped in a SimpleTopCallback. The methods whose
 * results are lists subclass SimpleTopCallback instead. They turn the result array into a List on
 * success, and on failure they run the superclass's handling before forwarding the error.
 * getMyPartyList is the one method that adds data of its own: the current user ID from
 * KuaipaiService.
 */
package im.kuaipai.manager;

import com.belvinor.live.top.dto.party.Music;
import com.belvinor.live.top.dto.party.Participant;
import com.belvinor.live.top.dto.party.PartyApply;
import com.belvinor.live.top.dto.party.PartyDetail;
import com.belvinor.live.top.dto.timeline.TimelineResponse;
import com.belvinor.live.top.rpc.IPartyAction;
import com.belvinor.live.top.rpc.IPartyQuery;
import com.belvinor.live.top.rpc.IRecommendQuery;

import im.kuaipai.commons.manager.BaseManager;
import im.kuaipai.commons.manager.SimpleTopCallback;
import im.kuaipai.service.KuaipaiService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PartyManager extends BaseManager {

    private static PartyManager instance;

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static PartyManager getInstance() {
        if (instance == null) {
            instance = new PartyManager();
        }
        return instance;
    }

    public void getPartyDetail(String partyId, CallBack<PartyDetail> callBack) {
        IPartyQuery.get_party_detail(partyId, new SimpleTopCallback<>(callBack));
    }

    /**************** 话题 ********************/
    public void getSelection(String partyId, long maxTimestamp, CallBack<TimelineResponse> callBack) {
        // partyId and maxTimestamp go to get_selection unchanged. Any paging rule belongs to the
        // RPC.
        IPartyQuery.get_selection(partyId, maxTimestamp, new SimpleTopCallback<>(callBack));
    }

    public void getLimitedTimelines(String partyId, CallBack<TimelineResponse> callBack) {
        // The only query here that takes no timestamp, so it returns a single result for the
        // party.
        IPartyQuery.get_limited_timelines(partyId, new SimpleTopCallback<>(callBack));
    }

    public void getLatest(String partyId, long minTimestamp, CallBack<TimelineResponse> callBack) {
        // The same shape as getPast, except that the timestamp is sent as minTimestamp to
        // get_latest_timelines.
        IPartyQuery.get_latest_timelines(partyId, minTimestamp, new SimpleTopCallback<>(callBack));
    }

    public void getPast(String partyId, long maxTimestmap, CallBack<TimelineResponse> callBack) {
        // The timestamp is forwarded as given to get_past_timelines.
        IPartyQuery.get_past_timelines(partyId, maxTimestmap, new SimpleTopCallback<>(callBack));
    }

    /**************** 话题列表 ********************/
    public void getRecommendPartyList(int tab, int page, final CallBack<List<PartyDetail>> callBack) {
        // This callback forwards both success and failure to callBack.
        IRecommendQuery.get_party_recommends(tab, page, new SimpleTopCallback<PartyDetail[]>() {
            @Override
            public void onSuccess(PartyDetail[] result) {
                // With a null callBack, a success is ignored, while a failure still reaches
                // super.onFailed.
                if (callBack != null) {
                    List<PartyDetail> list = new ArrayList<>();
                    if (result != null && result.length > 0) {
                        // The kind of list depends on the result. Null or empty arrays give a
                        // growable ArrayList. Non-empty ones give a fixed-size Arrays.asList view,
                        // which throws UnsupportedOperationException on add or remove.
                        list = Arrays.asList(result);
                    }
                    callBack.onSuccess(list);
                }
            }

            @Override
            public void onFailed(int errorCode, String msg) {
                // The superclass's failure handling runs before the caller sees the error.
                super.onFailed(errorCode, msg);
                if (callBack != null) callBack.onFailed(errorCode, msg);
            }
        });
    }

    public void getMyPartyList(long maxTimestamp, CallBack<PartyDetail[]> callBack) {
        // Identical to getPartiesByUid, except that the uid is the logged-in user's, taken from
        // KuaipaiService.
        IPartyQuery.get_partys_by_uid(KuaipaiService.getInstance().getUserId(), maxTimestamp, new SimpleTopCallback<>(callBack));
    }

    public void getPartiesByUid(String uid, long maxTimestamp, CallBack<PartyDetail[]> callBack) {
        IPartyQuery.get_partys_by_uid(uid, maxTimestamp, new SimpleTopCallback<>(callBack));
    }

    /***************** top action ********************/

    public void createParty(String name, String desc, String cover, int cFrames, int cWidth, int cHeight, boolean privacy, boolean publicImg, boolean allowApply, CallBack<PartyDetail> callBack) {
        // The arguments are forwarded in order without checks, including the cover's cFrames,
        // cWidth and cHeight.
        IPartyAction.create_party(name, desc, cover,cFrames,cWidth,cHeight, privacy, publicImg, allowApply, new SimpleTopCallback<>(callBack));
    }

    public void modifyParty(String pid, String name, String desc, boolean privacy, boolean publicImg, boolean allowApply, CallBack<PartyDetail> callBack) {
        // Unlike createParty, this sends no cover fields, so only the name, description and the
        // three flags can change here.
        IPartyAction.modify_party(pid, name, desc, privacy, publicImg, allowApply, new SimpleTopCallback<>(callBack));
    }

    public void enterParty(String pid, CallBack<Void> callBack) {
        // CallBack<Void>: a success carries no payload, only the fact that the call completed.
        IPartyAction.enter_party(pid, new SimpleTopCallback<>(callBack));
    }

    public void leaveParty(String pid, CallBack<Void> callBack) {
        IPartyAction.leave_party(pid, new SimpleTopCallback<>(callBack));
    }

    public void invite(String pid, String[] uids, CallBack<Boolean> callBack) {
        // The uids array goes out as given, so an empty or null array reaches the RPC unchanged.
        IPartyAction.invite_party(pid, uids, new SimpleTopCallback<>(callBack));
    }

    public void apply(String pid, CallBack<Boolean> callBack) {
        // Only the party ID is sent. The applicant is not an argument.
        IPartyAction.apply(pid, new SimpleTopCallback<>(callBack));
    }

    public void checkAttend(String partyName, CallBack<Boolean> callBack) {

    }

    public void clock(String partyName, CallBack<Boolean> callBack) {

    }

    /************************* standard **********************/

    public void getSystemMusic(int page, final CallBack<List<Music>> callBack) {
        // Music pages come back as arrays and are handed on as lists.
        IPartyQuery.get_system_music(page, new SimpleTopCallback<Music[]>() {
            @Override
            public void onSuccess(Music[] result) {
                // A null or empty page is passed to callBack as an empty list.
                if (callBack != null) {
                    // An empty array becomes an empty fixed-size list, and only null becomes a
                    // growable ArrayList. This differs from getRecommendPartyList, which gives an
                    // ArrayList for both.
                    List<Music> list = result != null ? Arrays.asList(result) : new ArrayList<Music>();
                    callBack.onSuccess(list);
                }
            }

            @Override
            public void onFailed(int errorCode, String msg) {
                super.onFailed(errorCode, msg);
                if (callBack != null) callBack.onFailed(errorCode, msg);
            }
        });
    }

    public void getMusicListByClassify(String classify, int page, final CallBack<List<Music>> callBack) {
        // classify and page are forwarded unchanged to get_music_by_classify.
        IPartyQuery.get_music_by_classify(classify, page, new SimpleTopCallback<Music[]>() {
            @Override
            public void onSuccess(Music[] result) {
                // As in getSystemMusic, an empty or null page is passed on as an empty list.
                if (callBack != null) {
                    List<Music> list = result != null ? Arrays.asList(result) : new ArrayList<Music>();
                    callBack.onSuccess(list);
                }
            }

            @Override
            public void onFailed(int errorCode, String msg) {
                super.onFailed(errorCode, msg);
                if (callBack != null) callBack.onFailed(errorCode, msg);
            }
        });
    }

    public void joinQrcodeParty(String pid, CallBack<Boolean> callBack) {
        // Joins the party through the qrcode_invite RPC. The result is a Boolean.
        IPartyAction.qrcode_invite(pid, new SimpleTopCallback<>(callBack));
    }


    public void setPartyMusic(String partyId, String musicId, CallBack<Boolean> callBack) {
        // Sends both IDs to use_music. The result is a Boolean.
        IPartyAction.use_music(partyId, musicId, new SimpleTopCallback<>(callBack));
    }

    public void getPartyParticipant(String partyId, long timeStamp, CallBack<Participant> callBack) {
        // The success value is a single Participant object per request, not an array.
        IPartyQuery.get_participants(partyId, timeStamp, new SimpleTopCallback<>(callBack));
    }

    public void getApplyList(String partyId, long timeStamp, final CallBack<List<PartyApply>> callBack) {
        // Failures reach callBack, and null or empty pages are passed on as an empty list.
        IPartyQuery.get_apply_by_party(partyId, timeStamp, new SimpleTopCallback<PartyApply[]>() {
            @Override
            public void onSuccess(PartyApply[] result) {
                if (callBack != null) {
                    // As in getSystemMusic, only a null result gives a growable list. A non-null
                    // array, even an empty one, gives a fixed-size view.
                    List<PartyApply> list = result != null ? Arrays.asList(result) : new ArrayList<PartyApply>();
                    callBack.onSuccess(list);
                }
            }

            @Override
            public void onFailed(int errorCode, String msg) {
                super.onFailed(errorCode, msg);
                if (callBack != null) callBack.onFailed(errorCode, msg);
            }
        });
    }

    public void acceptAllApply(String partyId, long timeStamp, CallBack<Boolean> callBack) {
        // Sends a timestamp instead of user IDs, using batch_pass_apply rather than pass_apply.
        IPartyAction.batch_pass_apply(partyId, timeStamp, new SimpleTopCallback<>(callBack));
    }

    public void acceptApply(String partyId, String uid, CallBack<Boolean> callBack) {
        // The single uid is wrapped in a one-element array, so this overload and the array
        // overload reach the same pass_apply call.
        IPartyAction.pass_apply(partyId, new String[]{uid}, new SimpleTopCallback<>(callBack));
    }

    public void acceptApply(String partyId, String[] uids, CallBack<Boolean> callBack) {
        IPartyAction.pass_apply(partyId, uids, new SimpleTopCallback<>(callBack));
    }

    public void rejectApply(String partyId, String uid, CallBack<Boolean> callBack) {
        // The single uid is wrapped as in acceptApply, so both rejectApply overloads call
        // reject_apply the same way.
        IPartyAction.reject_apply(partyId, new String[]{uid}, new SimpleTopCallback<>(callBack));
    }

    public void rejectApply(String partyId, String[] uids, CallBack<Boolean> callBack) {
        IPartyAction.reject_apply(partyId, uids, new SimpleTopCallback<>(callBack));
    }
}
