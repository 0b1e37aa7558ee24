/*
 * Stand-in for the native certificate functions of iProtectSDHS behind CertUtils, which is not in
 * the repo: a Robolectric shadow building PKCS#10 structures with BouncyCastle.
 */
package cn.zalreria.iprotect.stubs;

import cn.zalreria.iprotect.utils.CertUtils;

import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@Implements(CertUtils.class)
public class ShadowCertUtils {

    @Implementation
    protected byte[] creatNativeRequestInfo(byte[] modulus, byte[] exponent, String dn) throws IOException {
        SubjectPublicKeyInfo key = new SubjectPublicKeyInfo(
                new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
                new RSAPublicKey(new BigInteger(1, modulus), new BigInteger(1, exponent)));
        return new CertificationRequestInfo(new X500Name(dn), key, new DERSet()).getEncoded();
    }

    @Implementation
    protected byte[] creatNativeCertSignRequest(byte[] certRequestInfo, byte[] cert, int algorithm) throws IOException {
        AlgorithmIdentifier signature;
        if (algorithm == CertUtils.ALGORITHM_MD5) {
            signature = new AlgorithmIdentifier(PKCSObjectIdentifiers.md5WithRSAEncryption, DERNull.INSTANCE);
        } else if (algorithm == CertUtils.ALGORITHM_SHA1) {
            signature = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption, DERNull.INSTANCE);
        } else {
            return null;
        }
        return new CertificationRequest(CertificationRequestInfo.getInstance(certRequestInfo), signature,
                new DERBitString(cert)).getEncoded();
    }

    @Implementation
    protected String getNativeBeebSign(String src, int len) throws NoSuchAlgorithmException {
        String hex = StandIn.hex(MessageDigest.getInstance("SHA-256").digest(src.getBytes(StandardCharsets.UTF_8)));
        return len > 0 && len < hex.length() ? hex.substring(0, len) : hex;
    }
}
