/*
 * Wraps the sticker-package, mengban and party-filter endpoints of StickerService as RxJava
 * Observables. stickerService stays null until setApi fills it from the inherited httpApi, so
 * every request method relies on setApi having run first. Each request puts its named parameters
 * into an ArrayMap and hands the map, with a constant string, to HttpBiuBody.putData to form the
 * body. The raw response is then mapped through HttpResultFunc to the typed result. Only the
 * party-filter request goes further: on the io scheduler it passes each returned filter through
 * FilterUtil and keeps the ones that parse.
 */
package im.kuaipai.net.manager;

import android.support.v4.util.ArrayMap;

import com.belvinor.live.top.dto.sticker.Filter;
import com.belvinor.live.top.dto.sticker.Sticker;
import com.belvinor.live.top.dto.sticker.StickerPackageDetail;

import im.kuaipai.net.HttpBiuBody;
import im.kuaipai.net.serviceapi.StickerService;
import im.kuaipai.util.FilterUtil;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 贴纸／特效
 */
public class StickerManager extends BaseManager {
    /**
     * Assigned only in setApi and dereferenced by every request below, so calling a request before
     * setApi fails with a NullPointerException.
     */
    private StickerService stickerService;

    @Override
    protected void setApi() {
        stickerService = httpApi.getServiceInstance(StickerService.class);
    }

    /**
     * 所有贴纸包的集合
     * @param maxTimestmap  开始偏移位置(如果是0用时间戳，如果是>0代表偏移量)
     * @param fetch         抓取多少条
     * @return List<StickerPackageDetail></>
     */
    public Observable<List<StickerPackageDetail>> allPackagesRequest(long maxTimestmap, int fetch) {
        // The map keys become the parameter names of the request body, so they must stay spelled
        // exactly as the server expects, including maxTimestmap as written here.
        ArrayMap<String, Object> arrayMap = new ArrayMap<>();
        arrayMap.put("maxTimestmap", maxTimestmap);
        arrayMap.put("fetch", fetch);
        // An error raised by the service call or inside HttpResultFunc's mapping reaches the
        // subscriber's onError instead of producing a list.
        return stickerService.queryAllPackages(
                HttpBiuBody.getInstance().putData(arrayMap, "m0cP0kYS9fMkwfUe5yqE"))
                .map(new HttpResultFunc<List<StickerPackageDetail>>());
    }


    /**
     * 获取蒙版的列表
     *
     * @param blendMode ai引擎是否混合模式
     * @return List<Sticker></>
     */
    public Observable<List<Sticker>> mengbansRequest(boolean blendMode) {
        ArrayMap<String, Object> arrayMap = new ArrayMap<>();
        // The boolean is autoboxed and sent as a single value; this method adds no other
        // parameters.
        arrayMap.put("blendMode", blendMode);
        return stickerService.queryMengbans(
                HttpBiuBody.getInstance().putData(arrayMap, "kwfM0kYS9FMkw3U45I2"))
                .map(new HttpResultFunc<List<Sticker>>());
    }

    /**
     * 贴纸包详情
     * @param packageId      贴纸包ID
     * @param maxTimestmap   开始偏移位置(如果是0用时间戳，如果是>0代表偏移量)
     * @return StickerPackageDetail
     */
    public Observable<StickerPackageDetail> packageDetailRequest(String packageId, long maxTimestmap) {
        ArrayMap<String, Object> arrayMap = new ArrayMap<>();
        // packageId is put unchecked, so a null id is still sent as a map value.
        arrayMap.put("packageId", packageId);
        arrayMap.put("maxTimestmap", maxTimestmap);
        return stickerService.queryPackageDetail(
                HttpBiuBody.getInstance().putData(arrayMap, "0kYM0kYS9FMkwfUa7Ib"))
                .map(new HttpResultFunc<StickerPackageDetail>());
    }

    /**
     * 我的贴纸包
     * @param maxSeq  上次获取的最后一个包的序号(<=0 从头开始)
     * @param fetch   抓取多少条
     * @return List<StickerPackageDetail></>
     */
    public Observable<List<StickerPackageDetail>> myPackagesRequest(long maxSeq, int fetch) {
        ArrayMap<String, Object> arrayMap = new ArrayMap<>();
        // maxSeq is the paging cursor for the user's own packages, separate from the maxTimestmap
        // cursor of allPackagesRequest.
        arrayMap.put("maxSeq", maxSeq);
        arrayMap.put("fetch", fetch);
        return stickerService.queryMyPackages(
                HttpBiuBody.getInstance().putData(arrayMap, "1NPM0kYS9fMkwfUa7I6"))
                .map(new HttpResultFunc<List<StickerPackageDetail>>());
    }

    /**
     * 调整我的贴纸包顺序
     * @param packageIds 贴纸包ID，按新的顺序
     */
    public Observable<Boolean> exchangePackageIndexAction(String[] packageIds) {
        ArrayMap<String, Object> arrayMap = new ArrayMap<>();
        // The whole array goes in as one value in the caller's order; null, empty or duplicate IDs
        // are not checked here.
        arrayMap.put("packageIds", packageIds);
        return stickerService.exchangePackageIndex(
                HttpBiuBody.getInstance().putData(arrayMap, "xP4kS0rtI7dxMw2QeV9b"))
                .map(new HttpResultFunc<Boolean>());
    }

    /**
     * 派对的滤镜列表（解析过属性值的滤镜）
     * @param partyId        派对ID
     * @return
     */
    public Observable<List<Filter>> partyfilterRequest(String partyId) {
        ArrayMap<String, Object> arrayMap = new ArrayMap<>();
        arrayMap.put("partyId", partyId);
        // Because observeOn sits before both maps, HttpResultFunc and the per-filter parsing run
        // on the io scheduler, and subscribers also receive the list there unless they switch
        // threads again.
        return stickerService.queryPartyFilters(
                HttpBiuBody.getInstance().putData(arrayMap, "m0cP0kYS9fMkwfUe5yui"))
                .observeOn(Schedulers.io())
                .map(new HttpResultFunc<List<Filter>>()).map(new Func1<List<com.belvinor.live.top.dto.sticker.Filter>, List<Filter>>() {
                    @Override
                    public List<Filter> call(List<com.belvinor.live.top.dto.sticker.Filter> rawFilters) {
                        // Stays null when the server list is null or empty, so subscribers then
                        // get null rather than an empty list.
                        List<Filter> filters = null;
                        com.belvinor.live.top.dto.sticker.Filter parsedFilter;
                        if (rawFilters != null && rawFilters.size() > 0) {
                            filters = new ArrayList<>();
                            for (int i = 0; i < rawFilters.size(); i++) {
                                parsedFilter = FilterUtil.getInstance().parseFilterPropertyValue(rawFilters.get(i));
                                // Filters that FilterUtil returns as null are dropped. For
                                // example, three raw filters with one failing give a two-element
                                // list, and if all of them fail the result is an empty list, not
                                // null.
                                if (parsedFilter != null)
                                    filters.add(parsedFilter);
                            }
                        }
                        return filters;
                    }
                });
    }
}
