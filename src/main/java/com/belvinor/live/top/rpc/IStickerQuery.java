/*
 * Queries for stickers, masks and filters against the BIZ host under the i_sticker_query path.
 * Each method builds its path with the channel parameter, places its arguments in a fresh map, and
 * calls the inherited request with the class matching its callback. The package and sticker
 * listings page incrementally. They take a long marker, maxTimestmap for the full catalogue or
 * maxSeq for the user's own items, together with a fetch count; the documented meaning of the
 * marker is the highest value from the previous pull. The HD variants send the same parameters as
 * their plain counterparts but call an endpoint with an _hd suffix.
 */
package com.belvinor.live.top.rpc;

import com.belvinor.flying.top.android.TopCallback;
import com.belvinor.flying.top.android.TopProxyBase;
import com.belvinor.live.top.constant.BusinessDomain;
import com.belvinor.live.top.dto.sticker.Filter;
import com.belvinor.live.top.dto.sticker.Sticker;
import com.belvinor.live.top.dto.sticker.StickerPackage;
import com.belvinor.live.top.dto.sticker.StickerPackageDetail;

import java.util.HashMap;
import java.util.Map;

/**
 * 功能：贴纸相关的接口
 */
public class IStickerQuery extends TopProxyBase {

	/**
	 * 获取全量变装包
	 * @param maxTimestmap 上次拉取包最大时间戳
	 * @param fetch 拉取贴纸的个数
	 * @param callback
	 */
	public static void get_all_packages(long maxTimestmap, int fetch, final TopCallback<StickerPackageDetail[]> callback){
String servicePath = BusinessDomain.BIZ + "/top/i_sticker_query/get_all_packages?channel=" + BusinessDomain.CHANNEL;
		Map<String, Object> paramMap = new HashMap<String, Object>();
		// The key is spelled maxTimestmap and must match the endpoint's parameter name; the long
		// is autoboxed to Long when stored in the map.
		paramMap.put("maxTimestmap", maxTimestmap);
		paramMap.put("fetch", fetch);

		request(paramMap, servicePath, callback, StickerPackageDetail[].class, 30, "m0cP0kYS9fMkwfUe5yqE", false);
	}		
	
	/**
	 * 获取全量变装包HD
	 * @param maxTimestmap 上次拉取包最大时间戳
	 * @param fetch 拉取贴纸的个数
	 * @param callback
	 */
	public static void get_all_packages_hd(long maxTimestmap, int fetch, final TopCallback<StickerPackageDetail[]> callback){
String servicePath = BusinessDomain.BIZ + "/top/i_sticker_query/get_all_packages_hd?channel=" + BusinessDomain.CHANNEL;
		Map<String, Object> paramMap = new HashMap<String, Object>();
		// Sends the same keys and values as get_all_packages, and expects the same
		// StickerPackageDetail[] result; only the _hd path differs.
		paramMap.put("maxTimestmap", maxTimestmap);
		paramMap.put("fetch", fetch);

		request(paramMap, servicePath, callback, StickerPackageDetail[].class, 30, "", false);
	}		
	
	/**
	 * 获取变装贴纸
	 * @param maxTimestmap 上次拉取包最大时间戳
	 * @param fetch 拉取贴纸的个数
	 * @param callback
	 */
	public static void get_all_stickers(long maxTimestmap, int fetch, final TopCallback<Sticker[]> callback){
String servicePath = BusinessDomain.BIZ + "/top/i_sticker_query/get_all_stickers?channel=" + BusinessDomain.CHANNEL;
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("maxTimestmap", maxTimestmap);
		// The parameters match get_all_packages, but the result is a flat Sticker[] rather than
		// package details.
		paramMap.put("fetch", fetch);

		request(paramMap, servicePath, callback, Sticker[].class, 30, "m2cP0kYS9fMkwfUe5yqE", false);
	}		
	
	/**
	 * 获取蒙板贴纸
	 * @param blendMode 混合模式
	 * @param callback
	 */
	public static void get_mengbans(boolean blendMode, final TopCallback<Sticker[]> callback){
String servicePath = BusinessDomain.BIZ + "/top/i_sticker_query/get_mengbans?channel=" + BusinessDomain.CHANNEL;
		Map<String, Object> paramMap = new HashMap<String, Object>();
		// blendMode is autoboxed to Boolean; it is the only argument this endpoint takes.
		paramMap.put("blendMode", blendMode);

		request(paramMap, servicePath, callback, Sticker[].class, 30, "kwfM0kYS9FMkw3U45I2", false);
	}		
	
	/**
	 * 获取HD蒙板贴纸
	 * @param callback
	 */
	public static void get_mengbans_hd(final TopCallback<Sticker[]> callback){
String servicePath = BusinessDomain.BIZ + "/top/i_sticker_query/get_mengbans_hd?channel=" + BusinessDomain.CHANNEL;
		// Unlike get_mengbans, no blendMode is sent; the map carries nothing, and the channel in
		// the path is the only input.
		Map<String, Object> paramMap = new HashMap<String, Object>();
		

		request(paramMap, servicePath, callback, Sticker[].class, 30, "", false);
	}		
	
