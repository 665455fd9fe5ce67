/*
 * Shows the log lines held by the network check manager in a text view and lets the user send that
 * text as a rate-limited error log. The text is filled once, in the constructor. A press on the
 * send button disables the button, logs the text and shows a toast.
 */
package sh.lilith.lilithchat.pages.chat;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import net.neevek.android.lib.paginize.PageActivity;
import net.neevek.android.lib.paginize.annotation.InjectViewByName;
import net.neevek.android.lib.paginize.annotation.InsertPageLayoutByName;

import sh.lilith.lilithchat.common.log.ErrorLogger;
import sh.lilith.lilithchat.common.notify.ToastHelper;
import sh.lilith.lilithchat.common.page.ToolbarStatePage;
import sh.lilith.lilithchat.jni.NetworkCheckManager;

@InsertPageLayoutByName(parent = "lilithchat_sdk_layout_content_container", value = "lilithchat_sdk_page_check_network")
public class CheckNetworkPage extends ToolbarStatePage implements View.OnClickListener {

    @InjectViewByName("lilithchat_sdk_tv_log_text")
    private TextView logText;

    @InjectViewByName(listenerTypes = {View.OnClickListener.class}, value = "lilithchat_sdk_btn_send_report")
    private Button sendReportButton;

    public CheckNetworkPage(PageActivity pageActivity) {
        super(pageActivity);
        // The logs are read only when the page is built, so lines added afterwards do not appear
        // until a new page is created.
        String joinedLogs = joinLines(NetworkCheckManager.getInstance().getLogs());
        this.logText.setText(joinedLogs);
    }

    /**
     * Puts "\n" between entries but not after the last one: ["a", "b"] gives "a\nb", and an empty
     * list gives "".
     */
    private String joinLines(List<String> list) {
        boolean first = true;
        StringBuilder sb = new StringBuilder();
        for (String line : list) {
            if (first) {
                first = false;
            } else {
                sb.append("\n");
            }
            sb.append(line);
        }
        return sb.toString();
    }

    @Override
    public void onClick(View view) {
        // Disabling the pressed view keeps that view from sending the report again from this page.
        view.setEnabled(false);
        ErrorLogger.logRateLimited(this.logText.getText().toString(), "llc_log_type_check_network_log");
        // The toast is shown as soon as logRateLimited returns; nothing here checks an outcome.
        ToastHelper.showToast("success");
    }
}
