/*
 * Scans message text with regular expressions. Each match gets a ClickSpan that exactly covers it.
 * Links go through the bridge of the activity, and mentions go to a listener the caller supplies.
 * toPlainText strips HTML markup.
 */
package sh.lilith.lilithchat.lib.util;

import android.app.Activity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sh.lilith.lilithchat.common.bridge.BridgeHost;
import sh.lilith.lilithchat.common.page2.PageActivityProvider;
import sh.lilith.lilithchat.lib.ui.ClickSpan;

/** Clickable spans in message text: bridge links ("wh://...") and mentions ("@name" + U+2005). */
public final class SpannableUtil {
    private static final Pattern LINK = Pattern.compile("wh://\\S+");
    private static final Pattern MENTION = Pattern.compile("@[^@\\u2005]+\\u2005");

    private SpannableUtil() {
    }

    /** Each bridge link becomes a span that dispatches it through the bridge of the activity. */
    public static Spannable parseLinks(String content, final Activity activity) {
        SpannableString s = new SpannableString(content);
        Matcher m = LINK.matcher(content);
        while (m.find()) {
            s.setSpan(new ClickSpan(m.group(), new ClickSpan.OnClickListener() {
                @Override
                public void onClick(String payload) {
                    // Clicks in an activity that is not a PageActivityProvider do nothing.
                    if (activity instanceof PageActivityProvider) {
                        BridgeHost.getInstance().dispatch((PageActivityProvider) activity, payload);
                    }
                }
            }), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return s;
    }

    /** Each mention becomes a span that hands the mentioned name (without "@") to listener. */
    public static Spannable parseAtSpans(String content, ClickSpan.OnClickListener listener) {
        SpannableString s = new SpannableString(content);
        Matcher m = MENTION.matcher(content);
        while (m.find()) {
            // The substring drops the leading "@" and the trailing U+2005, so "@Ann" + U+2005
            // passes "Ann". The span still covers the whole match.
            s.setSpan(new ClickSpan(m.group().substring(1, m.group().length() - 1), listener),
                    m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return s;
    }

    /** The text without markup. */
    public static String toPlainText(String content) {
        // Null stays null. Any other input is parsed as HTML, and the result's text is returned.
        return content == null ? null : Html.fromHtml(content).toString();
    }
}