	/**
	 * 获取我的变装包
	 * @param maxSeq 上次获取包的序号
	 * @param fetch 拉取贴纸的个数
	 * @param callback
	 */
	public static void get_my_packages(long maxSeq, int fetch, final TopCallback<StickerPackage[]> callback){
String servicePath = BusinessDomain.BIZ + "/top/i_sticker_query/get_my_packages?channel=" + BusinessDomain.CHANNEL;
		Map<String, Object> paramMap = new HashMap<String, Object>();
		// maxSeq replaces the timestamp marker for the user's own packages, so paging here follows
		// sequence numbers rather than time.
		paramMap.put("maxSeq", maxSeq);
		paramMap.put("fetch", fetch);

		request(paramMap, servicePath, callback, StickerPackage[].class, 30, "1NPM0kYS9fMkwfUa7I6", false);
	}		
	
	/**
	 * 获取我的变装贴纸
	 * @param maxSeq 上次获取包的序号
	 * @param fetch 拉取贴纸的个数
	 * @param callback
	 */
	public static void get_my_stickers(long maxSeq, int fetch, final TopCallback<Sticker[]> callback){
String servicePath = BusinessDomain.BIZ + "/top/i_sticker_query/get_my_stickers?channel=" + BusinessDomain.CHANNEL;
		Map<String, Object> paramMap = new HashMap<String, Object>();
		// Pages the user's own stickers by maxSeq and fetch, mirroring get_my_packages but
		// returning Sticker[].
		paramMap.put("maxSeq", maxSeq);
		paramMap.put("fetch", fetch);

		request(paramMap, servicePath, callback, Sticker[].class, 30, "2NPM0kYS9fMkwfUa7Ib", false);
	}		
	
	/**
	 * 获取变装包详情
	 * @param packageId 包id
	 * @param maxTimestmap 上次获取贴纸最大时间戳
	 * @param callback
	 */
	public static void get_package_detail(String packageId, long maxTimestmap, final TopCallback<StickerPackageDetail> callback){
String servicePath = BusinessDomain.BIZ + "/top/i_sticker_query/get_package_detail?channel=" + BusinessDomain.CHANNEL;
		Map<String, Object> paramMap = new HashMap<String, Object>();
		// packageId is stored as given; HashMap accepts a null value, so a null id still reaches
		// request as a mapped key.
		paramMap.put("packageId", packageId);
		paramMap.put("maxTimestmap", maxTimestmap);

		// The result class is a single StickerPackageDetail, not an array, because one package is
		// asked for by its id.
		request(paramMap, servicePath, callback, StickerPackageDetail.class, 30, "0kYM0kYS9FMkwfUa7Ib", false);
	}		
	
	/**
	 * 获取变装包详情HD
	 * @param packageId 包id
	 * @param maxTimestmap 上次获取贴纸最大时间戳
	 * @param callback
	 */
	public static void get_package_detail_hd(String packageId, long maxTimestmap, final TopCallback<StickerPackageDetail> callback){
String servicePath = BusinessDomain.BIZ + "/top/i_sticker_query/get_package_detail_hd?channel=" + BusinessDomain.CHANNEL;
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("packageId", packageId);
		// Uses the same packageId and maxTimestmap keys as get_package_detail; only the _hd
		// endpoint differs.
		paramMap.put("maxTimestmap", maxTimestmap);

		request(paramMap, servicePath, callback, StickerPackageDetail.class, 30, "", false);
	}		
	
	/**
	 * 获取聊天室滤镜
	 * @param partyId 聊天室id
	 * @param callback
	 */
	public static void get_party_filters(String partyId, final TopCallback<Filter[]> callback){
String servicePath = BusinessDomain.BIZ + "/top/i_sticker_query/get_party_filters?channel=" + BusinessDomain.CHANNEL;
		Map<String, Object> paramMap = new HashMap<String, Object>();
		// partyId selects the room whose filters come back as a Filter[].
		paramMap.put("partyId", partyId);

		request(paramMap, servicePath, callback, Filter[].class, 30, "m0cP0kYS9fMkwfUe5yui", false);
	}		
	
	/**
	 * 获取贴纸
	 * @param lng 经度
	 * @param lat 纬度
	 * @param callback
	 */
	public static void get_stickers(double lng, double lat, final TopCallback<Sticker[]> callback){
String servicePath = BusinessDomain.BIZ + "/top/i_sticker_query/get_stickers?channel=" + BusinessDomain.CHANNEL;
		Map<String, Object> paramMap = new HashMap<String, Object>();
		// lng and lat are autoboxed to Double; the order of the puts does not matter because
		// HashMap keeps no insertion order.
		paramMap.put("lng", lng);
		paramMap.put("lat", lat);

		request(paramMap, servicePath, callback, Sticker[].class, 30, "m2cP0kYS9fMkwfUe5yqE", false);
	}		

}
