/*
 * Tests the app's PIN lock through main started by the package's launch intent and the PIN pad
 * that main starts for a result. start builds main, and pad takes the activity last started for a
 * result, checks its type extra (0 creates, 4 unlocks) and builds it. press clicks digit keys
 * found by resource name, and the pad's result reaches main through receiveResult. Dialogs are
 * read as the latest shown MaterialDialog, and answer fills in the security-question dialog. main
 * and padIntent carry state between these helpers within one test.
 */
package com.cylalio.gallerylock.iPrivacy;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cylalio.gallerylock.R;
import com.cylalio.gallerylock.TestHost;
import com.cylalio.gallerylock.iActivity.iMainActivity;
import com.cylalio.gallerylock.iApp.iPhotoLockApp;
import com.cylalio.gallerylock.iCommons.iSettingUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Create, unlock, forget and change the PIN, and the security question behind "forgot". */
@RunWith(RobolectricTestRunner.class)
public class PinTest {

    /**
     * Set by start and replaced on each call, so after a second start it points at the newest main
     * activity.
     */
    private ActivityController<iMainActivity> main;
    /**
     * Intent of the last pad built; tests give it back to receiveResult as the request that the
     * result answers.
     */
    private Intent padIntent;

    @Before
    public void setUp() {
        TestHost.setUp();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.tearDown();
    }

    private static iPhotoLockApp app() {
        return (iPhotoLockApp) RuntimeEnvironment.getApplication();
    }

    /** Starts what the launcher starts. */
    private iMainActivity start() {
        // The package's launch intent makes main start as it would from the launcher, rather than
        // with an empty intent.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        main = Robolectric.buildActivity(iMainActivity.class, launcher).setup();
        return main.get();
    }

    /** Builds the PIN pad the activity started last, checking the mode it asked for. */
    private iAppLockPinActivity pad(Activity from, int type) {
        // Each call consumes one started-for-result entry, so two calls see two different starts;
        // with none pending the lookup gives null and this line fails.
        padIntent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(iAppLockPinActivity.class.getName(), padIntent.getComponent().getClassName());
        // -1 as the default makes a missing type extra fail instead of passing for 0.
        assertEquals(type, padIntent.getIntExtra("type", -1));
        return Robolectric.buildActivity(iAppLockPinActivity.class, padIntent).setup().get();
    }

    private static void press(Activity pad, String digits) {
        for (char digit : digits.toCharArray()) {
            // Digit buttons are found by the name pin_code_button_ plus the character, e.g. "1234"
            // clicks buttons 1, 2, 3 and 4 in order, so only digit characters work.
            pad.findViewById(pad.getResources().getIdentifier("pin_code_button_" + digit, "id",
                    pad.getPackageName())).performClick();
        }
    }

    private static MaterialDialog latestDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** First start: OK on the alert opens the pad in create mode. */
    private iAppLockPinActivity createPad() {
        iMainActivity activity = start();
        // On a first start the latest dialog must be this alert; its positive button leads to a
        // pad in create mode.
        assertEquals("Security Alert !!", latestDialog().getTitleView().getText().toString());
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        return pad(activity, 0);
    }

    private void createPin(String pin) {
        iAppLockPinActivity pad = createPad();
        // pin + pin types the entry and its confirmation in one go; the pad's result code reaches
        // main with no data.
        press(pad, pin + pin);
        shadowOf(main.get()).receiveResult(padIntent, shadowOf(pad).getResultCode(), null);
    }

    /** For other tests: the launcher start after the user created this PIN on the pad. */
    public static ActivityController<iMainActivity> startWithNewPin(String pin) {
        // A fresh instance runs the same create flow without its @Before, so the caller's own
        // setup has to have prepared TestHost.
        PinTest flow = new PinTest();
        flow.createPin(pin);
        return flow.main;
    }

    /** Picks a question in the dialog showing, types the answer and presses its button. */
    private static String answer(int question, String text) {
        MaterialDialog dialog = latestDialog();
        // The spinner and answer field live in the dialog's custom view. The selected question's
        // text is returned so tests can compare questions or read the stored answer by it.
        Spinner questions = (Spinner) dialog.getCustomView().findViewById(R.id.question_set);
        questions.setSelection(question);
        ((EditText) dialog.getCustomView().findViewById(R.id.answer_edit)).setText(text);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        return questions.getSelectedItem().toString();
    }

