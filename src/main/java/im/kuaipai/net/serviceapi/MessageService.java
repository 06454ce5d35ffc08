package im.kuaipai.net.serviceapi;

import android.support.v4.util.ArrayMap;

import com.belvinor.live.top.dto.message.InboxMessage;
import com.belvinor.live.top.dto.message.MessageCaution;

import im.kuaipai.model.net.HttpResult;

import java.util.List;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;

/**
 * 查询消息信息
 */

public interface MessageService {

    /**
     * 查询未读消息
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_message_query/get_unreads")
    Observable<HttpResult<MessageCaution>> queryUnreads(@FieldMap ArrayMap<String, Object> param);


    /**
     * 查询消息
     *
     * @param param 请求参数
     */
    @FormUrlEncoded
    @POST("/top/i_message_query/get_messages")
    Observable<HttpResult<List<InboxMessage>>> queryMessages(@FieldMap ArrayMap<String, Object> param);
}
