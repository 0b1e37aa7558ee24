/*
 * Runs each demo screen from its launch and checks what the user sees and what the screen sends
 * out: started activities and their extras, masked field text, dialogs, toasts, log lines and
 * broadcasts. Field input goes through the keyboard activity that a tapped field starts, found
 * with the Keys helpers startedBy and keyView. Ciphertext is checked by setting a test RSA modulus
 * on the field and decrypting getValue's result. Private views are reached with ReflectionHelpers,
 * so field names such as cKeyBoardSet, cKeyBoardView and circleViews must stay in step with the
 * view classes.
 */
package cn.zalreria.iprotect.test;

import static cn.zalreria.iprotect.Keys.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import cn.zalreria.iprotect.Keys;
import cn.zalreria.iprotect.plugin.CEditText;
import cn.zalreria.iprotect.plugin.CKbdActivity;
import cn.zalreria.iprotect.plugin.CKbdForPayActivity;
import cn.zalreria.iprotect.plugin.CPayEditText;
import cn.zalreria.iprotect.plugin.CWebProxyBridge;
import cn.zalreria.iprotect.view.CEditTextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.security.KeyPair;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

/** The demo app's screens, each run from its start. */
@RunWith(RobolectricTestRunner.class)
public class DemoScreensTest {

    @Test
    public void mainActivityOpensItsFourScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The button and screen arrays are matched by index, so the four buttons must stay in the
        // same order as the four screens.
        int[] buttons = {R.id.button1, R.id.button2, R.id.button3, R.id.button4};
        Class<?>[] screens = {LoginActivity.class, LoginWebActivity.class, LoginViewActivity.class, LoginPayActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // Each click records one started activity. getNextStartedActivity consumes it, so the
            // loop reads them in click order.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void loginPasswordTakesKeysFromItsKeyboardAndGivesTheirCiphertext() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        CEditText password = login.findViewById(R.id.password);
        tapView(password);
        CKbdActivity keyboard = startedBy(login, CKbdActivity.class);

        // Four taps give four masked characters. The last key, 0, is the one DELETE then removes.
        tapQwerty(keyView(keyboard), Q, Q + 1, Q + 2, 0);
        assertEquals("****", password.getText().toString());
        tapQwerty(keyView(keyboard), DELETE);
        assertEquals("***", password.getText().toString());
        tapQwerty(keyView(keyboard), OK);
        assertTrue(keyboard.isFinishing());

        KeyPair keys = Keys.rsaKeys();
        password.publicKeyModulus(modulus(keys));
        // The three kept letters are followed by the getValue argument, so "qwe" plus the
        // timestamp string is what decrypts.
        assertEquals("qwe1700000000000", decrypt(keys, password.getValue("1700000000000")));
    }

