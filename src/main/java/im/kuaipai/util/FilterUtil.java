/*
 * Applies photo effects to Android bitmaps through GPUImage filter chains and TuSdk filters, using
 * a lazily created singleton that keeps a shared grey-noise pixel buffer and a cached lookup
 * bitmap. Preset looks are chosen by list position in filter(), and slider edits are mapped to
 * GPUImage adjustments in enhanceBitmap. Server-described Filter objects take a longer path:
 * parseFilterPropertyValue turns their Gson maps into typed values in place, createFilterGroup
 * turns those values into one GPUImage group, and applyPartyFilter runs that group and then the
 * beauty step. Parsing must come first, because the group builder and the preloader only act on
 * values that are already typed.
 */
package im.kuaipai.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.FutureTarget;
import com.belvinor.flying.bitmap.tool.BitmapTool;
import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.sticker.ColorControls;
import com.belvinor.live.top.dto.sticker.ColorLevels;
import com.belvinor.live.top.dto.sticker.Composite;
import com.belvinor.live.top.dto.sticker.Filter;
import com.belvinor.live.top.dto.sticker.FilterProperty;
import com.belvinor.live.top.dto.sticker.Hightlight;
import com.belvinor.live.top.dto.sticker.Noise;
import com.belvinor.live.top.dto.sticker.Point;
import com.google.gson.internal.LinkedTreeMap;

import im.kuaipai.commons.activity.ActivityManager;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.utils.ContextUtil;
import im.kuaipai.commons.utils.PerformUtil;
import im.kuaipai.component.filter.Beauty;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageBoxBlurFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageColorBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageDifferenceBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageDivideBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageHardLightBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHueBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLevelsFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLinearBurnBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMultiplyBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageOverlayBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageScreenBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSourceOverBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageWhiteBalanceFilter;
import jp.co.cyberagent.android.gpuimage.Rotation;

import org.lasque.tusdk.core.TuSdk;
import org.lasque.tusdk.core.seles.sources.SelesOutInput;
import org.lasque.tusdk.core.seles.tusdk.FilterManager;
import org.lasque.tusdk.core.seles.tusdk.FilterOption;
import org.lasque.tusdk.core.seles.tusdk.FilterWrap;
import org.lasque.tusdk.core.seles.tusdk.filters.base.TuSDKGaussianBilateralFilter;
import org.lasque.tusdk.core.seles.tusdk.filters.base.TuSDKSelectiveFilter;
import org.lasque.tusdk.core.seles.tusdk.filters.blurs.TuSDKApertureFilter;
import org.lasque.tusdk.core.seles.tusdk.filters.skins.TuSDKSkinWhiteningFilter;

public class FilterUtil {

    /**
     * Singleton created on the first getInstance call. The noise buffer and highlight lookup
     * bitmap below live on it, so every caller shares them.
     */
    private static FilterUtil instance;
    /**
     * Grey noise pixels, filled once by prepareNoiseBitmap and reused by every getNoiseBitmap
     * call. Each call copies a window of it starting at a random offset.
     */
    private int[] mNoisePixel;
    /**
     * For a 720x960 target, width*height is 691200, exactly half of this length. Any start offset
     * below 691200, which is all getNoiseBitmap picks, keeps that read inside the array.
     */
    private final int NoisePixelLength = 1382400;//=720*480*4;
    private static final Logger logger = Logger.getInstance(FilterUtil.class.getName());

    /**
     * Default strength per preset, indexed the same way as filterNameList (19 entries each).
     * filter() scales an entry by 0.01 when the caller passes a negative progress, so Vintage at
     * index 4 becomes mixied 0.75. Normal and Noir hold -1.
     */
    public static final int[] DefaultFilterProgressArray = new int[]{-1, 40, 60, 90, 75, 85, 100, 85, 70, 90, -1, 65, 5, 80, 60, 70, 10, 75, 70};
    /**
     * Neutral slider values. enhanceBitmap adds an adjustment only when a slider differs from its
     * entry here. At these values brightness maps to 0, saturation to 1, exposure to 0, warm to
     * 5000 and sharpness to 0.
     */
    public static final ArrayMap<String, Integer> DEFAULT_PROGRESS = new ArrayMap<String, Integer>(){{
        put("brightness", 50);
        put("contrast", 25);
        put("saturation", 50);
        put("exposure", 50);
        put("warm", 50);
        put("sharp", 50);
        put("blur", 0);
    }};

    /**
     * Display names for the presets, matched to filterNameList by position.
     */
    private static final List<String> filterChineseNameList = Arrays.asList("正常", "颗粒感", "清澈", "怀旧", "复古", "美食", "写真", "胶片", "森系", "远景", "黑白", "做旧",
            "糖水色", "阿宝色", "日系", "清晨", "魔法色", "光晕", "晨光");

    private static List<String> gpuImageFilterList = Arrays.asList(
            "8bit",
            "classic",
            "cmyk",
            "daze",
            "flat",
            "half",
            "haze",
            "mono",
            "noir",
            "none",
            "xray");

    /**
     * Preset codes in display order. filter() looks up the caller's position here and passes the
     * name to TuSdk as the filter code. Position 0 returns the source untouched, and Daze is drawn
     * locally with noise instead of going through TuSdk.
     */
    private static List<String> filterNameList = Arrays.asList(
            "Normal",
            "Daze",
            "Clear",
            "Nostalgic",
            "Vintage",
            "Lightup",
            "SkinNoir",
            "Cheerful",
            "Relaxed",
            "Artistic",
            "Noir",
            "Harmony",
            "SkinSugar",
            "Abao",
            "Newborn",
            "Morning",
            "MagicRed",
            "Summersunshine",
            "Freshmorning");

    /**
     * Lookup table decoded from assets on the first getHighlight call and reused by later calls.
     */
    private Bitmap mHighlightBitmap;


