/*
 * Write actions on timeline posts against the BIZ host under the i_timeline_action path:
 * commenting, complaining, deleting, liking, unliking, printing and publishing. Each method builds
 * its path with the channel parameter, copies its arguments into a map under their own names, and
 * calls the inherited request with the class matching its callback. Most actions report a Boolean.
 * comment returns a TimelineComment, and the two publish methods return a TimelineDetail. favour
 * and unfavour are a pair that use the same timelineId key on separate endpoints.
 */
package com.belvinor.live.top.rpc;

import com.belvinor.flying.top.android.TopCallback;
import com.belvinor.flying.top.android.TopProxyBase;
import com.belvinor.live.top.constant.BusinessDomain;
import com.belvinor.live.top.dto.address.Address;
import com.belvinor.live.top.dto.timeline.TimelineComment;
import com.belvinor.live.top.dto.timeline.TimelineDetail;

import java.util.HashMap;
import java.util.Map;

/**
 * 功能：时间轴相关的接口
 */
public class ITimelineAction extends TopProxyBase {

	/**
	 * 评论时间轴
	 * @param timelineId 时间轴Id
	 * @param text 文本消息
	 * @param atuids 被@的用户集合
	 * @param callback
	 */
	public static void comment(String timelineId, String text, String[] atuids, final TopCallback<TimelineComment> callback){
String servicePath = BusinessDomain.BIZ + "/top/i_timeline_action/comment?channel=" + BusinessDomain.CHANNEL;
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("timelineId", timelineId);
		paramMap.put("text", text);
		// The atuids array is stored in the map as an array object, not joined into a string;
		// turning it into request data is left to request.
		paramMap.put("atuids", atuids);

		request(paramMap, servicePath, callback, TimelineComment.class, 30, "7e8p5luiYDYy81eqETAw", false);
	}		
	
	/**
	 * 投诉时间轴
	 * @param timelineId
	 * @param desc
	 * @param callback
	 */
	public static void complain_timeline(String timelineId, String desc, final TopCallback<Boolean> callback){
String servicePath = BusinessDomain.BIZ + "/top/i_timeline_action/complain_timeline?channel=" + BusinessDomain.CHANNEL;
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("timelineId", timelineId);
		// desc carries the complaint text next to the id of the timeline being reported.
		paramMap.put("desc", desc);

		request(paramMap, servicePath, callback, Boolean.class, 30, "GecUJgECm9t5mL6GPZkd", false);
	}		
	
	/**
	 * 删除评论
	 * @param commentId 评论Id
	 * @param callback
	 */
	public static void del_comment(String commentId, final TopCallback<Boolean> callback){
String servicePath = BusinessDomain.BIZ + "/top/i_timeline_action/del_comment?channel=" + BusinessDomain.CHANNEL;
		Map<String, Object> paramMap = new HashMap<String, Object>();
		// A comment is deleted by its own commentId alone; no timelineId is sent.
		paramMap.put("commentId", commentId);

		request(paramMap, servicePath, callback, Boolean.class, 30, "2l1tutedCm7vzGHL4tBz", false);
	}		
	
	/**
	 * 删除时间轴
	 * @param timelineId
	 * @param callback
	 */
	public static void del_timeline(String timelineId, final TopCallback<Boolean> callback){
String servicePath = BusinessDomain.BIZ + "/top/i_timeline_action/del_timeline?channel=" + BusinessDomain.CHANNEL;
		Map<String, Object> paramMap = new HashMap<String, Object>();
		// Deletes a whole timeline post by timelineId, as distinct from del_comment, which removes
		// a single comment.
		paramMap.put("timelineId", timelineId);

		request(paramMap, servicePath, callback, Boolean.class, 30, "GecUJgECm9t5mL6GPZkd", false);
	}		
	
	/**
	 * 点赞
	 * @param timelineId 时间轴id
	 * @param callback
	 */
	public static void favour(String timelineId, final TopCallback<Boolean> callback){
String servicePath = BusinessDomain.BIZ + "/top/i_timeline_action/favour?channel=" + BusinessDomain.CHANNEL;
		Map<String, Object> paramMap = new HashMap<String, Object>();
		// Only the timelineId is sent; the acting user is not part of the map.
		paramMap.put("timelineId", timelineId);

		request(paramMap, servicePath, callback, Boolean.class, 30, "709jko1EJlaKlLgXqmtrs", false);
	}		
	
