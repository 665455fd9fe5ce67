package sh.lilith.lilithchat.pages.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.neevek.android.lib.paginize.PageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.activities.ImagePickerActivity;
import sh.lilith.lilithchat.im.message.MessageItem;
import sh.lilith.lilithchat.pages.PagesTestEnv;
import sh.lilith.lilithchat.pages.chat.menu.ExtensionMenuPage;
import sh.lilith.lilithchat.pojo.ChatMessage;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatImageTest {
    /**
     * Static because Robolectric creates the provider instance; query reads the path from here.
     */
    static File album;

    /** The device's media store as the album: one picture the test made. */
    public static class AlbumProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One DATA column and one row, whatever uri, projection or selection is asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{album.getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Insert, delete and update store nothing; insert returns null and the others report 0
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void picture(OutputStream out, int width, int height) throws Exception {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // One uniform colour, so the compressed PNG is a valid non-empty image of the given size.
        picture.eraseColor(0xff3366cc);
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        // The stream is closed here, so callers pass a new FileOutputStream and don't close it
        // themselves.
        out.close();
    }

    private static ChatMessage lastSent(ChatPage page) {
        // Throws IndexOutOfBoundsException when the chat has no items yet.
        MessageItem item = page.items.get(page.items.size() - 1);
        return item.getMessage();
    }

    /** Taps the extension grid's item with that title. */
    private static void tapMenu(ChatPage page, int title) {
        GridView grid = (GridView) ((ExtensionMenuPage) page.getCurrentInnerPage()).getView().findViewById(R.id.lilithchat_sdk_gridView);
        // Each cell view is built through getView only to read its title; the first match is
        // clicked. With no match nothing is clicked, and the later getNextStartedActivityForResult
        // comes back null.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // contentEquals compares the resource string with the TextView's CharSequence text
            // without converting it.
            if (page.getContext().getString(title).contentEquals(((TextView) grid.getAdapter().getView(i, null, grid)).getText())) {
                grid.performItemClick(null, i, 0);
                return;
            }
        }
    }

    @Test
    public void picturesFromTheAlbumAndTheCameraAreSentAsImages() throws Exception {
        ChatPage page = ChatPageTest.openChat(PagesTestEnv.start(), 2, 7);
        PageActivity main = page.getContext();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        album = new File(main.getCacheDir(), "album.png");
        picture(new FileOutputStream(album), 40, 30);
        // Registered after album is set, because every query reads that path.
        Robolectric.setupContentProvider(AlbumProvider.class, MediaStore.AUTHORITY);

        page.getView().findViewById(R.id.lilithchat_sdk_iv_ext_menu).performClick();
        assertTrue(page.getCurrentInnerPage() instanceof ExtensionMenuPage);
        PagesTestEnv.shot(main, "chat_ext_menu");

        // the album: the picker lists the picture; pick it and confirm
        tapMenu(page, R.string.lilithchat_sdk_chat_ex_menu_album);
        // Runs the main looper so the picker's startActivityForResult has happened before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent toPicker = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(ImagePickerActivity.class, toPicker).setup().get();
        // The picker's content view is a LinearLayout whose child 1 is the image grid and child 0
        // holds the confirm control clicked below.
        LinearLayout content = (LinearLayout) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        final GridView images = (GridView) content.getChildAt(1);
        // One cell, for the one row AlbumProvider returns.
        assertEquals(1, images.getAdapter().getCount());
        // its thumbnail shows
        PagesTestEnv.waitFor("the thumbnail", () -> images.getChildCount() == 1 && images.getChildAt(0).getHeight() > 0
                && ((ImageView) images.getChildAt(0)).getDrawable() != null);
        PagesTestEnv.shot(picker, "picker");
        images.performItemClick(null, 0, 0);
        content.getChildAt(0).performClick();
        // The picker's own result code and intent go back to the chat, as the system would deliver
        // them.
        shadowOf(main).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ChatMessage fromAlbum = lastSent(page);
        assertEquals(3, fromAlbum.getContentType());
        // The message content is the picked file's path.
        assertEquals(album.getPath(), fromAlbum.content);

        // the camera: it writes its picture where the chat asked
        page.getView().findViewById(R.id.lilithchat_sdk_iv_ext_menu).performClick();
        // The button is clicked twice before tapMenu, which needs ExtensionMenuPage as the current
        // inner page or fails with ClassCastException.
        page.getView().findViewById(R.id.lilithchat_sdk_iv_ext_menu).performClick();
        tapMenu(page, R.string.lilithchat_sdk_chat_ex_menu_use_camera);
        shadowOf(Looper.getMainLooper()).idle();
        Intent toCamera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, toCamera.getAction());
        // the chat's file provider names the file by its path
        File photo = new File(((Uri) toCamera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The test writes a 64x48 picture at the requested path, as the camera app would.
        picture(new FileOutputStream(photo), 64, 48);
        // A null data intent: with EXTRA_OUTPUT the picture is only in the file.
        shadowOf(main).receiveResult(toCamera, Activity.RESULT_OK, null);
        ChatMessage fromCamera = lastSent(page);
        assertEquals(3, fromCamera.getContentType());
        assertEquals(photo.getPath(), fromCamera.content);
        // Runs pending main-looper work before the screenshot.
        shadowOf(Looper.getMainLooper()).idle();
        PagesTestEnv.shot(main, "chat_images");
    }
}
