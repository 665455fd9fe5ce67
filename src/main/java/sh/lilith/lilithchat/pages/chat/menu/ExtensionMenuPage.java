/*
 * Shows a grid of chat extension actions (album and camera), and on a tap asks for the runtime
 * permission that action needs through a PermissionRequester, with this page as its
 * PermissionHost. The answer comes back in onRequestPermissionsResult, keyed by request code. A
 * granted camera permission opens the camera on the ChatPage container, and a granted storage
 * permission starts the image picker. A denial shows a persistent Snackbar whose action opens app
 * settings. Requester callbacks are registered in onShow and unregistered in onUncover.
 */
package sh.lilith.lilithchat.pages.chat.menu;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.neevek.android.lib.paginize.ContainerPage;
import net.neevek.android.lib.paginize.InnerPage;
import net.neevek.android.lib.paginize.ViewWrapper;
import net.neevek.android.lib.paginize.annotation.InjectViewByName;
import net.neevek.android.lib.paginize.annotation.PageLayoutName;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.activities.ImagePickerActivity;
import sh.lilith.lilithchat.activities.PermissionHost;
import sh.lilith.lilithchat.activities.PermissionHost.PermissionRequester;
import sh.lilith.lilithchat.pages.chat.ChatPage;

@PageLayoutName("lilithchat_sdk_page_chat_ex_menu")
public class ExtensionMenuPage extends InnerPage implements AdapterView.OnItemClickListener, PermissionHost {
    /**
     * The annotation both injects the grid and makes this page its item click listener, which is
     * how onItemClick is reached.
     */
    @InjectViewByName(value = "lilithchat_sdk_gridView", listenerTypes = AdapterView.OnItemClickListener.class)
    private GridView menuGrid;
    /**
     * Created after initItems, so it exists before onShow registers its callbacks.
     */
    private PermissionRequester permissionRequester;
    public ExtensionMenuPage(ViewWrapper viewWrapper) {
        super(viewWrapper);
        initItems();
        permissionRequester = new PermissionRequester(this);
    }

    private void initItems() {
        List<MenuItem2> items = new ArrayList<>();
        items.add(new MenuItem2(getContext().getString(R.string.lilithchat_sdk_chat_ex_menu_album), R.drawable.lilithchat_sdk_btn_chat_page_ext_menu_photo_selector));
        items.add(new MenuItem2(getContext().getString(R.string.lilithchat_sdk_chat_ex_menu_use_camera), R.drawable.lilithchat_sdk_btn_chat_page_ext_menu_camera_selector));
        // The grid is centered only when there are more than four items.
        if (items.size() > 4) {
            menuGrid.setGravity(Gravity.CENTER);
        }
        MenuAdapter adapter = new MenuAdapter(items);
        menuGrid.setAdapter(adapter);
    }

