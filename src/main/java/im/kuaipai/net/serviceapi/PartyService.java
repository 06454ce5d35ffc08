package im.kuaipai.net.serviceapi;

import android.support.v4.util.ArrayMap;

import com.belvinor.live.top.dto.party.Music;
import com.belvinor.live.top.dto.party.Participant;
import com.belvinor.live.top.dto.party.PartyApply;
import com.belvinor.live.top.dto.party.PartyDetail;
import com.belvinor.live.top.dto.timeline.TimelineResponse;

import im.kuaipai.model.BiuMusic;
import im.kuaipai.model.net.HttpResult;

import java.util.List;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;

/**
 * 获取开黑信息
 */

public interface PartyService {
    /**
     * 获取开黑最新时间线列表
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_party_query/get_latest_timelines")
    Observable<HttpResult<TimelineResponse>> queryLatestTimelines(@FieldMap ArrayMap<String, Object> param);

    /**
     * 获取开黑时间线列表（限定条数）
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_party_query/get_limited_timelines")
    Observable<HttpResult<TimelineResponse>> queryLimitedTimelines(@FieldMap ArrayMap<String, Object> param);

    /**
     * 获取开黑过往时间线列表
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_party_query/get_past_timelines")
    Observable<HttpResult<TimelineResponse>> queryPastTimelines(@FieldMap ArrayMap<String, Object> param);

    /**
     * 获取开黑精选时间线列表
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_party_query/get_selection")
    Observable<HttpResult<TimelineResponse>> querySelection(@FieldMap ArrayMap<String, Object> param);

    /**
     * 获取开黑详情
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_party_query/get_party_detail")
    Observable<HttpResult<PartyDetail>> queryPartyDetail(@FieldMap ArrayMap<String, Object> param);

    /**
     * 获取某个用户的开黑列表
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_party_query/get_partys_by_uid")
    Observable<HttpResult<List<PartyDetail>>> queryPartiesByUid(@FieldMap ArrayMap<String, Object> param);

    /**
     * 获取开黑的申请列表
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_party_query/get_apply_by_party")
    Observable<HttpResult<List<PartyApply>>> queryApplyByParty(@FieldMap ArrayMap<String, Object> param);
    /**
     * 获取开黑的参与用户列表
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_party_query/get_participants")
    Observable<HttpResult<Participant>> queryParticipants(@FieldMap ArrayMap<String, Object> param);

    /**
     * 按分类获取音乐列表
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_party_query/get_music_by_classify")
    Observable<HttpResult<List<Music>>> queryMusicByClassify(@FieldMap ArrayMap<String, Object> param);

    /**
     * 获取系统音乐列表
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_party_query/get_system_music")
    Observable<HttpResult<List<BiuMusic>>> querySysMusic(@FieldMap ArrayMap<String, Object> param);

    /**
     * 创建开黑
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_party_action/create_party")
    Observable<HttpResult<PartyDetail>> createParty(@FieldMap ArrayMap<String, Object> param);

    /**
     * 创建开黑（v2）
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_party_action/create_party_v2")
    Observable<HttpResult<PartyDetail>> createPartyV2(@FieldMap ArrayMap<String, Object> param);

    /**
     * 关闭开黑
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_party_action/close_party")
    Observable<HttpResult<Boolean>> closeParty(@FieldMap ArrayMap<String, Object> param);


    /**
     * 邀请
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_party_action/invite_party")
    Observable<HttpResult<Boolean>> inviteParty(@FieldMap ArrayMap<String, Object> param);


    /**
     * 邀请（v2）
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_party_action/invite_party_v2")
    Observable<HttpResult<Boolean>> invitePartyV2(@FieldMap ArrayMap<String, Object> param);

    /**
     * 申请
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_party_action/apply")
    Observable<HttpResult<Boolean>> apply(@FieldMap ArrayMap<String, Object> param);


    /**
     * 申请（v2）
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_party_action/apply_v2")
    Observable<HttpResult<Boolean>> applyV2(@FieldMap ArrayMap<String, Object> param);
    /**
     * 接受申请
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_party_action/pass_apply")
    Observable<HttpResult<Boolean>> passApply(@FieldMap ArrayMap<String, Object> param);

    /**
     * 批量接受申请
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_party_action/batch_pass_apply")
    Observable<HttpResult<Boolean>> batchPassApply(@FieldMap ArrayMap<String, Object> param);

    /**
     * 拒绝申请
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_party_action/reject_apply")
    Observable<HttpResult<Boolean>> rejectApply(@FieldMap ArrayMap<String, Object> param);

    /**
     * 修改开黑
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_party_action/modify_party")
    Observable<HttpResult<PartyDetail>> modifyParty(@FieldMap ArrayMap<String, Object> param);

    /**
     * 修改开黑（v2）
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_party_action/modify_party_v2")
    Observable<HttpResult<PartyDetail>> modifyPartyV2(@FieldMap ArrayMap<String, Object> param);


    /**
     * 使用音乐
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_party_action/use_music")
    Observable<HttpResult<Boolean>> useMusic(@FieldMap ArrayMap<String, Object> param);

    /**
     * 进入开黑
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_party_action/enter_party")
    Observable<HttpResult<Void>> enterParty(@FieldMap ArrayMap<String, Object> param);

    /**
     * 离开所有开黑
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_party_action/leave_all_partys")
    Observable<HttpResult<Void>> leaveAllParties(@FieldMap ArrayMap<String, Object> param);

    /**
     * 二维码邀请参加开黑
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_party_action/qrcode_invite")
    Observable<HttpResult<Boolean>> qrcodeInvite(@FieldMap ArrayMap<String, Object> param);

    /**
     * 删除开黑时间线
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_party_action/delete_party_timelines")
    Observable<HttpResult<Boolean>> deletePartyTimeline(@FieldMap ArrayMap<String, Object> param);
    /**
     * 退出开黑
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_party_action/exit")
    Observable<HttpResult<Boolean>> exitParty(@FieldMap ArrayMap<String, Object> param);

    /**
     * 离开开黑
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_party_action/leave_party")
    Observable<HttpResult<Void>> leaveParty(@FieldMap ArrayMap<String, Object> param);
}
