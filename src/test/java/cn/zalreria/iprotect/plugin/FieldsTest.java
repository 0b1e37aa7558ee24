/*
 * Robolectric tests of the secure fields, driven end to end: a field is initialised with a named
 * attribute set, tapped to launch CKbdActivity, and keys are tapped on that screen's QWERTY grid.
 * The tests then read back length, complexity degree, verify codes and encrypted values. Encrypted
 * values are decrypted with keys the test generates, which shows the plaintext is the typed text
 * followed by the extra strings the field adds.
 */
package cn.zalreria.iprotect.plugin;

import static cn.zalreria.iprotect.Keys.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.zalreria.iprotect.Keys;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.HexFormat;

/** The secure fields CEditText, CPayEditText and CEditTextNoKBD. */
@RunWith(RobolectricTestRunner.class)
public class FieldsTest {
    /**
     * Fresh plain Activity for each test, made in screen(), which hosts the field under test.
     */
    private Activity activity;

    @Before
    public void screen() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private CEditText field(String name) {
        CEditText field = new CEditText(activity);
        activity.setContentView(field);
        CEditTextAttrSet attrSet = new CEditTextAttrSet();
        attrSet.name = name;
        // With random key order off, each cell index always maps to the same key, which the fixed
        // indexes passed to tapQwerty depend on.
        attrSet.kbdRandom = false;
        assertTrue(field.initialize(attrSet));
        return field;
    }

    /** Opens the field's keyboard, which starts empty, and types the QWERTY cells. */
    private CKbdActivity type(View field, int... cells) {
        // Tapping the field records a start request; Robolectric does not run it by itself, so
        // startedBy builds the screen from the recorded intent.
        tapView(field);
        CKbdActivity keyboard = startedBy(activity, CKbdActivity.class);
        tapQwerty(keyView(keyboard), cells);
        return keyboard;
    }

