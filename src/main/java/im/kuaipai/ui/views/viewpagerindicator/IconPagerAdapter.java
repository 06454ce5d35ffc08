/*
 * Pager adapter contract giving a page count and an icon resource for each page index.
 */
package im.kuaipai.ui.views.viewpagerindicator;

public interface IconPagerAdapter {
    int getIconResId(int index);

    int getCount();
}
