/*
 * Stand-in for the native keyboard library iProtectSDHS behind CKbdJniLib, which is not in the
 * repo: a Robolectric shadow that implements its native methods in plain Java. It draws nothing;
 * the drawing calls are left to Robolectric, which makes an unshadowed native method do nothing.
 *
 * Sessions: createNativeSession(name) gives the handle of the session open under that name, or
 * opens one (handles 1, 2, ...), so a field and the keyboard that it opens share one text.
 * Sessions live as long as the app's process: under Robolectric, one test.
 *
 * Key grid: the key area that setNativeSurfaceChanged gives is split into equal cells, left to
 * right and top to bottom. A session put on a key view after the view was laid out (the GL
 * surface keeps its size) takes the key area set last, at its first touch.
 *   Type 0 (QWERTY), 10 columns and 4 rows:
 *     1 2 3 4 5 6 7 8 9 0
 *     q w e r t y u i o p
 *     a s d f g h j k l SHIFT
 *     z x c v b n m DELETE CLOSE OK
 *   Style 1 puts the letters in upper case. Style 2 puts the symbols !"#$%&'()*+,-./:;<=>?@[\]^
 *   on the 26 letter keys in their order (q is !, w is ", ...), style 3 the symbols _`{|}~ on the
 *   first six (q to y) and leaves the other letter keys blank. SHIFT turns lower case to upper
 *   case and anything else to lower case.
 *   Type 1 (money), 7 columns and 2 rows:
 *     1 2 3 4 5 6 7
 *     8 9 0 . DELETE CLOSE OK
 *   Type 2 (number): as type 1, with the '.' key blank.
 * With kbdRandom on, the character keys (with random type 1, the digits only) are shuffled among
 * their cells each time the key area is set.
 */
package cn.zalreria.iprotect.stubs;

import android.app.Application;
import android.view.MotionEvent;

import cn.zalreria.iprotect.plugin.CKbdJniLib;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.math.ec.ECPoint;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(CKbdJniLib.class)
public class ShadowCKbdJniLib {
    static final char SHIFT = '\u21E7', DELETE = '\b', CLOSE = '\u001B', OK = '\n', BLANK = '\0';
    private static final String QWERTY = "1234567890qwertyuiopasdfghjkl" + SHIFT + "zxcvbnm" + DELETE + CLOSE + OK;
    private static final String LETTERS = "qwertyuiopasdfghjklzxcvbnm";
    private static final String SYMBOLS_1 = "!\"#$%&'()*+,-./:;<=>?@[\\]^";
    private static final String SYMBOLS_2 = "_`{|}~";
    private static final String MONEY = "1234567890." + DELETE + CLOSE + OK;
    private static final String NUMBER = "1234567890" + BLANK + DELETE + CLOSE + OK;
    private static final int MAX_LENGTH_REACHED = 524289;

    private static Application process;
    private static Map<Integer, Session> sessions;
    private static int nextHandle;
    private static int surfaceWidth, surfaceHeight;

    private static class Session {
        String name;
        StringBuilder text = new StringBuilder();
        short type, style, mode, kbdMode, randomType, switchMode, finishMode;
        short minLength = 6, maxLength = 12;
        boolean random, vibrator, popMode;
        String accepts = "[:print:]+", factor, salt, dictionary, algorithmCode, lastError = "";
        int contentType, width, height;
        int[] order = new int[0];
        byte[] challenge;
        PublicKey key, appKey;
        ECPoint eccKey;
    }

    private static Map<Integer, Session> sessions() {
        if (process != RuntimeEnvironment.getApplication()) {
            process = RuntimeEnvironment.getApplication();
            sessions = new HashMap<>();
            nextHandle = 1;
            surfaceWidth = surfaceHeight = 0;
        }
        return sessions;
    }

    private static Session session(int handle) {
        Session session = sessions().get(handle);
        return session != null ? session : new Session();
    }

    @Implementation
    protected int createNativeSession(String name) {
        for (Map.Entry<Integer, Session> open : sessions().entrySet()) {
            if (open.getValue().name.equals(name)) {
                return open.getKey();
            }
        }
        Session session = new Session();
        session.name = name;
        sessions.put(nextHandle, session);
        return nextHandle++;
    }

    @Implementation
    protected void destroyNativeSession(int handle) {
        sessions().remove(handle);
    }

    // ---- keys

