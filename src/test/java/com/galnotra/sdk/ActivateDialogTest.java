/*
 * Robolectric test of the activation code dialog. A confirmed code is trimmed, stored as the
 * session extra "activate_code" and reported to the button listener. An empty code is refused, and
 * cancelling closes the dialog without changing the stored code.
 */
package com.galnotra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivateDialogTest {

    @Test
    public void confirmedCodeGoesToTheSessionForTheNextLogin() {
        SdkRuntime.getInstance().init(RuntimeEnvironment.getApplication());
        UserSessionManager session = (UserSessionManager) SdkRuntime.getInstance().getManager(0);
        // Manager 0 is cast to UserSessionManager, and the extra is cleared first so that a code
        // left by another test in the same process cannot satisfy the assertions.
        session.removeExtra("activate_code");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final int[] clicks = new int[1];
        ActivateDialog dialog = new ActivateDialog(activity, new NoticeDialog.DialogButtonListener() {
            @Override
            public void onButtonClick(NoticeDialog d, int action) {
                // Counts the confirmed clicks; only the right button is expected to reach the
                // listener.
                clicks[0]++;
                assertEquals(NoticeDialog.ACTION_RIGHT, action);
            }
        });
        dialog.show();

        // an empty code is not taken
        dialog.findViewById(R.id.btn_right).performClick();
        assertEquals(0, clicks[0]);
        assertFalse(session.hasExtra("activate_code"));

        // The surrounding spaces must be trimmed before the code is stored.
        dialog.codeText.setText(" AB12CD ");
        dialog.findViewById(R.id.btn_right).performClick();
        assertEquals(1, clicks[0]);
        assertEquals("AB12CD", session.getExtra("activate_code"));

        // cancelling closes the dialog without touching the code
        dialog.findViewById(R.id.btn_left).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("AB12CD", session.getExtra("activate_code"));
        // Cleared at the end because the session is reached through the shared SdkRuntime
        // singleton.
        session.removeExtra("activate_code");
        assertNull(session.getExtra("activate_code"));
    }
}
