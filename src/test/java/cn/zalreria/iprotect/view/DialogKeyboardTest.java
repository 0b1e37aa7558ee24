/*
 * Tests the dialog keyboard CKeyBoardSet alone and through the CEditTextView that opens it. Before
 * each test a fresh activity is set up. Showing and hiding are delayed, so the tests advance the
 * main looper clock with wait before checking visibility. Keys are tapped on the private key view
 * read by reflection. The checks cover update and finish callbacks, closing on an outside tap or
 * on focus loss, focus listener order, the cursor thread, the layout shift for a low field, and
 * the clipboard.
 */
package cn.zalreria.iprotect.view;

import static cn.zalreria.iprotect.Keys.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.zalreria.iprotect.plugin.CEditTextAttrSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** CEditTextView with its dialog keyboard CKeyBoardSet. */
@RunWith(RobolectricTestRunner.class)
public class DialogKeyboardTest {
    private Activity activity;

    @Before
    public void screen() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Advances the paused main looper by the given milliseconds and runs every task due by then,
     * including delayed show and hide steps.
     */
    private static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static CEditTextAttrSet attrSet(String name) {
        CEditTextAttrSet attrSet = new CEditTextAttrSet();
        attrSet.name = name;
        // kbdRandom is set to false here.
        attrSet.kbdRandom = false;
        return attrSet;
    }

    @Test
    public void cKeyBoardSetReportsUpdatesAndClosesOnFinishOrAnOutsideTap() {
        List<String> updates = new ArrayList<>();
        CKeyBoardSet set = new CKeyBoardSet(activity);
        set.onInitialize(attrSet("set"));
        // The update callback joins name, length and degree. A finish callback that returns true
        // lets the dialog close after OK.
        set.showCKeyBoardSet((name, length, degree) -> updates.add(name + length + degree), () -> true);
        wait(300);
        View keys = ReflectionHelpers.getField(set, "cKeyBoardView");
        tapQwerty(keys, Q, 0);
        // Q gives length 1 and key 0 gives length 2, each with its own degree letter.
        assertEquals(List.of("set1W", "set2M"), updates);
        tapQwerty(keys, OK);
        wait(300);
        assertFalse(set.isShowing());

        // Null callbacks are accepted when the dialog is shown again.
        set.showCKeyBoardSet(null, null);
        wait(300);
        long now = SystemClock.uptimeMillis();
        // A down event at (10,10), sent straight to the dialog, closes it.
        set.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        wait(300);
        assertFalse(set.isShowing());
    }

    /** A CEditTextView after the other field, on the screen. */
    private CEditTextView fieldAfter(EditText other) {
        // The plain EditText comes first so that there is another focusable view to move focus to.
        LinearLayout layout = new LinearLayout(activity);
        CEditTextView field = new CEditTextView(activity);
        layout.addView(other);
        layout.addView(field);
        activity.setContentView(layout);
        return field;
    }

    @Test
    public void cEditTextViewTypesThroughItsDialogAndClosesOnATapElsewhere() {
        EditText other = new EditText(activity);
        CEditTextView field = fieldAfter(other);
        List<String> finished = new ArrayList<>();
        // A finish callback that answers false keeps the keyboard open.
        field.initialize(attrSet("field"), () -> finished.add("done") && false);
        field.requestFocus();
        wait(500);
        View keys = ReflectionHelpers.getField(ReflectionHelpers.getField(field, "cKeyBoardSet"), "cKeyBoardView");
        assertTrue(keys.isShown());

        // Two letters followed by DELETE leave one masked character.
        tapQwerty(keys, Q, Q + 1, DELETE);
        assertEquals("*", field.getText().toString());
        tapQwerty(keys, OK);
        wait(300);
        assertEquals(List.of("done"), finished);
        assertTrue(keys.isShown());

        // An up event on the other view hides the keyboard. The typed length of 1 is kept, so
        // hiding does not clear the field.
        touch(other, MotionEvent.ACTION_UP, 1, 1);
        wait(300);
        assertFalse(keys.isShown());
        assertEquals(1, field.getLength());
    }

    @Test
    public void cEditTextViewTellsFocusListenersTakesFocusBackOnATapAndStopsBlinkingOnDestroy() throws Exception {
        EditText other = new EditText(activity);
        CEditTextView field = fieldAfter(other);
        List<Boolean> focus = new ArrayList<>();
        field.setOnFocusChangeListener((view, hasFocus) -> focus.add(hasFocus));
        field.initialize(attrSet("refocus"));
        field.requestFocus();
        wait(500);
        View keys = ReflectionHelpers.getField(ReflectionHelpers.getField(field, "cKeyBoardSet"), "cKeyBoardView");
        tapView(other);
        wait(500);
        assertFalse(keys.isShown());
        tapView(field);
        wait(500);
        assertTrue(field.hasFocus());
        assertTrue(keys.isShown());
        // The listener sees three focus changes in order: gained on request, lost to the other
        // view, and gained again on the tap.
        assertEquals(List.of(true, false, true), focus);

        // The cursor blinks on its own thread, which must still be running until onDestroy ends
        // it. The join gives it up to 2 s to stop.
        Thread blink = ReflectionHelpers.getField(field, "cursorThread");
        assertTrue(blink.isAlive());
        field.onDestroy();
        blink.join(2000);
        assertFalse(blink.isAlive());
    }

    @Test
    public void cEditTextViewPushesALowFieldAboveTheKeyboardAndHidesTheClipboard() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText spacer = new EditText(activity);
        CEditTextView field = new CEditTextView(activity);
        // With height 0 and weight 1, the spacer takes up all spare height, which pushes the field
        // to the bottom where the keyboard covers it.
        layout.addView(spacer, new LinearLayout.LayoutParams(-1, 0, 1));
        layout.addView(field);
        activity.setContentView(layout);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Puts known text on the clipboard so the test can see it cleared while the field is
        // focused and restored afterwards.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "secret"));

        field.initialize(attrSet("low"));
        wait(300);
        field.requestFocus();
        wait(500);
        // A negative top shows the whole layout was moved up to keep the field above the keyboard.
        // The clipboard reads empty during this time.
        assertTrue(layout.getTop() < 0);
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        spacer.requestFocus();
        wait(300);
        // When focus moves away, the layout returns to its top of 0 and the earlier clipboard text
        // is put back.
        assertEquals(0, layout.getTop());
        assertEquals("secret", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
