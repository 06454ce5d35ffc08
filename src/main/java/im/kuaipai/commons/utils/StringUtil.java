/*
 * Replaces each whitespace character at the start or at the end of a string with a replacement
 * string, one copy per character, and leaves inner whitespace alone.
 */
package im.kuaipai.commons.utils;

public class StringUtil {

    public static String replacePrefixWhitespace(String input, String replacement) {
        String output = input;
        // Input that the library's isEmpty reports as empty is returned unchanged.
        if(!com.belvinor.flying.top.util.StringUtil.isEmpty(input)) {
            CharSequence ss = input.subSequence(0, input.length());
            StringBuilder sb = new StringBuilder();
            // Example: "  ab" with "_" appends two underscores, stops at 'a' with i = 2, then
            // appends "ab", giving "__ab".
            int i = 0;
            for(; i <ss.length(); i++) {
                char ch = ss.charAt(i);
                if (Character.isWhitespace(ch)) {
                    sb.append(replacement);
                } else {
                    break;
                }
            }
            sb.append(ss.subSequence(i, ss.length()));
            output = sb.toString();
        }
        return output;
    }

    public static String replacePostfixWhitespace(String input, String replacement) {
        String output = input;
        if(!com.belvinor.flying.top.util.StringUtil.isEmpty(input)) {
            CharSequence ss = input.subSequence(0, input.length());
            StringBuilder sb = new StringBuilder();
            // For "ab" followed by a space and a tab, with ".", the backward scan stops at i = 1.
            // "ab" is kept and two dots follow, giving "ab..". An all-whitespace string ends the
            // loop at -1, so every character is replaced.
            int i = ss.length() - 1;
            for(; i >= 0; i--) {
                char ch = ss.charAt(i);
                if (!Character.isWhitespace(ch)) {
                    break;
                }
            }
            // i now points just past the last non-whitespace character
            i++;
            sb.append(ss.subSequence(0, i));
            for (int j = i; j < ss.length(); j++) {
                sb.append(replacement);
            }
            output = sb.toString();
        }
        return output;
    }
}
