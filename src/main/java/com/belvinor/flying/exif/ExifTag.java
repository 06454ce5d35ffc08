package com.belvinor.flying.exif;

import java.nio.charset.Charset;

/**
 * One IFD0 entry: a tag id and its value as an ASCII string.
 */
public class ExifTag {

    static final short TYPE_ASCII = 2;

    private final int tagId;
    private final byte[] value;

    ExifTag(int tagId, String value) {
        this.tagId = tagId;
        byte[] text = value.getBytes(Charset.forName("US-ASCII"));
        // ASCII values end with a NUL, which the count includes
        this.value = new byte[text.length + 1];
        System.arraycopy(text, 0, this.value, 0, text.length);
    }

    public int getTagId() {
        return tagId;
    }

    /**
     * The value bytes, NUL included.
     */
    byte[] getValue() {
        return value;
    }
}
