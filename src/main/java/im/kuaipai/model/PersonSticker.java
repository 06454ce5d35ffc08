/*
 * Holds one sticker record whose fields carry column names from ICPersonalSticker, under the table
 * name given in the @Table annotation. Implementing that interface lets the annotations name
 * columns such as C_STICKER_ID without qualification. Both constructors stamp insertedTime with
 * the current clock. getId exposes stickerId as the BasicDBModel identifier.
 */
package im.kuaipai.model;

import com.belvinor.flying.annotation.sqlite.Id;
import com.belvinor.flying.annotation.sqlite.Property;
import com.belvinor.flying.annotation.sqlite.Table;
import com.belvinor.flying.db.model.BasicDBModel;

import im.kuaipai.model.constant.TableInfoContants;

/**
 * The table name and every column name come from the implemented ICPersonalSticker interface, so
 * they must stay compile-time constant strings to be legal annotation values.
 */
@Table(name = TableInfoContants.ICPersonalSticker.TABLE_NAME)
public class PersonSticker implements BasicDBModel, TableInfoContants.ICPersonalSticker {
	

	@Id(column = C_STICKER_ID)
	private String stickerId;
	
	
	@Property(column = C_STICKER_WIDTH)
	private int stickerWidth;
	
	@Property(column = C_STICKER_HEIGHT)
	private int stickerHeight;
	
	@Property(column = C_STICKER_FRAME)
	private int stickerFrame;
	
	@Property(column = C_STICKER_URL)
	private String stickerUrl;
	
	@Property(column = C_STICKER_LOC)
	private int stickerLoc;
	
	@Property(column = C_STICKER_RATIO)
	private int stickerRatio;
	
	/**
	 * stcikerCTime and insertedTime are separate columns: stcikerCTime is only filled through its
	 * setter, while insertedTime is filled at construction.
	 */
	@Property(column = C_STICKER_CTIME)
	private long stcikerCTime;
	
	@Property(column = C_STICKER_TOPIC_ID)
	private String stickerTopicId;
	
	@Property(column = C_INSERTED_TIME)
	private long insertedTime;
	
	/**
	 * Stamps insertedTime with milliseconds from the system clock, so an object built when the
	 * clock reads 5000 starts with insertedTime 5000; setInsertedTime can replace it afterwards.
	 */
	public PersonSticker() {
		insertedTime = System.currentTimeMillis();
	}
	
	public PersonSticker(String stickerId) {
		this.stickerId = stickerId;
		insertedTime = System.currentTimeMillis();
	}
	
	public long getInsertedTime() {
		return insertedTime;
	}


	public void setInsertedTime(long insertedTime) {
		this.insertedTime = insertedTime;
	}


	public String getStickerId() {
		return stickerId;
	}

	public void setStickerId(String stickerId) {
		this.stickerId = stickerId;
	}

	public int getStickerWidth() {
		return stickerWidth;
	}

	public void setStickerWidth(int stickerWidth) {
		this.stickerWidth = stickerWidth;
	}

	public int getStickerHeight() {
		return stickerHeight;
	}

	public void setStickerHeight(int stickerHeight) {
		this.stickerHeight = stickerHeight;
	}

	public int getStickerFrame() {
		return stickerFrame;
	}

	public void setStickerFrame(int stickerFrame) {
		this.stickerFrame = stickerFrame;
	}

	public String getStickerUrl() {
		return stickerUrl;
	}

	public void setStickerUrl(String stickerUrl) {
		this.stickerUrl = stickerUrl;
	}

	public int getStickerLoc() {
		return stickerLoc;
	}

	public void setStickerLoc(int stickerLoc) {
		this.stickerLoc = stickerLoc;
	}

	public int getStickerRatio() {
		return stickerRatio;
	}

	public void setStickerRatio(int stickerRatio) {
		this.stickerRatio = stickerRatio;
	}

	public long getStcikerCTime() {
		return stcikerCTime;
	}

	public void setStcikerCTime(long stcikerCTime) {
		this.stcikerCTime = stcikerCTime;
	}

	public String getStickerTopicId() {
		return stickerTopicId;
	}

	public void setStickerTopicId(String stickerTopicId) {
		this.stickerTopicId = stickerTopicId;
	}

	/**
	 * Returns the same value as getStickerId, so changing stickerId through setStickerId also
	 * changes the identifier seen through BasicDBModel.
	 */
	@Override
	public String getId() {
		return stickerId;
	}

	@Override
	public void setId(String id) {
		
	}
}
