/*
 * Drives a first login through a version check that demands an activation code, from the game's
 * native login call to the game's success callback. Class setup records the game and gives the
 * server the code it accepts; teardown clears it, so a later class sharing these statics gets no
 * code prompt. enterCode waits for the activation dialog, finds its text field with the recursive
 * editText search and confirms. The test uses it twice: a refused code before the terms, then the
 * accepted one after quick login has rejected the first.
 */
package com.galnotra.sdk.abroad;

import static com.galnotra.sdk.abroad.AccountJobsTest.NONE;
import static com.galnotra.sdk.abroad.AccountJobsTest.gameGot;
import static com.galnotra.sdk.abroad.AccountJobsTest.next;
import static com.galnotra.sdk.abroad.AccountJobsTest.startedForResult;
import static com.galnotra.sdk.abroad.AccountJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sh.lilith.lilithchat.start.AppStart.boot;
import static sh.lilith.lilithchat.start.AppStart.nativeCall;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.galnotra.sdk.ActivateDialog;
import com.galnotra.sdk.R;
import com.galnotra.sdk.abroad.activity.AbroadAutoLoginActivity;
import com.galnotra.sdk.abroad.activity.LoginActivity;
import com.galnotra.sdk.abroad.activity.ProtocolV2Activity;
import com.galnotra.sdk.base.jni.JniBridge;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sh.lilith.lilithchat.start.AppStart;
import stubserver.SdkApi;

/** A game whose new devices need an activation code (its own JVM: no player stored yet). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = AppStart.DeviceSettings.class)
public class ActivationCodeTest {
    /**
     * The game record comes first, then the server's accepted code; the test's "AB12CD" matches it
     * and "WRONG1" does not.
     */
    @BeforeClass
    public static void gameRecord() throws Exception {
        AccountJobsTest.gameRecord();
        SdkApi.activationCode = "AB12CD";
    }

    /**
     * The code goes back to null before the shared cleanup in AccountJobsTest.noRealServices runs.
     */
    @AfterClass
    public static void noCodes() {
        SdkApi.activationCode = null;
        AccountJobsTest.noRealServices();
    }

    /** The activation dialog, once it shows: the code typed into it and confirmed. */
    static void enterCode(String code) throws Exception {
        // A dialog of another type, or an activation dialog not yet shown, keeps the wait going.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ActivateDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The field is found by searching the window's whole view tree, not by id.
        editText(dialog.getWindow().getDecorView()).setText(code);
        dialog.findViewById(R.id.btn_right).performClick();
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null when the subtree
     * holds none.
     */
    static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // The instanceof check sits in the loop condition, so a leaf view that is not an EditText
        // ends the loop before any cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            // A null only means that branch had no field, so the search goes on to the next
            // sibling.
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The version check asks for a code, so the game's first login shows the activation dialog before the terms;
     * a wrong code is refused at the quick login and asked again, the right one logs in.
     */
    @Test
    public void activationCodeOnTheWayToFirstLogin() throws Exception {
        boot();
        nativeCall(JniBridge.class, "login", NONE);
        // With no stored player, the auto-login screen must pass through the code and the terms
        // before the login screen.
        AbroadAutoLoginActivity auto = next(AbroadAutoLoginActivity.class);
        // The first prompt takes the wrong code without complaint; it is refused only later, at
        // the toast awaited after quick login.
        enterCode("WRONG1");
        // The terms screen starts asynchronously, so the test waits until some start is queued
        // before taking it.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        ProtocolV2Activity terms = next(ProtocolV2Activity.class);
        terms.findViewById(R.id.btn_abroad_protocol_g2_confirm).performClick();
        // Robolectric does not route results between activities, so the terms screen's result code
        // and intent are handed to the auto-login screen by hand.
        shadowOf(auto).receiveResult(startedForResult(auto, 1000), shadowOf(terms).getResultCode(), shadowOf(terms).getResultIntent());
        // The protocol box must be ticked before the first button of the group, the quick login,
        // is pressed.
        LoginActivity login = next(LoginActivity.class);
        ((CheckBox) login.findViewById(R.id.check_protocol)).setChecked(true);
        ((ViewGroup) login.findViewById(R.id.login_btn_group)).getChildAt(0).performClick();

        // The refused code surfaces as the not-correct toast, after which the dialog is asked for
        // again.
        waitFor(() -> login.getString(R.string.lilith_sdk_abroad_err_acti_not_correct).equals(ShadowToast.getTextOfLatestToast()));
        enterCode("AB12CD");
        // The fourth value 0 is the quick-login type, just as the Google and Facebook tests expect
        // 3 and 2 in that place.
        waitFor(() -> gameGot().contains("callLoginFinished(true,0,null,0,-1,"));
        assertTrue(login.isFinishing());
        // The player was created by this login, so the game sees a new user.
        assertEquals(true, nativeCall(JniBridge.class, "isNewUser", NONE));
    }
}
