package com.belvinor.flying.exif;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Writes a copy of a JPEG whose Exif block (APP1, right after SOI) holds the tags set here in
 * IFD0. Any Exif block the source has is replaced; its other segments and image data are copied
 * as they are.
 */
public class ExifInterface {

    public static final int TAG_MAKE = 0x010F;
    public static final int TAG_MODEL = 0x0110;
    public static final int TAG_SOFTWARE = 0x0131;
    public static final int TAG_COPYRIGHT = 0x8298;

    private static final int SOI = 0xFFD8;
    private static final int SOS = 0xFFDA;
    private static final int APP1 = 0xFFE1;
    private static final byte[] EXIF_HEADER = {'E', 'x', 'i', 'f', 0, 0};

    private final List<ExifTag> tags = new ArrayList<ExifTag>();

    /**
     * A tag with the value as text.
     */
    public ExifTag buildTag(int tagId, Object value) {
        return new ExifTag(tagId, String.valueOf(value));
    }

    /**
     * Replaces the tags to write.
     */
    public void setTags(Collection<ExifTag> tags) {
        this.tags.clear();
        this.tags.addAll(tags);
    }

    public void writeExif(byte[] jpeg, OutputStream out) throws IOException {
        if (jpeg == null || jpeg.length < 4 || readShort(jpeg, 0) != SOI) {
            throw new IOException("not a JPEG");
        }
        DataOutputStream data = new DataOutputStream(out);
        data.writeShort(SOI);
        byte[] app1 = buildApp1();
        data.writeShort(APP1);
        data.writeShort(app1.length + 2);
        data.write(app1);
        int pos = 2;
        // copy the header segments up to the frame or scan, leaving out an old Exif block
        while (pos + 4 <= jpeg.length) {
            int marker = readShort(jpeg, pos);
            if (marker == SOS || JpegHeader.isSofMarker((short) marker) || (marker & 0xFF00) != 0xFF00) {
                break;
            }
            int end = pos + 2 + readShort(jpeg, pos + 2);
            if (end > jpeg.length) {
                break;
            }
            if (!(marker == APP1 && startsWith(jpeg, pos + 4, EXIF_HEADER))) {
                data.write(jpeg, pos, end - pos);
            }
            pos = end;
        }
        data.write(jpeg, pos, jpeg.length - pos);
        data.flush();
    }

    /**
     * "Exif\0\0", then a big-endian TIFF header, IFD0 with the tags in id order, and the values
     * longer than four bytes after it.
     */
    private byte[] buildApp1() throws IOException {
        List<ExifTag> sorted = new ArrayList<ExifTag>(tags);
        Collections.sort(sorted, new Comparator<ExifTag>() {
            @Override
            public int compare(ExifTag a, ExifTag b) {
                return a.getTagId() - b.getTagId();
            }
        });
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream tiff = new DataOutputStream(bytes);
        ByteArrayOutputStream values = new ByteArrayOutputStream();
        tiff.write(EXIF_HEADER);
        tiff.writeShort(0x4D4D);
        tiff.writeShort(42);
        tiff.writeInt(8);
        tiff.writeShort(sorted.size());
        int valueOffset = 8 + 2 + sorted.size() * 12 + 4;
        for (ExifTag tag : sorted) {
            byte[] value = tag.getValue();
            tiff.writeShort(tag.getTagId());
            tiff.writeShort(ExifTag.TYPE_ASCII);
            tiff.writeInt(value.length);
            if (value.length <= 4) {
                tiff.write(value);
                tiff.write(new byte[4 - value.length]);
            } else {
                tiff.writeInt(valueOffset + values.size());
                values.write(value);
                if (values.size() % 2 != 0) {
                    values.write(0);
                }
            }
        }
        tiff.writeInt(0);
        values.writeTo(tiff);
        tiff.flush();
        return bytes.toByteArray();
    }

    private static int readShort(byte[] b, int pos) {
        return ((b[pos] & 0xFF) << 8) | (b[pos + 1] & 0xFF);
    }

    private static boolean startsWith(byte[] b, int pos, byte[] prefix) {
        if (pos + prefix.length > b.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (b[pos + i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }
}