    private void openSettings() {
        NavigationView drawer = (NavigationView) main.get().findViewById(R.id.main_drawer);
        // Calls the navigation callback directly with the settings item instead of clicking the
        // drawer, then idles the main looper so the settings page is in place before views are
        // looked up.
        main.get().onNavigationItemSelected(drawer.getMenu().findItem(R.id.drawer_setting_item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void createPinOnFirstStart() {
        iAppLockPinActivity pad = createPad();
        // The first four digits only move the pad to confirmation. The same four again finish it
        // with RESULT_OK and store 1234, and the next start asks for an unlock pad (type 4).
        press(pad, "1234");
        assertFalse(pad.isFinishing());
        press(pad, "1234");
        assertTrue(pad.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        assertEquals("1234", app().getPassword());
        pad(start(), 4);
    }

    @Test
    public void mismatchOnConfirmStartsOver() {
        iAppLockPinActivity pad = createPad();
        // Eight digits are an entry of 1234 and a differing confirmation of 5678, so the pad stays
        // open and nothing is stored.
        press(pad, "12345678");
        assertFalse(pad.isFinishing());
        assertNull(app().getPassword());
        // 5678 is now a first entry again, so it needs its own confirmation.
        press(pad, "5678");
        assertFalse(pad.isFinishing());
        press(pad, "5678");
        assertEquals("5678", app().getPassword());
    }

    @Test
    public void unlockAtStart() {
        createPin("1234");
        iMainActivity activity = start();
        // With a PIN stored, a start opens the pad in unlock mode. The right PIN finishes it, and
        // once main gets the OK it keeps running and shows a fragment in its container.
        iAppLockPinActivity pad = pad(activity, 4);
        press(pad, "1234");
        assertTrue(pad.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        shadowOf(activity).receiveResult(padIntent, Activity.RESULT_OK, null);
        assertFalse(activity.isFinishing());
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.main_screen_container));
    }

    @Test
    public void wrongPinIsRefusedAndCleared() {
        createPin("1234");
        iAppLockPinActivity pad = pad(start(), 4);
        // A wrong PIN leaves the pad open with the entry cleared, so the next four digits are
        // judged on their own.
        press(pad, "4321");
        assertFalse(pad.isFinishing());
        press(pad, "1234");
        assertTrue(pad.isFinishing());
    }

    @Test
    public void forgotPinWithTheSecurityAnswer() {
        createPin("1234");
        // The second resume asks for a security question while none is stored.
        main.pause().resume();
        // Question 1 is stored with Rex. In the forgot flow the same question is shown and rEX is
        // accepted, so case does not matter, and the pad finishes.
        String question = answer(1, "Rex");
        iAppLockPinActivity pad = pad(start(), 4);
        pad.findViewById(R.id.pin_code_forgot_textview).performClick();
        assertEquals(question, answer(1, "rEX"));
        assertTrue(pad.isFinishing());
    }

    @Test
    public void forgotPinRefusesMissingBlankAndWrongAnswers() {
        createPin("1234");
        iAppLockPinActivity pad = pad(start(), 4);
        pad.findViewById(R.id.pin_code_forgot_textview).performClick();
        // With no stored answer, the forgot link only gives a toast.
        assertEquals("security answer not enabled..!", ShadowToast.getTextOfLatestToast());

        // The resume then stores Rex for question 0. An answer of spaces and a wrong answer each
        // give their own toast while the verify dialog stays open and the pad keeps running.
        main.pause().resume();
        answer(0, "Rex");
        pad.findViewById(R.id.pin_code_forgot_textview).performClick();
        MaterialDialog verify = latestDialog();
        answer(0, "  ");
        assertEquals("enter a valid answer", ShadowToast.getTextOfLatestToast());
        answer(0, "Cat");
        assertEquals("Invalid answer", ShadowToast.getTextOfLatestToast());
        assertTrue(verify.isShowing());
        assertFalse(pad.isFinishing());
    }

    @Test
    public void setSecurityQuestionFromSettings() {
        createPin("1234");
        openSettings();
        main.get().findViewById(R.id.security_question_view).performClick();
        MaterialDialog dialog = latestDialog();
        String question = answer(2, "Blue");
        assertFalse(dialog.isShowing());
        // The stored answer is read back under the question text that answer returned.
        assertEquals("Blue", iSettingUtils.getSecurityAnswer(app(), question));
        // With an answer stored, the next resume asks no more.
        main.pause().resume();
        // The same instance means no newer dialog was shown since the one above.
        assertSame(dialog, latestDialog());
    }

    @Test
    public void changePinFromSettings() {
        createPin("1234");
        openSettings();
        iMainActivity activity = main.get();
        TextView subtitle = (TextView) activity.findViewById(R.id.set_password_view).findViewById(R.id.setting_sub_title);
        // leaving the pad without a new PIN leaves none
        activity.findViewById(R.id.set_password_view).performClick();
        // Finishing the pad and returning RESULT_CANCELED makes the settings row read "pin code
        // required".
        pad(activity, 0).finish();
        shadowOf(activity).receiveResult(padIntent, Activity.RESULT_CANCELED, null);
        assertEquals("pin code required", subtitle.getText().toString());

        activity.findViewById(R.id.set_password_view).performClick();
        // Already null here: the cancelled attempt did not keep 1234.
        assertNull(app().getPassword());
        iAppLockPinActivity pad = pad(activity, 0);
        // Entry and confirmation of 5678 finish the pad. Once its result is in, the row reads "pin
        // code enabled" and the password is 5678.
        press(pad, "56785678");
        shadowOf(activity).receiveResult(padIntent, shadowOf(pad).getResultCode(), null);
        assertEquals("pin code enabled", subtitle.getText().toString());
        assertEquals("5678", app().getPassword());

        // At the next start the old 1234 is refused and 5678 unlocks.
        pad = pad(start(), 4);
        press(pad, "1234");
        assertFalse(pad.isFinishing());
        press(pad, "5678");
        assertTrue(pad.isFinishing());
    }
}
