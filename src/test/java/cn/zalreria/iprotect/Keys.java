/*
 * Shared helpers for Robolectric tests: they synthesize touches on a keyboard's key grid, build
 * the activity that a screen asked to start, and make RSA keys to check what the keyboard
 * encrypts. Every touch idles the main looper so posted work has run before the test asserts. tap
 * works out a cell's centre from the key view's window position and size, then sends a down and an
 * up at that point to the root view.
 */
package cn.zalreria.iprotect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.HexFormat;

import javax.crypto.Cipher;

/**
 * Test helpers: taps on the stand-in's key grid, the activity that a screen started, and an RSA
 * key pair whose private half decrypts what the keyboard encrypts.
 */
public final class Keys {
    /** Cells of the QWERTY grid (10 x 4) and of the money and number grids (7 x 2). */
    public static final int Q = 10, SHIFT = 29, DELETE = 37, CLOSE = 38, OK = 39;
    /**
     * Indexes into the 7 x 2 number grid, counted row by row from 0, so 11 is the fifth cell of
     * the second row and 13 the last cell.
     */
    public static final int NUMBER_DELETE = 11, NUMBER_OK = 13;

    private Keys() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal and meta state is 0; the event is recycled after
        // dispatch because obtain takes it from a shared pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    /**
     * A tap on a cell of a grid of columns x rows cells filling the view, given to its window's
     * root view, which hands it on as the window would.
     */
    public static void tap(View keys, int columns, int rows, int cell) {
        int[] at = new int[2];
        keys.getLocationInWindow(at);
        // Example: for a 1000 x 400 view at window origin with 10 columns and 4 rows, cell 10 is
        // column 0 of row 1, so x = 0.5 * 100 = 50 and y = 1.5 * 100 = 150.
        float x = at[0] + (cell % columns + 0.5f) * keys.getWidth() / columns;
        float y = at[1] + (cell / columns + 0.5f) * keys.getHeight() / rows;
        // Dispatching to the root view goes through normal hit-testing, so the event reaches
        // whichever child lies under the point.
        touch(keys.getRootView(), MotionEvent.ACTION_DOWN, x, y);
        touch(keys.getRootView(), MotionEvent.ACTION_UP, x, y);
    }

    public static void tapQwerty(View keys, int... cells) {
        for (int cell : cells) {
            tap(keys, 10, 4, cell);
        }
    }

    public static void tapView(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 5, 5);
        touch(view, MotionEvent.ACTION_UP, 5, 5);
    }

    /** The key view of a keyboard screen. */
    public static View keyView(Activity screen) {
        // Reads the private field kbdView by reflection, so renaming that field breaks every test
        // that uses this helper.
        return ReflectionHelpers.getField(screen, "kbdView");
    }

    /** Runs the activity that from started last. */
    public static <T extends Activity> T startedBy(Activity from, Class<T> expected) {
        // getNextStartedActivity consumes the recorded intent, so each call returns the next start
        // request, and null once none is left.
        Intent intent = shadowOf(from).getNextStartedActivity();
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return activity;
    }

    public static KeyPair rsaKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 1024 bits gives a 128-byte modulus, which FieldsTest.blob relies on when it copies
        // exactly 128 modulus bytes.
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    public static String modulus(KeyPair keys) {
        // BigInteger.toString(16) gives lower-case hex with no prefix and no leading zeros.
        return ((RSAPublicKey) keys.getPublic()).getModulus().toString(16);
    }

    public static byte[] decryptBytes(KeyPair keys, String hex) throws Exception {
        // PKCS#1 v1.5 padding, so the keyboard's ciphertext decrypts only if it was made with that
        // padding under this pair's public key.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        return cipher.doFinal(HexFormat.of().parseHex(hex));
    }

    public static String decrypt(KeyPair keys, String hex) throws Exception {
        return new String(decryptBytes(keys, hex), StandardCharsets.UTF_8);
    }
}
