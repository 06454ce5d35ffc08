/*
 * Renders a timeline comment as the author's nickname, then ": ", then the comment body. The
 * nickname is a cyan, non-underlined link that opens that user's profile when tapped. setComment
 * builds the prefix, attaches the link span over the nickname only, and enables link tapping. It
 * then appends the body produced by TagAtUtil. The view's context must be a BaseActivity, because
 * both the span and TagAtUtil receive it by cast.
 */
package im.kuaipai.ui.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.belvinor.live.top.dto.timeline.TimelineComment;
import com.belvinor.live.top.dto.user.User;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.ui.activity.ProfileActivity;
import im.kuaipai.util.TagAtUtil;

import java.lang.ref.WeakReference;

public class CommentTextView extends TextView {

    public CommentTextView(Context context) {
        super(context);
    }

    public CommentTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommentTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CommentTextView(Context context, AttributeSet attrs,
                                       int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * A null comment leaves the current text untouched. The comment's user is dereferenced
     * directly, so it must be non-null. An empty nickname is replaced by the placeholder string
     * resource, so the prefix is never just ": ".
     */
    public void setComment(TimelineComment comment) {
        if (comment != null) {
            User user = comment.getUser();
            String nick = user.getNick();
            if (TextUtils.isEmpty(nick)) {
                nick = getResources().getString(R.string.null_name);
            }
            SpannableStringBuilder spannableString = new SpannableStringBuilder(nick + ": ");
            NoLineClickableSpan span = new NoLineClickableSpan((BaseActivity) getContext(), user);
            // The span covers only the nickname characters. For the nickname "amy" it covers 0..3,
            // and ": " at 3..5 stays plain text.
            spannableString.setSpan(span, 0, nick.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // ClickableSpan.onClick is dispatched only through a LinkMovementMethod; without this
            // line the nickname would not respond to taps.
            setMovementMethod(LinkMovementMethod.getInstance());
            // TagAtUtil also receives the prefix length, for example 5 for "amy: ", and its result
            // is appended after the prefix.
            setText(spannableString.append(TagAtUtil.getSpannableString((BaseActivity) getContext(), this, comment.getText(), true, spannableString.length())));
        }
    }

    private class NoLineClickableSpan extends ClickableSpan {

        /**
         * Held weakly because the span lives on in the view's text; onClick checks whether the
         * activity has been cleared before using it.
         */
        private WeakReference<BaseActivity> activity;
        private User user;

        public NoLineClickableSpan(BaseActivity activity, User user) {
            this.activity = new WeakReference<>(activity);
            this.user = user;
        }

        /**
         * Opens ProfileActivity with the user's uid under the "uid" key. It does nothing if the
         * span has no user or the activity is gone.
         */
        @Override
        public void onClick(View widget) {
            if (this.user != null) {
                Bundle args = new Bundle();
                args.putSerializable("uid", this.user.getUid());
                if (this.activity.get() != null) {
                    this.activity.get().startActivity(ProfileActivity.class, args);
                }
            }
        }

        /**
         * Replaces the default link styling with a fixed cyan colour and no underline.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(Color.parseColor("#44eeee"));
            ds.setUnderlineText(false);
        }
    }
}
