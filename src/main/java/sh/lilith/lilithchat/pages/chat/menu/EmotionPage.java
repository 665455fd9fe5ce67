/*
 * Inner page around the injected EmotionSelector. The constructor fills the selector with
 * EmotionManager's pack list, and callers then bind the EditText that selections go into and set a
 * listener for them.
 */
package sh.lilith.lilithchat.pages.chat.menu;

import android.widget.EditText;

import net.neevek.android.lib.paginize.InnerPage;
import net.neevek.android.lib.paginize.ViewWrapper;
import net.neevek.android.lib.paginize.annotation.InjectViewByName;
import net.neevek.android.lib.paginize.annotation.PageLayoutName;

import sh.lilith.lilithchat.lib.emotion.EmotionManager;
import sh.lilith.lilithchat.lib.emotion.EmotionSelector;

@PageLayoutName("lilithchat_sdk_page_emotion_selector")
public class EmotionPage extends InnerPage {
    @InjectViewByName("lilithchat_sdk_emotion_selector")
    private EmotionSelector emotionSelector;

    public EmotionPage(ViewWrapper viewWrapper) {
        super(viewWrapper);
        // The injected selector is used right after super(viewWrapper), so the field must already
        // be set when the base constructor returns.
        emotionSelector.setEmotionPackList(EmotionManager.getInstance().getPackList());
    }

    public void bindInput(EditText edittext) {
        emotionSelector.bindEditText(edittext);
    }

    public void setEmotionListener(EmotionSelector.OnEmotionSelectedListener listener) {
        emotionSelector.setOnEmotionSelectedListener(listener);
    }
}
