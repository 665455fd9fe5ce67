/*
 * Builds one shared CommandRouter on first use, with a CommandFilter, the default registrations
 * and the MiscBridge and PageBridge drivers, and returns that same router on every later call.
 */
package sh.lilith.lilithchat.common.bridge;

import sh.lilith.lilithchat.lib.command.CommandRouter;
import sh.lilith.lilithchat.lib.command.CommandRouterBuilder;
import sh.lilith.lilithchat.lib.command.filter.CommandFilter;

public class BridgeHost {
   private static CommandRouter instance;

   public static CommandRouter getInstance() {
      if (instance == null) {
         synchronized(BridgeHost.class) {
            // Checked again inside the lock so that two threads racing past the first check still
            // build only one router.
            if (instance == null) {
               CommandRouterBuilder builder = (new CommandRouterBuilder()).withFilter(new CommandFilter()).registerDefaults();
               builder.withDriver(new MiscBridge());
               builder.withDriver(new PageBridge());
               instance = builder.build();
            }
         }
      }

      return instance;
   }
}