    /**
     * Lazily creates the shared instance on first use.
     */
    public static FilterUtil getInstance() {
        if (instance == null) {
            instance = new FilterUtil();
        }
        return instance;
    }

    /**
     * Initialises the TuSdk library with the application context.
     */
    public static void init() {
        TuSdk.init(ContextUtil.getAppContext(), "YOUR_TUSDK_APP_KEY");
    }

    /**
     * Waits for TuSdk's filter manager and then notifies the delegate. A null delegate means the
     * callback does nothing.
     */
    public static void checkFilter(final FilterDelegate delegate) {
        TuSdk.checkFilterManager(new FilterManager.FilterManagerDelegate() {
            @Override
            public void onFilterManagerInited(FilterManager filterManager) {
                if (delegate != null) {
                    delegate.onFilterInited();
                }
            }
        });
    }

    public static List<String> getFilterNames() {
        return filterNameList;
    }

    public static List<String> getFilterChineseNames(){
        return filterChineseNameList;
    }

    /**
     * Builds an overlay-blend paint whose alpha is progress*255/200 in integer math, so progress
     * 40 gives alpha 51, 100 gives 127 and 200 gives 255.
     */
    private static Paint getNoisePaint(int progress) {
        Paint mNoisePaint = new Paint();
        mNoisePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
        mNoisePaint.setAlpha(progress * 255 / 200);
        return mNoisePaint;
    }

    /**
     * Turns a preset position and strength into a filtered bitmap. A position outside the 19
     * presets throws from the list lookup.
     */
    public Bitmap filter(Context context, Bitmap src, int filterPos, int progress) {
        Bitmap result = null;
        // Daze is tested before position 0. Its result is a mutable copy with a full-size noise
        // layer drawn over it through the overlay paint.
        if (filterNameList.get(filterPos).equalsIgnoreCase("Daze")) {
            result = src.copy(src.getConfig(), true);
            Canvas canvas = new Canvas(result);
            Bitmap noiseBitmap = getNoiseBitmap(src.getConfig(), src.getWidth(), src.getHeight(), 1, 1);
            // Here only a positive progress is honoured, and 0 or below falls back to the default
            // of 40. The TuSdk branch below accepts 0 as a real value.
            canvas.drawBitmap(noiseBitmap, 0, 0, (progress > 0 ? getNoisePaint(progress) : getNoisePaint(DefaultFilterProgressArray[filterPos])));
        } else if (filterPos == 0) {
            // The source itself is returned, not a copy, so callers must not recycle both.
            result = src;
        } else {
            FilterOption option = new FilterOption();
            option.code = filterNameList.get(filterPos);
            Hashtable<String, String> args = new Hashtable<String, String>();
            // MagicRed takes a hue argument instead of a mix amount. For example, progress 30
            // yields hue "0.3", and progress -1 uses the default 10, giving "0.1".
            if (filterNameList.indexOf("MagicRed") == filterPos) {
                args.put("hueSpace", "0.1");
                args.put("hue", String.valueOf((progress >= 0 ? (float) progress * 0.01f : (float) DefaultFilterProgressArray[filterPos] * 0.01f)));
            } else {
                //皮肤系的参数值是smoothing
                if (filterNameList.indexOf("SkinNoir") == filterPos) {
                    args.put("smoothing", "0.45");
                }
                if (filterNameList.indexOf("SkinSugar") == filterPos) {
                    args.put("smoothing", "0.05");
                }
                // Every non-MagicRed preset gets a mix amount in 0..1 from progress/100. Progress
                // 0 gives "0.0" rather than the default.
                args.put("mixied", String.valueOf(progress >= 0 ? (float) progress * 0.01f : (float) DefaultFilterProgressArray[filterPos] * 0.01f));
            }
            option.args = args;
            // FilterWrap builds the TuSdk filter named by option.code, passes it the string
            // arguments, and processes the source bitmap.
            FilterWrap filterWrap = FilterWrap.creat(option);
            result = filterWrap.process(src);
        }
        return result;
    }

    /**
     * Synchronized so concurrent callers fill the shared buffer once. It is regenerated only when
     * missing or of the wrong length.
     */
    public synchronized void prepareNoiseBitmap() {
        if (mNoisePixel == null || mNoisePixel.length != NoisePixelLength) {
            mNoisePixel = new int[NoisePixelLength];
            Random rng = new Random();
            for (int i = 0; i < mNoisePixel.length; i++) {
                // nextInt(255) yields 0..254, so each pixel is a grey of that level with alpha 77,
                // about 30% opacity.
                final int b = rng.nextInt(255);
                mNoisePixel[i] = Color.argb(77, b, b, b);
            }
        }
    }

    /**
     * Returns a new bitmap of the requested size and config, filled from the shared noise buffer.
     * The random start offset gives successive frames a different grain pattern. The timing lines
     * only log elapsed milliseconds.
     */
    public Bitmap getNoiseBitmap(Bitmap.Config config, int width, int height, int type, float density) {
        long start = System.currentTimeMillis();
        density = mapNoiseAlpha(density);
        prepareNoiseBitmap();
        // The offset is drawn from the first half of the buffer so that a window of up to half the
        // buffer still fits after it.
        int position = new Random().nextInt(NoisePixelLength / 2);
        long end = System.currentTimeMillis();
        logger.d("get noise bitmap: generate int array:" + (end - start));

        Bitmap result = Bitmap.createBitmap(width, height, config);
        start = System.currentTimeMillis();
        logger.d("get noise bitmap: create bitmap:" + (start - end));

        // With stride equal to width, this reads width*height consecutive ints from the offset,
        // row after row, so the result is a straight slice of the buffer.
        result.setPixels(mNoisePixel, position, width, 0, 0, width, height);
        end = System.currentTimeMillis();
        logger.d("get noise bitmap: set pixel:" + (end - start));

        return result;
    }