    @Override
    public void onShow() {
        super.onShow();
        permissionRequester.registerCallbacks();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's getItem returns the MenuItem2 at that position, so this cast holds for
        // MenuAdapter.
        MenuItem2 item = (MenuItem2) parent.getAdapter().getItem(position);
        String itemTitle = item.title;
        // request codes: 1001 album, 1002 camera
        if (itemTitle.equals(getContext().getString(R.string.lilithchat_sdk_chat_ex_menu_use_camera))) {
            permissionRequester.requestPermissions(1002, new String[]{Manifest.permission.CAMERA});
        } else if (itemTitle.equals(getContext().getString(R.string.lilithchat_sdk_chat_ex_menu_album))) {
            permissionRequester.requestPermissions(1001, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
        } else if (itemTitle .equals(getContext().getString(R.string.lilithchat_sdk_chat_ex_menu_business_card))) {
        }
    }

    @Override
    public void onUncover(Object containerData) {
        super.onUncover(containerData);
        // A non-null containerData detaches this inner page from its container before the
        // callbacks are unregistered.
        if (containerData != null) {
            ((ContainerPage) getInnerPageContainer()).unsetInnerPage();
        }
        permissionRequester.unregisterCallbacks();
    }

    @Override
    public Activity getOwnerActivity() {
        return getContext();
    }

    @Override
    public String onShowRationalDialog(int requestCode, String[] perms) {
        switch (requestCode) {
            case 1001:
                return getContext().getString(R.string.lilithchat_sdk_extension_menu_album_permission_explain);
            case 1002:
                return getContext().getString(R.string.lilithchat_sdk_extension_menu_camera_permission_explain);
        }
        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults, boolean permissionNotGranted_, boolean needShowRational_) {
        // Only the first grant result is read, since each request asks for one permission. A
        // camera denial always shows the settings Snackbar, while an album denial shows it only
        // when permissionNotGranted_ is true.
        switch (requestCode) {
            case 1002:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ((ChatPage)getInnerPageContainer()).openCamera();
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    String message = onShowRationalDialog(requestCode, null);
                    Snackbar snackbar = Snackbar.make(getView(), message, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.lilithchat_sdk_settings, new View.OnClickListener() {
                                  @Override
                                    public void onClick(View view) {
                                        // App settings are opened with request code 1004 in the
                                        // camera case and 1003 in the album case.
                                        permissionRequester.openAppSettings(1004);
                                    }
                            })
                            .setActionTextColor(getResources().getColor(R.color.lilithchat_sdk_snackbar_action_color_orange));
                    snackbar.getView().setBackgroundColor(getResources().getColor(R.color.lilithchat_sdk_color_65));
                    snackbar.show();
                }
                break;
            case 1001:
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Opens the image picker in IMAGE_PICKER mode from the owning activity.
                    ImagePickerActivity.start(getContext(), 1, ImagePickerActivity.PickerMode.IMAGE_PICKER, 9);
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    if (permissionNotGranted_) {
                        String message = onShowRationalDialog(requestCode, null);
                        Snackbar snackbar = Snackbar.make(getView(), message, Snackbar.LENGTH_INDEFINITE)
                                .setAction(R.string.lilithchat_sdk_settings, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        permissionRequester.openAppSettings(1003);
                                    }
                                })
                                .setActionTextColor(getResources().getColor(R.color.lilithchat_sdk_snackbar_action_color_orange));
                        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.lilithchat_sdk_color_65));
                        snackbar.show();
                    }
                }
                break;
        }
    }


    /**
     * Adapter over the list given to its constructor. That list replaces the initial empty one and
     * is kept by reference, not copied.
     */
    class MenuAdapter extends BaseAdapter {
        List<MenuItem2> items = new ArrayList<MenuItem2>(4);

        @Override
        public Object getItem(int position) {
            return getMenuItem(position);
        }

        MenuAdapter(List<MenuItem2> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public MenuItem2 getMenuItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0; onItemClick goes by position, not by id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuItem2 item = getMenuItem(position);
            // Styling is applied only when a new TextView is created; recycled views keep it, and
            // only the text and icon are set on every call.
            if (convertView == null) {
                convertView = new TextView(getContext());
                ((TextView)convertView).setTextColor(getContext().getResources().getColor(R.color.lilithchat_sdk_color_66));
                ((TextView) convertView).setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.lilithchat_sdk_text_size_14dp));
                ((TextView) convertView).setGravity(Gravity.CENTER);
                ((TextView) convertView).setCompoundDrawablePadding(8);

                convertView.setPadding(10, 18, 10, 18);
            }
            ((TextView)convertView).setText(item.title);
            ((TextView)convertView).setCompoundDrawablesWithIntrinsicBounds(null, getContext().getResources().getDrawable(item.iconRes), null, null);

            return convertView;
        }
    }

    /**
     * Holder for one menu entry's title and top icon resource. The title also serves as the key
     * that onItemClick matches on.
     */
    class MenuItem2 {
        String title;
        int iconRes;

        MenuItem2(String title, int iconRes) {
            this.title = title;
            this.iconRes = iconRes;
        }
    }
}
