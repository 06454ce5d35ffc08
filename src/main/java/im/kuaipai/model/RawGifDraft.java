package im.kuaipai.model;

import com.belvinor.flying.annotation.sqlite.Id;
import com.belvinor.flying.annotation.sqlite.Property;
import com.belvinor.flying.annotation.sqlite.Table;
import com.belvinor.flying.db.model.BasicDBModel;

import im.kuaipai.model.constant.TableInfoContants;

/**
 * An unedited shot kept for later: the JSON array of its frame cache keys, the JSON array of
 * which frames are selected, and the cache key of its thumbnail. The id defaults to the creation
 * time in milliseconds, as TimelineDraft's does.
 */
@Table(name = TableInfoContants.ICRawGifDraft.TABLE_NAME)
public class RawGifDraft implements BasicDBModel, TableInfoContants.ICRawGifDraft {

	@Id(column = C_ID)
	private String id = String.valueOf(System.currentTimeMillis());

	@Property(column = C_BITMAP_KEY)
	private String bitmapKey;

	@Property(column = C_FRAME_COUNT)
	private int frameCount;

	@Property(column = C_WIDTH)
	private int width;

	@Property(column = C_HEIGHT)
	private int height;

	@Property(column = C_THUMBNAIL_KEY)
	private long thumbnailKey;

	@Property(column = C_SLICE_KEY_INDEX)
	private String keyIndex;

	@Property(column = C_THUMBNAIL_PATH)
	private String thumbnailPath;

	public String getBitmapKey() {
		return bitmapKey;
	}

	public void setBitmapKey(String bitmapKey) {
		this.bitmapKey = bitmapKey;
	}

	public void setFrameCount(int frameCount) {
		this.frameCount = frameCount;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public long getThumbnailKey() {
		return thumbnailKey;
	}

	public void setThumbnailKey(long thumbnailKey) {
		this.thumbnailKey = thumbnailKey;
	}

	public String getKeyIndex() {
		return keyIndex;
	}

	public void setKeyIndex(String keyIndex) {
		this.keyIndex = keyIndex;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}
}
