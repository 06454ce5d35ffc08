package com.belvinor.live.top.rpc;

import com.belvinor.flying.top.android.TopCallback;
import com.belvinor.flying.top.android.TopProxyBase;
import com.belvinor.live.top.constant.BusinessDomain;
import com.belvinor.live.top.dto.party.Music;
import com.belvinor.live.top.dto.party.Participant;
import com.belvinor.live.top.dto.party.PartyApply;
import com.belvinor.live.top.dto.party.PartyDetail;
import com.belvinor.live.top.dto.resource.CombineEnv;
import com.belvinor.live.top.dto.timeline.TimelineResponse;

import java.util.HashMap;

/**
 * IPartyQuery
 */
public class IPartyQuery extends TopProxyBase {

	/**
	 * get_apply_by_party
	 * @param partyId : String
	 * @param maxTimestmap : long
	 * @param topCallback: response: PartyApply[]
	 */
	public static void get_apply_by_party(String partyId, long maxTimestmap, TopCallback<PartyApply[]> topCallback) {

		// channelBizUrl
		String channelBizUrl = BusinessDomain.BIZ + "/top/i_party_query/get_apply_by_party?channel=" + BusinessDomain.CHANNEL;
				
		// parameter
		HashMap<String,Object> params = new HashMap<String, Object>();
		// The query endpoints name the party key partyId, while IPartyAction sends pid. Use the
		// key each endpoint is written with.
		params.put("partyId", partyId);
		// The key is spelled maxTimestmap and is sent verbatim as the parameter name.
		params.put("maxTimestmap", maxTimestmap);

		// return type
		Class<?> retType = PartyApply[].class;
				
		// An array class as retType makes the response decode into PartyApply[]. The callback must
		// use the same array type.
		request(params, channelBizUrl, topCallback, retType, 30, "jkiilkD3LKJHF1GTbW22", false);
	}

	/**
	 * get_latest_timelines
	 * @param partyId : String
	 * @param minTimestmap : long
	 * @param topCallback: response: TimelineResponse
	 */
	public static void get_latest_timelines(String partyId, long minTimestmap, TopCallback<TimelineResponse> topCallback) {

		// channelBizUrl
		String channelBizUrl = BusinessDomain.BIZ + "/top/i_party_query/get_latest_timelines?channel=" + BusinessDomain.CHANNEL;
				
		// parameter
		HashMap<String,Object> params = new HashMap<String, Object>();
		params.put("partyId", partyId);
		// minTimestmap here, whereas get_past_timelines sends maxTimestmap. Both decode into
		// TimelineResponse.
		params.put("minTimestmap", minTimestmap);

		// return type
		Class<?> retType = TimelineResponse.class;
				
		// This fixed string differs from the one in get_past_timelines only in its last character,
		// so the two are easy to swap by mistake.
		request(params, channelBizUrl, topCallback, retType, 30, "00ii88D3qTm2F1GTbSY0", false);
	}

	/**
	 * get_limited_timelines
	 * @param partyId : String
	 * @param topCallback: response: TimelineResponse
	 */
	public static void get_limited_timelines(String partyId, TopCallback<TimelineResponse> topCallback) {

		// channelBizUrl
		String channelBizUrl = BusinessDomain.BIZ + "/top/i_party_query/get_limited_timelines?channel=" + BusinessDomain.CHANNEL;
				
		// parameter
		HashMap<String,Object> params = new HashMap<String, Object>();
		// Only partyId is sent. Unlike the other timeline queries, there is no timestamp key.
		params.put("partyId", partyId);

		// return type
		Class<?> retType = TimelineResponse.class;
				
		request(params, channelBizUrl, topCallback, retType, 30, "9jhy88D3qTm2F1GTbSY2", false);
	}

