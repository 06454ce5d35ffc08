package com.belvinor.live.top.rpc;

import com.belvinor.flying.top.android.TopCallback;
import com.belvinor.flying.top.android.TopProxyBase;
import com.belvinor.live.top.constant.BusinessDomain;
import com.belvinor.live.top.dto.party.Party;
import com.belvinor.live.top.dto.party.PartyDetail;

import java.util.HashMap;

/**
 * IPartyAction
 */
public class IPartyAction extends TopProxyBase {

	/**
	 * apply
	 * @param pid : String
	 * @param topCallback: response: Boolean
	 */
	public static void apply(String pid, TopCallback<Boolean> topCallback) {
		
		// channelBizUrl
		String channelBizUrl = BusinessDomain.BIZ + "/top/i_party_action/apply?channel=" + BusinessDomain.CHANNEL;
				
		// parameter
		HashMap<String,Object> params = new HashMap<String, Object>();
		// Only pid goes into params. The channel travels in the URL query string built above, not
		// in this map.
		params.put("pid", pid);
		
		// return type
		Class<?> retType = Boolean.class;
				
		// retType is a Class<?>, so nothing ties it to the callback's type parameter. Keep
		// Boolean.class in step with TopCallback<Boolean>.
		request(params, channelBizUrl, topCallback, retType, 30, "412KD9UFDFS2F1GTLOVE", false);	
	}

	/**
	 * apply_v2
	 * @param pid : String
	 * @param topCallback: response: Boolean
	 */
	public static void apply_v2(String pid, TopCallback<Boolean> topCallback) {
		// channelBizUrl
		String channelBizUrl = BusinessDomain.BIZ + "/top/i_party_action/apply_v2?channel=" + BusinessDomain.CHANNEL;
		// parameter
		HashMap<String,Object> params = new HashMap<String, Object>();
		// Same single pid parameter as apply. Only the path and the fixed string passed to request
		// differ.
		params.put("pid", pid);
		
		// return type
		Class<?> retType = Boolean.class;

		// Each endpoint passes its own fixed string here, so copy it only together with the
		// matching URL path.
		request(params, channelBizUrl, topCallback, retType, 30, "GFHKD9UFD0llF1GT2OV9", false);
	}

	/**
	 * batch_pass_apply
	 * @param pid : String
	 * @param maxTimestmap : long
	 * @param topCallback: response: Boolean
	 */
	public static void batch_pass_apply(String pid, long maxTimestmap, TopCallback<Boolean> topCallback) {

		// channelBizUrl
		String channelBizUrl = BusinessDomain.BIZ + "/top/i_party_action/batch_pass_apply?channel=" + BusinessDomain.CHANNEL;
				
		// parameter
		HashMap<String,Object> params = new HashMap<String, Object>();
		params.put("pid", pid);
		// The key is spelled maxTimestmap, as in the query endpoints. Changing the spelling
		// changes the parameter name the server receives.
		params.put("maxTimestmap", maxTimestmap);

		// return type
		Class<?> retType = Boolean.class;
				
		request(params, channelBizUrl, topCallback, retType, 30, "JJ1U238NSDFS2F1G1234", false);
	}

	/**
	 * close_party
	 * @param pid : String
	 * @param topCallback: response: Boolean
	 */
	public static void close_party(String pid, TopCallback<Boolean> topCallback) {

		// channelBizUrl
		String channelBizUrl = BusinessDomain.BIZ + "/top/i_party_action/close_party?channel=" + BusinessDomain.CHANNEL;
		// parameter
		HashMap<String,Object> params = new HashMap<String, Object>();
		params.put("pid", pid);

		// return type
		Class<?> retType = Boolean.class;

		request(params, channelBizUrl, topCallback, retType, 30, "lJuDD9NHJ2S2F1G017LH", false);
	}

