/*
 * Records a picture on its way to a party as a database row that can also be serialized. The
 * picture and its thumbnail are found by the long keys bitMapKey and thumbnailKey. The location is
 * stored as three columns and assembled into an Address on demand. The upload and publish flags
 * and mediaURL track how far the posting has got. Each draft is keyed by the string form of its
 * seed.
 */
package im.kuaipai.model;

import com.belvinor.flying.annotation.sqlite.Id;
import com.belvinor.flying.annotation.sqlite.Property;
import com.belvinor.flying.annotation.sqlite.Table;
import com.belvinor.flying.db.model.BasicDBModel;
import com.belvinor.live.top.dto.address.Address;

import im.kuaipai.model.constant.TableInfoContants;

import java.io.Serializable;

/**
 * A picture being published to a party. The picture itself is in the HiParty cache under
 * bitMapKey; mediaURL is set once it is uploaded. The id defaults to the creation time in
 * milliseconds, or is the seed given to the constructor.
 */
@Table(name = TableInfoContants.ICHPTimelineDraft.TABLE_NAME)
public class HPTimelineDraft implements BasicDBModel, TableInfoContants.ICHPTimelineDraft, Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized drafts readable after compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The string form of the seed: seed 12345 gives id "12345".
	 */
	@Id(column = C_ID)
	private String id;

	/**
	 * A long key into the picture cache, not the picture itself.
	 */
	@Property(column = C_BITMAP_KEY)
	private long bitMapKey;

	@Property(column = C_FRAME_COUNT)
	private int frameCount;

	@Property(column = C_FRAME_WIDTH)
	private int frameWidth;

	@Property(column = C_FRAME_HEIGHT)
	private int frameHeight;

	/**
	 * A separate cache key for the small preview picture.
	 */
	@Property(column = C_THUMBNAIL_KEY)
	private long thumbnailKey;

	/**
	 * lat and lng stay 0.0 until their setters run.
	 */
	@Property(column = C_LAT)
	private double lat;

	@Property(column = C_LNG)
	private double lng;

	@Property(column = C_CITY)
	private String city;

	@Property(column = C_MEDIA_URL)
	private String mediaURL;

	@Property(column = C_IS_UPLOAD_SUCCESS)
	private boolean isUploadSuccess;

	@Property(column = C_IS_PUBLISH_SUCCESS)
	private boolean isPublishSuccess;

	@Property(column = C_PARTY_ID)
	private String partyId;

	public HPTimelineDraft() {
		// Delegates with the current time in milliseconds as the seed.
		this(System.currentTimeMillis());
	}

	public HPTimelineDraft(long seed) {
		this.id = String.valueOf(seed);
	}

	public long getBitMapKey() {
		return bitMapKey;
	}

	public void setBitMapKey(long bitMapKey) {
		this.bitMapKey = bitMapKey;
	}

	public int getFrameCount() {
		return frameCount;
	}

	public void setFrameCount(int frameCount) {
		this.frameCount = frameCount;
	}

	public int getFrameWidth() {
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth) {
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight() {
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight) {
		this.frameHeight = frameHeight;
	}

	public long getThumbnailKey() {
		return thumbnailKey;
	}

	public void setThumbnailKey(long thumbnailKey) {
		this.thumbnailKey = thumbnailKey;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public void setCity(String city) {
		this.city = city;
	}

	/**
	 * Builds a new Address on each call, so changes to the returned object do not reach the draft.
	 */
	public Address getAddress() {
		Address address = new Address();
		address.setLat(lat);
		address.setLng(lng);
		address.setCity(city);
		return address;
	}

	public String getMediaURL() {
		return mediaURL;
	}

	public void setMediaURL(String mediaURL) {
		this.mediaURL = mediaURL;
	}

	/**
	 * The upload flag and the publish flag are separate columns, so an uploaded picture can still
	 * be unpublished.
	 */
	public void setIsUploadSuccess(boolean isUploadSuccess) {
		this.isUploadSuccess = isUploadSuccess;
	}

	public boolean getIsPublishSuccess() {
		return isPublishSuccess;
	}

	public void setIsPublishSuccess(boolean isPublishSuccess) {
		this.isPublishSuccess = isPublishSuccess;
	}

	/**
	 * Id of the party the picture is posted to.
	 */
	public String getPartyId() {
		return partyId;
	}

	public void setPartyId(String partyId) {
		this.partyId = partyId;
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