	/**
	 * get_music_by_classify
	 * @param classifyId : String
	 * @param page : int
	 * @param topCallback: response: Music[]
	 */
	public static void get_music_by_classify(String classifyId, int page, TopCallback<Music[]> topCallback) {

		// channelBizUrl
		String channelBizUrl = BusinessDomain.BIZ + "/top/i_party_query/get_music_by_classify?channel=" + BusinessDomain.CHANNEL;
				
		// parameter
		HashMap<String,Object> params = new HashMap<String, Object>();
		// classifyId and page are both sent. get_system_music sends page alone.
		params.put("classifyId", classifyId);
		params.put("page", page);

		// return type
		Class<?> retType = Music[].class;
				
		request(params, channelBizUrl, topCallback, retType, 30, "XXiilkD3qTm2F1GTbWL5", false);
	}

	/**
	 * get_participants
	 * @param partyId : String
	 * @param maxTimestmap : long
	 * @param topCallback: response: Participant
	 */
	public static void get_participants(String partyId, long maxTimestmap, TopCallback<Participant> topCallback) {

		// channelBizUrl
		String channelBizUrl = BusinessDomain.BIZ + "/top/i_party_query/get_participants?channel=" + BusinessDomain.CHANNEL;
				
		// parameter
		HashMap<String,Object> params = new HashMap<String, Object>();
		params.put("partyId", partyId);
		params.put("maxTimestmap", maxTimestmap);

		// return type
		Class<?> retType = Participant.class;
				
		// get_participants and get_participants_v2 send identical keys and decode into the same
		// Participant type. Only the path and the fixed string change.
		request(params, channelBizUrl, topCallback, retType, 30, "E5ii8Tm2F1m2F1GTbdHH", false);
	}

	/**
	 * get_participants_v2
	 * @param partyId : String
	 * @param maxTimestmap : long
	 * @param topCallback: response: Participant
	 */
	public static void get_participants_v2(String partyId, long maxTimestmap, TopCallback<Participant> topCallback) {

		// channelBizUrl
		String channelBizUrl = BusinessDomain.BIZ + "/top/i_party_query/get_participants_v2?channel=" + BusinessDomain.CHANNEL;
				
		// parameter
		HashMap<String,Object> params = new HashMap<String, Object>();
		params.put("partyId", partyId);
		params.put("maxTimestmap", maxTimestmap);

		// return type
		Class<?> retType = Participant.class;
				
		request(params, channelBizUrl, topCallback, retType, 30, "E5ii8Tm2F1m2F1GTbdHN", false);
	}

	/**
	 * get_party_detail
	 * @param partyId : String
	 * @param topCallback: response: PartyDetail
	 */
	public static void get_party_detail(String partyId, TopCallback<PartyDetail> topCallback) {

		// channelBizUrl
		String channelBizUrl = BusinessDomain.BIZ + "/top/i_party_query/get_party_detail?channel=" + BusinessDomain.CHANNEL;
				
		// parameter
		HashMap<String,Object> params = new HashMap<String, Object>();
		params.put("partyId", partyId);

		// return type
		Class<?> retType = PartyDetail.class;
				
		request(params, channelBizUrl, topCallback, retType, 30, "Tm2FSFD3qTm2F1GTbSYk", false);	
	}

	/**
	 * get_party_vr_participants
	 * @param partyId : String
	 * @param topCallback: response: Participant
	 */
	public static void get_party_vr_participants(String partyId, TopCallback<Participant> topCallback) {

		// channelBizUrl
		String channelBizUrl = BusinessDomain.BIZ + "/top/i_party_query/get_party_vr_participants?channel=" + BusinessDomain.CHANNEL;
				
		// parameter
		HashMap<String,Object> params = new HashMap<String, Object>();
		params.put("partyId", partyId);

		// return type
		Class<?> retType = Participant.class;
				
		request(params, channelBizUrl, topCallback, retType, 30, "", false);	
	}