	/**
	 * create_party
	 * @param name : String
	 * @param desc : String
	 * @param cover : String
	 * @param cFrames : int
	 * @param cWidth : int
	 * @param cHeight : int
	 * @param privacy : boolean
	 * @param publicImg : boolean
	 * @param allowApply : boolean
	 * @param topCallback: response: PartyDetail
	 */
	public static void create_party(String name, String desc, String cover, int cFrames, int cWidth, int cHeight, boolean privacy, boolean publicImg, boolean allowApply, TopCallback<PartyDetail> topCallback) {

		// channelBizUrl
		String channelBizUrl = BusinessDomain.BIZ + "/top/i_party_action/create_party?channel=" + BusinessDomain.CHANNEL;
				
		// parameter
		HashMap<String,Object> params = new HashMap<String, Object>();
		// Keys are the Java parameter names verbatim. The order of the put calls does not matter
		// in a HashMap.
		params.put("name", name);
		params.put("desc", desc);
		params.put("cover", cover);
		// cFrames, cWidth and cHeight accompany cover, the same trio that set_cover sends.
		params.put("cFrames", cFrames);
		params.put("cWidth", cWidth);
		params.put("cHeight", cHeight);
		params.put("privacy", privacy);
		params.put("publicImg", publicImg);
		// create_party_v2 sends an int gkeys in place of this boolean. The other eight keys are
		// identical.
		params.put("allowApply", allowApply);		

		// return type
		Class<?> retType = PartyDetail.class;
				
		// The result decodes into PartyDetail, so the callback must be TopCallback<PartyDetail>.
		request(params, channelBizUrl, topCallback, retType, 30, "222FSFD3qTLJJ1GTb55k", false);
	}

	/**
	 * create_party_v2
	 * @param name : String
	 * @param desc : String
	 * @param cover : String
	 * @param cFrames : int
	 * @param cWidth : int
	 * @param cHeight : int
	 * @param privacy : boolean
	 * @param publicImg : boolean
	 * @param gkeys : int
	 * @param topCallback: response: PartyDetail
	 */
	public static void create_party_v2(String name, String desc, String cover, int cFrames, int cWidth, int cHeight, boolean privacy, boolean publicImg, int gkeys, TopCallback<PartyDetail> topCallback) {
		// channelBizUrl
		String channelBizUrl = BusinessDomain.BIZ + "/top/i_party_action/create_party_v2?channel=" + BusinessDomain.CHANNEL;
				
		// parameter
		HashMap<String,Object> params = new HashMap<String, Object>();
		params.put("name", name);
		params.put("desc", desc);
		params.put("cover", cover);
		params.put("cFrames", cFrames);
		params.put("cWidth", cWidth);
		params.put("cHeight", cHeight);
		params.put("privacy", privacy);
		params.put("publicImg", publicImg);	
		// gkeys replaces allowApply from create_party. Callers switching versions must supply an
		// int rather than a boolean.
		params.put("gkeys", gkeys);

		// return type
		Class<?> retType = PartyDetail.class;
				
		request(params, channelBizUrl, topCallback, retType, 30, "324FSFDl00LJJ1GTbYjo", false);
	}

	/**
	 * delete_party_timelines
	 * @param pid : String
	 * @param tids : String[]
	 * @param topCallback: response: Boolean
	 */
	public static void delete_party_timelines(String pid, String[] tids, TopCallback<Boolean> topCallback) {

		// channelBizUrl
		String channelBizUrl = BusinessDomain.BIZ + "/top/i_party_action/delete_party_timelines?channel=" + BusinessDomain.CHANNEL;
				
		// parameter
		HashMap<String,Object> params = new HashMap<String, Object>();
		params.put("pid", pid);
		// The String[] is stored in the map as is. How arrays are encoded is up to request.
		params.put("tids", tids);

		// return type
		Class<?> retType = Boolean.class;
				
		request(params, channelBizUrl, topCallback, retType, 30, "ngWKNHHHJ2S2F1GP002J", false);
	}

