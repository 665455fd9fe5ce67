/*
 * Checks the terms screen's decline path on its own, with no SDK boot: pressing cancel must finish
 * the screen with RESULT_CANCELED and leave, as the latest broadcast, one whose "type" extra is
 * 29.
 */
package com.galnotra.sdk.abroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import com.galnotra.sdk.R;
import com.galnotra.sdk.abroad.activity.ProtocolV2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProtocolV2ActivityTest {
    /** Slip: declining the terms sent "cancel" (29) but finished with RESULT_OK, which callers took as acceptance. */
    @Test
    public void declineIsNotAcceptance() {
        // The screen starts with protocol_style 2, the style whose g2 cancel button is clicked
        // below.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProtocolV2Activity.class).putExtra("protocol_style", 2);
        ProtocolV2Activity activity = Robolectric.buildActivity(ProtocolV2Activity.class, intent).setup().get();
        activity.findViewById(R.id.btn_abroad_protocol_g2_cancel).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the newest broadcast is read, and the default of -1 makes a missing extra fail the
        // assertion.
        assertEquals(29, sent.get(sent.size() - 1).getIntExtra("type", -1));
    }
}
