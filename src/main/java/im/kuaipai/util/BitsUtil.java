/*
 * Reads relationship and account flags packed as bits in an int, plus a type test on a code's
 * leading decimal digit.
 */
package im.kuaipai.util;

public class BitsUtil {

    public static boolean isCelebrity(int flagbit) {
        return bitAnd( flagbit, 1 );
    }

    /**
     * Divides by 10 until one digit remains: 812 gives 8, so true; negative codes never enter the
     * loop and give false.
     */
    public static boolean isPartyType(int code) {
        int leadingDigit = code;
        while (leadingDigit >= 10) {
            leadingDigit = leadingDigit / 10;
        }

        return leadingDigit == 8;
    }

    public static boolean isFriend(int code) {
        return bitAnd( code, 4 );
    }

    public static boolean isFollowed(int code) {
        return bitAnd( code, 2 );
    }

    public static boolean isFollowing(int code) {
        return bitAnd( code, 1 );
    }

    public static boolean isMutualFollow(int code) {
        return isFollowed(code) && isFollowing(code);
    }

    private static boolean bitAnd(int bit, int constant) {
        return ( bit & constant ) == constant;
    }

}
