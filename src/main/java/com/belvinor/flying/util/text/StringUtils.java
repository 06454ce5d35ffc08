package com.belvinor.flying.util.text;

import com.belvinor.flying.top.util.StringUtil;

/**
 * The same checks as top.util.StringUtil, under the name some callers use.
 */
public class StringUtils {

    public static boolean isEmpty(String str) {
        return StringUtil.isEmpty(str);
    }

    public static boolean isBlank(String str) {
        return StringUtil.isBlank(str);
    }
}