	/**
	 * enter_party
	 * @param pid : String
	 * @param topCallback: response: Void
	 */
	public static void enter_party(String pid, TopCallback<Void> topCallback) {
		// channelBizUrl
		String channelBizUrl = BusinessDomain.BIZ + "/top/i_party_action/enter_party?channel=" + BusinessDomain.CHANNEL;
		// parameter
		HashMap<String,Object> params = new HashMap<String, Object>();
		params.put("pid", pid);
		// return type
		Class<?> retType = Void.class;
		// With Void.class as the result type, the callback's value can only be null.
		request(params, channelBizUrl, topCallback, retType, 30, "29UF23KPAPAPg8Dd9Ua7I4", false);
	}

	/**
	 * exit
	 * @param pid : String
	 * @param topCallback: response: Boolean
	 */
	public static void exit(String pid, TopCallback<Boolean> topCallback) {

		// channelBizUrl
		String channelBizUrl = BusinessDomain.BIZ + "/top/i_party_action/exit?channel=" + BusinessDomain.CHANNEL;
				
		// parameter
		HashMap<String,Object> params = new HashMap<String, Object>();
		params.put("pid", pid);

		// return type
		Class<?> retType = Boolean.class;
				
		request(params, channelBizUrl, topCallback, retType, 30, "YHDDD5NHJ2S2F1G017Lj", false);
	}

	/**
	 * invite_party
	 * @param pid : String
	 * @param uids : String[]
	 * @param topCallback: response: Boolean
	 */
	public static void invite_party(String pid, String[] uids, TopCallback<Boolean> topCallback) {

		// channelBizUrl
		String channelBizUrl = BusinessDomain.BIZ + "/top/i_party_action/invite_party?channel=" + BusinessDomain.CHANNEL;
				
		// parameter
		HashMap<String,Object> params = new HashMap<String, Object>();
		params.put("pid", pid);
		// uids is an array, so several users go in one call. An empty array still puts the key
		// into the map.
		params.put("uids", uids);

		// return type
		Class<?> retType = Boolean.class;
				
		request(params, channelBizUrl, topCallback, retType, 30, "D9UF238Nh90Cg8Dd9Ua7Ib", false);
	}

	/**
	 * invite_party_v2
	 * @param pid : String
	 * @param uids : String[]
	 * @param topCallback: response: Boolean
	 */
	public static void invite_party_v2(String pid, String[] uids, TopCallback<Boolean> topCallback) {
		// channelBizUrl
		String channelBizUrl = BusinessDomain.BIZ + "/top/i_party_action/invite_party_v2?channel=" + BusinessDomain.CHANNEL;
		// parameter
		HashMap<String,Object> params = new HashMap<String, Object>();
		// Same pid and uids keys as invite_party. Only the path and the fixed string differ.
		params.put("pid", pid);
		params.put("uids", uids);
		
		// return type
		Class<?> retType = Boolean.class;

		request(params, channelBizUrl, topCallback, retType, 30, "ihB52PLMhJ3Cg8Dd9Ua8Ib", false);
	}

	/**
	 * kickout
	 * @param pid : String
	 * @param uid : String
	 * @param topCallback: response: Boolean
	 */
	public static void kickout(String pid, String uid, TopCallback<Boolean> topCallback) {

		// channelBizUrl
		String channelBizUrl = BusinessDomain.BIZ + "/top/i_party_action/kickout?channel=" + BusinessDomain.CHANNEL;
				
		// parameter
		HashMap<String,Object> params = new HashMap<String, Object>();
		params.put("pid", pid);
		// A single uid string, not an array as in invite_party and pass_apply.
		params.put("uid", uid);

		// return type
		Class<?> retType = Boolean.class;
				
		request(params, channelBizUrl, topCallback, retType, 30, "LOWKD9NHJ2S2F1G002P1", false);
	}

