/*
 * Turns post text into a TextView with clickable #tag#, @nick and http(s) links. parse()
 * HTML-escapes the text, wraps each pattern match in an <a href> whose href is the matched text,
 * and keeps line breaks and edge whitespace; Html.fromHtml then turns those anchors into URLSpans.
 * display() and getSpannableString() read the spans back, copy the text without spans, and put a
 * TagSpan, AtSpan or HttpSpan over each old URLSpan range, chosen by the href's first characters.
 * Clicks open the tag screen, a profile looked up by nick, or the in-app browser, through an
 * activity each span holds weakly.
 */
package im.kuaipai.util;

import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.belvinor.flying.log.Logger;
import com.belvinor.live.top.dto.user.UserDetail;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.utils.StringUtil;
import im.kuaipai.commons.utils.ToastUtil;
import im.kuaipai.net.AppDataLayer;
import im.kuaipai.ui.activity.ProfileActivity;
import im.kuaipai.ui.activity.TagActivity;
import im.kuaipai.ui.activity.WebBrowserActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.functions.Action1;

public class TagAtUtil {
    private final static Logger logger = Logger.getInstance(TagAtUtil.class.getName());
    /**
     * Matches '#', any run of characters other than '@', '#' or a newline, and a closing '#':
     * "#cat#" matches and "#a@b#" does not. The empty tag "##" also matches, and TagSpan ignores
     * it on click.
     */
    private static Pattern tagPattern = Pattern.compile("#[^@#\\n]*#");
    // The no-break space that display() leaves after a nick at the end of the text ends the nick too.
    private static Pattern atPattern = Pattern.compile("(@[^#\\s\\n\\u00a0]*)([\\s\\n\\u00a0]*)");
    private static Pattern httpPattern = Pattern.compile("(http|https):\\/\\/[\\w]+(\\.[\\w]+)([\\w\\-\\.,@?^=%&amp;:\\/~\\+#]*[\\w\\-\\@?^=%&amp;/~\\+#])");


