/*
 * Wraps the party calls of PartyService as RxJava observables. Each public method copies its
 * arguments into a fresh ArrayMap under fixed keys. It passes that map and a constant string tied
 * to the method to the shared HttpBiuBody instance's putData, hands the result to the matching
 * service method, and maps the response through HttpResultFunc to the declared type. Creating or
 * exiting a party also posts an EventBus event as the result passes through. The system-music
 * query marks each returned track online before regrouping the tracks into a list.
 */
package im.kuaipai.net.manager;

import android.support.v4.util.ArrayMap;

import com.belvinor.live.top.dto.party.Music;
import com.belvinor.live.top.dto.party.Participant;
import com.belvinor.live.top.dto.party.PartyApply;
import com.belvinor.live.top.dto.party.PartyDetail;
import com.belvinor.live.top.dto.timeline.TimelineResponse;

import de.greenrobot.event.EventBus;

import im.kuaipai.event.PartyEvent;
import im.kuaipai.model.BiuMusic;
import im.kuaipai.net.HttpBiuBody;
import im.kuaipai.net.serviceapi.PartyService;

import java.util.List;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

public class PartyManager extends BaseManager {
    /**
     * Set only by setApi and dereferenced by every request method, so setApi must have run before
     * any of them is called.
     */
    private PartyService partyService;

    @Override
    protected void setApi() {
        // Uses getServiceInstance, the same lookup RecommendManager and SearchManager use;
        // ResourceManager uses the upload variant instead.
        this.partyService = httpApi.getServiceInstance(PartyService.class);
    }

