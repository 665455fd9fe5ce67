/*
 * Opens the network check page by typing its debug code into the blacklist search. It then checks
 * that the page shows the probe log and sends that log as a report broadcast. The probes are
 * started and awaited first, so the page has lines to show when it opens.
 */
package sh.lilith.lilithchat.pages.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import net.neevek.android.lib.paginize.PageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.activities.MainActivity;
import sh.lilith.lilithchat.jni.NetworkCheckManager;
import sh.lilith.lilithchat.open.LilithChat;
import sh.lilith.lilithchat.pages.PagesTestEnv;
import sh.lilith.lilithchat.pages.contact.BlacklistPageTest;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CheckNetworkPageTest {
    @Test
    public void theDebugCodeInTheBlacklistSearchShowsTheProbesAndReportsThem() throws Exception {
        PageActivity game = PagesTestEnv.start();
        // the probes of the chat's env hosts, as the application's onCreate starts them
        LilithChat.checkNetwork();
        // The probes run asynchronously and the page reads their logs, so at least one line must
        // exist before it opens.
        PagesTestEnv.waitFor("the probes", () -> !NetworkCheckManager.getInstance().getLogs().isEmpty());
        MainActivity main = BlacklistPageTest.openBlacklist(game);

        ((EditText) main.findViewById(R.id.lilithchat_sdk_et_search)).setText("*#*#lilithchatnetwork#*#*");
        // Typing the code opens CheckNetworkPage at once, without idling.
        assertTrue(main.getTopPage() instanceof CheckNetworkPage);
        TextView logs = (TextView) main.getTopPage().getView().findViewById(R.id.lilithchat_sdk_tv_log_text);
        // the probes' lines (one per env host)
        String shown = logs.getText().toString();
        assertTrue(shown, shown.startsWith("checkIMConfig host = "));
        // Every shown line, split on newlines, must be one of the manager's log entries.
        assertTrue(NetworkCheckManager.getInstance().getLogs().containsAll(Arrays.asList(shown.split("\n"))));
        PagesTestEnv.shot(main, "check_network");

        main.findViewById(R.id.lilithchat_sdk_btn_send_report).performClick();
        // The report button is disabled after its click.
        assertFalse(main.findViewById(R.id.lilithchat_sdk_btn_send_report).isEnabled());
        // the report goes to the SDK's error-log receiver, which uploads it
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The report is taken to be the newest broadcast the application sent.
        Intent report = sent.get(sent.size() - 1);
        assertEquals(main.getPackageName() + ".lilith.error.log", report.getAction());
        assertEquals("llc_log_type_check_network_log", report.getStringExtra("log_type"));
        // log_info must end with the shown text, so a prefix may come before it.
        assertTrue(report.getStringExtra("log_info"), report.getStringExtra("log_info").endsWith(logs.getText().toString()));
    }
}
