// Stand-in for the WeChat SDK's WXImageObject: a shared picture.
package com.tencent.mm.sdk.modelmsg;

import android.content.Intent;
import android.graphics.Bitmap;

public class WXImageObject implements WXMediaMessage.IMediaObject {

    private final Bitmap image;

    public WXImageObject(Bitmap image) {
        this.image = image;
    }

    @Override
    public void addTo(Intent share) {
        share.setType("image/*").putExtra("image", image);
    }
}
