package im.kuaipai.net.serviceapi;

import android.support.v4.util.ArrayMap;

import com.belvinor.live.top.dto.sticker.Filter;
import com.belvinor.live.top.dto.sticker.Sticker;
import com.belvinor.live.top.dto.sticker.StickerPackageDetail;

import im.kuaipai.model.net.HttpResult;

import java.util.List;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;

/**
 * 查询贴纸和滤镜相关
 */

public interface StickerService {
    /**
     * 获取开黑滤镜
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_sticker_query/get_party_filters")
    Observable<HttpResult<List<Filter>>> queryPartyFilters(@FieldMap ArrayMap<String, Object> param);

    /**
     * 获取表情包列表
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_sticker_query/get_all_packages")
    Observable<HttpResult<List<StickerPackageDetail>>> queryAllPackages(@FieldMap ArrayMap<String, Object> param);


    /**
     * 获取表情包详细
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_sticker_query/get_package_detail")
    Observable<HttpResult<StickerPackageDetail>> queryPackageDetail(@FieldMap ArrayMap<String, Object> param);


    /**
     * 获取萌版贴纸
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_sticker_query/get_mengbans")
    Observable<HttpResult<List<Sticker>>> queryMengbans(@FieldMap ArrayMap<String, Object> param);

    /**
     * 获取我的贴纸包
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_sticker_query/get_my_packages")
    Observable<HttpResult<List<StickerPackageDetail>>> queryMyPackages(@FieldMap ArrayMap<String, Object> param);

    /**
     * 调整我的贴纸包顺序
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_sticker_action/exchange_package_index")
    Observable<HttpResult<Boolean>> exchangePackageIndex(@FieldMap ArrayMap<String, Object> param);
}
