/*
 * Converts each character of a text to pinyin with pinyin4j, using one shared output format set in
 * the constructor. Whitespace is dropped and characters without a reading are kept as they are.
 * Both getInstance and transferCNToPinyin are synchronized, so only one thread at a time uses the
 * shared format.
 */
package im.kuaipai.commons.utils;

import android.content.Context;
import android.text.TextUtils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Turns Chinese text into pinyin (no tones, no spaces, lower case, ü as v) for sorting and index
 * letters; other characters pass through.
 */
public class PinYin {

    private static PinYin instance;

    /**
     * Shared by every call; the constructor sets its options once.
     */
    private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    private PinYin() {
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    public static synchronized PinYin getInstance() {
        if (instance == null) {
            instance = new PinYin();
        }
        return instance;
    }

    public synchronized String transferCNToPinyin(Context context, String cn) {
        // Null and the empty string are returned unchanged.
        if (TextUtils.isEmpty(cn)) {
            return cn;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : cn.toCharArray()) {
            // Whitespace is removed, so "a b" becomes "ab".
            if (Character.isWhitespace(c)) {
                continue;
            }
            String[] pinyins = null;
            try {
                // A character without a reading, such as a Latin letter or a digit, gives null
                // here and is appended as it is, keeping its case.
                pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination ignored) {
            }
            // a character with several readings takes its first one
            sb.append(pinyins != null && pinyins.length > 0 ? pinyins[0] : String.valueOf(c));
        }
        return sb.toString();
    }
}
