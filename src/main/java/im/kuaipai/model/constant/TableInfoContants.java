/*
 * Declares table and column names as string constants, grouped into one nested interface per
 * table, with each value spelled the same as its constant name. Model classes implement an
 * interface so that its constants can be used unqualified in @Table, @Id and @Property
 * annotations, as PersonSticker does with ICPersonalSticker and TimelineDraft does with
 * ICTimelineDraft. Every interface extends Android's BaseColumns, so each also carries the _ID and
 * _COUNT constants.
 */
package im.kuaipai.model.constant;

import android.provider.BaseColumns;

/**
 * The outer class only scopes the interfaces. Nested interfaces are implicitly static, so they are
 * referenced as TableInfoContants.ICTimelineDraft without any instance.
 */
public class TableInfoContants {

	/**
	 * Fields in an interface are implicitly public static final, so the explicit modifiers here
	 * and below change nothing. The values remain compile-time constants, which annotation
	 * attributes require.
	 */
	public static interface ICRawGifDraft extends BaseColumns{
		
		public static final String TABLE_NAME = "T_RAW_GIF_DRAFT";

		/**
		 * Names such as C_ID, C_BITMAP_KEY and C_FRAME_COUNT recur in several interfaces with
		 * equal values. A class implementing two of these interfaces could not use such a name
		 * unqualified, because Java rejects the ambiguous reference.
		 */
		public static final String C_ID = "C_ID";
		
		public static final String C_BITMAP_KEY = "C_BITMAP_KEY";
		
		public static final String C_FRAME_COUNT = "C_FRAME_COUNT";
		
		public static final String C_WIDTH = "C_WIDTH";
		
		public static final String C_HEIGHT = "C_HEIGHT";
		
		public static final String C_THUMBNAIL_KEY = "C_THUMBNAIL_KEY";
		
		public static final String C_SLICE_KEY_INDEX = "C_SLICE_KEY_INDEX";
		
		public static final String C_THUMBNAIL_PATH = "C_THUMBNAIL_PATH";
	}
	
	/**
	 * Shares the location and frame column names with ICTimelineDraft. It differs in table name
	 * and in its remaining columns (media url, upload and publish success, party id), so a column
	 * from one interface cannot be assumed to exist in the other.
	 */
	public static interface ICHPTimelineDraft extends BaseColumns{
		
		public static final String TABLE_NAME = "T_HPTIMELINE_DRAFT";

		public static final String C_ID = "C_ID";
		
		public static final String C_BITMAP_KEY = "C_BITMAP_KEY";
		
		public static final String C_FRAME_COUNT = "C_FRAME_COUNT";
		
		public static final String C_FRAME_WIDTH = "C_FRAME_WIDTH";
		
		public static final String C_FRAME_HEIGHT = "C_FRAME_HEIGHT";
		
		public static final String C_THUMBNAIL_KEY = "C_THUMBNAIL_KEY";
		
		public static final String C_LAT = "C_LAT";
		
		public static final String C_LNG = "C_LNG";
		
		public static final String C_CITY = "C_CITY";
		
		public static final String C_MEDIA_URL = "C_MEDIA_URL";
		
		public static final String C_IS_UPLOAD_SUCCESS = "C_IS_UPLOAD_SUCCESS";
		
		public static final String C_IS_PUBLISH_SUCCESS = "C_IS_PUBLISH_SUCCESS";
		
		public static final String C_PARTY_ID = "C_PARTY_ID";

	}
	
	/**
	 * 新动态草稿表
	 */
	public static interface ICTimelineDraft extends BaseColumns{
		
		public static final String TABLE_NAME = "T_TIMELINE_DRAFT_V2";
		
		public static final String C_ID = "C_ID";
		
		public static final String C_BITMAP_KEY = "C_BITMAP_KEY";
		
		public static final String C_CONTENT = "C_CONTENT";
		
		public static final String C_LAT = "C_LAT";
		
		public static final String C_LNG = "C_LNG";
		
		public static final String C_CITY = "C_CITY";
		
		public static final String C_FRAME_COUNT = "C_FRAME_COUNT";
		
		public static final String C_FRAME_WIDTH = "C_FRAME_WIDTH";
		
		public static final String C_FRAME_HEIGHT = "C_FRAME_HEIGHT";
		
		public static final String C_THUMBNAIL_KEY = "C_THUMBNAIL_KEY";
		
		public static final String C_AT_USERS = "C_AT_USERS";
		
		public static final String C_IS_WEIBO_SHARE = "C_IS_WEIBO_SHARE";
		
		public static final String C_IS_WECHAT_SHARE = "C_IS_WECHAT_SHARE";
		
		/**
		 * TimelineDraft's annotated fields use the columns listed in this interface, so a new
		 * persisted field there refers to its column through a constant added here.
		 */
		public static final String C_STICKER_TOPIC_IDS = "C_STICKER_TOPIC_IDS";
		
	}
	