    /**
     * Same conversion as display(), but the rebuilt copy is returned instead of being set on tv,
     * and tv is left holding the Html.fromHtml text with LinkMovementMethod. Returns null when
     * activity or tv is null or text is empty, and a span-free copy when tv's text is not
     * Spannable.
     */
    public static SpannableStringBuilder getSpannableString(BaseActivity activity, TextView tv, String text, boolean clickAble, int parseFlag) {
        SpannableStringBuilder sp = null;
        if (activity == null || tv == null || TextUtils.isEmpty(text)) {
            return sp;
        }
        // always parses with the combined tag/at/http pattern
        text = parse(text, 0);
        tv.setText(Html.fromHtml(text));
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        // The text is read back from tv and checked for Spannable because only then can the
        // URLSpans made by fromHtml be located.
        CharSequence charSequence = tv.getText();
        logger.d("text " + charSequence);
        if (charSequence instanceof Spannable) {
            int end = charSequence.length();
            Spannable spannable = (Spannable) tv.getText();
            URLSpan[] urlSpans = spannable.getSpans(0, end, URLSpan.class);
            sp = new SpannableStringBuilder(charSequence);
            // clearSpans() removes every span copied from the fromHtml result, so only the custom
            // spans added below remain; their ranges must therefore come from spannable, not from
            // sp.
            sp.clearSpans();
            for (URLSpan urlSpan : urlSpans) {
                // The href is the matched text itself, so its first characters give the kind. A
                // URLSpan whose href starts with none of '#', '@' or "http" gets no replacement,
                // and its text stays plain.
                if (urlSpan.getURL().startsWith("#")) {
                    TagSpan tagSpan = new TagSpan(activity, urlSpan.getURL(), clickAble);
                    sp.setSpan(tagSpan, spannable.getSpanStart(urlSpan), spannable.getSpanEnd(urlSpan), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (urlSpan.getURL().startsWith("@")) {
                    AtSpan atSpan = new AtSpan(activity, urlSpan.getURL(), clickAble);
                    sp.setSpan(atSpan, spannable.getSpanStart(urlSpan), spannable.getSpanEnd(urlSpan), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (urlSpan.getURL().startsWith("http")) {
                    HttpSpan httpSpan = new HttpSpan(activity, urlSpan.getURL(), clickAble);
                    sp.setSpan(httpSpan, spannable.getSpanStart(urlSpan), spannable.getSpanEnd(urlSpan), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        } else {
            sp = new SpannableStringBuilder(charSequence);
        }
        return sp;
    }

    public static void display(BaseActivity activity, TextView tv, String text) {
        display(activity, tv, text, true, 0);
    }

    public static void display(BaseActivity activity, TextView tv, String text, int parseFlag) {
        display(activity, tv, text, true, parseFlag);
    }

    /**
     * Does the work shown in getSpannableString() with the given parseFlag, then puts the rebuilt
     * text back on tv. A null activity or tv, or empty text, leaves tv untouched.
     */
    public static void display(BaseActivity activity, TextView tv, String text, boolean clickAble, int parseFlag) {
        if (activity == null || tv == null || TextUtils.isEmpty(text)) {
            return;
        }
        text = parse(text, parseFlag);
        tv.setText(Html.fromHtml(text));
        // LinkMovementMethod routes touches to ClickableSpan.onClick; it stays in place after
        // setText(sp) below.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence charSequence = tv.getText();
        if (charSequence instanceof Spannable) {
            int end = charSequence.length();
            Spannable spannable = (Spannable) tv.getText();
            URLSpan[] urlSpans = spannable.getSpans(0, end, URLSpan.class);
            SpannableStringBuilder sp = new SpannableStringBuilder(charSequence);
            sp.clearSpans();
            for (URLSpan urlSpan : urlSpans) {
                if (urlSpan.getURL().startsWith("#")) {
                    TagSpan tagSpan = new TagSpan(activity, urlSpan.getURL(), clickAble);
                    sp.setSpan(tagSpan, spannable.getSpanStart(urlSpan), spannable.getSpanEnd(urlSpan), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (urlSpan.getURL().startsWith("@")) {
                    AtSpan atSpan = new AtSpan(activity, urlSpan.getURL(), clickAble);
                    sp.setSpan(atSpan, spannable.getSpanStart(urlSpan), spannable.getSpanEnd(urlSpan), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (urlSpan.getURL().startsWith("http")) {
                    HttpSpan httpSpan = new HttpSpan(activity, urlSpan.getURL(), clickAble);
                    sp.setSpan(httpSpan, spannable.getSpanStart(urlSpan), spannable.getSpanEnd(urlSpan), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            // Without this, tv keeps only the URLSpans from fromHtml and none of the custom spans.
            tv.setText(sp);
        }
    }

    /**
     * Builds the HTML handed to Html.fromHtml. Text outside matches is escaped, each match becomes
     * an anchor, newlines become <br> and edge whitespace goes to StringUtil. Flag 0 uses all
     * three patterns, 1 tags only and 2 nicks only. Null input gives "", and a flag that selects
     * no pattern returns the text unchanged and unescaped.
     */
    private static String parse(String text, int parseFlag) {
        if (text == null) {
            text = "";
        } else {
            logger.d("[parse]text=" + text);
            String regex = null;
            // Group numbers of the nick and its trailing whitespace. In the combined pattern,
            // group 1 is the tag, 2 the whole nick match, 3 the '@nick', 4 the whitespace and 5
            // onward the URL. With atPattern alone they are 1 and 2, and the tag-only flag never
            // reads them.
            int group1 = 0;
            int group2 = 0;
            List<String> list = new ArrayList<String>();
            switch (parseFlag) {
                case 3:
                    regex = httpPattern.pattern();
                case 0:
                    regex = "(" + tagPattern.pattern() + ")" + "|(" + atPattern.pattern() + ")" + "|(" + httpPattern.pattern() + ")";
                    group1 = 3;
                    group2 = 4;
                    break;
                case 1:
                    regex = tagPattern.pattern();
                    break;
                case 2:
                    regex = atPattern.pattern();
                    group1 = 1;
                    group2 = 2;
                    break;
                default:
                    break;
            }
            if (regex != null) {
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(text);
                StringBuffer stringBuffer = new StringBuffer();
                // End of the previous match. Text between matches is escaped so that '<' or '&'
                // typed by the user shows literally instead of being read as markup.
                int last = 0;
                while (matcher.find()) {
                    stringBuffer.append(TextUtils.htmlEncode(text.substring(last, matcher.start())));
                    String matched = matcher.group();
                    if (matched.startsWith("http")) {
                        // The URL is kept as typed, percent sequences included.
                        String encoded = TextUtils.htmlEncode(matched);
                        stringBuffer.append("<a href='" + encoded + "'>" + encoded + "</a>");
                    } else if(matched.startsWith("@")) {
                        // The whitespace group is written after the closing tag so it stays
                        // outside the link: "hi @bob  x" becomes "hi ", "<a href='@bob'>@bob</a>",
                        // "  " and "x".
                        String replace1 = TextUtils.htmlEncode(matcher.group(group1));
                        String replace2 = TextUtils.htmlEncode(matcher.group(group2));
                        stringBuffer.append("<a href='" + replace1 + "'>" + replace1 + "</a>" + replace2);
                    } else if(matched.startsWith("#")) {
                        String encoded = TextUtils.htmlEncode(matched);
                        stringBuffer.append("<a href='" + encoded + "'>" + encoded + "</a>");
                    } else {
                        stringBuffer.append(TextUtils.htmlEncode(matched));
                    }
                    last = matcher.end();
                }
                // Escapes the tail after the last match; with no matches this is the whole text.
                stringBuffer.append(TextUtils.htmlEncode(text.substring(last)));
                text = stringBuffer.toString();
                // fromHtml collapses newlines and runs of spaces. Line breaks become <br>, and
                // whitespace at both ends is handed to StringUtil with "&nbsp;".
                text = text.replace("\n", "<br>");
                text = StringUtil.replacePrefixWhitespace(text,"&nbsp;");
                text = StringUtil.replacePostfixWhitespace(text, "&nbsp;");
                logger.d("[parse]result=" + text);
            }
        }
        return text;
    }

    /**
     * Returns the nicknames after each '@', in order. Returns null for null input and an empty
     * list when nothing matches. The combined pattern is used so that an '@' consumed by a URL
     * match is not counted. The whitespace after a nick is not part of it.
     */
    public static List<String> parseAtUsers(String text) {
        List<String> returnList = null;
        if (text == null) {
            text = "";
        } else {
            logger.d("[parse]text=" + text);
            String regex = "(" + tagPattern.pattern() + ")" + "|(" + atPattern.pattern() + ")" + "|(" + httpPattern.pattern() + ")";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(text);
            returnList = new ArrayList<String>();
            while (matcher.find()) {
                String matched = matcher.group();
                if(matched.startsWith("@")) {
                    // Group 3 is '@nick' in the combined pattern, and dropping the '@' leaves the
                    // nick. So "@ann hi @bo" yields ["ann", "bo"], and a bare '@' adds an empty
                    // string.
                    returnList.add(matcher.group(3).substring(1));
                }
            }
        }
        return returnList;
    }

    private static class AtSpan extends ClickableSpan {
        private WeakReference<BaseActivity> activity;
        private String nickName;
        private boolean clickAble;

        public AtSpan(BaseActivity activity, String nickName, boolean clickAble) {
            this.activity = new WeakReference<BaseActivity>(activity);
            this.nickName = nickName;
            this.clickAble = clickAble;
        }

        @Override
        public void onClick(View widget) {
            // A bare '@' has no nick to look up and is ignored, as is every click when clickAble
            // is false.
            if (clickAble && nickName != null && !nickName.equals("@")) {
                // Only the first '@' is stripped, so "@@x" is looked up as "@x".
                AppDataLayer.getInstance().getUserManager().detailByNickRequest(nickName.replaceFirst("@", "")).compose(SchedulersCompat.applyIoSchedulers())
                        .subscribe(new Action1<UserDetail>() {
                            @Override
                            public void call(UserDetail userDetail) {
                                // Request errors are swallowed.
                                if (userDetail != null) {
                                    // The activity may have been destroyed while the request ran;
                                    // then the user found is not opened.
                                    BaseActivity current = AtSpan.this.activity.get();
                                    if (current != null) {
                                        Bundle extras = new Bundle();
                                        extras.putString("uid", userDetail.getUid());
                                        current.startActivity(ProfileActivity.class, extras);
                                    }
                                } else {
                                    // A null reply shows the no-such-nick toast, whether or not
                                    // the activity is still alive.
                                    ToastUtil.showToast(R.string.no_user_with_nick);
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                            }
                        });
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // super is not called, so ClickableSpan's link colour and underline are not applied.
            // Cyan is set only while the activity is alive; otherwise the paint keeps its current
            // colour.
            ds.setUnderlineText(false);
            if (activity.get() != null) {
                ds.setColor(activity.get().getResources().getColor(R.color.base_cyan));
            }
        }
    }

    /**
     * Click target for a '#tag#' link. tag holds the text with both '#' characters, and that whole
     * string is what TagActivity receives under "tag".
     */
    private static class TagSpan extends ClickableSpan {

        private WeakReference<BaseActivity> activity;
        private String tag;
        private boolean clickAble;

        public TagSpan(BaseActivity activity, String tag, boolean clickAble) {
            this.activity = new WeakReference<BaseActivity>(activity);
            this.tag = tag;
            this.clickAble = clickAble;
        }

        @Override
        public void onClick(View widget) {
            // The empty tag "##" is ignored, as is any click when clickAble is false or the
            // activity is gone.
            if (clickAble && tag != null && !tag.equals("##") && activity.get() != null) {
                Bundle bundle = new Bundle();
                bundle.putString("tag", tag);
                activity.get().startActivity(TagActivity.class, bundle);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Same drawing as AtSpan: no underline, and cyan only while the activity lives.
            ds.setUnderlineText(false);
            if (activity.get() != null) {
                ds.setColor(activity.get().getResources().getColor(R.color.base_cyan));
            }
        }
    }

    /**
     * Click target for an http(s) link; url is the matched text as written.
     */
    private static class HttpSpan extends ClickableSpan {

        private WeakReference<BaseActivity> activity;
        private String url;
        private boolean clickAble;

        public HttpSpan(BaseActivity activity, String url, boolean clickAble) {
            this.activity = new WeakReference<BaseActivity>(activity);
            this.url = url;
            this.clickAble = clickAble;
        }

        @Override
        public void onClick(View widget) {
            if (clickAble && activity.get() != null) {
                WebBrowserActivity.startActivity(activity.get(), url, null);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
            if (activity.get() != null) {
                ds.setColor(activity.get().getResources().getColor(R.color.base_cyan));
            }
        }
    }

    public static final void main(String[] args) {

    }
}
