/*
 * Marker type for page indicators; adds nothing to ViewPager.OnPageChangeListener's page-change
 * callbacks.
 */
package im.kuaipai.ui.views.viewpagerindicator;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {

}
