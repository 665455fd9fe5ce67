/*
 * Binds an incoming text message. For the faq_message subtype it rebuilds the text, replacing each
 * article URL listed in the message JSON with a clickable "# title" link led by an icon. A link
 * opens the article from the local FAQ database, or sends the URL to ACTION_VIEW when no article
 * is stored. Any other subtype shows the plain text, and the timestamp is set in both cases. The
 * bubble arrow is flipped once, at construction, in right-to-left locales.
 */
package com.teldevo.support.viewholder.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.text.TextUtilsCompat;
import android.support.v4.view.ViewCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.teldevo.support.R;
import com.teldevo.support.activity.ArticleActivity;
import com.teldevo.support.bean.Article;
import com.teldevo.support.bean.message.Message;
import com.teldevo.support.database.FaqDbManager;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextReceivedViewHolder extends MessageViewHolder {
    private TextView text;
    private TextView timestamp;
    private ImageView arrowView;

    public TextReceivedViewHolder(Activity activity, View itemView) {
        super(activity, itemView);
        text = (TextView) itemView.findViewById(R.id.dk__chat_row_received_text);
        timestamp = (TextView) itemView.findViewById(R.id.dk__chat_row_received_timestamp);
        arrowView = (ImageView) itemView.findViewById(R.id.iv_received_arrow);
        // Reads the default locale only at construction, so a later locale change does not
        // re-rotate existing holders.
        if (TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL)
            arrowView.setRotation(180);
    }

    @Override
    protected void update() {
        String textString = message.getText();
        String subType = message.getSubType();
        // A switch on a String throws NullPointerException if getSubType returns null.
        switch (subType) {
            case "faq_message":
                String msgText = message.getText();
                try {
                    Message msg = message;
                    // A missing articles array or a bad entry throws JSONException, which falls
                    // back to showing the plain text.
                    JSONArray faqArray = msg.getJson().getJSONArray("articles");
                    FaqDbManager faqDbManager = new FaqDbManager(activity);
                    Drawable drawable = activity.getResources().getDrawable(R.drawable.dk__icon_faq_text);
                    // Scales the icon to a third of its intrinsic size; for example, a 60x60
                    // drawable gets 20x20 bounds.
                    drawable.setBounds(0,0,drawable.getIntrinsicWidth()/3,drawable.getIntrinsicHeight()/3);
                    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                    // End of the text already copied into the builder. Each search starts here, so
                    // URLs are matched in order and no text is copied twice.
                    int previousIndex = 0;
                    for (int i = 0; i < faqArray.length(); i++) {
                        final JSONObject articleJson = faqArray.getJSONObject(i);
                        // An article whose URL is not found after previousIndex is skipped,
                        // including one whose URL appears only before an earlier match.
                        int index = msgText.indexOf(articleJson.getString("url"), previousIndex);
                        if (index != -1) {
                            // Copies the plain text between the previous match and this URL.
                            String replacement = message.getText().substring(previousIndex, index);
                            spannableStringBuilder.append(replacement);
                            // Adds a space before the link except when the text starts with the
                            // URL; adjacent URLs still get a space between them.
                            if (!(previousIndex == 0 && index == 0)) {
                                spannableStringBuilder.append(" ");
                            }
                            // Character 0 is covered by the icon span, character 1 is a space, and
                            // the title starts at 2 where the underline begins; the title "Reset"
                            // gives "# Reset", length 7, underlined from 2 to 7.
                            SpannableString spannableString = new SpannableString(
                                    "# " + articleJson.getString("title")
                                    );
                            spannableString.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE),
                                    0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            spannableString.setSpan(new UnderlineSpan(), 2,
                                    spannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            // The article is looked up at bind time, so a click uses whatever the
                            // database held when the row was bound.
                            final Article article = faqDbManager.getArticle(articleJson.getString("id"));
                            ClickableSpan span = new ClickableSpan() {
                                @Override
                                public void onClick(View widget) {
                                    if(article != null) {
                                        Intent faqActivity = new Intent(activity, ArticleActivity.class);
                                        // CLEAR_TOP with SINGLE_TOP reuses an ArticleActivity
                                        // already in the task and drops the activities above it,
                                        // instead of stacking a new one.
                                        faqActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        faqActivity.putExtra("article", article);
                                        activity.startActivity(faqActivity);
                                    }else {
                                        try {
                                            Intent finalIntent;
                                            // With no stored article, the URL is opened through
                                            // ACTION_VIEW; a JSONException while reading it shows
                                            // a not-found toast instead.
                                            finalIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(articleJson.getString("url")));
                                            activity.startActivity(finalIntent);
                                        } catch (JSONException e) {
                                            Toast.makeText(activity, activity.getResources().getText(R.string.dk__article_not_found), Toast.LENGTH_SHORT).show();
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            };
                            // The click span covers the whole link, icon included.
                            spannableString.setSpan(span,
                                    0, spannableString.length(),
                                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            spannableStringBuilder.append(spannableString);
                            // Moves past the URL so it is left out of the output; a URL at index
                            // 10 with length 20 resumes the copy at 30.
                            previousIndex = index + articleJson.getString("url").length();
                        }
                    }
                    // Appends the text after the last matched URL; with no matches this is the
                    // whole text.
                    spannableStringBuilder.append(message.getText().substring(previousIndex));
                    text.setText(spannableStringBuilder);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The fallback shows the raw text with its URLs and discards the partly built
                    // links.
                    text.setText(msgText);
                }
                break;

            default:
                text.setText(textString);
        }

        String displayDate = message.getTimestamp();
        // An empty timestamp leaves the previous text in the view.
        if (!TextUtils.isEmpty(displayDate)) {
            timestamp.setText(displayDate);
        }
    }
}
