// Stand-in for the WeChat SDK's WXEmojiObject: a shared GIF, given by its file path.
package com.tencent.mm.sdk.modelmsg;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class WXEmojiObject implements WXMediaMessage.IMediaObject {

    private String emojiPath;

    public void setEmojiPath(String path) {
        emojiPath = path;
    }

    @Override
    public void addTo(Intent share) {
        share.setType("image/gif").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(emojiPath)));
    }
}