	/**
	 * 打印时间轴
	 * @param timelineId 时间轴Id
	 * @param code 订单唯一标识
	 * @param callback
	 */
	public static void print_timeline(String timelineId, String code, final TopCallback<Boolean> callback){
String servicePath = BusinessDomain.BIZ + "/top/i_timeline_action/print_timeline?channel=" + BusinessDomain.CHANNEL;
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("timelineId", timelineId);
		// code is documented as the order's unique identifier and is sent beside the timelineId of
		// the post to print.
		paramMap.put("code", code);

		request(paramMap, servicePath, callback, Boolean.class, 30, "YTcLKgECm9t5mL34KJS", false);
	}		
	
	/**
	 * 发布时间轴
	 * @param mediaurl 图片、视频地址json
	 * @param mediaType 时间轴类型;-1:文字;2:图片;5:视频
	 * @param text 文本
	 * @param addr 地理位置json
	 * @param frames 预览帧数
	 * @param atuids json数组;被@用户
	 * @param width 宽
	 * @param height 高
	 * @param stickerTopicIds 贴纸话题\贴纸等ID {"STICKER":,"STICKERTOPIC":[]}
	 * @param callback
	 */
	public static void publish(String mediaurl, int mediaType, String text, Address addr, int frames, String[] atuids, int width, int height, String[] stickerTopicIds, final TopCallback<TimelineDetail> callback){
String servicePath = BusinessDomain.BIZ + "/top/i_timeline_action/publish?channel=" + BusinessDomain.CHANNEL;
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("mediaurl", mediaurl);
		// The documented mediaType values are -1 for text, 2 for a picture and 5 for a video;
		// nothing here checks the value or its match with mediaurl.
		paramMap.put("mediaType", mediaType);
		paramMap.put("text", text);
		// addr is put into the map as an Address object, although it is documented as a JSON
		// location.
		paramMap.put("addr", addr);
		paramMap.put("frames", frames);
		// Mentioned users go in atuids, the same key that comment uses for its mentions.
		paramMap.put("atuids", atuids);
		paramMap.put("width", width);
		paramMap.put("height", height);
		paramMap.put("stickerTopicIds", stickerTopicIds);

		request(paramMap, servicePath, callback, TimelineDetail.class, 30, "cCzkVazkA2M4neaw50iO", false);
	}		
	
	/**
	 * 发布群直播时间轴
	 * @param mediaurl 图片、视频地址json
	 * @param mediaType 时间轴类型;-1:文字;2:图片;5:视频
	 * @param addr 地理位置json	
	 * @param frames 预览帧数
	 * @param width 宽
	 * @param height 高
	 * @param stickerTopicIds 贴纸话题\贴纸等ID {"STICKER":,"STICKERTOPIC":[]}
	 * @param partyId 群直播id
	 * @param callback
	 */
	public static void publish_party_timeline(String mediaurl, int mediaType, Address addr, int frames, int width, int height, String[] stickerTopicIds, String partyId, final TopCallback<TimelineDetail> callback){
String servicePath = BusinessDomain.BIZ + "/top/i_timeline_action/publish_party_timeline?channel=" + BusinessDomain.CHANNEL;
		Map<String, Object> paramMap = new HashMap<String, Object>();
		// Has the same fields as publish except that text and atuids are absent; partyId is added
		// to tie the post to a group live session.
		paramMap.put("mediaurl", mediaurl);
		paramMap.put("mediaType", mediaType);
		paramMap.put("addr", addr);
		paramMap.put("frames", frames);
		paramMap.put("width", width);
		paramMap.put("height", height);
		paramMap.put("stickerTopicIds", stickerTopicIds);
		paramMap.put("partyId", partyId);

		// Returns a TimelineDetail just as publish does, so callers of either method can handle
		// the result the same way.
		request(paramMap, servicePath, callback, TimelineDetail.class, 30, "cCzkVazkA2M4neaw50i1", false);
	}		
	
	/**
	 * 取消点赞
	 * @param timelineId 时间轴id
	 * @param callback
	 */
	public static void unfavour(String timelineId, final TopCallback<Boolean> callback){
String servicePath = BusinessDomain.BIZ + "/top/i_timeline_action/unfavour?channel=" + BusinessDomain.CHANNEL;
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("timelineId", timelineId);

		// Mirrors favour: it uses the same timelineId key on the unfavour endpoint and reports a
		// Boolean.
		request(paramMap, servicePath, callback, Boolean.class, 30, "081jko1EJlaKlgWXqmtrs", false);
	}		

}
