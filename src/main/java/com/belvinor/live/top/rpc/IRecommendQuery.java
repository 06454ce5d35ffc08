/*
 * Static calls that request recommendation lists from the BIZ host under the i_recommend_query
 * path. Each method builds a service path from BusinessDomain.BIZ, its endpoint name and a channel
 * query parameter. It puts its own arguments into a fresh map keyed by their parameter names. It
 * then passes the map, the path, the callback and an array class that matches the callback's
 * element type to the inherited request method. No state is shared between calls, so they can be
 * made in any order, and results come back only through the supplied callback.
 */
package com.belvinor.live.top.rpc;

import com.belvinor.flying.top.android.TopCallback;
import com.belvinor.flying.top.android.TopProxyBase;
import com.belvinor.live.top.constant.BusinessDomain;
import com.belvinor.live.top.dto.party.PartyDetail;
import com.belvinor.live.top.dto.rec.RecommendBox;
import com.belvinor.live.top.dto.rec.RecommendUser;
import com.belvinor.live.top.dto.topic.TopicBox;
import com.belvinor.live.top.dto.user.User;

import java.util.HashMap;
import java.util.Map;

/**
 * 功能：家族推荐数据
 */
public class IRecommendQuery extends TopProxyBase {

	/**
	 * 获取推荐数据(聊天房)
	 * @param tab 选项卡：1-在线，2-新人，3-热门
	 * @param page 页码
	 * @param callback
	 */
	public static void get_party_recommends(int tab, int page, final TopCallback<PartyDetail[]> callback){
// The channel value is built into the path string itself, while tab and page go into the map
// handed to request.
String servicePath = BusinessDomain.BIZ + "/top/i_recommend_query/get_party_recommends?channel=" + BusinessDomain.CHANNEL;
		Map<String, Object> paramMap = new HashMap<String, Object>();
		// tab is passed on exactly as given; the documented values are 1 to 3, but nothing here
		// checks the range.
		paramMap.put("tab", tab);
		paramMap.put("page", page);

		request(paramMap, servicePath, callback, PartyDetail[].class, 30, "1dliliiAo1EJ1lolLgXjsg", false);
	}		
	
	/**
	 * 获取随机推荐数据
	 * @param callback
	 */
	public static void get_random_recommends(final TopCallback<User[]> callback){
String servicePath = BusinessDomain.BIZ + "/top/i_recommend_query/get_random_recommends?channel=" + BusinessDomain.CHANNEL;
		// The map is left empty because this endpoint takes no argument besides the channel
		// already in the path.
		Map<String, Object> paramMap = new HashMap<String, Object>();
		

		request(paramMap, servicePath, callback, User[].class, 30, "xp1dliiAo1EJ1lwopyhkms", false);
	}		
	
	/**
	 * 获取大咖
	 * @param page 
	 * @param callback
	 */
	public static void get_recommend_box(int page, final TopCallback<RecommendBox[]> callback){
String servicePath = BusinessDomain.BIZ + "/top/i_recommend_query/get_recommend_box?channel=" + BusinessDomain.CHANNEL;
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("page", page);
		

		// RecommendBox[].class has to stay in step with the callback's type parameter, since both
		// describe the same result.
		request(paramMap, servicePath, callback, RecommendBox[].class, 30, "89Lp1dliJAo1EJ1lwopyhk", false);
	}		
	
	/**
	 * 获取推荐数据
	 * @param tab 选项卡：1-在线，2-特邀，3-热门
	 * @param page 页码
	 * @param fetch
	 * @param callback
	 */
	public static void get_recommends(int tab, int page, int fetch, final TopCallback<RecommendUser[]> callback){
String servicePath = BusinessDomain.BIZ + "/top/i_recommend_query/get_recommends?channel=" + BusinessDomain.CHANNEL;
		Map<String, Object> paramMap = new HashMap<String, Object>();
		// get_recommends adds fetch alongside tab and page, while get_party_recommends sends only
		// the first two.
		paramMap.put("tab", tab);
		paramMap.put("page", page);
		paramMap.put("fetch", fetch);

		request(paramMap, servicePath, callback, RecommendUser[].class, 30, "qpsdliiAo1EJ1lolLgXjsg", false);
	}		
	
	/**
	 * 获取英雄榜推荐数据
	 * @param tab 选项卡：1-在线，2-新人，3-热门
	 * @param page
	 * @param fetch
	 * @param callback
	 */
	public static void get_topic_recommends(int tab, int page, int fetch, final TopCallback<TopicBox[]> callback){
String servicePath = BusinessDomain.BIZ + "/top/i_recommend_query/get_topic_recommends?channel=" + BusinessDomain.CHANNEL;
		Map<String, Object> paramMap = new HashMap<String, Object>();
		// Uses the same tab, page and fetch keys as get_recommends, but a different endpoint, and
		// TopicBox[] as the result type.
		paramMap.put("tab", tab);
		paramMap.put("page", page);
		paramMap.put("fetch", fetch);

		request(paramMap, servicePath, callback, TopicBox[].class, 30, "qpsdliiAo1EJ1lolLgXjsg", false);
	}		

}