	/**
	 * leave_all_partys
	 * @param topCallback: response: Void
	 */
	public static void leave_all_partys(TopCallback<Void> topCallback) {

		// channelBizUrl
		String channelBizUrl = BusinessDomain.BIZ + "/top/i_party_action/leave_all_partys?channel=" + BusinessDomain.CHANNEL;
				
		// parameter
		HashMap<String,Object> params = new HashMap<String, Object>();

		// return type
		Class<?> retType = Void.class;
				
		// params stays empty. The only value this endpoint sends is the channel in the URL.
		request(params, channelBizUrl, topCallback, retType, 30, "J9UF93KNh90Cg8Dd9Ua7I3", false);
	}

	/**
	 * leave_party
	 * @param pid : String
	 * @param topCallback: response: Void
	 */
	public static void leave_party(String pid, TopCallback<Void> topCallback) {

		// channelBizUrl
		String channelBizUrl = BusinessDomain.BIZ + "/top/i_party_action/leave_party?channel=" + BusinessDomain.CHANNEL;
				
		// parameter
		HashMap<String,Object> params = new HashMap<String, Object>();
		params.put("pid", pid);

		// return type
		Class<?> retType = Void.class;
				
		// Void result, like enter_party and leave_all_partys.
		request(params, channelBizUrl, topCallback, retType, 30, "J9UF23KNh90Cg8Dd9Ua7I1", false);
	}

	/**
	 * modify_party
	 * @param pid : String
	 * @param name : String
	 * @param desc : String
	 * @param privacy : boolean
	 * @param publicImg : boolean
	 * @param allowApply : boolean
	 * @param topCallback: response: PartyDetail
	 */
	public static void modify_party(String pid, String name, String desc, boolean privacy, boolean publicImg, boolean allowApply, TopCallback<PartyDetail> topCallback) {

		// channelBizUrl
		String channelBizUrl = BusinessDomain.BIZ + "/top/i_party_action/modify_party?channel=" + BusinessDomain.CHANNEL;
				
		// parameter
		HashMap<String,Object> params = new HashMap<String, Object>();
		// cover, cFrames, cWidth and cHeight are not sent here. set_cover takes them together with
		// a pid.
		params.put("pid", pid);
		params.put("name", name);
		params.put("desc", desc);
		params.put("privacy", privacy);
		params.put("publicImg", publicImg);
		// modify_party_v2 replaces this boolean with the int gkeys, as create_party_v2 does.
		params.put("allowApply", allowApply);

		// return type
		Class<?> retType = PartyDetail.class;
				
		request(params, channelBizUrl, topCallback, retType, 30, "032FSVB3qTLJJ1GTFS2F", false);
	}

	/**
	 * modify_party_v2
	 * @param pid : String
	 * @param name : String
	 * @param desc : String
	 * @param privacy : boolean
	 * @param publicImg : boolean
	 * @param gkeys : int
	 * @param topCallback: response: PartyDetail
	 */
	public static void modify_party_v2(String pid, String name, String desc, boolean privacy, boolean publicImg, int gkeys, TopCallback<PartyDetail> topCallback) {

		// channelBizUrl
		String channelBizUrl = BusinessDomain.BIZ + "/top/i_party_action/modify_party_v2?channel=" + BusinessDomain.CHANNEL;
				
		// parameter
		HashMap<String,Object> params = new HashMap<String, Object>();
		params.put("pid", pid);
		params.put("name", name);
		params.put("desc", desc);
		params.put("privacy", privacy);
		params.put("publicImg", publicImg);
		// int gkeys in place of modify_party's boolean allowApply.
		params.put("gkeys", gkeys);

		// return type
		Class<?> retType = PartyDetail.class;
				
		request(params, channelBizUrl, topCallback, retType, 30, "H8TFSVB3qJH4J1GTFS4F", false);
	}

