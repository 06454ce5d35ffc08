/*
 * Formats a share title string resource with a user's nick. A null or empty nick (or user) formats
 * as "", and a resource id of 0 returns "" without touching resources.
 */
package im.kuaipai.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import com.belvinor.live.top.dto.user.User;

public class ShareTitleUtil {

    public static String getShareTitleByNick(@NonNull Context context,@StringRes int res,@Nullable String nick){
        if (res == 0){
            return "";
        }
        if (TextUtils.isEmpty(nick)){
            return context.getString(res,"");
        }
        return context.getString(res,nick);
    }

    public static String getShareTitleByUser(@NonNull Context context,@StringRes int res,@Nullable User user){
        if (res == 0){
            return "";
        }
        if (user == null || TextUtils.isEmpty(user.getNick())){
            return context.getString(res,"");
        }
        return context.getString(res,user.getNick());
    }
}
