package im.kuaipai.ui.views.profile;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import im.kuaipai.R;
import im.kuaipai.commons.utils.DisplayUtil;

/**
 * The "Card" button of a profile, which opens the user's card. A verified user's card is cyan
 * with dark text; any other is a dark translucent one with white text.
 */
public class ProfileCard extends TextView {
    private final GradientDrawable mBackground = new GradientDrawable();

    public ProfileCard(Context context) {
        this(context, null);
    }

    public ProfileCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProfileCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setText(R.string.profile_card);
        setGravity(Gravity.CENTER);
        setPadding(DisplayUtil.dip2px(12), DisplayUtil.dip2px(6), DisplayUtil.dip2px(12), DisplayUtil.dip2px(6));
        mBackground.setCornerRadius(DisplayUtil.dip2px(16));
        setBackground(mBackground);
        setVerified(false);
    }

    public void setVerified(boolean verified) {
        mBackground.setColor(getResources().getColor(verified ? R.color.base_cyan : R.color.black_alpha_normal));
        setTextColor(getResources().getColor(verified ? R.color.base_dark : R.color.white));
        invalidate();
    }
}