    /**
     * Clamps to 0..1 and scales by 0.75, so 0.5 becomes 0.375, 2 becomes 0.75 and -1 becomes 0.
     */
    private float mapNoiseAlpha(float progress) {
        float min = 0f;
        float max = 1f;
        float noise = progress;

        noise = Math.min(Math.max(min, noise), max);
        noise *= 0.75f;
        return noise;
    }

    /**
     * Applies the editing sliders to an ARGB_8888 copy. params must hold all seven keys of
     * DEFAULT_PROGRESS, because each value is unboxed. The float-versus-Integer comparisons are
     * numeric, so an unchanged slider adds no filter.
     */
    public Bitmap enhanceBitmap(Context context, Bitmap bitmap, ArrayMap<String, Integer> params, PointF centerPointF, float range) {
        if (bitmap == null) return null;
        Bitmap r = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        GPUImage gpuImage = new GPUImage(context);
        GPUImageFilterGroup filterGroup = new GPUImageFilterGroup();
        float brightness = params.get("brightness");
        if (brightness != DEFAULT_PROGRESS.get("brightness")) {
            // Maps 0..100 to -0.8..0.8. The default 50 gives 0 and 100 gives 0.8.
            GPUImageBrightnessFilter brightnessFilter = new GPUImageBrightnessFilter(-0.8f + 0.016f * brightness);
            filterGroup.addFilter(brightnessFilter);
        }
        float contrast = params.get("contrast");
        if (contrast != DEFAULT_PROGRESS.get("contrast")) {
            // Maps 0..100 to 0.3..2.3, so 25 would give 0.8 and 35 gives 1.0.
            GPUImageContrastFilter contrastFilter = new GPUImageContrastFilter(0.3f + 0.02f * contrast);
            filterGroup.addFilter(contrastFilter);
        }
        float saturation = params.get("saturation");
        if (saturation != DEFAULT_PROGRESS.get("saturation")) {
            // Maps 0..100 to 0..2, where 50 leaves saturation unchanged at 1.0.
            GPUImageSaturationFilter saturationFilter = new GPUImageSaturationFilter(0.02f * saturation);
            filterGroup.addFilter(saturationFilter);
        }
        float exposure = params.get("exposure");
        if (exposure != DEFAULT_PROGRESS.get("exposure")) {
            // Maps 0..100 to an exposure of -1..1, where 50 gives 0.
            GPUImageExposureFilter exposureFilter = new GPUImageExposureFilter(-1 + exposure * 0.02f);
            filterGroup.addFilter(exposureFilter);
        }
        float temperature = params.get("warm");
        if (temperature != DEFAULT_PROGRESS.get("warm")) {
            GPUImageWhiteBalanceFilter whiteFilter = new GPUImageWhiteBalanceFilter();
            // Maps 0..100 to 3500..6500, where the default 50 gives 5000 and 80 gives 5900.
            whiteFilter.setTemperature(3500 + temperature * 30f);
            filterGroup.addFilter(whiteFilter);
        }
        float sharp = params.get("sharp");
        if (sharp != DEFAULT_PROGRESS.get("sharp")) {
            // Maps 0..100 to -4..4, where 50 gives 0.
            GPUImageSharpenFilter sharpenFilter = new GPUImageSharpenFilter(-4f + sharp * 0.08f);
            filterGroup.addFilter(sharpenFilter);
        }
        float blur = params.get("blur");
        // The focus blur runs when blur is set or when the focus radius differs from 0.25. Moving
        // only the focus area still reprocesses the image.
        if (blur != DEFAULT_PROGRESS.get("blur") || range != 0.25f) {
            TuSDKApertureFilter mBiLateralFilter = new TuSDKApertureFilter();
            TuSDKSelectiveFilter mBiLateralEmptyFilter = new TuSDKSelectiveFilter();
            TuSDKGaussianBilateralFilter gaussianBilateralFilter = new TuSDKGaussianBilateralFilter();
            gaussianBilateralFilter.setBlurSize(8f);
            // Larger blur values give a smaller normalisation factor. Blur 0 gives 8, blur 25
            // gives 4 and blur 100 gives 0.
            gaussianBilateralFilter.setDistanceNormalizationFactor(-4f + 600f / (blur + 50f));
            mBiLateralEmptyFilter.setRadius(range);
            mBiLateralEmptyFilter.setSelective(0.1f);
            mBiLateralEmptyFilter.setCenter(centerPointF);
            mBiLateralFilter.addFilter(gaussianBilateralFilter);
            mBiLateralFilter.addFilter(mBiLateralEmptyFilter);
            // Feeds the gaussian result into the selective filter's second input (index 1). The
            // selective filter then mixes sharp and blurred pixels around the centre within the
            // given radius.
            gaussianBilateralFilter.addTarget(mBiLateralEmptyFilter, 1);
            mBiLateralFilter.setInitialFilters(gaussianBilateralFilter, mBiLateralEmptyFilter);
            mBiLateralFilter.setTerminalFilter(mBiLateralEmptyFilter);
            // The blur runs before the GPUImage group, so colour and sharpness changes are applied
            // to the already-blurred image.
            r = mBiLateralFilter.imageByFilteringImage(r);
        }
        // With no slider changed, r is returned as the copy or the blurred copy, without a GPU
        // pass.
        if (filterGroup.getFilters().size() != 0) {
            gpuImage.setFilter(filterGroup);
            r = gpuImage.getBitmapWithFilterApplied(r);
            gpuImage.deleteImage();
        }
        return r;
    }

