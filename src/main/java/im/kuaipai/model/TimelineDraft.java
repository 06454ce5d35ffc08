/*
 * Holds a draft post: text content, a location, frame count and size, two long keys, mentioned
 * users stored as JSON text, two share flags and sticker topic ids, each annotated with a column
 * from ICTimelineDraft. Three more fields (the first-frame Bitmap, the publish-immediately flag
 * and progress) carry no @Property annotation, so no column is named for them. getAtUsers and
 * setAtUsers convert between a list and the JSON text in atUsersJson. getAddress packs lat, lng
 * and city into a new Address.
 */
package im.kuaipai.model;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.belvinor.flying.annotation.sqlite.Id;
import com.belvinor.flying.annotation.sqlite.Property;
import com.belvinor.flying.annotation.sqlite.Table;
import com.belvinor.flying.db.model.BasicDBModel;
import com.belvinor.live.top.dto.address.Address;

import im.kuaipai.model.constant.TableInfoContants;

import java.util.ArrayList;
import java.util.List;

@Table(name = TableInfoContants.ICTimelineDraft.TABLE_NAME)
public class TimelineDraft implements BasicDBModel, TableInfoContants.ICTimelineDraft{

	
	/**
	 * The id defaults to the construction time in milliseconds as a string: a clock reading of
	 * 1234 gives "1234". Two drafts built within the same millisecond get equal ids unless setId
	 * replaces one.
	 */
	@Id(column = C_ID)
	private String id = String.valueOf(System.currentTimeMillis());
	
	@Property(column = C_BITMAP_KEY)
	private long bitMapKey;

	@Property(column = C_CONTENT)
	private String content;
	
	@Property(column = C_LAT)
	private double lat;
	
	@Property(column = C_LNG)
	private double lng;
	
	@Property(column = C_CITY)
	private String city;
	
	@Property(column = C_FRAME_COUNT)
	private int frameCount;
	
	@Property(column = C_FRAME_WIDTH)
	private int frameWidth;
	
	@Property(column = C_FRAME_HEIGHT)
	private int frameHeight;
	
	@Property(column = C_THUMBNAIL_KEY)
	private long thumbnailKey;
	
	/**
	 * Kept as JSON array text so the whole list fits one column; read it through getAtUsers to get
	 * an array back.
	 */
	@Property(column = C_AT_USERS)
	private String atUsersJson;
	
	@Property(column = C_IS_WEIBO_SHARE)
	private boolean isWeiboShare;

	@Property(column = C_IS_WECHAT_SHARE)
	private boolean isWechatShare;
	
	@Property(column = C_STICKER_TOPIC_IDS)
	private String stickerTopicIds;
	
	private Bitmap firstFrame;
	
	private boolean isPublishImmediately;
	
	private int progress;
	
	

	public long getBitMapKey() {
		return bitMapKey;
	}

	public void setBitMapKey(long bitMapKey) {
		this.bitMapKey = bitMapKey;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}
	
	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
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

	/**
	 * 返回的值不会为null
	 */
	public String[] getAtUsers() {
		String[] users = null;
		// TextUtils.isEmpty covers both null and "", so a draft whose mentions were never set
		// returns a zero-length array without calling the parser.
		if(TextUtils.isEmpty(atUsersJson)) {
			users = new ArrayList<String>().toArray(new String[0]);
		}else{
			// Otherwise the text is parsed as a JSON array of strings: ["a","b"] becomes the array
			// {"a","b"}, and "[]" becomes a zero-length array.
			users = JSON.parseArray(atUsersJson, String.class).toArray(new String[0]);
		}
		return users;
	}

	public void setAtUsers(List<String> atUserList) {
		// A null list is ignored and keeps the previous atUsersJson. An empty list is stored as
		// "[]", which getAtUsers reads back as a zero-length array.
		if(atUserList != null) {
			this.atUsersJson = JSON.toJSONString(atUserList);
		}
		
	}
	
	public String getAtUsersJson() {
		return atUsersJson;
	}

	public void setAtUsersJson(String atUsersJson) {
		this.atUsersJson = atUsersJson;
	}

	public boolean isWeiboShare() {
		return isWeiboShare;
	}

	public void setIsWeiboShare(boolean isWeiboShare) {
		this.isWeiboShare = isWeiboShare;
	}

	public boolean isWechatShare() {
		return isWechatShare;
	}

	public void setIsWechatShare(boolean isWechatShare) {
		this.isWechatShare = isWechatShare;
	}

	public Bitmap getFirstFrame() {
		return firstFrame;
	}

	public void setFirstFrame(Bitmap firstFrame) {
		this.firstFrame = firstFrame;
	}

	public boolean isPublishImmediately() {
		return isPublishImmediately;
	}

	public void setIsPublishImmediately(boolean isPublishImmediately) {
		this.isPublishImmediately = isPublishImmediately;
	}

	public String getStickerTopicIds() {
		return stickerTopicIds;
	}

	public void setStickerTopicIds(String stickerTopicIds) {
		this.stickerTopicIds = stickerTopicIds;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}
	
	/**
	 * Builds a fresh Address on every call from the current lat, lng and city, so edits to the
	 * returned object do not reach the draft; use setLat, setLng or setCity to change them.
	 */
	public Address getAddress() {
		Address address = new Address();
		address.setLat(lat);
		address.setLng(lng);
		address.setCity(city);
		return address;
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
