/*
 * Uploads raw media bytes to the UPCDN host, not BIZ, under the i_resource_action path. Each
 * method builds its service path from BusinessDomain.UPCDN, the endpoint name and the channel, and
 * fills a map with any extra fields. It then calls the inherited uploadRequest with the bytes
 * under the field name "data" and the result class matching its callback. The avatar, timeline
 * picture and first video uploads report a String, the GIF avatar upload reports a UserAvatar, and
 * upload_video_v2 reports a Video.
 */
package com.belvinor.live.top.rpc;

import com.belvinor.flying.top.android.TopCallback;
import com.belvinor.flying.top.android.TopProxyBase;
import com.belvinor.live.top.constant.BusinessDomain;
import com.belvinor.live.top.dto.user.UserAvatar;
import com.belvinor.live.top.dto.video.Video;

import java.util.HashMap;
import java.util.Map;

/**
 * 功能：文件资源相关服务接口
 */
public class IResourceAction extends TopProxyBase {
	
	/**
	 * 上传 头像资源
	 * @param data 资源二进制数据
	 * @param callback
	 */
	public static void upload_avatar(byte[] data, final TopCallback<String> callback){
String servicePath = BusinessDomain.UPCDN + "/top/i_resource_action/upload_avatar?channel=" + BusinessDomain.CHANNEL;
		Map<String, Object> paramMap = new HashMap<String, Object>();
		

		// The map stays empty: the bytes are passed to uploadRequest on their own, named "data",
		// rather than as a map entry.
		uploadRequest(paramMap, data, "data", servicePath, callback, String.class, 60, "6oYbI0BDFVWl7wVTXmZQ", false);
	}		
	
	/**
	 * 上传GifAvatar
	 * @param data 文件码流
	 * @param frames 帧数 
	 * @param width 宽
	 * @param height 高
	 * @param compatiable 是否兼容旧客户端
	 * @param callback
	 */
	public static void upload_gif_avatar(byte[] data, int frames, int width, int height, boolean compatiable, final TopCallback<UserAvatar> callback){
String servicePath = BusinessDomain.UPCDN + "/top/i_resource_action/upload_gif_avatar?channel=" + BusinessDomain.CHANNEL;
		Map<String, Object> paramMap = new HashMap<String, Object>();
		// The GIF metadata travels in the map next to the bytes; nothing here checks that frames,
		// width and height agree with the data.
		paramMap.put("frames", frames);
		paramMap.put("width", width);
		paramMap.put("height", height);
		// The key keeps the spelling "compatiable", which must match the endpoint's parameter name
		// exactly; the boolean is autoboxed to Boolean in the map.
		paramMap.put("compatiable", compatiable);

		uploadRequest(paramMap, data, "data", servicePath, callback, UserAvatar.class, 60, "hjkbI0BDFVWl7wVTX10E", false);
	}		
	
	/**
	 * 上传 时间轴 图片资源
	 * @param data 资源二进制数据
	 * @param callback
	 */
	public static void upload_timelinepic(byte[] data, final TopCallback<String> callback){
String servicePath = BusinessDomain.UPCDN + "/top/i_resource_action/upload_timelinepic?channel=" + BusinessDomain.CHANNEL;
		Map<String, Object> paramMap = new HashMap<String, Object>();
		

		// The call is the same as upload_avatar except for the endpoint path; both report a
		// String.
		uploadRequest(paramMap, data, "data", servicePath, callback, String.class, 60, "ouyPLAnok910EZmhjklD", false);
	}		
	
	/**
	 * 上传视频
	 * @param data 文件码流
	 * @param callback
	 */
	public static void upload_video(byte[] data, final TopCallback<String> callback){
String servicePath = BusinessDomain.UPCDN + "/top/i_resource_action/upload_video?channel=" + BusinessDomain.CHANNEL;
		Map<String, Object> paramMap = new HashMap<String, Object>();
		

		uploadRequest(paramMap, data, "data", servicePath, callback, String.class, 60, "XmZbI0BDFVWl7wVTXI0B", false);
	}		
	
	/**
	 * 上传Video v2
	 * @param data 文件码流
	 * @param callback
	 */
	public static void upload_video_v2(byte[] data, final TopCallback<Video> callback){
String servicePath = BusinessDomain.UPCDN + "/top/i_resource_action/upload_video_v2?channel=" + BusinessDomain.CHANNEL;
		Map<String, Object> paramMap = new HashMap<String, Object>();
		

		// Sends data the same way as upload_video; only the endpoint and the result type differ,
		// with Video replacing String.
		uploadRequest(paramMap, data, "data", servicePath, callback, Video.class, 60, "67ZbI0BDFVWl7wVTXI11", false);
	}		

}
