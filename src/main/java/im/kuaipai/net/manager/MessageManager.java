/*
 * Requests inbox messages and unread information through MessageService. Both calls sign their
 * body with HttpBiuBody using a per-endpoint salt key and unwrap the result with HttpResultFunc.
 * Nothing is cached and no scheduler is set here, so threading is left to the caller.
 */
package im.kuaipai.net.manager;

import android.support.v4.util.ArrayMap;

import com.belvinor.live.top.dto.message.InboxMessage;
import com.belvinor.live.top.dto.message.MessageCaution;

import im.kuaipai.net.HttpBiuBody;
import im.kuaipai.net.serviceapi.MessageService;

import java.util.List;

import rx.Observable;

public class MessageManager extends BaseManager {
    private MessageService messageService;

    @Override
    protected void setApi() {
        messageService = httpApi.getServiceInstance(MessageService.class);
    }

    /**
     * type, maxTimestamp and fetch are serialized together as the JSON "params" field, in the same
     * paging form the follow lists use.
     */
    public Observable<List<InboxMessage>> messagesRequest(int type, long timestamp, int fetch) {
        ArrayMap<String, Object> params = new ArrayMap<String, Object>();
        params.put("type", type);
        params.put("maxTimestamp", timestamp);
        params.put("fetch", fetch);
        return messageService.queryMessages(HttpBiuBody.getInstance().putData(params, "i0cP0kYS9fMpajUe4ylp"))
                .map(new HttpResultFunc<List<InboxMessage>>());
    }

    /**
     * Sends no params field, only the identity, timestamp and signature fields.
     */
    public Observable<MessageCaution> unreadRequest() {
        return messageService.queryUnreads(HttpBiuBody.getInstance().putData("okiosdfdG32mnshA4ptt"))
                .map(new HttpResultFunc<MessageCaution>());
    }
}
