/*
 * Helpers shared by the stand-ins of the native library iProtectSDHS in this folder: hex, RSA
 * public keys and RSA/ECB/PKCS1Padding encryption.
 */
package cn.zalreria.iprotect.stubs;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

final class StandIn {
    private StandIn() {
    }

    /** Upper-case hex, two digits a byte. */
    static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    static byte[] unhex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] all = new byte[length];
        int at = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, all, at, part.length);
            at += part.length;
        }
        return all;
    }

    /** The RSA public key of the modulus and exponent, or null when they make none. */
    static PublicKey rsaKey(BigInteger modulus, BigInteger exponent) {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** The RSA public key of a hex modulus with exponent 65537, or null when it does not parse. */
    static PublicKey rsaModulus(String modulusHex) {
        try {
            return rsaKey(new BigInteger(modulusHex, 16), BigInteger.valueOf(65537));
        } catch (RuntimeException e) {
            return null;
        }
    }

    static byte[] rsa(PublicKey key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }
}
