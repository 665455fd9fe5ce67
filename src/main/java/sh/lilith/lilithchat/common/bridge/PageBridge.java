/*
 * Exposes page commands under the "page" namespace: closing the current page, confirmation and
 * alert dialogs, and a gallery entry point. Dialog buttons carry action strings that
 * dispatchAction resolves when they are clicked. An action is either routed back through the
 * shared BridgeHost router, run as JavaScript in a WebView provider, or logged as unrecognised.
 * Dialogs are built on the provider's page activity.
 */
package sh.lilith.lilithchat.common.bridge;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.webkit.WebView;

import java.util.ArrayList;

import sh.lilith.lilithchat.common.page2.PageActivityProvider;
import sh.lilith.lilithchat.lib.command.CommandDriver;
import sh.lilith.lilithchat.lib.command.annotation.Command;
import sh.lilith.lilithchat.lib.command.annotation.Namespace;
import sh.lilith.lilithchat.lib.command.annotation.Param;
import sh.lilith.lilithchat.lib.log.Logger;

@Namespace(
   name = "page"
)
public class PageBridge extends CommandDriver {
   private void dispatchAction(PageActivityProvider provider, String action) {
      if (action != null && action.length() != 0) {
         if (action.startsWith("wh://")) {
            BridgeHost.getInstance().dispatch(provider, action);
         } else if (!action.startsWith("http")) {
            if (action.startsWith("javascript:")) {
               if (provider instanceof WebView) {
                  WebView webView = (WebView)provider;
                  webView.loadUrl(action);
               }
            } else {
               Logger.warn("Wrong action? " + action);
            }
         }

      }
   }

   @Command(
      name = "close"
   )
   public void closePage(PageActivityProvider provider, @Param(
      name = "anim",
      defaultValue = "true"
   ) boolean animated) {
      // anim defaults to true, so a bare close command pops the top page with animation.
      provider.getPageActivity().getPageManager().popPage(animated);
   }

   @Command(
      name = "gallery"
   )
   public void openGallery(PageActivityProvider provider, @Param(
      name = "urls"
   ) String urls, @Param(
      name = "pos",
      defaultValue = "0"
   ) int position) {
      // A null or empty urls value is only logged; pos defaults to 0.
      if (TextUtils.isEmpty(urls)) {
         Logger.error("Argument 'urls' not found");
      } else {
         // Gallery URLs use the same backtick separator as common.dispatchEach.
         String[] parts = urls.split("`");
         ArrayList<String> list = new ArrayList<>(parts.length);

         for(int i = 0; i < parts.length; ++i) {
            list.add(parts[i]);
         }

      }
   }

   /**
    * Both button labels have defaults but the two actions do not. When an action is null or empty,
    * clicking that button only dismisses the dialog.
    */
   @Command(
      name = "questionDialog"
   )
   public void showQuestionDialog(final PageActivityProvider provider, @Param(
      name = "title"
   ) String title, @Param(
      name = "content"
   ) String content, @Param(
      name = "confirmButton",
      defaultValue = "确定"
   ) String confirmButton, @Param(
      name = "confirmAction"
   ) final String confirmAction, @Param(
      name = "cancelButton",
      defaultValue = "取消"
   ) String cancelButton, @Param(
      name = "cancelAction"
   ) final String cancelAction) {
      (new AlertDialog.Builder(provider.getPageActivity())).setTitle(title).setMessage(content)
         .setPositiveButton(confirmButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               // provider and the action strings are captured as final so the listener can still
               // use them after this method has returned.
               dispatchAction(provider, confirmAction);
            }
         }).setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               dispatchAction(provider, cancelAction);
            }
         }).show();
   }

   @Command(
      name = "alertDialog"
   )
   public void showAlertDialog(final PageActivityProvider provider, @Param(
      name = "title"
   ) String title, @Param(
      name = "content"
   ) String content, @Param(
      name = "button",
      defaultValue = "确定"
   ) String button, @Param(
      name = "cancelable",
      defaultValue = "true"
   ) boolean cancelable, @Param(
      name = "cancel_on_touch_outside",
      defaultValue = "true"
   ) boolean cancelOnTouchOutside, @Param(
      name = "action"
   ) final String action) {
      // Touch-outside cancelling is set on the Dialog, not the Builder, so the dialog is created
      // first, configured, and only then shown.
      AlertDialog dialog = (new AlertDialog.Builder(provider.getPageActivity())).setTitle(title).setMessage(content)
         .setCancelable(cancelable).setPositiveButton(button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               dispatchAction(provider, action);
            }
         }).create();
      dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
      dialog.show();
   }
}