    private static String layout(Session s) {
        if (s.type == 1) {
            return MONEY;
        }
        if (s.type == 2) {
            return NUMBER;
        }
        StringBuilder keys = new StringBuilder(QWERTY);
        for (int i = 0; i < keys.length(); i++) {
            int letter = LETTERS.indexOf(keys.charAt(i));
            if (letter < 0 || s.style == 0) {
                continue;
            }
            char key = BLANK;
            if (s.style == 1) {
                key = Character.toUpperCase(keys.charAt(i));
            } else if (s.style == 2) {
                key = SYMBOLS_1.charAt(letter);
            } else if (letter < SYMBOLS_2.length()) {
                key = SYMBOLS_2.charAt(letter);
            }
            keys.setCharAt(i, key);
        }
        return keys.toString();
    }

    private static boolean isCharacter(char key) {
        return key != SHIFT && key != DELETE && key != CLOSE && key != OK && key != BLANK;
    }

    @Implementation
    protected void setNativeSurfaceChanged(int handle, int width, int height, int vertical) {
        Session s = session(handle);
        s.width = surfaceWidth = width;
        s.height = surfaceHeight = height;
        String keys = layout(s);
        List<Integer> shuffled = new ArrayList<>();
        s.order = new int[keys.length()];
        for (int cell = 0; cell < keys.length(); cell++) {
            s.order[cell] = cell;
            char key = keys.charAt(cell);
            if (s.random && isCharacter(key) && (s.randomType != 1 || Character.isDigit(key))) {
                shuffled.add(cell);
            }
        }
        List<Integer> cells = new ArrayList<>(shuffled);
        Collections.shuffle(shuffled);
        for (int i = 0; i < cells.size(); i++) {
            s.order[cells.get(i)] = shuffled.get(i);
        }
    }

    private static char keyAt(Session s, float x, float y) {
        String keys = layout(s);
        int columns = s.type == 1 || s.type == 2 ? 7 : 10;
        int rows = keys.length() / columns;
        if (x < 0 || y < 0 || x >= s.width || y >= s.height) {
            return BLANK;
        }
        int cell = (int) (y * rows / s.height) * columns + (int) (x * columns / s.width);
        return keys.charAt(s.order.length == keys.length() ? s.order[cell] : cell);
    }

    @Implementation
    protected int setNativeTouchPos(int handle, int action, float x, float y) {
        Session s = session(handle);
        if (s.width == 0) {
            setNativeSurfaceChanged(handle, surfaceWidth, surfaceHeight, 1);
        }
        char key = keyAt(s, x, y);
        if (key == BLANK || action == MotionEvent.ACTION_MOVE) {
            return -1;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            return 0;
        }
        switch (key) {
            case OK:
                return 1;
            case CLOSE:
                return 2;
            case DELETE:
                if (s.text.length() > 0) {
                    s.text.deleteCharAt(s.text.length() - 1);
                }
                return 0;
            case SHIFT:
                s.style = (short) (s.style == 0 ? 1 : 0);
                return 0;
            default:
                if (s.text.length() >= s.maxLength) {
                    return MAX_LENGTH_REACHED;
                }
                s.text.append(key);
                return 0;
        }
    }

    // ---- settings

    @Implementation
    protected void setNativeAccepts(int handle, String accepts) {
        session(handle).accepts = accepts;
    }

    @Implementation
    protected void setNativeMinLength(int handle, short minlength) {
        session(handle).minLength = minlength;
    }

    @Implementation
    protected void setNativeMaxLength(int handle, short maxlength) {
        session(handle).maxLength = maxlength;
    }

    @Implementation
    protected void setNativeKbdRandom(int handle, boolean kbdRandom) {
        session(handle).random = kbdRandom;
    }

    @Implementation
    protected void setNativeKbdRandomType(int handle, short kbdRandomType) {
        session(handle).randomType = kbdRandomType;
    }

    @Implementation
    protected void setNativeKbdVibrator(int handle, boolean kbdVibrator) {
        session(handle).vibrator = kbdVibrator;
    }

    @Implementation
    protected boolean getNativeKbdVibrator(int handle) {
        return session(handle).vibrator;
    }

    @Implementation
    protected void setNativeKbdType(int handle, short kbdType) {
        session(handle).type = kbdType;
    }

    @Implementation
    protected void setNativeKbdStyle(int handle, short kbdStyle) {
        session(handle).style = kbdStyle;
    }

    @Implementation
    protected void setNativeKbdMode(int handle, short kbdMode) {
        session(handle).kbdMode = kbdMode;
    }

    @Implementation
    protected void setNativeContentType(int handle, int contentType) {
        session(handle).contentType = contentType;
    }