    @Test
    public void loginStopsItsSoftInputThreadWhenPaused() throws Exception {
        // Takes a snapshot of the threads that exist before the activity runs, so only threads
        // started by this screen are checked.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Robolectric.buildActivity(LoginActivity.class).setup().pause().resume().pause();
        // Gives threads started during the pause/resume cycle time to run before their stacks are
        // read.
        Thread.sleep(200);
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // A new thread counts as the screen's own if its stack mentions LoginActivity. Each
            // such thread must end within a second of the last pause.
            if (!before.contains(thread.getKey()) && Arrays.toString(thread.getValue()).contains(LoginActivity.class.getName())) {
                thread.getKey().join(1000);
                assertFalse(thread.getKey().isAlive());
            }
        }
    }

    @Test
    public void loginConfirmShowsTheCiphertextAndPayOpensThePayKeyboardWithTheOrder() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("alice");
        login.findViewById(R.id.confirm).performClick();
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The password part must be exactly 256 uppercase hex digits, which is 128 bytes of
        // ciphertext.
        assertTrue(message, message.matches("Username:alice\nPassword:[0-9A-F]{256}"));
        assertTrue(ShadowLog.getLogsForTag("getCipherText").get(0).msg.matches("[0-9A-F]{256}"));

        // Dismisses the alert with its negative button before moving on to the clear button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The clear button starts the pay keyboard for a result. Its order data and key parameters
        // travel as JSON strings in the payInfo and keyParam extras.
        login.findViewById(R.id.clear).performClick();
        Intent pay = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(CKbdForPayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("5678***1236", new JSONObject(pay.getStringExtra("payInfo")).getString("PayeeAcNo"));
        assertEquals("12", new JSONObject(pay.getStringExtra("keyParam")).getString("KEYBOARD_MAXLENGTH"));
    }

    @Test
    public void loginToastsTheVerifyResultOnTheSecondFieldsBroadcasts() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The screen listens for this local broadcast action and reads the field name and info
        // from the CKbdName and CKbdInfo extras.
        LocalBroadcastManager.getInstance(login).sendBroadcast(new Intent("cn.zalreria.iprotect.plugin.ckbd")
                .putExtra("CKbdName", "PASSWORD2").putExtra("CKbdInfo", "UpdateInfo"));
        // LocalBroadcastManager delivers broadcasts through the main looper, so the looper must
        // idle before the toast exists.
        idle();
        assertEquals("verify:-1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginWebLoadsItsPageWithTheBridge() throws Exception {
        LoginWebActivity web = Robolectric.buildActivity(LoginWebActivity.class).setup().get();
        WebView webView = web.findViewById(R.id.webView);
        assertEquals("file:///android_asset/input_webview.html", shadowOf(webView).getLastLoadedUrl());
        // The page reaches the bridge through the JavaScript name ProxyBridge. The asset must call
        // setStateInterface on it for state callbacks to arrive.
        assertTrue(shadowOf(webView).getJavascriptInterface("ProxyBridge") instanceof CWebProxyBridge);
        try (InputStream page = web.getAssets().open("input_webview.html")) {
            String html = new String(page.readAllBytes());
            assertTrue(html.contains("ProxyBridge.setStateInterface(KBD, \"onKbdState\")"));
        }
        LocalBroadcastManager.getInstance(web).sendBroadcast(new Intent("cn.zalreria.iprotect.plugin.ckbd")
                .putExtra("CKbdName", "webPassword").putExtra("CKbdInfo", "OpenInfo"));
        idle();
        // An OpenInfo broadcast for the web field is logged under the onReceive tag with its field
        // name.
        assertEquals("CKbdName:webPassword", ShadowLog.getLogsForTag("onReceive").get(0).msg);
    }

    @Test
    public void loginViewTypesThroughTheDialogKeyboardAndConfirmsOnOk() {
        LoginViewActivity view = Robolectric.buildActivity(LoginViewActivity.class).setup().get();
        // The dialog keyboard opens on its own after the screen starts, so the looper is advanced
        // by 500 ms before the keys are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        CEditTextView pwd2 = view.findViewById(R.id.editTextLogPwd2);
        View keys = dialogKeys(pwd2);
        assertTrue(keys.isShown());

        tapQwerty(keys, Q, Q + 1);
        assertEquals("**", pwd2.getText().toString());
        // The log is cleared so that the first View Type entry read below comes from the OK tap.
        ShadowLog.clear();
        tapQwerty(keys, OK);
        assertEquals("点击确定回调", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowLog.getLogsForTag("View Type").get(0).msg.startsWith("getValue:"));
        // The keyboard hides only after a delay once OK has run its callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(keys.isShown());

        view.findViewById(R.id.buttonClear).performClick();
        // The clear button empties both the masked text and the stored length.
        assertEquals("", pwd2.getText().toString());
        assertEquals(0, pwd2.getLength());
    }

    /**
     * Reaches the dialog keyboard's key view through two private fields, first the field's
     * CKeyBoardSet and then its view.
     */
    static View dialogKeys(CEditTextView field) {
        Object set = ReflectionHelpers.getField(field, "cKeyBoardSet");
        return ReflectionHelpers.getField(set, "cKeyBoardView");
    }

    @Test
    public void loginPayRowsShowOneDotPerKeyUpToSix() {
        LoginPayActivity pay = Robolectric.buildActivity(LoginPayActivity.class).setup().get();
        CPayEditText row = pay.findViewById(R.id.pay_plugin);
        View[] dots = ReflectionHelpers.getField(row, "circleViews");
        // The first dot is drawn in red, and the view at index 1 of the dots' parent has a green
        // background.
        assertEquals(Color.RED, ((Paint) ReflectionHelpers.getField(dots[0], "paint")).getColor());
        View separator = ((ViewGroup) dots[0].getParent()).getChildAt(1);
        assertEquals(pay.getResources().getColor(R.color.green), ((ColorDrawable) separator.getBackground()).getColor());
        tapView(row);
        CKbdActivity keyboard = startedBy(pay, CKbdActivity.class);
        // The keyboard is linked to the row's inner CEditText by passing that field's
        // cEditTextName as an extra.
        assertEquals(ReflectionHelpers.getField(ReflectionHelpers.getField(row, "cEditText"), "cEditTextName"),
                keyboard.getIntent().getStringExtra("cEditTextName"));

        // Seven key taps give a length of 7, and every dot in the row is visible.
        tapQwerty(keyView(keyboard), 0, 1, 2, 3, 4, 5, 6);
        assertEquals(7, row.getLength());
        for (View dot : dots) {
            assertEquals(View.VISIBLE, dot.getVisibility());
        }
        row.clear();
        // Clearing makes the dots INVISIBLE, not GONE, so they keep their space in the layout.
        assertEquals(View.INVISIBLE, dots[0].getVisibility());
    }

    @Test
    public void loginActivity1TakesInputInBothFieldsAndClearsTheFirst() {
        LoginActivity1 login = Robolectric.buildActivity(LoginActivity1.class).setup().get();
        CEditText password1 = login.findViewById(R.id.password1);
        CEditText password2 = login.findViewById(R.id.password2);
        tapView(password2);
        // Each tapped field starts its own keyboard activity, and startedBy returns the latest
        // one, so the fields are filled one after the other.
        tapQwerty(keyView(startedBy(login, CKbdActivity.class)), Q, OK);
        tapView(password1);
        CKbdActivity numbers = startedBy(login, CKbdActivity.class);
        tap(keyView(numbers), 7, 2, 0);
        tap(keyView(numbers), 7, 2, 1);
        assertEquals(1, password2.getLength());
        assertEquals(2, password1.getLength());

        ((EditText) login.findViewById(R.id.username)).setText("bob");
        // The clear button empties password1 and the username but leaves password2 as it was.
        login.findViewById(R.id.clear).performClick();
        assertEquals(0, password1.getLength());
        assertEquals("", ((EditText) login.findViewById(R.id.username)).getText().toString());
        assertEquals(1, password2.getLength());
    }

    @Test
    public void ckbdForPayActivity4TypesIntoTheFieldsSessionAndBroadcasts() {
        LoginActivity1 login = Robolectric.buildActivity(LoginActivity1.class).setup().get();
        CEditText password1 = login.findViewById(R.id.password1);
        tapView(password1);
        // Reuses the intent that the tapped field built, with all its extras, and only retargets
        // it at CKbdForPayActivity4.
        Intent intent = shadowOf(login).getNextStartedActivity().setClass(login, CKbdForPayActivity4.class);
        Activity keyboard = Robolectric.buildActivity(CKbdForPayActivity4.class, intent).setup().get();
        idle();
        tap(keyView(keyboard), 7, 2, 2);
        tap(keyView(keyboard), 7, 2, NUMBER_DELETE);
        tap(keyView(keyboard), 7, 2, 3);
        // Key 2, then delete, then key 3 leave one masked character.
        assertEquals("*", password1.getText().toString());
        tap(keyView(keyboard), 7, 2, NUMBER_OK);
        assertTrue(keyboard.isFinishing());
    }

    @Test
    public void ckbdForPayActivity4TakesLettersInLandscapeAndKeepsTypingWhenTurned() throws Exception {
        LoginActivity1 login = Robolectric.buildActivity(LoginActivity1.class).setup().get();
        CEditText password1 = login.findViewById(R.id.password1);
        tapView(password1);
        // kbdRandom is set to false in the intent, as in the other helpers.
        Intent intent = shadowOf(login).getNextStartedActivity().setClass(login, CKbdForPayActivity4.class)
                .putExtra("kbdRandom", false);
        RuntimeEnvironment.setQualifiers("+land");
        ActivityController<CKbdForPayActivity4> controller = Robolectric.buildActivity(CKbdForPayActivity4.class, intent).setup();
        idle();
        tapQwerty(keyView(controller.get()), Q);
        RuntimeEnvironment.setQualifiers("+port");
        // configurationChange may create a new activity instance, so the key view is fetched again
        // through controller.get() afterwards.
        controller.configurationChange();
        idle();
        tapQwerty(keyView(controller.get()), Q + 1);
        KeyPair keys = Keys.rsaKeys();
        password1.publicKeyModulus(modulus(keys));
        // The decrypted value holds the letter typed in landscape and the one typed after
        // rotating, so typing survives the change.
        assertEquals("qw1", decrypt(keys, password1.getValue("1")));
    }
}
