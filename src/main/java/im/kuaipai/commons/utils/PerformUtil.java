/*
 * Holds a class-level logger and offers a per-tag object with reset and record calls that take a
 * tag or step name.
 */
package im.kuaipai.commons.utils;

import com.belvinor.flying.log.Logger;

public class PerformUtil {
    private static final Logger logger = Logger.getInstance(PerformUtil.class.getName());
    public PerformUtil(final String tag) { }

    public void reset(final String tag) { }

    public void record(final String step) { }
}
