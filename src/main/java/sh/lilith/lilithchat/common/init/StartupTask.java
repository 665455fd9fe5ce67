package sh.lilith.lilithchat.common.init;

import sh.lilith.lilithchat.common.uiconfig.ChatConfigManager;

/**
 * Work done once the environment config has loaded and the IM host is known: the chat UI config
 * is fetched, so the screens find it ready.
 */
public class StartupTask {
    public static void start() {
        ChatConfigManager.getInstance().refresh();
    }
}
