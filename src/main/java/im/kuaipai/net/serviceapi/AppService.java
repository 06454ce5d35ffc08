package im.kuaipai.net.serviceapi;

import android.support.v4.util.ArrayMap;

import com.belvinor.live.top.dto.app.ConfigInfo;
import com.belvinor.live.top.dto.app.OperInfo;
import com.belvinor.live.top.dto.app.VersionInfo;

import im.kuaipai.model.net.HttpResult;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;

/**
 * 查询功能配置
 */

public interface AppService {
    /**
     * 获取系统配置信息
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_app_query/get_sys_configinfo")
    Observable<HttpResult<ConfigInfo>> querySysConfiginfo(@FieldMap ArrayMap<String, Object> param);

    /**
     * 获取运营配置信息
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_app_query/get_oper_configinfo")
    Observable<HttpResult<OperInfo>> queryOperConfiginfo(@FieldMap ArrayMap<String, Object> param);

    /**
     * 获取当前版本信息
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_app_query/get_version_info_v1")
    Observable<HttpResult<VersionInfo>> queryVersionInfoV1(@FieldMap ArrayMap<String, Object> param);
}