    /**
     * initialize(null) leaves the field uninitialised, so every later call takes its not-ready
     * path and a tap records no started activity.
     */
    @Test
    public void cEditTextAnswersNeutrallyBeforeInitialize() {
        CEditText field = new CEditText(activity);
        assertFalse(field.initialize(null));
        assertNull(field.getValue("1"));
        assertEquals(-1, field.verify());
        assertEquals(0, field.getLength());
        assertFalse(field.publicKeyModulus("abcdef"));
        tapView(field);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Each type call opens a new keyboard that starts empty, so the field's text is only what that
     * call typed; minimum length 3 and the accept pattern drive the codes.
     */
    @Test
    public void cEditTextVerifyGivesTheCodeOfEachRuleItsTextBreaks() {
        CEditText field = field("rules");
        field.setMinLength((short) 3);
        field.setAccepts("[a-z0-9]+");
        type(field);
        assertEquals(-1, field.verify());
        type(field, Q);
        assertEquals(-2, field.verify());
        // SHIFT stays on after one key, as the later QW dictionary hit shows, so Q, SHIFT, Q, Q +
        // 1 types qQW: long enough but outside [a-z0-9]+, giving -3.
        type(field, Q, SHIFT, Q, Q + 1);
        assertEquals(-3, field.verify());
        field.setAccepts("[:print:]+");
        assertEquals(0, field.verify());
        // The filter is a comma-separated list; the text qQW contains the entry QW, so verify
        // gives -5, and an empty filter lifts it.
        field.setDictionaryFilter("xyz,QW");
        assertEquals(-5, field.verify());
        field.setDictionaryFilter("");
        // The numeric content type rejects the letters with -6; the next keyboard types top-row
        // cells 0 to 2, and verify passes with them.
        field.setContentType(CEditTextAttrSet.CONTENT_TYPE_INPUT_NUM);
        assertEquals(-6, field.verify());
        type(field, 0, 1, 2);
        assertEquals(0, field.verify());
    }

    /**
     * The degree letter follows the kinds of characters typed: one kind (qw) gives W, two (q and a
     * top-row character) give M, and three (lower case, top row, upper case) give S.
     */
    @Test
    public void cEditTextComplexDegreeCountsTheKindsOfCharacters() {
        CEditText field = field("degree");
        type(field, Q, Q + 1);
        assertEquals('W', field.getComplexDegree());
        type(field, Q, 0);
        assertEquals('M', field.getComplexDegree());
        type(field, Q, 0, SHIFT, Q);
        assertEquals('S', field.getComplexDegree());
    }

    /**
     * Each way of giving a public key is tried in turn: DER SubjectPublicKeyInfo as hex, a
     * PUBLICKEYBLOB, a bare modulus and an app modulus for getPinValue. The getValue argument is
     * appended to the text before encryption, so qw with 7 decrypts to qw7.
     */
    @Test
    public void cEditTextEncryptsItsTextUnderEachKindOfKey() throws Exception {
        CEditText field = field("keys");
        type(field, Q, Q + 1);
        // With no key set, getValue fails with null and leaves a non-empty lastError; a modulus
        // that is not hex is refused.
        assertNull(field.getValue("7"));
        assertFalse(field.lastError().isEmpty());
        assertFalse(field.publicKeyModulus("not hex"));

        KeyPair der = Keys.rsaKeys();
        assertTrue(field.publicKeyDER(HexFormat.of().formatHex(der.getPublic().getEncoded())));
        assertEquals("qw7", decrypt(der, field.getValue("7")));

        KeyPair blob = Keys.rsaKeys();
        assertTrue(field.publicKeyBlob(blob(blob)));
        assertEquals("qw8", decrypt(blob, field.getValue("8")));

        KeyPair app = Keys.rsaKeys();
        assertTrue(field.publicKeyAppModulus(modulus(app)));
        // The calc factor F goes between the text and the argument, giving qwF9.
        field.setCalcFactor("F");
        assertEquals("qwF9", decrypt(app, field.getPinValue("9")));

        // There is no encrypted PIN until a challenge code is set; the challenge bytes are then
        // appended to the text, and the result decrypts with the blob pair, not with the app
        // modulus set after it.
        assertNull(field.getEncryptedPinCode());
        field.setChallengeCode(new byte[] {'!', '?'});
        assertEquals("qw!?", decrypt(blob, HexFormat.of().formatHex(field.getEncryptedPinCode())));

        assertNull(field.getMeasureValue());
        // The expected value is SHA-256 of the part after the colon followed by the text, as
        // upper-case hex; BigInteger drops leading zero digits, so it is shorter than 64
        // characters when the digest starts with a zero nibble.
        field.setHashRandom("2:salt");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("saltqw".getBytes());
        assertEquals(new BigInteger(1, digest).toString(16).toUpperCase(), field.getMeasureValue());
    }

    /** A PUBLICKEYBLOB of the key: header, "RSA1", bit length, exponent and modulus, little-endian. */
    private static String blob(KeyPair keys) {
        RSAPublicKey key = (RSAPublicKey) keys.getPublic();
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        blob.writeBytes(new byte[] {6, 2, 0, 0, 0, (byte) 0xA4, 0, 0, 'R', 'S', 'A', '1', 0, 4, 0, 0, 1, 0, 1, 0});
        // For a 1024-bit modulus toByteArray is big-endian with 129 bytes, the first a zero sign
        // byte; walking down from the last index for 128 bytes writes the magnitude little-endian
        // and skips that zero.
        byte[] modulus = key.getModulus().toByteArray();
        for (int i = modulus.length - 1; i >= modulus.length - 128; i--) {
            blob.write(modulus[i]);
        }
        return HexFormat.of().formatHex(blob.toByteArray());
    }

    /**
     * In SM2 mode getValue is null until publicKeyECC accepts a point; the coordinates 1 and 2 are
     * refused, while a generated sm2p256v1 public point is accepted.
     */
    @Test
    public void cEditTextEncryptsWithSm2InMode3() throws Exception {
        ECDomainParameters sm2 = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(sm2, new SecureRandom()));
        AsymmetricCipherKeyPair keys = generator.generateKeyPair();
        ECPublicKeyParameters point = (ECPublicKeyParameters) keys.getPublic();

        CEditText field = field("sm2");
        type(field, Q);
        field.setMode(CEditTextAttrSet.WORK_MODE_FOR_PRODUCT_SM2);
        assertNull(field.getValue("1"));
        assertFalse(field.publicKeyECC("1", "2"));
        assertTrue(field.publicKeyECC(point.getQ().getAffineXCoord().toBigInteger().toString(16),
                point.getQ().getAffineYCoord().toBigInteger().toString(16)));
        // The BigInteger round trip keeps the bytes intact because an SM2 ciphertext starts with
        // the 0x04 point-encoding byte; decrypting it gives q plus the argument 1.
        byte[] cipher = new BigInteger(field.getValue("1"), 16).toByteArray();
        SM2Engine engine = new SM2Engine();
        engine.init(false, keys.getPrivate());
        assertEquals("q1", new String(engine.processBlock(cipher, 0, cipher.length)));
    }

