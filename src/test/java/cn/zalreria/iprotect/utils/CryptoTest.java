/*
 * Tests the crypto helpers through their public results. Ciphertexts are checked by decrypting
 * them with the Keys test RSA pairs, digests by their hex length and format, certificate requests
 * by parsing them back with Bouncy Castle, and key storage by the error codes it returns. A fresh
 * activity supplies the Context for each test, since JUnit creates a new instance per test method.
 */
package cn.zalreria.iprotect.utils;

import static org.junit.Assert.*;

import android.app.Activity;
import android.provider.Settings;

import cn.zalreria.iprotect.Keys;
import cn.zalreria.iprotect.plugin.CKbdJniLib;

import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

/** The crypto helpers AlgUtils, CertUtils, SecKeyUtils and CommonUtils, and CKbdJniLib.isRoot. */
@RunWith(RobolectricTestRunner.class)
public class CryptoTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void algUtilsCipherTextDecryptsToTheTimeStampAndRequestUnderEachKey() throws Exception {
        KeyPair app = Keys.rsaKeys();
        KeyPair enc = Keys.rsaKeys();
        // getCipherText appends to this buffer, which already starts with "[". substring(1) drops
        // that character, and the two comma-separated ciphertexts that follow are one per key.
        StringBuffer data = new StringBuffer("[");
        assertEquals(0, AlgUtils.getCipherText(Keys.modulus(app), Keys.modulus(enc), "123", "{\"a\":1}", data));
        String[] parts = data.substring(1).split(",");
        // Each part decrypts to the timestamp followed directly by the request JSON, with nothing
        // between them.
        assertEquals("123{\"a\":1}", Keys.decrypt(app, parts[0]));
        assertEquals("123{\"a\":1}", Keys.decrypt(enc, parts[1]));
        // The four-argument form returns -1 for a modulus that is not a key. The five-argument
        // form also returns -1 when its second modulus is not valid hex.
        assertEquals(-1, AlgUtils.getCipherText("not a key", "1", "2", new StringBuffer()));
        assertEquals(-1, AlgUtils.getCipherText(Keys.modulus(app), "zz", "1", "2", new StringBuffer()));
    }

    @Test
    public void algUtilsDigestsSignsAndKeepsTheKeyInfo() {
        // HMAC results are 64 uppercase hex digits, which is 32 bytes. Passing true gives the same
        // result as the one-argument form.
        assertTrue(AlgUtils.getHMAC("data").matches("[0-9A-F]{64}"));
        assertEquals(AlgUtils.getHMAC("data"), AlgUtils.getHMAC(true, "data"));
        assertNotEquals(AlgUtils.getHMAC("data"), AlgUtils.getHMAC("date"));
        // get3DES returns two 16-digit hex groups, 32 digits in all.
        assertTrue(AlgUtils.get3DES("12345678").matches("([0-9A-F]{16}){2}"));
        assertTrue(AlgUtils.getSignData(false, AlgUtils.SHA1WithRSA, "data").matches("[0-9A-F]{256}"));
        assertNotEquals(AlgUtils.getSignData(false, AlgUtils.SHA1WithRSA, "data"),
                AlgUtils.getSignData(false, AlgUtils.MD5WithRSA, "data"));
        // An algorithm name other than the class constants makes getSignData return null.
        assertNull(AlgUtils.getSignData(false, "SHA256", "data"));

        StringBuffer info = new StringBuffer();
        // Reading before anything is saved returns -1. After a save, the read returns 0 and fills
        // the buffer with the saved text.
        assertEquals(-1, AlgUtils.readKeyInfo(activity, info));
        assertEquals(0, AlgUtils.saveKeyInfo(activity, "key info"));
        assertEquals(0, AlgUtils.readKeyInfo(activity, info));
        assertEquals("key info", info.toString());
    }

    @Test
    public void certUtilsBuildsARequestInfoAndASignRequest() throws Exception {
        CertUtils cert = new CertUtils();
        // The modulus bytes 0x7f,0x11 must come back as 0x7f11, which is 32529. The request
        // version must be 0 and the subject string must be kept as given.
        byte[] info = cert.creatCertRequestInfo(new byte[] {0x7f, 0x11}, new byte[] {1, 0, 1}, "CN=Ann,O=Bank");
        CertificationRequestInfo parsed = CertificationRequestInfo.getInstance(info);
        assertEquals(BigInteger.ZERO, parsed.getVersion().getValue());
        assertEquals("CN=Ann,O=Bank", parsed.getSubject().toString());
        assertEquals(BigInteger.valueOf(0x7f11),
                RSAPublicKey.getInstance(parsed.getSubjectPublicKeyInfo().parsePublicKey()).getModulus());

        CertificationRequest request = CertificationRequest.getInstance(
                cert.creatCertSignRequest(info, new byte[] {9, 8}, CertUtils.ALGORITHM_SHA1));
        assertEquals(PKCSObjectIdentifiers.sha1WithRSAEncryption, request.getSignatureAlgorithm().getAlgorithm());
        // The signature bytes go into the request unchanged. The constant chosen decides only
        // which algorithm identifier is written.
        assertArrayEquals(new byte[] {9, 8}, request.getSignature().getOctets());
        assertEquals(PKCSObjectIdentifiers.md5WithRSAEncryption, CertificationRequest.getInstance(
                cert.creatCertSignRequest(info, new byte[] {9}, CertUtils.ALGORITHM_MD5)).getSignatureAlgorithm().getAlgorithm());

        String sha256 = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest("text".getBytes()));
        assertEquals(sha256, cert.getBeebSign("text", 0));
        // getBeebSign gives SHA-256 as uppercase hex. A length of 8 keeps the first 8 digits, and
        // 0 keeps all of them.
        assertEquals(sha256.substring(0, 8), cert.getBeebSign("text", 8));
    }

    @Test
    public void secKeyUtilsKeepsKeysByAliasAndGivesTheirStatus() {
        SecKeyUtils keys = new SecKeyUtils(activity);
        assertEquals(SecKeyUtils.ERROR_NO, keys.generateSecKey("a"));
        // Generating under an alias that already exists gives ERROR_KEY_EXIST, and an empty alias
        // gives ERROR_PARAM. lastError keeps the most recent code.
        assertEquals(SecKeyUtils.ERROR_KEY_EXIST, keys.generateSecKey("a"));
        assertEquals(SecKeyUtils.ERROR_PARAM, keys.generateSecKey(""));
        assertEquals(SecKeyUtils.ERROR_PARAM, keys.lastError());
        keys.generateSecKey("b");
        assertEquals(2, keys.getSecKeyNumber());
        // Aliases come back in the order they were created.
        assertEquals(List.of("a", "b"), keys.getAllSecKeyAlias());
        keys.removeSecKey("a");
        keys.removeSecKey("b");
        assertTrue(keys.getAllSecKeyAlias().isEmpty());
        // Using an alias that has been removed returns null and sets ERROR_NOT_FOUND.
        assertNull(keys.SHA1("a", "pw", "text"));
        assertEquals(SecKeyUtils.ERROR_NOT_FOUND, keys.lastError());

        assertEquals("Chs=", keys.HexToBase64("0A1B"));
        assertEquals("0A1B", keys.Base64ToHex("Chs="));
        // An odd-length hex string such as "0A1" cannot be converted, so the result is null.
        assertNull(keys.HexToBase64("0A1"));
    }

    @Test
    public void secKeyUtilsCiphersOnlyForAModulusWithItsHmac() throws Exception {
        SecKeyUtils keys = new SecKeyUtils(activity);
        keys.generateSecKey("k");
        String sha1 = keys.SHA1("k", "pw", "text");
        // SHA1 gives 40 uppercase hex digits. It is the same for the same alias, password and
        // text, and changes when the text changes.
        assertTrue(sha1.matches("[0-9A-F]{40}"));
        assertEquals(sha1, keys.SHA1("k", "pw", "text"));
        assertNotEquals(sha1, keys.SHA1("k", "pw", "texT"));

        KeyPair rsa = Keys.rsaKeys();
        keys.setPublicModulus(Keys.modulus(rsa), "00");
        // If the HMAC passed with the modulus does not match it, ciphering is refused with null
        // and ERROR_MODULUS_HMAC.
        assertNull(keys.SHA1WithCiphered("k", "pw", "text", "d"));
        assertEquals(SecKeyUtils.ERROR_MODULUS_HMAC, keys.lastError());

        // The accepted HMAC is AlgUtils.getHMAC of the modulus hex string itself.
        keys.setPublicModulus(Keys.modulus(rsa), AlgUtils.getHMAC(Keys.modulus(rsa)));
        byte[] cipheredSha1 = Keys.decryptBytes(rsa, keys.SHA1WithCiphered("k", "pw", "text", "dig"));
        // The decrypted bytes are the same SHA1 digest followed by three more bytes that come from
        // the last argument.
        assertEquals(sha1 + "646967", HexFormat.of().withUpperCase().formatHex(cipheredSha1));
        byte[] key = Keys.decryptBytes(rsa, keys.getCipheredSecKey("k", "pw", "dig"));
        assertEquals("pwdig", new String(key, 16, key.length - 16));
        // The decrypted key is 21 bytes: 16 leading bytes, then the password "pw" and the argument
        // "dig", which gives 16 + 5.
        assertEquals(21, key.length);
        assertNull(keys.getCipheredSecKey("none", "pw", "dig"));
        assertEquals(SecKeyUtils.ERROR_NOT_FOUND, keys.lastError());
    }

    @Test
    public void commonUtilsGivesTheDeviceIdOrItsMd5() throws Exception {
        // ANDROID_ID is set through the Robolectric settings provider so the expected value is
        // known.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertEquals("a1b2", CommonUtils.deviceID(activity, false));
        // With true, deviceID returns the lowercase MD5 hex of the raw ID. With false, it returns
        // the ID unchanged.
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest("a1b2".getBytes())),
                CommonUtils.deviceID(activity, true));
    }

    @Test
    public void isRootTellsWhetherSuRunsAndExitsWithZero() {
        boolean suOnPath = false;
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            // Checks every directory on the test machine's PATH for an executable named su.
            suOnPath |= new File(dir, "su").canExecute();
        }
        // isRoot is expected to be true only when su exists on the PATH and the tests run as the
        // user root.
        assertEquals(suOnPath && "root".equals(System.getProperty("user.name")), CKbdJniLib.isRoot());
    }
}
