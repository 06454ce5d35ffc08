/*
 * One background music track that serves as both a database row and a Parcelable. Annotated fields
 * are columns named in IBiuMusic, and id is the key. online has no column annotation, so it lives
 * only in memory and in the parcel. writeToParcel and CREATOR must handle the fields in the same
 * order, and a new field has to go into both at the same place.
 */
package im.kuaipai.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.belvinor.flying.annotation.sqlite.Id;
import com.belvinor.flying.annotation.sqlite.Property;
import com.belvinor.flying.annotation.sqlite.Table;
import com.belvinor.flying.db.model.BasicDBModel;

import im.kuaipai.model.constant.TableInfoContants;

/**
 * A background music track. Downloaded tracks are rows of the user database keyed by the music
 * id; system tracks come from the server and are marked online, which is not stored. state marks
 * a downloaded track that has not been picked yet. It is handed between screens as a Parcelable.
 */
@Table(name = TableInfoContants.IBiuMusic.TABLE_NAME)
public class BiuMusic implements BasicDBModel, TableInfoContants.IBiuMusic, Parcelable {

	/**
	 * The row key. DownloadManager sets it equal to musicId.
	 */
	@Id(column = C_ID)
	private String id;

	@Property(column = C_CLASSIFY)
	private String classify;

	@Property(column = C_DESC)
	private String desc;

	@Property(column = C_MUSIC_ID)
	private String musicId;

	@Property(column = C_NAME)
	private String name;

	@Property(column = C_SONGID)
	private String songId;

	/**
	 * Sort value copied from the server's Music record.
	 */
	@Property(column = C_SORT)
	private int sort;

	@Property(column = C_SOURCE_TYPE)
	private int sourceType;

	/**
	 * A boolean column.
	 */
	@Property(column = C_STATE)
	private boolean state;

	@Property(column = C_TIME)
	private long time;

	private boolean online;

	/**
	 * CREATOR builds instances through this constructor and then fills the fields directly.
	 */
	public BiuMusic() {
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	public String getClassify() {
		return classify;
	}

	public void setClassify(String classify) {
		this.classify = classify;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getMusicId() {
		return musicId;
	}

	public void setMusicId(String musicId) {
		this.musicId = musicId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSongId() {
		return songId;
	}

	public void setSongId(String songId) {
		this.songId = songId;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public int getSourceType() {
		return sourceType;
	}

	public void setSourceType(int sourceType) {
		this.sourceType = sourceType;
	}

	public boolean isState() {
		return state;
	}

	public void setState(boolean state) {
		this.state = state;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	/**
	 * 0 because the parcel holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order here is the read order in createFromParcel. Swapping two writes of the same
	 * type would silently mix up the values.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(classify);
		dest.writeString(desc);
		dest.writeString(musicId);
		dest.writeString(name);
		dest.writeString(songId);
		dest.writeInt(sort);
		dest.writeInt(sourceType);
		// Booleans go in as 1 or 0 ints; CREATOR turns any non-zero value back into true.
		dest.writeInt(state ? 1 : 0);
		dest.writeLong(time);
		dest.writeInt(online ? 1 : 0);
	}

	/**
	 * Parcelable needs a public static field named CREATOR to rebuild the object on the receiving
	 * side.
	 */
	public static final Creator<BiuMusic> CREATOR = new Creator<BiuMusic>() {
		@Override
		public BiuMusic createFromParcel(Parcel in) {
			BiuMusic music = new BiuMusic();
			// Private fields are set directly because this code is inside the class; the reads
			// follow writeToParcel's order exactly.
			music.id = in.readString();
			music.classify = in.readString();
			music.desc = in.readString();
			music.musicId = in.readString();
			music.name = in.readString();
			music.songId = in.readString();
			music.sort = in.readInt();
			music.sourceType = in.readInt();
			music.state = in.readInt() != 0;
			music.time = in.readLong();
			music.online = in.readInt() != 0;
			return music;
		}

		@Override
		public BiuMusic[] newArray(int size) {
			return new BiuMusic[size];
		}
	};
}