    @Test
    public void cEditTextClosesItsKeyboardOnCloseCKbdAndItsTouchListenerOpensIt() {
        CEditText field = field("close");
        CKbdActivity keyboard = type(field, Q);
        // closeCKbd finishes the open keyboard screen through a posted step, so the looper is
        // idled first; the field shows one mask character for the one typed character.
        field.closeCKbd();
        idle();
        assertTrue(keyboard.isFinishing());
        assertEquals("*", field.getText().toString());

        // CEditTextTouchListener opens the keyboard on a tap and leaves the input type set just
        // before unchanged.
        field.setInputType(InputType.TYPE_CLASS_TEXT);
        field.setOnTouchListener(new CEditTextTouchListener(field));
        tapView(field);
        assertEquals(CKbdActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType());
    }

    /**
     * A CEditText whose context is a ContextThemeWrapper, not the activity itself, still starts
     * the keyboard on focus through that activity, and focus can still move to a sibling EditText.
     */
    @Test
    public void cEditTextInAThemedContextOpensItsKeyboardOnFocusAndLetsFocusGo() {
        LinearLayout layout = new LinearLayout(activity);
        CEditText field = new CEditText(new ContextThemeWrapper(activity, android.R.style.Theme_Material));
        EditText other = new EditText(activity);
        layout.addView(field);
        layout.addView(other);
        activity.setContentView(layout);
        assertTrue(field.initialize(new CEditTextAttrSet()));
        field.requestFocus();
        assertEquals(CKbdActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        other.requestFocus();
        assertTrue(other.hasFocus());
    }

    @Test
    public void cPayEditTextMirrorsItsInnerFieldAndEndsItsSession() throws Exception {
        CPayEditText row = new CPayEditText(activity);
        activity.setContentView(row);
        CEditTextAttrSet attrSet = new CEditTextAttrSet();
        attrSet.name = "row";
        attrSet.kbdRandom = false;
        assertTrue(row.initialize(attrSet, 0, 0xFFFF0000, 4, 3, 1f, 0xFF00FF00));
        idle();
        LinearLayout dots = (LinearLayout) row.getChildAt(0);
        // Dots sit at even indexes with separators between them, so 11 children are 6 dots and 5
        // separators; child 1 is a separator in the last colour argument.
        assertEquals(11, dots.getChildCount());
        assertEquals(0xFF00FF00, ((ColorDrawable) dots.getChildAt(1).getBackground()).getColor());
        // The radius is read by reflection from CircleView's private field, in pixels: 4 dp times
        // the display density, rounded.
        assertEquals(Math.round(4 * activity.getResources().getDisplayMetrics().density),
                (int) ReflectionHelpers.getField(dots.getChildAt(0), "radius"));

        // Only three of the four taps are counted; with dots at even indexes, three characters
        // show dots 0, 2 and 4 and leave dot 6 hidden.
        type(row, Q, Q + 1, Q + 2, Q + 3);
        assertEquals(3, row.getLength());
        assertEquals(View.VISIBLE, dots.getChildAt(4).getVisibility());
        assertEquals(View.INVISIBLE, dots.getChildAt(6).getVisibility());
        assertEquals(-2, row.verify());
        KeyPair keys = Keys.rsaKeys();
        assertTrue(row.publicKeyModulus(modulus(keys)));
        assertEquals("qwe5", decrypt(keys, row.getValue("5")));

        // A CKbdJniLib built with a name gives the handle of that name's session; after onDestroy
        // a new one gets a different handle, so the row's session was ended.
        int handle = new CKbdJniLib("row").getNativeHandle();
        row.onDestroy();
        assertNotEquals(handle, new CKbdJniLib("row").getNativeHandle());
    }

    /**
     * showSoftInput makes the shadow input method manager report a visible keyboard; focusing the
     * field must hide it.
     */
    @Test
    public void cEditTextNoKbdHidesTheSystemKeyboardWhenFocused() {
        CEditTextNoKBD field = new CEditTextNoKBD(activity);
        activity.setContentView(field);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(field, 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        field.requestFocus();
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }
}
