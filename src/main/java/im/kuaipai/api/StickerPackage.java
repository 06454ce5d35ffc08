package im.kuaipai.api;

import com.belvinor.live.top.dto.sticker.StickerPackageDetail;

import java.util.List;

/**
 * Answers of the sticker package calls of StickerApi.
 */
public class StickerPackage {

    /**
     * One page of the user's own packages, in their order; never null, empty at the end.
     */
    public static class StickerPackageListResponse {
        public List<StickerPackageDetail> stickerPackages;
    }
}
