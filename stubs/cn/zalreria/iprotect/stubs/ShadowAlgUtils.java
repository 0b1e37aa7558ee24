/*
 * Stand-in for the native crypto functions of iProtectSDHS behind AlgUtils, which is not in the
 * repo: a Robolectric shadow computing each result with javax.crypto under the stand-in's own
 * keys. The DEBUG flag changes nothing.
 */
package cn.zalreria.iprotect.stubs;

import android.content.Context;

import cn.zalreria.iprotect.utils.AlgUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@Implements(AlgUtils.class)
public class ShadowAlgUtils {
    static final byte[] STAND_IN_HMAC_KEY = "iProtect stand-in HMAC key".getBytes(StandardCharsets.US_ASCII);
    static final byte[] STAND_IN_3DES_KEY = "iProtect stand-in 3DES k".getBytes(StandardCharsets.US_ASCII);
    private static KeyPair standInSignKeys;

    @Implementation
    protected static String getNativeHMAC(boolean DEBUG, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(STAND_IN_HMAC_KEY, "HmacSHA256"));
        return StandIn.hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    @Implementation
    protected static String getNative3DES(boolean DEBUG, String data) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(STAND_IN_3DES_KEY, "DESede"));
        return StandIn.hex(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    @Implementation
    protected static String getNativeSign(boolean DEBUG, String algorithm, String data) throws Exception {
        String name = AlgUtils.SHA1WithRSA.equals(algorithm) ? "SHA1withRSA"
                : AlgUtils.MD5WithRSA.equals(algorithm) ? "MD5withRSA" : null;
        if (name == null) {
            return null;
        }
        if (standInSignKeys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            standInSignKeys = generator.generateKeyPair();
        }
        Signature signature = Signature.getInstance(name);
        signature.initSign(standInSignKeys.getPrivate());
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return StandIn.hex(signature.sign());
    }

    @Implementation
    protected static int getNativeCipherText(String appPubKey, String encPubKey, String algCode,
                                             String timestamp, String requestContent, StringBuffer data) {
        PublicKey appKey = StandIn.rsaModulus(appPubKey);
        PublicKey encKey = encPubKey == null ? null : StandIn.rsaModulus(encPubKey);
        if (appKey == null || (encPubKey != null && encKey == null)) {
            return -1;
        }
        byte[] plain = (timestamp + requestContent).getBytes(StandardCharsets.UTF_8);
        try {
            String cipherText = StandIn.hex(StandIn.rsa(appKey, plain));
            if (encKey != null) {
                cipherText += "," + StandIn.hex(StandIn.rsa(encKey, plain));
            }
            data.append(cipherText);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    @Implementation
    protected static int saveNativeKeyInfo(Context context, String name, String data) throws IOException {
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        }
        return 0;
    }

    @Implementation
    protected static int readNativeKeyInfo(Context context, String name, StringBuffer data) throws IOException {
        if (!context.getFileStreamPath(name).exists()) {
            return -1;
        }
        try (InputStream in = context.openFileInput(name)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            data.append(bytes.toString(StandardCharsets.UTF_8.name()));
        }
        return 0;
    }
}
