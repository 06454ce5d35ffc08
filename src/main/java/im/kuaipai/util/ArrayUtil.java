/*
 * Static helpers that return new lists or arrays rather than editing their input: a reversed copy
 * of an array, and removal or insertion of one TimelineFavour at an index.
 */
package im.kuaipai.util;

import com.belvinor.live.top.dto.timeline.TimelineFavour;

import java.util.ArrayList;
import java.util.List;

public class ArrayUtil {

    /**
     * Returns a new list with the elements last to first, e.g. [a,b,c] gives [c,b,a]; a null array
     * yields an empty list.
     */
    public static List reverse(Object[] arrays) {
        List resultList = new ArrayList();
        if (arrays != null) {
            for (int i = arrays.length - 1; i >= 0; i--) {
                resultList.add(arrays[i]);
            }
        }
        return resultList;
    }

    /**
     * Copies every element except index x into an array one shorter: [a,b,c] with x=1 gives [a,c].
     * Null or empty input is returned as is, and a one-element input gives null whatever x is.
     */
    public static TimelineFavour[] remove(TimelineFavour[] object, int x) {
        TimelineFavour[] ret = object;
        if (object != null && object.length != 0) {
            if (object.length == 1) {
                ret = null;
            } else {
                ret = new TimelineFavour[object.length - 1];
                int inc = 0;
                for (int i = 0; i < object.length; i++) {
                    if (i == x) {
                        inc = 1;
                        continue;
                    }
                    ret[i - inc] = object[i];
                }
            }
        }
        return ret;
    }

    /**
     * Inserts object at x and shifts later elements right: [a,b] with x=2 appends to give
     * [a,b,object]. Null or empty input gives a one-element array, and x beyond the length returns
     * arrays unchanged.
     */
    public static TimelineFavour[] add(TimelineFavour[] arrays, TimelineFavour object, int x) {
        TimelineFavour[] ret = null;
        if (arrays == null || arrays.length == 0) {
            ret = new TimelineFavour[]{object};
        } else if (arrays.length < x) {
            ret = arrays;
        } else {
            ret = new TimelineFavour[arrays.length + 1];
            int index = 0;
            int inc = 0;
            while (index < ret.length) {
                if (index == x) {
                    ret[index] = object;
                    inc = 1;
                } else {
                    ret[index] = arrays[index - inc];
                }
                index++;
            }
        }
        return ret;
    }

}