	/**
	 * 背景音乐表
	 */
	public static interface IBackgroundMusic extends BaseColumns{
		
		/**
		 * Shares C_CLASSIFY and C_TIME, with identical strings, with IBiuMusic; only TABLE_NAME
		 * keeps the two tables apart.
		 */
		public static final String TABLE_NAME = "T_BACKGROUND_MUSIC";
		
		public static final String C_BGM_ID = "C_BGM_ID";
		
		public static final String C_FILE_PATH = "C_FILE_PATH";
		
		public static final String C_CLASSIFY = "C_CLASSIFY";
		
		public static final String C_READ_STATE = "C_READ_STATE";
		
		public static final String C_TIME = "C_TIME";
		
		public static final String C_TITLE = "C_TITLE";
		
		public static final String C_URL = "C_URL";
	}
	
	/**
	 * 换膘音乐表
	 */
	public static interface IBiuMusic extends BaseColumns{
		
		public static final String TABLE_NAME = "T_BIU_MUSIC";
		
		public static final String C_ID = "C_ID";
		
		public static final String C_CLASSIFY = "C_CLASSIFY";
		
		public static final String C_DESC = "C_DESC";
		
		public static final String C_MUSIC_ID = "C_MUSIC_ID";
		
		public static final String C_NAME = "C_NAME";
		
		public static final String C_SONGID = "C_SONGID";
		
		public static final String C_SORT = "C_SORT";
		
		public static final String C_SOURCE_TYPE = "C_SOURCE_TYPE";
		
		public static final String C_STATE = "C_STATE";
		
		public static final String C_TIME = "C_TIME";
	}
	
	/**
	 * Shares C_GENDER, C_AVATAR, C_GIFAVATAR, C_FLAGBITS, C_WIDTH, C_HEIGHT and C_FRAMES, with
	 * identical strings, with ICAccount, so a class must not implement both and use these names
	 * unqualified.
	 */
	public static interface ICUser extends BaseColumns{
	    
	    public static final String TABLE_NAME = "T_USER";
	    
	    public static final String C_UID = "C_UID";
	    
	    public static final String C_NICK = "C_NICK";
	    
	    public static final String C_GENDER = "C_GENDER";
	    
	    public static final String C_FLAGBITS = "C_FLAGBITS";
	    
	    public static final String C_AVATAR = "C_AVATAR";
	    
	    public static final String C_FRAMES = "C_FRAMES";
	    
	    public static final String C_WIDTH = "C_WIDTH";
	    
	    public static final String C_HEIGHT = "C_HEIGHT";
	    
	    public static final String C_RELATION = "C_RELATION";
	    
	    public static final String C_SIGNATURE = "C_SIGNATURE";
	    
	    public static final String C_AUTHINFO = "C_AUTHINFO";
	    
	    public static final String C_GIFAVATAR = "C_GIFAVATAR";
	}
	
	/**
	 * Unlike ICUser, keys its rows by C_USERID rather than C_UID and adds session, phone and
	 * C_BIU_ID columns.
	 */
	public static interface ICAccount extends BaseColumns {
        
        public static final String TABLE_NAME = "T_ACCOUNT";

        public static final String C_USERID = "C_USERID";

        public static final String C_SESSION = "C_SESSION";
        
        public static final String C_NAME = "C_NAME";

        public static final String C_GENDER = "C_GENDER";

        public static final String C_AVATAR = "C_AVATAR";

        public static final String C_GIFAVATAR = "C_GIFAVATAR";

        public static final String C_FLAGBITS = "C_FLAGBITS";

        public static final String C_WIDTH = "C_WIDTH";

        public static final String C_HEIGHT = "C_HEIGHT";

        public static final String C_FRAMES = "C_FRAMES";
        
        public static final String C_PHONE = "C_PHONE";
        
        public static final String C_BIU_ID = "C_BIU_ID";
        
    }
	
	public static interface ICPersonalSticker extends BaseColumns{
		
		public static final String TABLE_NAME = "T_PERSON_STICKER";
		
		public static final String C_STICKER_ID = "C_STICKER_ID";
		
		public static final String C_STICKER_WIDTH = "C_STICKER_WIDTH";
		
		public static final String C_STICKER_HEIGHT = "C_STICKER_HEIGHT";
		
		public static final String C_STICKER_FRAME = "C_STICKER_FRAME";
		
		public static final String C_STICKER_URL = "C_STICKER_URL";
		
		public static final String C_STICKER_LOC = "C_STICKER_LOC";
		
		public static final String C_STICKER_RATIO = "C_STICKER_RATIO";
		
		public static final String C_STICKER_CTIME = "C_STICKER_CTIME";
		
		public static final String C_STICKER_TOPIC_ID = "C_STICKER_TOPIC_ID";
		
		/**
		 * Unlike the other columns here, PersonSticker fills this one at construction time from
		 * the system clock.
		 */
		public static final String C_INSERTED_TIME = "C_INSERTED_TIME";
		
	}
}
