/*
 * Configures a shared title bar found by the common_header_layout id, either in an Activity or
 * under a given View. The initHeader overloads resolve string resource ids through the activity
 * and fill in the default back-arrow and more icons. They all end in initHeaderInner, which sets
 * the title and, for the left and right buttons, an icon, a label and a click listener. The other
 * helpers look the header up again on each call and change one thing: right-button clickability or
 * alpha, the shadow, the right label, header visibility or its background. Nothing is cached
 * between calls, so each helper acts on whatever header the layout holds at that moment.
 */
package im.kuaipai.commons.utils;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import im.kuaipai.R;
import im.kuaipai.util.RippleUtil;

public class HeaderUtil {

    /**
     * Sets only the title and leaves the buttons as they are. Unlike the other Activity helpers it
     * does not check headerView for null, so the activity's layout must already contain the
     * header.
     */
    public static void initHeader(Activity activity, String title) {
        View headerView =
                activity.findViewById(R.id.common_header_layout);
        TextView mHeaderTitle =
                (TextView) headerView.findViewById(R.id.header_title);
        if (mHeaderTitle != null) {
            mHeaderTitle.setText(title);
        }
    }

    /**
     * Builds a back-navigation header through the six-argument overload. The title id is resolved
     * to a string, and the left button gets the back-arrow icon and a listener that finishes the
     * activity. Passing 0 and null for the right side clears any right icon and listener.
     */
    public static void initHeader(final Activity activity, int title) {
        initHeader(activity, title, R.drawable.titlebar_arrow_back_ion,
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.finish();
                    }
                }, 0, null);
    }

    public static void initHeader(Activity activity, int title,
            OnClickListener leftClickListener, OnClickListener rightClickListener) {
        // Resolves the title string, then defers to the String overload below, so both buttons get
        // their default icons.
        initHeader(activity, activity.getString(title), leftClickListener,
                rightClickListener);
    }

    public static void initHeader(Activity activity, String title,
            OnClickListener leftClickListener, OnClickListener rightClickListener) {
        // Fixed defaults: the back arrow on the left and the more icon on the right. Text id 0 on
        // both sides makes initHeaderInner set empty labels.
        initHeader(activity, title, R.drawable.titlebar_arrow_back_ion, 0,
                leftClickListener, R.drawable.titlebar_more_cion, 0,
                rightClickListener);
    }

    public static void initHeader(Activity activity, int title, int leftIcon,
            OnClickListener leftClickListener, int rightIcon,
            OnClickListener rightClickListener) {
        // Icon-only variant: both text ids are 0, so any earlier button labels are erased.
        initHeader(activity, activity.getString(title), leftIcon, 0,
                leftClickListener, rightIcon, 0, rightClickListener);
    }

    public static void initHeaderWithText(Activity activity, int title, int leftText,
                                         OnClickListener leftClickListener, int rightText,
                                         OnClickListener rightClickListener) {
        // Text-only variant: both icons are passed as 0, which clears any image previously shown
        // on either button.
        initHeader(activity, activity.getString(title), 0, leftText,
                leftClickListener, 0, rightText, rightClickListener);
    }

    public static void initHeader(Activity activity, String title, int leftIcon,
            int leftText, OnClickListener leftClickListener, int rightIcon,
            int rightText, OnClickListener rightClickListener) {

        View headerView =
                activity.findViewById(R.id.common_header_layout);
        // Every argument is applied. A call therefore replaces all six button settings from
        // earlier calls, and a value that should stay must be passed again.
        initHeaderInner(headerView, title, leftIcon, leftText, leftClickListener, rightIcon,
            rightText, rightClickListener);
    }

    public static void initHeader(View view, String title, int leftIcon,
            int leftText, OnClickListener leftClickListener, int rightIcon,
            int rightText, OnClickListener rightClickListener) {

        // Searches only the subtree of the given view, not the activity's window.
        View headerView =
                view.findViewById(R.id.common_header_layout);
        initHeaderInner(headerView, title, leftIcon, leftText, leftClickListener, rightIcon,
            rightText, rightClickListener);
    }

    public static void initHeaderInner(View headerView, String title, int leftIcon,
            int leftText, OnClickListener leftClickListener, int rightIcon,
            int rightText, OnClickListener rightClickListener) {

        // A null headerView makes the whole call do nothing.
        if (headerView != null) {
            TextView headerTitle =
                    (TextView) headerView.findViewById(R.id.header_title);
            FrameLayout headerLeftBtn =
                    (FrameLayout) headerView.findViewById(R.id.header_left_btn);
            // The ripple background is applied to each button as soon as it is looked up, before
            // the null checks below.
            RippleUtil.setRippleBackground(headerLeftBtn);
            FrameLayout headerRightBtn =
                    (FrameLayout) headerView.findViewById(R.id.header_right_btn);
            RippleUtil.setRippleBackground(headerRightBtn);
            ImageView headerLeftBtnIcon =
                    (ImageView) headerView.findViewById(R.id.header_left_btn_icon);
            ImageView headerRightBtnIcon =
                    (ImageView) headerView.findViewById(R.id.header_right_btn_icon);
            TextView headerLeftBtnText =
                    (TextView) headerView.findViewById(R.id.header_left_btn_text);
            TextView headerRightBtnText =
                    (TextView) headerView.findViewById(R.id.header_right_btn_text);

            if (headerTitle != null) {
                headerTitle.setText(title);
            }

            // When a button container is found, its icon and text views are used without a null
            // check, so the layout must contain them too. A resource id of 0 means none: image
            // resource 0 clears the icon and an empty string clears the label, so no previous
            // value is left behind.
            if (headerLeftBtn != null) {
                if (leftIcon != 0) {
                    headerLeftBtnIcon.setImageResource(leftIcon);
                } else {
                    headerLeftBtnIcon.setImageResource(0);
                }
                if (leftText != 0) {
                    headerLeftBtnText.setText(leftText);
                } else {
                    headerLeftBtnText.setText("");
                }
                // A null listener removes any listener set by an earlier call.
                if (leftClickListener != null) {
                    headerLeftBtn.setOnClickListener(leftClickListener);
                } else {
                    headerLeftBtn.setOnClickListener(null);
                }
            }
            if (headerRightBtn != null) {
                if (rightIcon != 0) {
                    headerRightBtnIcon.setImageResource(rightIcon);
                } else {
                    headerRightBtnIcon.setImageResource(0);
                }
                if (rightText != 0) {
                    headerRightBtnText.setText(rightText);
                } else {
                    headerRightBtnText.setText("");
                }
                // Setting a non-null listener also makes the view clickable, so initialising the
                // header again undoes an earlier disableRightBtn.
                if (rightClickListener != null) {
                    headerRightBtn.setOnClickListener(rightClickListener);
                } else {
                    headerRightBtn.setOnClickListener(null);
                }
            }
        }
    }
    
    public static void disableRightBtn(Activity activity) {
        View headerView =
                activity.findViewById(R.id.common_header_layout);
        if (headerView != null) {
            FrameLayout headerRightBtn =
                    (FrameLayout) headerView.findViewById(R.id.header_right_btn);
            TextView headerRightBtnText =
                    (TextView) headerView.findViewById(R.id.header_right_btn_text);
            // Only clickability and label alpha change here. The listener stays attached and the
            // text colour is kept. Neither view is null-checked, so both must exist whenever the
            // header does.
            headerRightBtn.setClickable(false);
            headerRightBtnText.setAlpha(0.5f);
        }
    }
    public static void enableRightBtn(Activity activity) {
        View headerView =
                activity.findViewById(R.id.common_header_layout);
        if (headerView != null) {
            FrameLayout headerRightBtn =
                    (FrameLayout) headerView.findViewById(R.id.header_right_btn);
            TextView headerRightBtnText =
                    (TextView) headerView.findViewById(R.id.header_right_btn_text);
            headerRightBtn.setClickable(true);
            // Enabling also forces the label to base_cyan at full opacity, which overwrites any
            // other colour set on it.
            headerRightBtnText.setTextColor(activity.getResources().getColor(
                    R.color.base_cyan));
            headerRightBtnText.setAlpha(1);
        }
    }

    public static void setRightBtnAlpha(Activity activity, float alpha) {
        View headerView =
                activity.findViewById(R.id.common_header_layout);
        if (headerView != null) {
            FrameLayout headerRightBtn =
                    (FrameLayout) headerView.findViewById(R.id.header_right_btn);
            TextView headerRightBtnText =
                    (TextView) headerView.findViewById(R.id.header_right_btn_text);
            // If the label sits inside the button container, the two alphas multiply: for example,
            // 0.5 renders the label at about 0.25.
            headerRightBtn.setAlpha(alpha);
            headerRightBtnText.setAlpha(alpha);
        }
    }

    public static void showShadow(Activity activity) {
        View headerView =
                activity.findViewById(R.id.common_header_layout);
        if (headerView != null) {
            View shadow = headerView.findViewById(R.id.header_shadow);
            // The shadow view is assumed to exist whenever the header does.
            shadow.setVisibility(View.VISIBLE);
        }
    }

    public static void hideShadow(Activity activity) {
        View headerView =
                activity.findViewById(R.id.common_header_layout);
        if (headerView != null) {
            View shadow = headerView.findViewById(R.id.header_shadow);
            // GONE rather than INVISIBLE, so the shadow also stops taking layout space.
            shadow.setVisibility(View.GONE);
        }
    }

    public static void hideShadow(View view) {
        // Works like the Activity variant but searches under the given view.
        View headerView =
                view.findViewById(R.id.common_header_layout);
        if (headerView != null) {
            View shadow = headerView.findViewById(R.id.header_shadow);
            shadow.setVisibility(View.GONE);
        }
    }

    public static void setRightButtonText(Activity activity, String rightText) {
        View headerView =
                activity.findViewById(R.id.common_header_layout);
        if (headerView != null) {
            TextView headerRightBtnText =
                    (TextView) headerView.findViewById(R.id.header_right_btn_text);
            // Only the label changes, and the icon and click listener keep their current values. A
            // missing label view is skipped.
            if (headerRightBtnText != null) {
                headerRightBtnText.setText(rightText);
            }
        }
    }

    public static void hideHeader(Activity activity) {
        View headerView =
                activity.findViewById(R.id.common_header_layout);
        if (headerView != null) {
            // GONE frees the header's layout space; showHeader reverses it.
            headerView.setVisibility(View.GONE);
        }
    }

    public static void showHeader(Activity activity) {
        View headerView =
                activity.findViewById(R.id.common_header_layout);
        if (headerView != null) {
            headerView.setVisibility(View.VISIBLE);
        }
    }

    public static void setHeaderBackground(Activity activity, int resId) {
        View headerView =
                activity.findViewById(R.id.common_header_layout);
        if (headerView != null) {
            // Replaces the header's whole background; resId 0 removes it.
            headerView.setBackgroundResource(resId);
        }
    }

}