    /**
     * Applies the color lookup table from the filter_haze.png asset to an ARGB_8888 copy. The copy
     * is recycled after processing, and the stream is closed only after the filter has run.
     */
    public Bitmap brightenBitmap(Context context, Bitmap bitmap) {
        if (bitmap == null) return null;
        Bitmap src = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        GPUImage gpuImage = new GPUImage(context);
        GPUImageFilter gpuImageFilter = new GPUImageLookupFilter();
        AssetManager assetManager = context.getAssets();
        InputStream ims = null;
        Bitmap mLookupBitmap = null;
        try {
            ims = assetManager.open("filter_haze.png");
            mLookupBitmap = BitmapFactory.decodeStream(ims);
        } catch (Exception e) {

        }
        ((GPUImageLookupFilter) gpuImageFilter).setBitmap(mLookupBitmap);
        gpuImage.setFilter(gpuImageFilter);
        Bitmap result = gpuImage.getBitmapWithFilterApplied(src);
        BitmapTool.recycle(src);
        gpuImageFilter.destroy();
        if (ims != null) {
            try {
                ims.close();
            } catch (IOException e) {

            }
        }
        gpuImage.deleteImage();
        return result;
    }

    /**
     * Runs TuSdk skin smoothing, whitening and skin tone presets on a copy of the source. Levels
     * 0..2 raise every parameter step by step, and any other level keeps the level 0 values.
     */
    public Bitmap beautyFilterBitmap(Bitmap src, int level) {
        Bitmap result = src.copy(src.getConfig(), false);
        float smoothing = 0.3f;
        float whitening = 0.4f;
        float skinColor = 5000f;
        switch (level) {
            case 0:
                smoothing = 0.3f;
                whitening = 0.4f;
                skinColor = 5000f;
                break;
            case 1:
                smoothing = 0.4f;
                whitening = 0.5f;
                skinColor = 5300f;
                break;
            case 2:
                smoothing = 0.5f;
                whitening = 0.6f;
                skinColor = 5600f;
                break;
            default:
                break;
        }
        final float finalSmoothing = smoothing;
        final float finalWhitening = whitening;
        final float finalSkinColor = skinColor;
        // The anonymous option supplies its own skin whitening filter instead of one named by
        // code, with the chosen values captured as finals.
        FilterOption opt = new FilterOption() {
            @Override
            public SelesOutInput getFilter() {
                TuSDKSkinWhiteningFilter whiteningFilter = new TuSDKSkinWhiteningFilter();
                whiteningFilter.setSmoothing(finalSmoothing);
                whiteningFilter.setWhitening(finalWhitening);
                whiteningFilter.setSkinColor(finalSkinColor);
                return whiteningFilter;
            }
        };

        // The option is marked as an internal, definable filter with a maximal id and one internal
        // texture before FilterWrap builds it.
        opt.id = 0x7fffffff;
        opt.canDefinition = true;
        opt.isInternal = true;
        ArrayList<String> internalTextures = new ArrayList<String>();
        internalTextures.add("f8a6ed3ec939d6941c94a272aff1791b");
        opt.internalTextures = internalTextures;

        FilterWrap filterWrap = FilterWrap.creat(opt);
        result = filterWrap.process(result);
        return result;
    }

    /**
     * Box-blurs the source through GPUImage. A negative blur size is clamped to 0.
     */
    public Bitmap blurBitmap(Context context, Bitmap src, float blurSize) {
        GPUImage gpuImage = new GPUImage(context);
        GPUImageBoxBlurFilter gpuImageFilter = new GPUImageBoxBlurFilter(blurSize >= 0 ? blurSize : 0);
        gpuImage.setFilter(gpuImageFilter);
        gpuImage.deleteImage();
        return gpuImage.getBitmapWithFilterApplied(src);
    }

    /**
     * Applies one server-described filter to a single frame. frameIdx selects the frame of an
     * animated composite. The result is null when the context or source is unusable.
     */
    public Bitmap applyPartyFilter(Context context, Bitmap src, Filter filter, int frameIdx) {
        if (context == null) return null;
        GPUImage gpuImage = new GPUImage(context);
        Bitmap result = null;
        if (gpuImage == null || src == null || src.isRecycled()) return null;
        // Returns src itself, not a copy, when there is nothing to apply. When the group comes
        // back empty only beauty is applied, and src itself is returned if there is none, so
        // callers must not treat the result as a separate bitmap.
        if (filter == null || filter.getPropertys() == null || filter.getPropertys().size() == 0) return src;

        // Timing marks for this run, labelled with the filter title.
        PerformUtil util = new PerformUtil("applyPartyFilter:" + filter.getTitle());
        util.record("get filter group");
        GPUImageFilterGroup gpuImageFilterGroup = createFilterGroup(context, filter.getPropertys(), src, src.getWidth(), src.getHeight(), frameIdx);
        // When no GPU filters result, only a beauty property can still change the image.
        if (gpuImageFilterGroup == null || gpuImageFilterGroup.getFilters() == null || gpuImageFilterGroup.getFilters().size() == 0) {
            Bitmap beautyOnly = applyBeautify(filter.getPropertys(), src);
            return beautyOnly != null ? beautyOnly : src;
        }

        // Positions count the flattened group, and a colour-control property adds three filters.
        // For example, properties [colour controls, composite] put the composite at index 3, which
        // is odd, so its blend texture gets the horizontal flip. A composite alone sits at index 0
        // and keeps the unflipped rotation set in createFilterGroup.
        for (int i = 0; i < gpuImageFilterGroup.getFilters().size(); i++) {
                if ((gpuImageFilterGroup.getFilters().get(i) instanceof GPUImageTwoInputFilter) && i % 2 == 1) {
                    ((GPUImageTwoInputFilter) gpuImageFilterGroup.getFilters().get(i)).setRotation(Rotation.NORMAL, true, false);
                }
        }
        util.record("filter");

        util.record("set group filter");
        gpuImage.setFilter(gpuImageFilterGroup);
        util.record("group start");
        result = gpuImage.getBitmapWithFilterApplied(src);
        util.record("group end");
        util.record("complete");
        // The group and the GPUImage image are released once the bitmap is read back, since a new
        // GPUImage is created per call.
        gpuImageFilterGroup.destroy();
        gpuImage.deleteImage();

        // Beauty always runs last, on the filtered output. The intermediate bitmap is recycled
        // only when beauty actually produced a replacement.
        Bitmap resultBeauty = applyBeautify(filter.getPropertys(), result);
        if (resultBeauty != null) {
            BitmapTool.recycle(result);
            result = resultBeauty;
        }
        return result;
    }