	/**
	 * pass_apply
	 * @param pid : String
	 * @param uids : String[]
	 * @param topCallback: response: Boolean
	 */
	public static void pass_apply(String pid, String[] uids, TopCallback<Boolean> topCallback) {

		// channelBizUrl
		String channelBizUrl = BusinessDomain.BIZ + "/top/i_party_action/pass_apply?channel=" + BusinessDomain.CHANNEL;
				
		// parameter
		HashMap<String,Object> params = new HashMap<String, Object>();
		params.put("pid", pid);
		// Names the users explicitly in uids, whereas batch_pass_apply sends maxTimestmap. The key
		// shape matches reject_apply, which differs only in path and fixed string.
		params.put("uids", uids);

		// return type
		Class<?> retType = Boolean.class;
				
		request(params, channelBizUrl, topCallback, retType, 30, "Th2U238NSDFS2F1GTH677", false);
	}

	/**
	 * qrcode_invite
	 * @param pid : String
	 * @param topCallback: response: Boolean
	 */
	public static void qrcode_invite(String pid, TopCallback<Boolean> topCallback) {

		// channelBizUrl
		String channelBizUrl = BusinessDomain.BIZ + "/top/i_party_action/qrcode_invite?channel=" + BusinessDomain.CHANNEL;
				
		// parameter
		HashMap<String,Object> params = new HashMap<String, Object>();
		params.put("pid", pid);

		// return type
		Class<?> retType = Boolean.class;
				
		request(params, channelBizUrl, topCallback, retType, 30, "RR2KD9UOD2S2F1GTLPP1", false);	
	}

	/**
	 * reject_apply
	 * @param pid : String
	 * @param uids : String[]
	 * @param topCallback: response: Boolean
	 */
	public static void reject_apply(String pid, String[] uids, TopCallback<Boolean> topCallback) {

		// channelBizUrl
		String channelBizUrl = BusinessDomain.BIZ + "/top/i_party_action/reject_apply?channel=" + BusinessDomain.CHANNEL;
				
		// parameter
		HashMap<String,Object> params = new HashMap<String, Object>();
		params.put("pid", pid);
		params.put("uids", uids);

		// return type
		Class<?> retType = Boolean.class;
				
		request(params, channelBizUrl, topCallback, retType, 30, "Th2U238Nh90Cg8Dd9Ua7Ib", false);
	}

	/**
	 * set_cover
	 * @param pid : String
	 * @param cover : String
	 * @param cFrames : int
	 * @param cWidth : int
	 * @param cHeight : int
	 * @param topCallback: response: Party
	 */
	public static void set_cover(String pid, String cover, int cFrames, int cWidth, int cHeight, TopCallback<Party> topCallback) {
		// channelBizUrl
		String channelBizUrl = BusinessDomain.BIZ + "/top/i_party_action/set_cover?channel=" + BusinessDomain.CHANNEL;
		// parameter
		HashMap<String,Object> params = new HashMap<String, Object>();
		params.put("pid", pid);
		params.put("cover", cover);
		params.put("cFrames", cFrames);
		params.put("cWidth", cWidth);
		params.put("cHeight", cHeight);
		// return type
		Class<?> retType = Party.class;
		// The one action decoded into Party rather than PartyDetail. The callback type must match
		// retType.
		request(params, channelBizUrl, topCallback, retType, 30, "jwuFSFDl98LQJ1GTb55C", false);
	}

	/**
	 * use_music
	 * @param pid : String
	 * @param musicId : String
	 * @param topCallback: response: Boolean
	 */
	public static void use_music(String pid, String musicId, TopCallback<Boolean> topCallback) {

		// channelBizUrl
		String channelBizUrl = BusinessDomain.BIZ + "/top/i_party_action/use_music?channel=" + BusinessDomain.CHANNEL;
				
		// parameter
		HashMap<String,Object> params = new HashMap<String, Object>();
		params.put("pid", pid);
		// musicId is sent as a plain string next to pid. The lists of music come from the music
		// queries in IPartyQuery.
		params.put("musicId", musicId);

		// return type
		Class<?> retType = Boolean.class;
				
		request(params, channelBizUrl, topCallback, retType, 30, "ZMAwkstLnYBYRbSgG4tW", false);
	}
}
