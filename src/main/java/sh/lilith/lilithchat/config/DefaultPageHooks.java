/*
 * Default page hooks that claim handling and circle-cropped avatars, and on resume open the other
 * user's info page once per bundle.
 */
package sh.lilith.lilithchat.config;

import android.os.Bundle;
import android.view.View;

import net.neevek.android.lib.paginize.PageActivity;

import org.json.JSONObject;

import sh.lilith.lilithchat.pages.chat.ChatInfoPage;

class DefaultPageHooks implements UiConfigs.PageHooks {
    @Override
    public boolean shouldHandle() {
        return true;
    }

    @Override
    public boolean isCircleCrop() {
        return true;
    }

    @Override
    public void onMemberItemClick(PageActivity pageActivity, View contentView, Bundle bundle) {
        JSONObject userData = (JSONObject) contentView.getTag();
    }

    @Override
    public void onAvatarClick(PageActivity pageActivity, View contentView, Bundle bundle) {
        int type = bundle.getInt("msg_type", 0);
        long chatId = bundle.getLong("target_id", 0);
    }

    @Override
    public void onPageResumed(PageActivity pageActivity, View contentView, Bundle bundle) {
        // Missing keys read as 0 and false, so a bundle without owner_flag counts as someone
        // else's page.
        long ownerId = bundle.getLong("uid", 0);
        boolean isMe = bundle.getBoolean("owner_flag");
        // The flag is written into the same bundle before the page is shown, so later resumes with
        // that bundle skip it.
        if (!isMe && !bundle.getBoolean("info_page_shown")) {
            bundle.putBoolean("info_page_shown", true);
            ChatInfoPage.newInstance(pageActivity, 2, ownerId).show(true);
        }
    }

    @Override
    public void onPageStopped(PageActivity pageActivity, View contentView, Bundle bundle) {
        JSONObject userData = (JSONObject) contentView.getTag();
    }
}