    /**
     * Translates typed filter properties, in list order, into one GPUImage group. The codes are 0
     * composite, 1 colour controls, 2 levels, 3 tone curve, 4 noise and 5 highlight. Beauty (7)
     * and any other code add nothing here. Returns null when no property produced a filter.
     */
    private GPUImageFilterGroup createFilterGroup(Context context, List<FilterProperty> propertys, Bitmap src, int width, int height, int frameIdx) {
        GPUImageFilterGroup gpuImageFilterGroup = null;
        if (propertys == null || propertys.size() == 0) return gpuImageFilterGroup;
        gpuImageFilterGroup = new GPUImageFilterGroup();
        for (FilterProperty fp : propertys) {
            long start = System.currentTimeMillis();
            switch (fp.getFilterType()) {
                case 0://composite
                    if (fp.getValue() instanceof Composite) {
                        GPUImageFilter f = getCompositeFilter((Composite) fp.getValue(), width, height, frameIdx);
                        if (f != null) {
                            gpuImageFilterGroup.addFilter(f);
                        }
                    }
                    break;
                case 1://color control
                    if (fp.getValue() instanceof ColorControls) {
                        GPUImageFilter f = getColorControlFilter((ColorControls) fp.getValue());
                        if (f != null) {
                            // Colour controls come back as their own group. Its three filters are
                            // added individually, which keeps the outer group flat and shifts the
                            // positions used by applyPartyFilter.
                            for (GPUImageFilter inF : ((GPUImageFilterGroup) f).getFilters()) {
                                gpuImageFilterGroup.addFilter(inF);
                            }
                        }
                    }
                    break;
                case 2://color level
                    if (fp.getValue() instanceof ColorLevels) {
                        GPUImageFilter f = getColorLevelFilter((ColorLevels) fp.getValue());
                        if (f != null) {
                            gpuImageFilterGroup.addFilter(f);
                        }
                    }
                    break;
                case 3://tone curve
                    // Unlike the other cases there is no type check. The value must already be the
                    // List of Point that parseFilterPropertyValue produces.
                    GPUImageFilter gpuImageFilter = getToneCurveFilter((List<Point>) fp.getValue());
                    if (gpuImageFilter != null) {
                        gpuImageFilterGroup.addFilter(gpuImageFilter);
                    }
                    break;
                case 4://noise
                    if (fp.getValue() instanceof Noise) {
                        Noise noise = (Noise) fp.getValue();
                        // The noise layer matches the source size and is blended using the
                        // property's blend mode. An unknown mode drops the noise layer.
                        Bitmap bitmap = getNoiseBitmap(src.getConfig(), src.getWidth(), src.getHeight(), noise.getSize(), noise.getAlpha());
                        GPUImageTwoInputFilter f = getFilterByBlendMode(noise.getBlendMode());
                        if (f != null) {
                            f.setRotation(Rotation.NORMAL, false, false);
                            f.setBitmap(bitmap);
                            gpuImageFilterGroup.addFilter(f);
                        }
                    }
                    break;
                case 5://highlight
                    if (fp.getValue() instanceof Hightlight) {
                        GPUImageFilter f = getHighlight((Hightlight) fp.getValue(), context);
                        if (f != null) {
                            gpuImageFilterGroup.addFilter(f);
                        }
                    }
                    break;
                default:
                    break;
            }
            long end = System.currentTimeMillis();
            logger.d("creata filter property of type: " + fp.getFilterType() + " " + (end - start));
        }
        if (gpuImageFilterGroup.getFilters() == null || gpuImageFilterGroup.getFilters().size() == 0) {
            gpuImageFilterGroup = null;
        }
        return gpuImageFilterGroup;
    }