    @Implementation
    protected void setNativeChallengeCode(int handle, byte[] code) {
        session(handle).challenge = code;
    }

    @Implementation
    protected void setNativeKbdFactor(int handle, String factor) {
        session(handle).factor = factor;
    }

    @Implementation
    protected void setNativeMode(int handle, short mode) {
        session(handle).mode = mode;
    }

    @Implementation
    protected void setNativeAlgorithmCode(int handle, String algorithmCode) {
        session(handle).algorithmCode = algorithmCode;
    }

    @Implementation
    protected void setNativeHashRandom(int handle, String salt) {
        session(handle).salt = salt;
    }

    @Implementation
    protected void setNativeDictionaryFilter(int handle, String dictFilter) {
        session(handle).dictionary = dictFilter;
    }

    @Implementation
    protected void setNativePopMode(int handle, boolean popFlag) {
        session(handle).popMode = popFlag;
    }

    @Implementation
    protected void setNativeSwitchMode(int handle, short mode) {
        session(handle).switchMode = mode;
    }

    @Implementation
    protected void setNativeFinishMode(int handle, short mode) {
        session(handle).finishMode = mode;
    }

    // ---- public keys

    private static PublicKey der(String hex) {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(StandIn.unhex(hex)));
        } catch (Exception e) {
            return null;
        }
    }

    /** A PUBLICKEYBLOB: an 8-byte header, "RSA1", the bit length, the exponent, the modulus, all little-endian. */
    private static PublicKey blob(String hex) {
        try {
            byte[] blob = StandIn.unhex(hex);
            if (!"RSA1".equals(new String(blob, 8, 4, StandardCharsets.US_ASCII))) {
                return null;
            }
            int bits = littleEndian(blob, 12, 4).intValue();
            return StandIn.rsaKey(littleEndian(blob, 20, bits / 8), littleEndian(blob, 16, 4));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static BigInteger littleEndian(byte[] bytes, int from, int length) {
        byte[] bigEndian = new byte[length];
        for (int i = 0; i < length; i++) {
            bigEndian[i] = bytes[from + length - 1 - i];
        }
        return new BigInteger(1, bigEndian);
    }

    private static X9ECParameters sm2() {
        return GMNamedCurves.getByName("sm2p256v1");
    }

    /** Keeps a key that parsed as the session's key, or with app as its App key. */
    private static boolean keep(int handle, PublicKey key, boolean app) {
        if (key != null && app) {
            session(handle).appKey = key;
        } else if (key != null) {
            session(handle).key = key;
        }
        return key != null;
    }

    @Implementation
    protected boolean setNativePublicKeyModulus(int handle, String keyModulus) {
        return keep(handle, StandIn.rsaModulus(keyModulus), false);
    }

    @Implementation
    protected boolean setNativePublicKeyDER(int handle, String keyDer) {
        return keep(handle, der(keyDer), false);
    }

    @Implementation
    protected boolean setNativePublicKeyBlob(int handle, String keyBlob) {
        return keep(handle, blob(keyBlob), false);
    }

    @Implementation
    protected boolean setNativePublicKeyAppModulus(int handle, String keyModulus) {
        return keep(handle, StandIn.rsaModulus(keyModulus), true);
    }

    @Implementation
    protected boolean setNativePublicKeyAppDER(int handle, String keyDer) {
        return keep(handle, der(keyDer), true);
    }

    @Implementation
    protected boolean setNativePublicKeyAppBlob(int handle, String keyBlob) {
        return keep(handle, blob(keyBlob), true);
    }

    @Implementation
    protected boolean setNativePublicKeyECC(int handle, String x, String y) {
        try {
            ECPoint point = sm2().getCurve().createPoint(new BigInteger(x, 16), new BigInteger(y, 16));
            if (point.isValid()) {
                session(handle).eccKey = point;
                return true;
            }
        } catch (RuntimeException e) {
            // not a point of the curve
        }
        return false;
    }

    // ---- text

    @Implementation
    protected short getNativeContentLen(int handle) {
        return (short) session(handle).text.length();
    }

    @Implementation
    protected int clearNativePlaintext(int handle) {
        session(handle).text.setLength(0);
        return 0;
    }

    /** "[:print:]" and the other bare POSIX classes become Java's \p{Print} and its kin. */
    private static String javaRegex(String accepts) {
        Matcher posix = Pattern.compile("\\[:(\\w+):\\]").matcher(accepts);
        StringBuffer regex = new StringBuffer();
        while (posix.find()) {
            String name = posix.group(1).equals("xdigit") ? "XDigit"
                    : Character.toUpperCase(posix.group(1).charAt(0)) + posix.group(1).substring(1);
            posix.appendReplacement(regex, Matcher.quoteReplacement("\\p{" + name + "}"));
        }
        posix.appendTail(regex);
        return regex.toString();
    }

    @Implementation
    protected short getNativeVerify(int handle) {
        Session s = session(handle);
        String text = s.text.toString();
        if (text.isEmpty()) {
            return -1;
        }
        if (text.length() < s.minLength) {
            return -2;
        }
        if (s.accepts != null && !text.matches(javaRegex(s.accepts))) {
            return -3;
        }
        if (s.dictionary != null) {
            for (String word : s.dictionary.split(",")) {
                if (!word.isEmpty() && text.contains(word)) {
                    return -5;
                }
            }
        }
        if (s.contentType != 0) {
            for (char c : text.toCharArray()) {
                boolean allowed = ((s.contentType & 1) != 0 && Character.isDigit(c))
                        || ((s.contentType & 2) != 0 && Character.isLetter(c))
                        || ((s.contentType & 4) != 0 && String.valueOf(c).matches("\\p{Punct}"));
                if (!allowed) {
                    return -6;
                }
            }
        }
        return 0;
    }

    @Implementation
    protected char getNativeDegree(int handle) {
        boolean digit = false, lower = false, upper = false, other = false;
        for (char c : session(handle).text.toString().toCharArray()) {
            if (Character.isDigit(c)) {
                digit = true;
            } else if (Character.isLowerCase(c)) {
                lower = true;
            } else if (Character.isUpperCase(c)) {
                upper = true;
            } else {
                other = true;
            }
        }
        int kinds = (digit ? 1 : 0) + (lower ? 1 : 0) + (upper ? 1 : 0) + (other ? 1 : 0);
        return kinds <= 1 ? 'W' : kinds == 2 ? 'M' : 'S';
    }

    // ---- encryption

    /** RSA under rsaKey, or SM2 under the ECC key in mode 3; null, with lastError, without a key. */
    private static byte[] encrypt(Session s, PublicKey rsaKey, byte[] data) {
        try {
            if (s.mode == 3) {
                if (s.eccKey == null) {
                    s.lastError = "no SM2 public key is set";
                    return null;
                }
                SM2Engine engine = new SM2Engine();
                ECDomainParameters domain = new ECDomainParameters(sm2());
                engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(s.eccKey, domain), new SecureRandom()));
                return engine.processBlock(data, 0, data.length);
            }
            if (rsaKey == null) {
                s.lastError = "no RSA public key is set";
                return null;
            }
            return StandIn.rsa(rsaKey, data);
        } catch (Exception e) {
            s.lastError = "encryption failed: " + e.getMessage();
            return null;
        }
    }

    private static String encryptHex(Session s, PublicKey rsaKey, String text) {
        byte[] cipher = encrypt(s, rsaKey, text.getBytes(StandardCharsets.UTF_8));
        return cipher == null ? null : StandIn.hex(cipher);
    }

    @Implementation
    protected String getNativeContent(int handle, String randomString) {
        Session s = session(handle);
        return encryptHex(s, s.key, s.text + randomString);
    }

    @Implementation
    protected String getNativePinContent(int handle, String randomString) {
        Session s = session(handle);
        return encryptHex(s, s.appKey != null ? s.appKey : s.key, s.text + s.factor + randomString);
    }

    @Implementation
    protected byte[] getNativeEncryptedPinCode(int handle) {
        Session s = session(handle);
        if (s.challenge == null) {
            s.lastError = "no challenge code is set";
            return null;
        }
        return encrypt(s, s.key, StandIn.concat(s.text.toString().getBytes(StandardCharsets.UTF_8), s.challenge));
    }

    @Implementation
    protected String getNativeMeasureValue(int handle) throws Exception {
        Session s = session(handle);
        if (s.salt == null || !s.salt.matches("[12]:.*")) {
            return null;
        }
        MessageDigest digest = MessageDigest.getInstance(s.salt.startsWith("1") ? "SHA-1" : "SHA-256");
        return StandIn.hex(digest.digest((s.salt.substring(2) + s.text).getBytes(StandardCharsets.UTF_8)));
    }

    @Implementation
    protected String getNativeLastError(int handle) {
        return session(handle).lastError;
    }

    @Implementation
    protected long getNativeVersion(int handle) {
        return 1;
    }

    @Implementation
    protected String[] getNativeMessages() {
        return new String[] {"A debugger is attached to the keyboard.", "The maximum length is reached."};
    }
}
