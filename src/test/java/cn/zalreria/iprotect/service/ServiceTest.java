/*
 * Tests the keyboard service and its toast window under Robolectric, running all posted work on
 * the main looper. A helper binds the service and idles the looper so its setup has run. Another
 * helper puts a named CEditTextView on screen. Each test shows the service keyboard for a field or
 * for a name, taps keys through the Keys helpers, and checks the text, the ciphertext, the
 * callbacks and whether the windows are attached. Private views are read with ReflectionHelpers by
 * field name, so these strings must match the service's field names.
 */
package cn.zalreria.iprotect.service;

import static cn.zalreria.iprotect.Keys.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.zalreria.iprotect.plugin.CEditTextAttrSet;
import cn.zalreria.iprotect.plugin.CKbdJniLib;
import cn.zalreria.iprotect.view.BottomExToast;
import cn.zalreria.iprotect.view.CEditTextView;
import cn.zalreria.iprotect.view.CKeyBoardSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyPair;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The keyboard service CKeyBoardService and its toast window BottomExToast. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    /**
     * Creates the service and calls onBind. It idles the main looper before unwrapping the binder,
     * so work the service posts during creation has run. Each call builds a new service instance.
     */
    private static CKeyBoardService bind() {
        CKeyBoardService.CKeyBoardBuild binder = (CKeyBoardService.CKeyBoardBuild)
                Robolectric.buildService(CKeyBoardService.class).create().get().onBind(new Intent());
        idle();
        return binder.getCKeyBoardService();
    }

    /**
     * The new field replaces the activity's whole content view, so a second call takes the first
     * field off the screen. kbdRandom is set to false here as in every helper in these tests.
     */
    private static CEditTextView field(Activity activity, String name) {
        CEditTextView field = new CEditTextView(activity);
        activity.setContentView(field);
        CEditTextAttrSet attrSet = new CEditTextAttrSet();
        attrSet.name = name;
        attrSet.kbdRandom = false;
        field.initialize(attrSet);
        return field;
    }

    @Test
    public void serviceKeyboardWindowTypesIntoTheShownFieldOfItsName() throws Exception {
        CKeyBoardService service = bind();
        View keys = ReflectionHelpers.getField(service, "cKeyBoardView");
        assertTrue(keys.isAttachedToWindow());
        View head = ReflectionHelpers.getField(service, "cKeyBoardFun");
        // The floating head view must be added with a window pixel format that has an alpha
        // channel.
        assertTrue(PixelFormat.formatHasAlpha(((WindowManager.LayoutParams) head.getLayoutParams()).format));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CEditTextView field = field(activity, "SVCPIN");
        List<String> finished = new ArrayList<>();

        // The runnable is the finish callback. It runs only later, when OK is tapped, so the list
        // stays empty until then.
        assertTrue(service.showCKeyBoardView(field, 0, () -> finished.add("ok")));
        idle();
        assertTrue(service.isShowCKeyBoardView(field));
        // A second field with a different name does not count as shown, so the check depends on
        // the field passed in.
        assertFalse(service.isShowCKeyBoardView(field(activity, "other")));
        tapQwerty(keys, Q, Q + 1);
        assertEquals(2, field.getText().length());
        assertEquals(2, field.getLength());
        KeyPair keyPair = rsaKeys();
        assertTrue(field.publicKeyModulus(modulus(keyPair)));
        // getValue appends its argument to the typed text before encrypting, so the two taps plus
        // "1" decrypt to "qw1".
        assertEquals("qw1", decrypt(keyPair, field.getValue("1")));
        tapQwerty(keys, OK);
        // Tapping OK runs the finish callback exactly once.
        assertEquals(List.of("ok"), finished);
        assertEquals("1111111111", service.hideCKeyBoardView());
    }

    @Test
    public void serviceKeyboardReportsANamedKeyboardToItsCallbacksAndClosesOnOk() {
        CKeyBoardService service = bind();
        View keys = ReflectionHelpers.getField(service, "cKeyBoardView");
        CEditTextAttrSet attrSet = new CEditTextAttrSet();
        attrSet.name = "NAMED";
        attrSet.kbdRandom = false;
        // onInitialize returns the library object for this name, which later holds the plaintext
        // typed under it.
        CKbdJniLib named = service.onInitialize(attrSet);
        List<String> reports = new ArrayList<>();

        // Each update reports name, length and degree, which are joined into one string per key.
        // The finish runnable is appended after the updates.
        service.showCKeyBoardView("NAMED", 0, (name, length, degree) -> reports.add(name + length + degree),
                () -> reports.add("finish"));
        // Showing by name is delayed, so the looper is advanced by the service's delayTime before
        // the dialog is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CKeyBoardService.delayTime));
        CKeyBoardSet dialog = ReflectionHelpers.getField(service, "cKeyBoardSet");
        assertTrue(dialog.isShowing());
        tapQwerty(keys, Q, 0);
        tapQwerty(keys, OK);
        // Q and key 0 give lengths 1 and 2, each with its own degree letter, followed by the
        // finish entry from OK.
        assertEquals(List.of("NAMED1W", "NAMED2M", "finish"), reports);
        assertEquals(2, named.getPlaitextLen());
        // The dialog closes only after a further delay, so 300 ms must pass before it reads as not
        // showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(dialog.isShowing());
    }

    /**
     * With the manufacturer set to Xiaomi, the keyboard view is not attached right after bind as
     * it is in the first test. It is attached only between show and hide.
     */
    @Test
    public void serviceShowsAndHidesItsToastsOnXiaomi() {
        ShadowBuild.setManufacturer("Xiaomi");
        CKeyBoardService service = bind();
        View keys = ReflectionHelpers.getField(service, "cKeyBoardView");
        assertFalse(keys.isAttachedToWindow());
        CEditTextView field = field(Robolectric.buildActivity(Activity.class).setup().get(), "TOAST");
        // A null finish callback is accepted here.
        service.showCKeyBoardView(field, 0, null);
        idle();
        assertTrue(keys.isAttachedToWindow());
        assertTrue(service.isShowCKeyBoardView(field));
        service.hideCKeyBoardView();
        idle();
        assertFalse(keys.isAttachedToWindow());
        assertFalse(service.isShowCKeyBoardView(field));
    }

    @Test
    public void bottomExToastShowsItsViewUntilHiddenOrItsDurationEnds() {
        // LENGTH_ALWAYS keeps the toast until hide is called. setText after makeText replaces the
        // text before show.
        BottomExToast always = BottomExToast.makeText(RuntimeEnvironment.getApplication(), "hello", BottomExToast.LENGTH_ALWAYS);
        always.setText("bye");
        always.show();
        idle();
        View view = always.getView();
        assertEquals("bye", ((TextView) view).getText().toString());
        assertTrue(view.isAttachedToWindow() && always.isShown());
        always.hide();
        idle();
        assertFalse(view.isAttachedToWindow() || always.isShown());

        BottomExToast brief = BottomExToast.makeText(RuntimeEnvironment.getApplication(), "brief", BottomExToast.LENGTH_SHORT);
        brief.show();
        idle();
        long now = SystemClock.uptimeMillis();
        // A down event at (0,0) followed by a move to (30,40) drags the window by the same offset,
        // moving its layout params to x=30 and y=40.
        brief.onTouch(brief.getView(), MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        brief.onTouch(brief.getView(), MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 30, 40, 0));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) brief.getView().getLayoutParams();
        assertEquals(30, params.x);
        assertEquals(40, params.y);
        // LENGTH_SHORT still shows after 1 s but is gone by 3 s, so its timeout falls between
        // those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(brief.isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(brief.isShown() || brief.getView().isAttachedToWindow());
    }
}
