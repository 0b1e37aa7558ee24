/*
 * Robolectric tests of the two keyboard activities, started directly from intents carrying the
 * extras a field would send. A local broadcast receiver, registered before each test, records
 * every keyboard state broadcast as name:info and, for CloseInfo, the CKbdFlag value that tells
 * how the screen was closed. The tests check that typing reaches the named native session, that
 * each close path finishes the screen once with its own flag, and that the payment screen shows
 * the order parts for its payee type and returns result codes.
 */
package cn.zalreria.iprotect.plugin;

import static cn.zalreria.iprotect.Keys.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.zalreria.iprotect.test.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The keyboard screens CKbdActivity and CKbdForPayActivity. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardScreensTest {
    /**
     * CKbdFlag of each CloseInfo broadcast in arrival order; in these tests 0 comes from back or a
     * close command, 1 from an outside tap, 2 from OK and 3 from the close key.
     */
    private final List<String> closeFlags = new ArrayList<>();
    private final List<String> infos = new ArrayList<>();

    @Before
    public void listen() {
        // Registered on the application's LocalBroadcastManager for the keyboard's action, so it
        // hears broadcasts from every keyboard screen the test starts.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                infos.add(intent.getStringExtra("CKbdName") + ":" + intent.getStringExtra("CKbdInfo"));
                if ("CloseInfo".equals(intent.getStringExtra("CKbdInfo"))) {
                    closeFlags.add(intent.getStringExtra("CKbdFlag"));
                }
            }
        }, new IntentFilter("cn.zalreria.iprotect.plugin.ckbd"));
    }

    /**
     * finishMode 0 lets OK close the screen, and 1 keeps it open, as a later test shows.
     */
    private static CKbdActivity keyboard(String name, short finishMode) {
        Intent intent = new Intent().putExtra("cEditTextName", name).putExtra("popMode", true)
                .putExtra("finishMode", finishMode);
        CKbdActivity keyboard = Robolectric.buildActivity(CKbdActivity.class, intent).setup().get();
        idle();
        return keyboard;
    }

    @Test
    public void ckbdActivityTypesIntoItsSessionAndBroadcastsOpenAndClose() {
        // Creating the session first under the same name lets the test read length and degree from
        // it: Q, SHIFT, Q types two letters of two kinds, so 2 and M.
        CKbdJniLib session = new CKbdJniLib("k");
        CKbdActivity keyboard = keyboard("k", (short) 0);
        tapQwerty(keyView(keyboard), Q, SHIFT, Q);
        assertEquals(2, session.getPlaitextLen());
        assertEquals('M', session.getComplexDegree());
        tapQwerty(keyView(keyboard), OK);
        assertTrue(keyboard.isFinishing());
        assertEquals("k:OpenInfo", infos.get(0));
        assertEquals(List.of("2"), closeFlags);
    }

    /**
     * Four screens are each closed a different way; the outside tap is sent twice, and the flags
     * list still holds exactly four entries, so the second tap neither closes nor broadcasts
     * again.
     */
    @Test
    public void ckbdActivityClosesOnceOnAnOutsideTapBackCloseKeyOrCloseCommand() {
        CKbdActivity outside = keyboard("a", (short) 0);
        touch(ReflectionHelpers.getField(outside, "rootLayout"), MotionEvent.ACTION_UP, 10, 10);
        touch(ReflectionHelpers.getField(outside, "rootLayout"), MotionEvent.ACTION_UP, 10, 10);
        CKbdActivity back = keyboard("b", (short) 0);
        back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        CKbdActivity closeKey = keyboard("c", (short) 0);
        tapQwerty(keyView(closeKey), CLOSE);
        CKbdActivity command = keyboard("d", (short) 0);
        // A headless CKeyBoard with the same name as screen d closes that screen through
        // closeCKbd; the looper is idled before the checks.
        CKeyBoard field = new CKeyBoard(RuntimeEnvironment.getApplication(), "d");
        field.initCSoftKeyBoard(new CEditTextAttrSet());
        field.closeCKbd();
        idle();
        for (Activity screen : List.of(outside, back, closeKey, command)) {
            assertTrue(screen.isFinishing());
        }
        assertEquals(List.of("1", "0", "3", "0"), closeFlags);
    }

    /**
     * Maximum length 1 is set on the session before the screen opens, so the second Q is refused
     * with a toast; in finish mode 1, OK still broadcasts CloseInfo with flag 2 but the screen
     * keeps running.
     */
    @Test
    public void ckbdActivityStaysOpenOnOkInFinishMode1AndWarnsAtTheMaximumLength() {
        new CKbdJniLib("m").setMaxLength((short) 1);
        CKbdActivity keyboard = keyboard("m", (short) 1);
        tapQwerty(keyView(keyboard), Q, Q);
        assertEquals("The maximum length is reached.", ShadowToast.getTextOfLatestToast());
        tapQwerty(keyView(keyboard), OK);
        assertFalse(keyboard.isFinishing());
        assertEquals(List.of("2"), closeFlags);
    }

    /**
     * After a turn to landscape the key view is laid out at half the screen height, and taps still
     * hit keys because tap recomputes cell centres from the new size.
     */
    @Test
    public void ckbdActivityResizesItsKeysWhenTurnedAndStillTypes() {
        CKbdJniLib session = new CKbdJniLib("turn");
        ActivityController<CKbdActivity> controller = Robolectric.buildActivity(CKbdActivity.class,
                new Intent().putExtra("cEditTextName", "turn").putExtra("popMode", true)).setup();
        // +land changes only the orientation on top of the current qualifiers; configurationChange
        // then delivers it to the running activity.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        idle();
        View keys = keyView(controller.get());
        assertEquals(controller.get().getResources().getDisplayMetrics().heightPixels / 2, keys.getHeight());
        tapQwerty(keys, Q);
        assertEquals(1, session.getPlaitextLen());
    }

    /**
     * The payment screen is built from a JSON order with every field filled; payeeType picks the
     * layout, and keyParam carries keyboard settings as a JSON string.
     */
    private static CKbdForPayActivity pay(String payeeType, String keyParam) throws Exception {
        JSONObject order = new JSONObject().put("PayeeName", "Ann").put("PayeeType", payeeType)
                .put("PayeeCost", "1.00").put("TransPrice", "99.00").put("BankName", "Bank")
                .put("PayeeAcNo", "6222000011112345");
        Intent intent = new Intent().putExtra("payInfo", order.toString()).putExtra("keyParam", keyParam);
        CKbdForPayActivity pay = Robolectric.buildActivity(CKbdForPayActivity.class, intent).setup().get();
        idle();
        return pay;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Payee types 0, 1 and 2 each show one of the transfer, payment and load sections and hide the
     * others; the account tail shown is the last four digits, 2345.
     */
    @Test
    public void ckbdForPayActivityShowsTheOrderPartOfItsPayeeType() throws Exception {
        CKbdForPayActivity transfer = pay("0", "{}");
        assertEquals(View.VISIBLE, visibility(transfer, R.id.layout_payee_trans));
        assertEquals(View.GONE, visibility(transfer, R.id.layout_payee_pay));
        assertEquals(View.GONE, visibility(transfer, R.id.layout_payee_load));
        assertEquals("99.00 Ann 1.00 Bank 2345", text(transfer, R.id.trans_price) + " " + text(transfer, R.id.payee_name_trans)
                + " " + text(transfer, R.id.payee_cost) + " " + text(transfer, R.id.payee_bank_name) + " " + text(transfer, R.id.payee_acno_tail));

        CKbdForPayActivity bill = pay("1", "{}");
        assertEquals(View.VISIBLE, visibility(bill, R.id.layout_payee_pay));
        assertEquals(View.GONE, visibility(bill, R.id.layout_payee_trans));
        assertEquals(View.GONE, visibility(bill, R.id.layout_payee_cost));
        assertEquals("Ann", text(bill, R.id.payee_name_pay));

        CKbdForPayActivity load = pay("2", "{}");
        assertEquals(View.VISIBLE, visibility(load, R.id.layout_payee_load));
        assertEquals(View.GONE, visibility(load, R.id.layout_payee_info));
        assertEquals("2345", text(load, R.id.payee_load_acno_tail));
    }

    /**
     * keyParam sets minimum 3, maximum 4 and type 2, the 7 x 2 grid tapped here. OK on empty text
     * and on one digit each show a toast and keep the screen open; of the four further digits, the
     * last is refused at the maximum; then OK finishes with ACT_FINISH and close flag 2.
     */
    @Test
    public void ckbdForPayActivityFinishesOnlyOnTextThatPassesVerify() throws Exception {
        CKbdForPayActivity pay = pay("0", "{\"KEYBOARD_MINLENGTH\":\"3\",\"KEYBOARD_MAXLENGTH\":\"4\",\"KEYBOARD_TYPE\":\"2\"}");
        View keys = keyView(pay);
        tap(keys, 7, 2, NUMBER_OK);
        assertEquals("密码为空，请输入支付密码！", ShadowToast.getTextOfLatestToast());
        tap(keys, 7, 2, 0);
        tap(keys, 7, 2, NUMBER_OK);
        assertEquals("密码长度小于最小长度，请输入支付密码！", ShadowToast.getTextOfLatestToast());
        assertFalse(pay.isFinishing());
        for (int key = 1; key <= 4; key++) {
            tap(keys, 7, 2, key);
        }
        assertEquals("The maximum length is reached.", ShadowToast.getTextOfLatestToast());
        tap(keys, 7, 2, NUMBER_OK);
        assertTrue(pay.isFinishing());
        assertEquals(CKbdForPayActivity.ACT_FINISH, shadowOf(pay).getResultCode());
        assertEquals("2", closeFlags.get(0));
    }

    /**
     * The close button and back cancel with ACT_CANCEL, and the bank switch returns ACT_SWITH;
     * closeCKbd from a CKeyBoard named KeyboardID4 also finishes the screen, but not with
     * ACT_FINISH.
     */
    @Test
    public void ckbdForPayActivityCancelsOnCloseAndBackAndSwitchesOnSwitch() throws Exception {
        CKbdForPayActivity close = pay("0", "{}");
        close.findViewById(R.id.pay_info_close).performClick();
        CKbdForPayActivity back = pay("0", "{}");
        back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        CKbdForPayActivity change = pay("0", "{}");
        change.findViewById(R.id.pay_bank_switch).performClick();
        CKbdForPayActivity command = pay("0", "{}");
        CKeyBoard caller = new CKeyBoard(RuntimeEnvironment.getApplication(), "KeyboardID4");
        caller.initCSoftKeyBoard(new CEditTextAttrSet());
        caller.closeCKbd();
        idle();
        assertTrue(command.isFinishing());
        assertNotEquals(CKbdForPayActivity.ACT_FINISH, shadowOf(command).getResultCode());
        assertEquals(CKbdForPayActivity.ACT_CANCEL, shadowOf(close).getResultCode());
        assertEquals(CKbdForPayActivity.ACT_CANCEL, shadowOf(back).getResultCode());
        assertEquals(CKbdForPayActivity.ACT_SWITH, shadowOf(change).getResultCode());
        assertTrue(close.isFinishing() && back.isFinishing() && change.isFinishing());
    }
}
