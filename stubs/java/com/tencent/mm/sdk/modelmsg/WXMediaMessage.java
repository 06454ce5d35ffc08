// Stand-in for the WeChat SDK's WXMediaMessage: the shared message and the media object it carries.
package com.tencent.mm.sdk.modelmsg;

import android.content.Intent;

public class WXMediaMessage {

    public interface IMediaObject {

        /** Puts the media on the intent that hands the message to WeChat. */
        void addTo(Intent share);
    }

    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;
}
