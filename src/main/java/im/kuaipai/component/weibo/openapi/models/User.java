package im.kuaipai.component.weibo.openapi.models;

import com.alibaba.fastjson.JSON;

/**
 * A Weibo user profile as users/show answers it; only the fields the app reads.
 */
public class User {
    public String name;
    public String description;
    public String gender;
    public String province;
    public String city;
    public String avatar_hd;

    /**
     * @return the user, or null when the text is not a user's JSON
     */
    public static User parse(String json) {
        try {
            return JSON.parseObject(json, User.class);
        } catch (Exception e) {
            return null;
        }
    }
}