    /**
     * Looks for the first property with code 7 holding a Beauty value and runs TuSdk skin
     * whitening with its settings. Returns null when there is none, which callers read as "no
     * beauty step".
     */
    private Bitmap applyBeautify(List<FilterProperty> propertys, Bitmap src) {
        Bitmap result = null;
        if (propertys != null && propertys.size() > 0) {
            for (final FilterProperty p : propertys) {
                if (p != null && p.getFilterType() == 7 && p.getValue() instanceof Beauty) {

                    FilterOption opt = new FilterOption() {
                        @Override
                        public SelesOutInput getFilter() {
                            TuSDKSkinWhiteningFilter whiteningFilter = new TuSDKSkinWhiteningFilter();
                            whiteningFilter.setSmoothing(((Beauty) p.getValue()).getSmoothing());
                            whiteningFilter.setWhitening(((Beauty) p.getValue()).getWhitening());
                            // Skin colour 0..1 maps to 5000..5600, so 0.5 gives 5300. These match
                            // the values of beautyFilterBitmap's levels 0 to 2.
                            whiteningFilter.setSkinColor(5000f + 600 * ((Beauty) p.getValue()).getSkinColor());
                            return whiteningFilter;
                        }
                    };

                    opt.id = 0x7fffffff;
                    opt.canDefinition = true;
                    opt.isInternal = true;
                    ArrayList<String> internalTextures = new ArrayList<String>();
                    internalTextures.add("f8a6ed3ec939d6941c94a272aff1791b");
                    opt.internalTextures = internalTextures;

                    FilterWrap filterWrap = FilterWrap.creat(opt);
                    result = filterWrap.process(src);
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Clamps both coordinates into 0..255 in place, so (300, -4) becomes (255, 0). A null point is
     * ignored.
     */
    private void checkPoint(Point point) {
        if (point != null) {
            int x = Math.min(Math.max(0, point.getX()), 255);
            int y = Math.min(Math.max(0, point.getY()), 255);
            point.setX(x);
            point.setY(y);
        }
    }

    /**
     * Accepts only the exact form "[x y]" with unsigned digits and one space. "[10 20]" gives (10,
     * 20), while "[10,20]" or "[-5 3]" give null. Digit runs too long for an int throw
     * NumberFormatException.
     */
    private Point parsePoint(String value) {
        String regex = "\\[(\\d+) (\\d+)\\]";
        Pattern mPattern = Pattern.compile(regex);
        Matcher mMatcher = mPattern.matcher(value);
        Point point = null;

        if (mMatcher.matches()) {
            int x = Integer.valueOf(mMatcher.group(1));
            int y = Integer.valueOf(mMatcher.group(2));
            point = new Point();
            point.setX(x);
            point.setY(y);
        }
        return point;
    }

    /**
     * Maps a blend mode name, compared in lower case, to a two-input GPUImage blend filter.
     * Unknown names return null, and a null name throws.
     */
    private GPUImageTwoInputFilter getFilterByBlendMode(String blendMode) {
        GPUImageTwoInputFilter filter = null;
        switch (blendMode.toLowerCase()) {
            case "overcompositing":
                filter = new GPUImageSourceOverBlendFilter();
                break;
            case "overlay":
                filter = new GPUImageOverlayBlendFilter();
                break;
            case "multiply":
                filter = new GPUImageMultiplyBlendFilter();
                break;
            case "lineardodge":
                filter = new GPUImageScreenBlendFilter();
                break;
            case "difference":
                filter = new GPUImageDifferenceBlendFilter();
                break;
            case "hue":
                filter = new GPUImageHueBlendFilter();
                break;
            case "hardlight":
                filter = new GPUImageHardLightBlendFilter();
                break;
            case "linearburn":
                filter = new GPUImageLinearBurnBlendFilter();
                break;
            case "divide":
                filter = new GPUImageDivideBlendFilter();
                break;
            case "color":
                filter = new GPUImageColorBlendFilter();
                break;
            default:
                break;
        }
        return filter;
    }

    /**
     * Builds a blend filter whose second texture is one frame of a vertical strip image. Returns
     * null when the composite has no frames, no URL, or the image fails to load.
     */
    private GPUImageFilter getCompositeFilter(Composite composite, int width, int height, int frameIdx) {
        if (composite == null || composite.getFrames() <= 0 || TextUtils.isEmpty(composite.getImageURL())) {
            return null;
        }
        Bitmap blendBitmap = null;
        FutureTarget<Bitmap> blendTarget = null;
        try {
            // Requests the whole strip at 720 by 960 per frame and blocks until it arrives. Any
            // loading error is swallowed and ends in the null check below.
            blendTarget = Glide.with(ActivityManager.getInstance().currentActivity()).load(composite.getImageURL()).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().into(720, 960 * composite.getFrames());
            blendBitmap = blendTarget.get();
        } catch (Exception e) {
        }

        if (blendBitmap == null || blendBitmap.isRecycled()) return null;

        // the image holds all frames stacked vertically, 720x960 each
        Bitmap tempBitmap = Bitmap.createBitmap(blendBitmap, 0, 960 * (frameIdx % composite.getFrames()), 720, 960);
        // With a single frame the crop covers the whole strip, and createBitmap can hand back the
        // source itself. So the strip is released to the image loader only when there are several
        // frames.
        if (composite.getFrames() > 1) {
            Glide.clear(blendTarget);
        }

        blendBitmap = tempBitmap;
        // A frame is rescaled only when the target is not 720x960, and the unscaled crop is
        // recycled once the scaled copy exists.
        if (720 != width || 960 != height) {
            tempBitmap = Bitmap.createScaledBitmap(tempBitmap, width, height, true);
            BitmapTool.recycle(blendBitmap);
            blendBitmap = tempBitmap;
        }
        GPUImageTwoInputFilter filter = getFilterByBlendMode(composite.getBlendMode());
        if (filter != null){
            filter.setRotation(Rotation.NORMAL, false, false);
            filter.setBitmap(blendBitmap);
        }
        return filter;
    }

    /**
     * Converts colour-control values into saturation, contrast and brightness filters, applied in
     * that order. Saturation -100..100 maps to 0..2 (0 gives 1.0). Contrast is offset by 50,
     * clamped to 0..150 and divided by 50, so 0 gives 1.0 and 100 gives 3.0. Brightness is clamped
     * to ±150 and divided by 255, so 150 gives about 0.59.
     */
    private GPUImageFilter getColorControlFilter(ColorControls colorControls) {
        if (colorControls == null) {
            return null;
        }
        float saturation = checkValue(colorControls.getSaturation(), -100, 100);
        saturation = (saturation + 100f) / 100f;
        float contrast = checkValue(colorControls.getContrast() + 50f, 0, 150);
        contrast = contrast / 50f;
        float brightness = checkValue(colorControls.getBrightness(), -150, 150);
        brightness = brightness / 255;
        GPUImageSaturationFilter gpuImageSaturationFilter = new GPUImageSaturationFilter(saturation);
        GPUImageContrastFilter gpuImageContrastFilter = new GPUImageContrastFilter(contrast);
        GPUImageBrightnessFilter gpuImageBrightnessFilter = new GPUImageBrightnessFilter(brightness);

        GPUImageFilterGroup gpuImageFilterGroup = new GPUImageFilterGroup();
        gpuImageFilterGroup.addFilter(gpuImageSaturationFilter);
        gpuImageFilterGroup.addFilter(gpuImageContrastFilter);
        gpuImageFilterGroup.addFilter(gpuImageBrightnessFilter);
        return gpuImageFilterGroup;
    }

    /**
     * Clamps value into min..max.
     */
    private float checkValue(float value, float min, float max) {
        return Math.min(Math.max(min, value), max);
    }

    /**
     * Input and output levels on a 0..255 scale become 0..1, so minInput 16 becomes about 0.063.
     * Gamma is passed as is, and the same levels apply to all three colour channels.
     */
    private GPUImageFilter getColorLevelFilter(ColorLevels colorLevels) {
        if (colorLevels == null) return null;
        GPUImageLevelsFilter filter = new GPUImageLevelsFilter();
        filter.setMin((float) colorLevels.getMinInput() / 255f, colorLevels.getGamma(), (float) colorLevels.getMaxInput() / 255f, (float) colorLevels.getMinOutput() / 255f, (float) colorLevels.getMaxOutput() / 255f);
        return filter;
    }

    /**
     * Scales 0..255 control points to 0..1 for the combined RGB curve, so (128, 64) becomes about
     * (0.502, 0.251). An empty or null list adds no curve.
     */
    private GPUImageFilter getToneCurveFilter(List<Point> points) {
        if (points == null || points.size() == 0) return null;

        GPUImageToneCurveFilter filter = new GPUImageToneCurveFilter();
        PointF[] pointfs = new PointF[points.size()];
        for (int i = 0; i < points.size(); i++) {
            pointfs[i] = new PointF((float) points.get(i).getX() / (float) 255,(float) points.get(i).getY() / (float) 255);
        }
        filter.setRgbCompositeControlPoints(pointfs);
        return filter;
    }

    private GPUImageFilter getHighlight(Hightlight hightlight, Context context) {
        if (hightlight == null) return null;

        GPUImageLookupFilter filter = new GPUImageLookupFilter();
        AssetManager assetManager = context.getAssets();

        // Loaded once and cached on the instance, so each highlight filter created later shares
        // the same lookup bitmap.
        if (mHighlightBitmap == null) {
            InputStream ims = null;
            try {
                ims = assetManager.open("filter_haze.png");
                mHighlightBitmap = BitmapFactory.decodeStream(ims);
            } catch (Exception e) {

            }
            if (ims != null) {
                try {
                    ims.close();
                } catch (IOException e) {

                }
            }
        }

        filter.setBitmap(mHighlightBitmap);
        // Intensity is clamped to 0..1 before being set.
        float intensity = Math.max(0.0f, Math.min(hightlight.getIntensity(), 1.0f));
        filter.setIntensity(intensity);
        return filter;
    }

    /**
     * Gson leaves untyped property values as LinkedTreeMaps with Double numbers. This replaces
     * each one, in place, with the typed object that createFilterGroup expects and returns the
     * same Filter. Values that are already typed fail the instanceof checks and are left alone, so
     * a second call changes nothing. A missing key throws when its null is unboxed.
     */
    public Filter parseFilterPropertyValue(Filter filter) {
        if (filter.getPropertys() != null) {
            for (int i = 0; i < filter.getPropertys().size(); i++) {
                switch (filter.getPropertys().get(i).getFilterType()) {
                    case 0:
                        //composite
                        if (filter.getPropertys().get(i).getValue() instanceof LinkedTreeMap) {
                            LinkedTreeMap<String, Object> map = (LinkedTreeMap<String, Object>) filter.getPropertys().get(i).getValue();
                            Composite composite = new Composite();
                            composite.setBlendMode((String) map.get("blendMode"));
                            composite.setFrames(((Double) map.get("frames")).intValue());
                            composite.setWidth(((Double) map.get("width")).intValue());
                            composite.setHeight(((Double) map.get("height")).intValue());
                            composite.setImageURL((String) map.get("imageURL"));
                            filter.getPropertys().get(i).setValue(composite);
                        }
                        break;
                    case 1:
                        //colorControl
                        if (filter.getPropertys().get(i).getValue() instanceof LinkedTreeMap) {
                            LinkedTreeMap<String, Object> map = (LinkedTreeMap<String, Object>) filter.getPropertys().get(i).getValue();
                            ColorControls colorControls = new ColorControls();
                            colorControls.setSaturation(((Double) map.get("saturation")).floatValue());
                            colorControls.setContrast(((Double) map.get("contrast")).floatValue());
                            colorControls.setBrightness(((Double) map.get("brightness")).floatValue());
                            filter.getPropertys().get(i).setValue(colorControls);
                        }
                        break;
                    case 2:
                        //colorLevel
                        if (filter.getPropertys().get(i).getValue() instanceof LinkedTreeMap) {
                            LinkedTreeMap<String, Object> map = (LinkedTreeMap<String, Object>) filter.getPropertys().get(i).getValue();
                            ColorLevels colorLevels = new ColorLevels();
                            colorLevels.setGamma(((Double) map.get("gamma")).floatValue());
                            colorLevels.setMaxInput(((Double) map.get("maxInput")).intValue());
                            colorLevels.setMinInput(((Double) map.get("minInput")).intValue());
                            colorLevels.setMaxOutput(((Double) map.get("maxOutput")).intValue());
                            colorLevels.setMinOutput(((Double) map.get("minOutput")).intValue());
                            filter.getPropertys().get(i).setValue(colorLevels);
                        }
                        break;
                    case 3:
                        //toneCure
                        if (filter.getPropertys().get(i).getValue() instanceof List) {
                            // Tone curve entries arrive as "[x y]" strings. Each is parsed and
                            // clamped to 0..255, and strings that do not match are dropped rather
                            // than failing the whole curve.
                            List<String> list = (List<String>) filter.getPropertys().get(i).getValue();
                            List<Point> points = new ArrayList<>();
                            for (int j = 0; j < list.size(); j++) {
                                String s = list.get(j);
                                Point point = parsePoint(s);
                                checkPoint(point);
                                if (point != null) {
                                    points.add(point);
                                }
                            }
                            filter.getPropertys().get(i).setValue(points);
                        }
                        break;
                    case 4:
                        //noise
                        if (filter.getPropertys().get(i).getValue() instanceof LinkedTreeMap) {
                            LinkedTreeMap<String, Object> map = (LinkedTreeMap<String, Object>) filter.getPropertys().get(i).getValue();
                            Noise noise = new Noise();
                            noise.setAlpha(((Double) map.get("alpha")).floatValue());
                            noise.setBlendMode((String) map.get("blendMode"));
                            noise.setSize(((Double) map.get("size")).intValue());
                            filter.getPropertys().get(i).setValue(noise);
                        }
                        break;
                    case 5:
                        //highlight
                        if (filter.getPropertys().get(i).getValue() instanceof LinkedTreeMap) {
                            LinkedTreeMap<String, Object> map = (LinkedTreeMap<String, Object>) filter.getPropertys().get(i).getValue();
                            Hightlight hightlight = new Hightlight();
                            hightlight.setIntensity(((Double) map.get("intensity")).floatValue());
                            filter.getPropertys().get(i).setValue(hightlight);
                        }
                        break;
                    case 7:
                        //beauty
                        if (filter.getPropertys().get(i).getValue() instanceof LinkedTreeMap) {
                            LinkedTreeMap<String, Object> map = (LinkedTreeMap<String, Object>) filter.getPropertys().get(i).getValue();
                            Beauty f = new Beauty();
                            f.setWhitening(((Double) map.get("whitening")).floatValue());
                            f.setSkinColor(((Double) map.get("skinColor")).floatValue());
                            f.setSmoothing(((Double) map.get("smoothing")).floatValue());
                            filter.getPropertys().get(i).setValue(f);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return filter;
    }


    /**
     * Starts background image loads for every composite, at the same URL and size that
     * getCompositeFilter requests, with every disk cache layer enabled. Only values already
     * converted to Composite are loaded, so parseFilterPropertyValue should run first.
     */
    public void preLoadFilterBitmap(List<Filter> list) {
        for (Filter f : list) {
            for (FilterProperty fp : f.getPropertys()) {
                if (fp.getFilterType() == 0) {
                    if (fp.getValue() instanceof Composite) {
                        Composite c = (Composite) fp.getValue();
                        Glide.with(ActivityManager.getInstance().currentActivity()).load(c.getImageURL()).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).into(720, 960 * c.getFrames());
                    }
                }
            }
        }
    }

    /**
     * Filters each bitmap with its list index as the frame number, so animated composites advance
     * one frame per image. Null results are dropped, so the output can be shorter than the input.
     * Entries may be the input bitmaps themselves when nothing applied.
     */
    public List<Bitmap> filterBitmapList(BaseActivity baseActivity, Filter filter, List<Bitmap> bitmaps) {
        if (baseActivity == null || filter == null) return null;
        List<Bitmap> filtered = new ArrayList<>();
        for (int idx = 0; bitmaps != null && idx < bitmaps.size(); idx++) {
            Bitmap result = getInstance().applyPartyFilter(baseActivity, bitmaps.get(idx), filter, idx);

            if (result != null) {
                filtered.add(result);
            } else {
                logger.d("filter result is null:" + filter.getTitle());
            }
        }
        return filtered;
    }

    /**
     * Writes noise samples at 720x960 with several type and density pairs to external storage,
     * taking only the config from the given bitmap. Any failure is swallowed.
     */
    public void saveNoiseBitmap(Bitmap bitmap) {
        try {
            BitmapUtils.saveBitmap(getInstance().getNoiseBitmap(bitmap.getConfig(), 720, 960, 1, 0.3f),"/sdcard/biu/noise_1_0.3.jpg",true);
            BitmapUtils.saveBitmap(getInstance().getNoiseBitmap(bitmap.getConfig(), 720, 960, 1, 0.5f),"/sdcard/biu/noise_1_0.5.jpg",true);
            BitmapUtils.saveBitmap(getInstance().getNoiseBitmap(bitmap.getConfig(), 720, 960, 1, 0.9f),"/sdcard/biu/noise_1_0.9.jpg",true);
            BitmapUtils.saveBitmap(getInstance().getNoiseBitmap(bitmap.getConfig(), 720, 960, 2, 0.3f),"/sdcard/biu/noise_2_0.3.jpg",true);
            BitmapUtils.saveBitmap(getInstance().getNoiseBitmap(bitmap.getConfig(), 720, 960, 2, 0.5f),"/sdcard/biu/noise_2_0.5.jpg",true);
            BitmapUtils.saveBitmap(getInstance().getNoiseBitmap(bitmap.getConfig(), 720, 960, 2, 0.9f),"/sdcard/biu/noise_2_0.9.jpg",true);
            BitmapUtils.saveBitmap(getInstance().getNoiseBitmap(bitmap.getConfig(), 720, 960, 4, 0.9f),"/sdcard/biu/noise_4_0.3.jpg",true);
            BitmapUtils.saveBitmap(getInstance().getNoiseBitmap(bitmap.getConfig(), 720, 960, 4, 0.9f),"/sdcard/biu/noise_4_0.5.jpg",true);
            BitmapUtils.saveBitmap(getInstance().getNoiseBitmap(bitmap.getConfig(), 720, 960, 4, 0.9f),"/sdcard/biu/noise_4_0.9.jpg",true);
        } catch (Exception e) {

        }
    }

    /**
     * Callback for checkFilter, fired once TuSdk reports its filter manager ready.
     */
    public interface FilterDelegate {
        void onFilterInited();
    }
}
