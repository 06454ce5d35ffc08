/*
 * Describes one user's profile and relation to the current user as a database row: each annotated
 * field is stored in the column its constant names. The uid field is also the row id, because
 * getId and setId read and write it. The class is Serializable, so whole instances can also be
 * written to an object stream.
 */
package im.kuaipai.model;

import com.belvinor.flying.annotation.sqlite.Id;
import com.belvinor.flying.annotation.sqlite.Property;
import com.belvinor.flying.annotation.sqlite.Table;
import com.belvinor.flying.db.model.BasicDBModel;

import im.kuaipai.model.constant.TableInfoContants;

import java.io.Serializable;

/**
 * A followed user as stored in the user database (T_USER), kept in step by
 * FollowManager.syncFollowing. The avatar size fields map to the WIDTH, HEIGHT and FRAMES columns.
 */
@Table(name = TableInfoContants.ICUser.TABLE_NAME)
public class User implements BasicDBModel, TableInfoContants.ICUser, Serializable {

	/**
	 * Kept fixed so that instances serialized earlier still read back after compatible field
	 * changes; changing it makes those older streams fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The primary key. getId and setId below use this same field, so the row id and the uid can
	 * never differ.
	 */
	@Id(column = C_UID)
	private String uid;

	@Property(column = C_NICK)
	private String nick;

	@Property(column = C_GENDER)
	private int gender;

	@Property(column = C_FLAGBITS)
	private int flagBits;

	@Property(column = C_AVATAR)
	private String avatar;

	@Property(column = C_FRAMES)
	private int avatarFrames;

	@Property(column = C_WIDTH)
	private int avatarWidth;

	@Property(column = C_HEIGHT)
	private int avatarHeight;

	@Property(column = C_RELATION)
	private int relation;

	@Property(column = C_SIGNATURE)
	private String signature;

	@Property(column = C_AUTHINFO)
	private String authInfo;

	@Property(column = C_GIFAVATAR)
	private String gifAvatar;

	/**
	 * Leaves every field at its default (null strings, zero numbers) until the setters fill it.
	 */
	public User() {
	}

	/**
	 * Sets only uid and nick; gender, flag bits, avatar size, frames and relation stay 0, and
	 * avatar, signature, authInfo and gifAvatar stay null.
	 */
	public User(String uid, String nick) {
		this.uid = uid;
		this.nick = nick;
	}

	public String getUid() {
		return uid;
	}

	public String getNick() {
		return nick;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public int getFlagBits() {
		return flagBits;
	}

	public void setFlagBits(int flagBits) {
		this.flagBits = flagBits;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public int getAvatarFrames() {
		return avatarFrames;
	}

	public void setAvatarFrames(int avatarFrames) {
		this.avatarFrames = avatarFrames;
	}

	public void setAvatarWidth(int avatarWidth) {
		this.avatarWidth = avatarWidth;
	}

	public void setAvatarHeight(int avatarHeight) {
		this.avatarHeight = avatarHeight;
	}

	public void setRelation(int relation) {
		this.relation = relation;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public void setAuthInfo(String authInfo) {
		this.authInfo = authInfo;
	}

	public String getGifAvatar() {
		return gifAvatar;
	}

	public void setGifAvatar(String gifAvatar) {
		this.gifAvatar = gifAvatar;
	}

	/**
	 * The row id of BasicDBModel is the uid, so a User is looked up and replaced by uid.
	 */
	@Override
	public String getId() {
		return uid;
	}

	@Override
	public void setId(String id) {
		this.uid = id;
	}
}
