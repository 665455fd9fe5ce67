/*
 * Exposes page-callable commands under the "common" namespace: toasts, logging, clipboard copy,
 * text signing, checking for and launching installed apps, opening download links, and running a
 * batch of actions. Each command receives the PageActivityProvider that issued it and uses its
 * activity for package lookups and for starting other activities. dispatchEach feeds each entry
 * back through the shared BridgeHost router, so a batch may call any registered command, including
 * this class's own.
 */
package sh.lilith.lilithchat.common.bridge;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import sh.lilith.lilithchat.common.notify.ToastHelper;
import sh.lilith.lilithchat.common.page2.PageActivityProvider;
import sh.lilith.lilithchat.lib.util.ClipboardUtil;
import sh.lilith.lilithchat.lib.command.CommandDriver;
import sh.lilith.lilithchat.lib.command.annotation.Bridge;
import sh.lilith.lilithchat.lib.command.annotation.Command;
import sh.lilith.lilithchat.lib.command.annotation.Namespace;
import sh.lilith.lilithchat.lib.command.annotation.Param;
import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.lib.util.CommonUtil;

@Bridge
@Namespace(
   name = "common"
)
public class MiscBridge extends CommandDriver {
   @Command(
      name = "toast"
   )
   public void showToast(PageActivityProvider provider, @Param(
      name = "msg"
   ) String message) {
      ToastHelper.showToast(message);
   }

   @Command(
      name = "log"
   )
   public void showLog(PageActivityProvider provider, @Param(
      name = "msg"
   ) String message) {
      Logger.info(message);
   }

   @Command
   public void dispatchEach(PageActivityProvider provider, @Param(
      name = "list"
   ) String list) {
      // Entries are separated by backticks, so "a`b`c" gives three dispatches. String.split drops
      // trailing empty entries, so "a`b`" dispatches only a and b.
      String[] actions = list.split("`");

      for(int i = 0; i < actions.length; ++i) {
         // Runs synchronously, in list order, through the same router that invoked this command;
         // nothing returned by dispatch is kept.
         BridgeHost.getInstance().dispatch(provider, actions[i]);
      }

   }

   @Command
   public String transformText(PageActivityProvider provider, @Param(
      name = "input"
   ) String input) {
      // The command's result is whatever CommonUtil.signParams returns for the input, handed back
      // unchanged to the caller.
      return CommonUtil.signParams(input);
   }

   @Command(
      name = "copy2clipboard"
   )
   public void copyToClipboard(PageActivityProvider provider, @Param(
      name = "content"
   ) String content, @Param(
      name = "msg"
   ) String message) {
      ClipboardUtil.copy(content);
      // A missing msg parameter falls back to the built-in success text.
      ToastHelper.showToast(message == null ? "复制成功" : message);
   }

   @Command(
      name = "isAppInstalled"
   )
   public boolean isAppInstalled(PageActivityProvider provider, @Param(
      name = "pkg_name"
   ) String packageName) {
      try {
         PackageManager packageManager = provider.getPageActivity().getPackageManager();
         // getPackageInfo throws NameNotFoundException for an uninstalled package, and the catch
         // turns that into false, as it does with any other failure.
         if (packageManager.getPackageInfo(packageName, 0) != null) {
            return true;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return false;
   }

   @Command(
      name = "launchAppIfExists"
   )
   public void launchAppIfExists(PageActivityProvider provider, @Param(
      name = "pkg_name"
   ) String packageName, @Param(
      name = "params"
   ) String params) {
      try {
         PackageManager packageManager = provider.getPageActivity().getPackageManager();
         Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
         // A package without a launchable activity yields null and nothing happens; the caller
         // gets no result either way.
         if (launchIntent != null) {
            // params reaches the launched app as a string extra under "youyisdk_params", even when
            // it is null.
            launchIntent.putExtra("youyisdk_params", params);
            provider.getPageActivity().startActivity(launchIntent);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   @Command(
      name = "download"
   )
   public void openDownloadLink(PageActivityProvider provider, @Param(
      name = "url"
   ) String url, @Param(
      name = "name"
   ) String name) {
      Uri uri = Uri.parse(url);
      String scheme = uri.getScheme();
      // Only http and https links pass. A URL without a scheme has a null scheme, fails both
      // equalsIgnoreCase checks and is only logged.
      if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
         Logger.warn("Unsupported download url: " + url);
         return;
      }

      Intent intent;
      // Prefer one of the known browser apps; otherwise let the system pick a handler
      try {
         String browserPackage = "com.UCMobile";
         PackageManager packageManager = provider.getPageActivity().getPackageManager();
         // Three browser packages are tried in a fixed order and the first installed one wins;
         // browserPackage ends up as that package, or null when none is found.
         PackageInfo info = findPackage(packageManager, "com.UCMobile");
         if (info == null) {
            info = findPackage(packageManager, "com.tencent.mtt");
            if (info == null) {
               info = findPackage(packageManager, "com.baidu.browser.apps");
               if (info != null) {
                  browserPackage = "com.baidu.browser.apps";
               } else {
                  browserPackage = null;
               }
            } else {
               browserPackage = "com.tencent.mtt";
            }
         }

         if (browserPackage == null) {
            // A bare Intent names no target, so the VIEW action set below leaves the choice of
            // handler to the system.
            intent = new Intent();
         } else {
            intent = packageManager.getLaunchIntentForPackage(browserPackage);
         }
      } catch (Exception e) {
         // Any failure during the lookup also falls back to an untargeted intent.
         intent = new Intent();
      }

      // Action, category and data are set after the intent is chosen, so a browser's launch intent
      // is turned into a VIEW of this URL inside that browser.
      intent.addCategory("android.intent.category.DEFAULT");
      intent.setAction("android.intent.action.VIEW");
      intent.setData(uri);
      provider.getPageActivity().startActivity(intent);
   }

   /**
    * Turns the not-found exception into null so the chain above can test each candidate with a
    * plain null check.
    */
   private static PackageInfo findPackage(PackageManager packageManager, String packageName) {
      try {
         return packageManager.getPackageInfo(packageName, 0);
      } catch (PackageManager.NameNotFoundException e) {
         return null;
      }
   }
}