	/**
	 * get_party_vrresource
	 * @param partyId : String
	 * @param topCallback: response: CombineEnv
	 */
	public static void get_party_vrresource(String partyId, TopCallback<CombineEnv> topCallback) {

		// channelBizUrl
		String channelBizUrl = BusinessDomain.BIZ + "/top/i_party_query/get_party_vrresource?channel=" + BusinessDomain.CHANNEL;
				
		// parameter
		HashMap<String,Object> params = new HashMap<String, Object>();
		params.put("partyId", partyId);

		// return type
		Class<?> retType = CombineEnv.class;
				
		request(params, channelBizUrl, topCallback, retType, 30, "", false);	
	}

	/**
	 * get_partys_by_uid
	 * @param uid : String
	 * @param maxTimestmap : long
	 * @param topCallback: response: PartyDetail[]
	 */
	public static void get_partys_by_uid(String uid, long maxTimestmap, TopCallback<PartyDetail[]> topCallback) {

		// channelBizUrl
		String channelBizUrl = BusinessDomain.BIZ + "/top/i_party_query/get_partys_by_uid?channel=" + BusinessDomain.CHANNEL;
				
		// parameter
		HashMap<String,Object> params = new HashMap<String, Object>();
		params.put("uid", uid);
		params.put("maxTimestmap", maxTimestmap);

		// return type
		Class<?> retType = PartyDetail[].class;
				
		// The result is an array of PartyDetail, unlike get_party_detail, which decodes a single
		// one.
		request(params, channelBizUrl, topCallback, retType, 30, "GTii8Tm2F1m2F1GTbddd", false);
	}

	/**
	 * get_past_timelines
	 * @param partyId : String
	 * @param maxTimestmap : long
	 * @param topCallback: response: TimelineResponse
	 */
	public static void get_past_timelines(String partyId, long maxTimestmap, TopCallback<TimelineResponse> topCallback) {

		// channelBizUrl
		String channelBizUrl = BusinessDomain.BIZ + "/top/i_party_query/get_past_timelines?channel=" + BusinessDomain.CHANNEL;
				
		// parameter
		HashMap<String,Object> params = new HashMap<String, Object>();
		params.put("partyId", partyId);
		params.put("maxTimestmap", maxTimestmap);

		// return type
		Class<?> retType = TimelineResponse.class;
				
		request(params, channelBizUrl, topCallback, retType, 30, "00ii88D3qTm2F1GTbSY1", false);
	}

	/**
	 * get_selection
	 * @param partyId : String
	 * @param maxTimestmap : long
	 * @param topCallback: response: TimelineResponse
	 */
	public static void get_selection(String partyId, long maxTimestmap, TopCallback<TimelineResponse> topCallback) {

		// channelBizUrl
		String channelBizUrl = BusinessDomain.BIZ + "/top/i_party_query/get_selection?channel=" + BusinessDomain.CHANNEL;
				
		// parameter
		HashMap<String,Object> params = new HashMap<String, Object>();
		params.put("partyId", partyId);
		// Same partyId and maxTimestmap keys and the same TimelineResponse result as
		// get_past_timelines.
		params.put("maxTimestmap", maxTimestmap);

		// return type
		Class<?> retType = TimelineResponse.class;
				
		request(params, channelBizUrl, topCallback, retType, 30, "11iilkD3qTm2F1GTbSY5", false);
	}

	/**
	 * get_system_music
	 * @param page : int
	 * @param topCallback: response: Music[]
	 */
	public static void get_system_music(int page, TopCallback<Music[]> topCallback) {

		// channelBizUrl
		String channelBizUrl = BusinessDomain.BIZ + "/top/i_party_query/get_system_music?channel=" + BusinessDomain.CHANNEL;
				
		// parameter
		HashMap<String,Object> params = new HashMap<String, Object>();
		// page is the only parameter. The int is put into the map as is, with no range check here.
		params.put("page", page);

		// return type
		Class<?> retType = Music[].class;
				
		request(params, channelBizUrl, topCallback, retType, 30, "XXiiCkD3qTO2F1GTbSY5", false);
	}

}
