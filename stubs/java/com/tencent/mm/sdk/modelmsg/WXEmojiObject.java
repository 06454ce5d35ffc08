// Stand-in for the WeChat SDK's WXEmojiObject: a shared GIF, given by its file path.
package com.tencent.mm.sdk.modelmsg;

public class WXEmojiObject implements WXMediaMessage.IMediaObject {

    private String emojiPath;

    public void setEmojiPath(String path) {
        emojiPath = path;
    }
}
