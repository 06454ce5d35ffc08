// Stand-in for the Weibo SDK's ImageObject: the picture of a Weibo share.
package com.sina.weibo.sdk.api;

public class ImageObject {

    public String title;
    public String description;
    public String actionUrl;
    public byte[] imageData;
    public byte[] thumbData;
}
