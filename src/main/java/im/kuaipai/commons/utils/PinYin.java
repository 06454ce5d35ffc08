package im.kuaipai.commons.utils;

import android.content.Context;
import android.icu.text.Transliterator;
import android.text.TextUtils;

/**
 * Turns Chinese text into pinyin (no tones, no spaces) for sorting and index letters; other
 * characters pass through as ASCII.
 */
public class PinYin {

    private static PinYin instance;

    private Transliterator transliterator;

    public static synchronized PinYin getInstance() {
        if (instance == null) {
            instance = new PinYin();
        }
        return instance;
    }

    public synchronized String transferCNToPinyin(Context context, String cn) {
        if (TextUtils.isEmpty(cn)) {
            return cn;
        }
        if (transliterator == null) {
            transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
        }
        return transliterator.transliterate(cn).replaceAll("\\s+", "");
    }
}
