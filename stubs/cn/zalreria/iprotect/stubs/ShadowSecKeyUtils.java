/*
 * Stand-in for the native key store of iProtectSDHS behind SecKeyUtils, which is not in the
 * repo: a Robolectric shadow keeping random 16-byte keys by alias for the app's process (under
 * Robolectric, one test), computing with javax.crypto.
 */
package cn.zalreria.iprotect.stubs;

import android.app.Application;
import android.content.Context;

import cn.zalreria.iprotect.utils.AlgUtils;
import cn.zalreria.iprotect.utils.SecKeyUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@Implements(SecKeyUtils.class)
public class ShadowSecKeyUtils {
    private static Application process;
    private static Map<String, byte[]> keys;
    private static int lastError;

    /** The store of this process, or null before initNativeSecKeyUtils opens it. */
    private static Map<String, byte[]> store() {
        if (process != RuntimeEnvironment.getApplication()) {
            process = RuntimeEnvironment.getApplication();
            keys = null;
            lastError = SecKeyUtils.ERROR_NO;
        }
        return keys;
    }

    private static <T> T status(int error, T result) {
        lastError = error;
        return result;
    }

    @Implementation
    protected static void initNativeSecKeyUtils(Context context, String data) {
        if (store() == null) {
            keys = new LinkedHashMap<>();
        }
    }

    @Implementation
    protected static int generateNativeSecKey(String keyAlias) {
        if (store() == null) {
            return status(SecKeyUtils.ERROR_NOT_INITIAL, SecKeyUtils.ERROR_NOT_INITIAL);
        }
        if (keyAlias == null || keyAlias.isEmpty()) {
            return status(SecKeyUtils.ERROR_PARAM, SecKeyUtils.ERROR_PARAM);
        }
        if (keys.containsKey(keyAlias)) {
            return status(SecKeyUtils.ERROR_KEY_EXIST, SecKeyUtils.ERROR_KEY_EXIST);
        }
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        keys.put(keyAlias, key);
        return status(SecKeyUtils.ERROR_NO, SecKeyUtils.ERROR_NO);
    }

    @Implementation
    protected static int getNativeSecKeyNumber() {
        return store() == null ? 0 : keys.size();
    }

    @Implementation
    protected static String[] getNativeAllSecKeyAlias() {
        return store() == null || keys.isEmpty() ? null : keys.keySet().toArray(new String[0]);
    }

    @Implementation
    protected static void removeNativeSecKey(String keyAlias) {
        if (store() != null) {
            keys.remove(keyAlias);
        }
    }

    private static byte[] key(String keyAlias) {
        byte[] key = store() == null ? null : keys.get(keyAlias);
        return status(key == null ? SecKeyUtils.ERROR_NOT_FOUND : SecKeyUtils.ERROR_NO, key);
    }

    /** The HMAC-SHA1 of password and text under the alias's key; null for an unknown alias. */
    private static byte[] hmacSha1(String keyAlias, String password, String text) throws GeneralSecurityException {
        byte[] key = key(keyAlias);
        if (key == null) {
            return null;
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return mac.doFinal((password + text).getBytes(StandardCharsets.UTF_8));
    }

    /** Whether modHmac is AlgUtils' HMAC of publicMod; ERROR_MODULUS_HMAC when it is not. */
    private static boolean proven(String publicMod, String modHmac) {
        return AlgUtils.getHMAC(publicMod).equalsIgnoreCase(modHmac)
                || status(SecKeyUtils.ERROR_MODULUS_HMAC, false);
    }

    private static String cipheredFor(String publicMod, byte[]... data) throws GeneralSecurityException {
        return StandIn.hex(StandIn.rsa(StandIn.rsaModulus(publicMod), StandIn.concat(data)));
    }

    @Implementation
    protected static String nativeSHA1(String keyAlias, String password, String text) throws GeneralSecurityException {
        byte[] hmac = hmacSha1(keyAlias, password, text);
        return hmac == null ? null : StandIn.hex(hmac);
    }

    @Implementation
    protected static String nativeSHA1WithCiphered(String keyAlias, String password, String text,
                                                   String publicMod, String modHmac, String digest) throws GeneralSecurityException {
        if (!proven(publicMod, modHmac)) {
            return null;
        }
        byte[] hmac = hmacSha1(keyAlias, password, text);
        return hmac == null ? null : cipheredFor(publicMod, hmac, digest.getBytes(StandardCharsets.UTF_8));
    }

    @Implementation
    protected static String getNativeCipheredSecKey(String keyAlias, String password, String publicMod,
                                                    String modHmac, String digest) throws GeneralSecurityException {
        if (!proven(publicMod, modHmac)) {
            return null;
        }
        byte[] key = key(keyAlias);
        return key == null ? null : cipheredFor(publicMod, key,
                password.getBytes(StandardCharsets.UTF_8), digest.getBytes(StandardCharsets.UTF_8));
    }

    @Implementation
    protected static int nativeLastError() {
        store();
        return lastError;
    }
}