    public Observable<Boolean> applyV2Action(String pid) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("pid", pid);
        // Same "pid" payload as applyAction; the two differ only in service method and constant
        // string, and each constant must stay paired with its own service method.
        return partyService.applyV2(HttpBiuBody.getInstance().putData(params, "GFHKD9UFD0llF1GT2OV9")).map(new HttpResultFunc<Boolean>());
    }

    public Observable<Boolean> applyAction(String pid) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("pid", pid);
        return partyService.apply(HttpBiuBody.getInstance().putData(params, "412KD9UFDFS2F1GTLOVE")).map(new HttpResultFunc<Boolean>());
    }

    public Observable<Boolean> batchPassApplyAction(String pid, long maxTimestmap) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("pid", pid);
        // The key is sent with this exact spelling, so the server sees "maxTimestmap"; the long is
        // autoboxed into the Object map.
        params.put("maxTimestmap", maxTimestmap);
        return partyService.batchPassApply(HttpBiuBody.getInstance().putData(params, "JJ1U238NSDFS2F1G1234")).map(new HttpResultFunc<Boolean>());
    }

    public Observable<Boolean> closePartyAction(String pid) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("pid", pid);
        return partyService.closeParty(HttpBiuBody.getInstance().putData(params, "lJuDD9NHJ2S2F1G017LH")).map(new HttpResultFunc<Boolean>());
    }

    public Observable<PartyDetail> createPartyAction(String name, String desc, String cover,
                                                     int cFrames, int cWidth, int cHeight,
                                                     boolean privacy, boolean publicImg) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("name", name);
        params.put("desc", desc);
        params.put("cover", cover);
        params.put("cFrames", cFrames);
        params.put("cWidth", cWidth);
        params.put("cHeight", cHeight);
        params.put("privacy", privacy);
        params.put("publicImg", publicImg);
        // Fixed to true, so callers of this method cannot create a party that refuses
        // applications; modifyPartyAction is the method that takes allowApply as an argument.
        params.put("allowApply", true);
        // The doOnNext runs for each PartyDetail that gets through the HttpResultFunc map, so a
        // failed request or mapping posts no CreatePartyEvent. Nothing is sent or posted until the
        // returned observable is subscribed.
        return partyService.createParty(HttpBiuBody.getInstance().putData(params, "222FSFD3qTLJJ1GTb55k")).map(new HttpResultFunc<PartyDetail>()).doOnNext(new Action1<PartyDetail>() {
            @Override
            public void call(PartyDetail partyDetail) {
                EventBus.getDefault().post(new PartyEvent.CreatePartyEvent());
            }
        });
    }


    /**
     * Differs from createPartyAction by sending gkeys and no allowApply key, yet it calls the same
     * partyService.createParty method; only the parameters and the constant string tell the two
     * requests apart.
     */
    public Observable<PartyDetail> createPartyV2Action(String name, String desc, String cover,
                                                       int cFrames, int cWidth, int cHeight,
                                                       boolean privacy, boolean publicImg, int gkeys) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("name", name);
        params.put("desc", desc);
        params.put("cover", cover);
        params.put("cFrames", cFrames);
        params.put("cWidth", cWidth);
        params.put("cHeight", cHeight);
        params.put("privacy", privacy);
        params.put("publicImg", publicImg);
        params.put("gkeys", gkeys);
        return partyService.createParty(HttpBiuBody.getInstance().putData(params, "324FSFDl00LJJ1GTbYjo")).map(new HttpResultFunc<PartyDetail>()).doOnNext(new Action1<PartyDetail>() {
            @Override
            public void call(PartyDetail partyDetail) {
                EventBus.getDefault().post(new PartyEvent.CreatePartyEvent());
            }
        });
    }

    /**
     * Typed as Void, so subscribers should watch for completion or error rather than for a value.
     */
    public Observable<Void> enterPartyAction(String pid) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("pid", pid);
        return partyService.enterParty(HttpBiuBody.getInstance().putData(params, "29UF23KPAPAPg8Dd9Ua7I4")).map(new HttpResultFunc<Void>());
    }

    public Observable<Boolean> exitPartyAction(String pid) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("pid", pid);
        return partyService.exitParty(HttpBiuBody.getInstance().putData(params, "YHDDD5NHJ2S2F1G017Lj")).map(new HttpResultFunc<Boolean>())
                .doOnNext(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        // ExitPartyEvent is posted only for a true result; a false result still
                        // reaches subscribers, but no event is posted.
                        if (aBoolean) {
                            EventBus.getDefault().post(new PartyEvent.ExitPartyEvent());
                        }
                    }
                });
    }

    public Observable<Boolean> invitePartyAction(String pid, String[] uids) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("pid", pid);
        // The String[] goes into the map as the array object itself; how it is encoded is left to
        // putData.
        params.put("uids", uids);
        return partyService.inviteParty(HttpBiuBody.getInstance().putData(params, "D9UF238Nh90Cg8Dd9Ua7Ib")).map(new HttpResultFunc<Boolean>());
    }

    public Observable<Boolean> invitePartyV2Action(String pid, String[] uids) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("pid", pid);
        params.put("uids", uids);
        return partyService.invitePartyV2(HttpBiuBody.getInstance().putData(params, "ihB52PLMhJ3Cg8Dd9Ua8Ib")).map(new HttpResultFunc<Boolean>());
    }


    public Observable<Void> leaveAllPartiesAction() {
        // Takes no parameters, so it uses the putData overload that receives only the constant
        // string.
        return partyService.leaveAllParties(HttpBiuBody.getInstance().putData("J9UF93KNh90Cg8Dd9Ua7I3")).map(new HttpResultFunc<Void>());
    }

    public Observable<Void> leavePartyAction(String pid) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("pid", pid);
        return partyService.leaveParty(HttpBiuBody.getInstance().putData(params, "J9UF23KNh90Cg8Dd9Ua7I1")).map(new HttpResultFunc<Void>());
    }

    public Observable<PartyDetail> modifyPartyAction(String pid,
                                                     String name,
                                                     String desc,
                                                     boolean privacy,
                                                     boolean publicImg,
                                                     boolean allowApply) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("pid", pid);
        params.put("name", name);
        params.put("desc", desc);
        params.put("privacy", privacy);
        params.put("publicImg", publicImg);
        // Unlike creation, allowApply is a caller's choice here, which makes this the method that
        // can switch applications off.
        params.put("allowApply", allowApply);
        return partyService.modifyParty(HttpBiuBody.getInstance().putData(params, "032FSVB3qTLJJ1GTFS2F")).map(new HttpResultFunc<PartyDetail>());
    }

    public Observable<PartyDetail> modifyPartyV2Action(String pid,
                                                       String name,
                                                       String desc,
                                                       boolean privacy,
                                                       boolean publicImg,
                                                       int gkeys) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("pid", pid);
        params.put("name", name);
        params.put("desc", desc);
        params.put("privacy", privacy);
        params.put("publicImg", publicImg);
        // The V2 edit sends gkeys in place of allowApply and goes through modifyPartyV2.
        params.put("gkeys", gkeys);
        return partyService.modifyPartyV2(HttpBiuBody.getInstance().putData(params, "H8TFSVB3qJH4J1GTFS4F")).map(new HttpResultFunc<PartyDetail>());
    }

    public Observable<Boolean> passApplyAction(String pid, String[] uids) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("pid", pid);
        params.put("uids", uids);
        // Approves the listed uids one by one; batchPassApplyAction instead takes a timestamp and
        // no uid list.
        return partyService.passApply(HttpBiuBody.getInstance().putData(params, "Th2U238NSDFS2F1GTH677")).map(new HttpResultFunc<Boolean>());
    }

    public Observable<Boolean> qrcodeInviteAction(String pid) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("pid", pid);
        return partyService.qrcodeInvite(HttpBiuBody.getInstance().putData(params, "RR2KD9UOD2S2F1GTLPP1")).map(new HttpResultFunc<Boolean>());
    }

    public Observable<Boolean> rejectApplyAction(String pid, String[] uids) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("pid", pid);
        params.put("uids", uids);
        return partyService.rejectApply(HttpBiuBody.getInstance().putData(params, "Th2U238Nh90Cg8Dd9Ua7Ib")).map(new HttpResultFunc<Boolean>());
    }

    public Observable<Boolean> useMusicAction(String pid, String musicId) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("pid", pid);
        params.put("musicId", musicId);
        return partyService.useMusic(HttpBiuBody.getInstance().putData(params, "ZMAwkstLnYBYRbSgG4tW")).map(new HttpResultFunc<Boolean>());
    }

    public Observable<List<PartyApply>> applyByPartyRequest(String partyId, long maxTimestmap) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        // Query methods send the party id under "partyId", while the action methods above send it
        // under "pid"; each key must stay as its endpoint expects.
        params.put("partyId", partyId);
        params.put("maxTimestmap", maxTimestmap);
        return partyService.queryApplyByParty(HttpBiuBody.getInstance().putData(params, "jkiilkD3LKJHF1GTbW22")).map(new HttpResultFunc<List<PartyApply>>());
    }

    public Observable<TimelineResponse> latestTimelinesRequest(String partyId, long minTimestmap) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("partyId", partyId);
        // Newer entries are requested with minTimestmap; pastTimelinesRequest and selectionRequest
        // use maxTimestmap.
        params.put("minTimestmap", minTimestmap);
        return partyService.queryLatestTimelines(HttpBiuBody.getInstance().putData(params, "00ii88D3qTm2F1GTbSY0")).map(new HttpResultFunc<TimelineResponse>());
    }

    public Observable<TimelineResponse> limitedTimelinesRequest(String partyId) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("partyId", partyId);
        return partyService.queryLimitedTimelines(HttpBiuBody.getInstance().putData(params, "9jhy88D3qTm2F1GTbSY2")).map(new HttpResultFunc<TimelineResponse>());
    }

    public Observable<List<Music>> musicByClassifyRequest(String classifyId, int page) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("classifyId", classifyId);
        params.put("page", page);
        return partyService.queryMusicByClassify(HttpBiuBody.getInstance().putData(params, "XXiilkD3qTm2F1GTbWL5")).map(new HttpResultFunc<List<Music>>());
    }

    public Observable<Participant> participantsRequest(String partyId, long maxTimestmap) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("partyId", partyId);
        params.put("maxTimestmap", maxTimestmap);
        return partyService.queryParticipants(HttpBiuBody.getInstance().putData(params, "E5ii8Tm2F1m2F1GTbdHH")).map(new HttpResultFunc<Participant>());
    }

    public Observable<PartyDetail> partyDetailRequest(String partyId) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("partyId", partyId);
        return partyService.queryPartyDetail(HttpBiuBody.getInstance().putData(params, "Tm2FSFD3qTm2F1GTbSYk")).map(new HttpResultFunc<PartyDetail>());
    }

    public Observable<List<PartyDetail>> partiesByUidRequest(String uid, long maxTimestmap) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("uid", uid);
        params.put("maxTimestmap", maxTimestmap);
        return partyService.queryPartiesByUid(HttpBiuBody.getInstance().putData(params, "GTii8Tm2F1m2F1GTbddd")).map(new HttpResultFunc<List<PartyDetail>>());
    }

    public Observable<TimelineResponse> pastTimelinesRequest(String partyId, long maxTimestmap) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("partyId", partyId);
        params.put("maxTimestmap", maxTimestmap);
        return partyService.queryPastTimelines(HttpBiuBody.getInstance().putData(params, "00ii88D3qTm2F1GTbSY1")).map(new HttpResultFunc<TimelineResponse>());
    }

    public Observable<TimelineResponse> selectionRequest(String partyId, long maxTimestmap) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("partyId", partyId);
        params.put("maxTimestmap", maxTimestmap);
        return partyService.querySelection(HttpBiuBody.getInstance().putData(params, "11iilkD3qTm2F1GTbSY5")).map(new HttpResultFunc<TimelineResponse>());
    }

    public Observable<List<BiuMusic>> systemMusicRequest(int page) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("page", page);
        return partyService.querySysMusic(HttpBiuBody.getInstance().putData(params, "XXiiCkD3qTO2F1GTbSY5")).map(new HttpResultFunc<List<BiuMusic>>())
                .flatMap(new Func1<List<BiuMusic>, Observable<BiuMusic>>() {
                    @Override
                    public Observable<BiuMusic> call(List<BiuMusic> biuMusics) {
                        return Observable.from(biuMusics);
                    }
                }).map(new Func1<BiuMusic, BiuMusic>() {
                    @Override
                    public BiuMusic call(BiuMusic music) {
                        music.setOnline(true);
                        return music;
                    }
                }).toList();
    }

    public Observable<Boolean> deletePartyTimelineAction(String pid, String[] tids) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("pid", pid);
        // tids carries the ids of the timeline entries to delete from party pid.
        params.put("tids", tids);
        return partyService.deletePartyTimeline(HttpBiuBody.getInstance().putData(params, "ngWKNHHHJ2S2F1GP002J")).map(new HttpResultFunc<Boolean>());
    }

}
