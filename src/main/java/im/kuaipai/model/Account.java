/*
 * Holds the logged-in account as one database row. Annotations map each field to a column named in
 * ICAccount. userid is the @Id, and getId and setId read and write that same field for
 * BasicDBModel, so the row is keyed by user id. The no-argument constructor leaves every field
 * null or 0; the two-argument one sets only the id and the session.
 */
package im.kuaipai.model;

import com.belvinor.flying.annotation.sqlite.Id;
import com.belvinor.flying.annotation.sqlite.Property;
import com.belvinor.flying.annotation.sqlite.Table;
import com.belvinor.flying.db.model.BasicDBModel;

import im.kuaipai.model.constant.TableInfoContants;

/**
 * The logged-in account, one row of the system database's account table, keyed by the user id.
 */
@Table(name = TableInfoContants.ICAccount.TABLE_NAME)
public class Account implements BasicDBModel, TableInfoContants.ICAccount {

	/**
	 * The row key; setId writes this same field.
	 */
	@Id(column = C_USERID)
	private String userid;

	/**
	 * Session value stored alongside the account and replaceable through setSession.
	 */
	@Property(column = C_SESSION)
	private String session;

	@Property(column = C_NAME)
	private String name;

	@Property(column = C_GENDER)
	private int gender;

	@Property(column = C_AVATAR)
	private String avatar;

	/**
	 * Kept apart from avatar; each has its own column and accessors.
	 */
	@Property(column = C_GIFAVATAR)
	private String gifAvatar;

	@Property(column = C_FLAGBITS)
	private int flagBits;

	@Property(column = C_WIDTH)
	private int width;

	@Property(column = C_HEIGHT)
	private int height;

	@Property(column = C_FRAMES)
	private int frames;

	@Property(column = C_PHONE)
	private String phone;

	@Property(column = C_BIU_ID)
	private String biuId;

	public Account() {
	}

	/**
	 * Only the id and session are set here; everything else stays null or 0 until its setter runs.
	 */
	public Account(String userid, String session) {
		this.userid = userid;
		this.session = session;
	}

	public String getUserid() {
		return userid;
	}

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getGifAvatar() {
		return gifAvatar;
	}

	public void setGifAvatar(String gifAvatar) {
		this.gifAvatar = gifAvatar;
	}

	public int getFlagBits() {
		return flagBits;
	}

	public void setFlagBits(int flagBits) {
		this.flagBits = flagBits;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getFrames() {
		return frames;
	}

	public void setFrames(int frames) {
		this.frames = frames;
	}

	/**
	 * Returns userid, so the database layer's id and the user id are one value.
	 */
	@Override
	public String getId() {
		return userid;
	}

	@Override
	public void setId(String id) {
		this.userid = id;
	}
}
