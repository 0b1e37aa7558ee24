/*
 * Instance wrappers over native certificate functions in the library named in CBuildConfig.
 * creatCertRequestInfo builds request info from a public modulus, an exponent and a subject DN.
 * creatCertSignRequest takes that info with a certificate and an int algorithm code and returns
 * the request bytes. The library loads in the static initializer.
 */
package cn.zalreria.iprotect.utils;

public class CertUtils {
    public static int ALGORITHM_MD5     = 0;
    public static int ALGORITHM_SHA1    = 1;

    static {
        System.loadLibrary(CBuildConfig.loadLibraryName);
    }

    public byte[] creatCertRequestInfo(byte[] modulus, byte[] exponent, String subDn) {
        return creatNativeRequestInfo(modulus, exponent , subDn);
    }

    public byte[] creatCertSignRequest(byte[] requestInfo, byte[] cert, int algorithm) {
        return creatNativeCertSignRequest(requestInfo, cert, algorithm);
    }

    public String getBeebSign(String text, int beebType) {
        return getNativeBeebSign(text, beebType);
    }

    private native byte[] creatNativeRequestInfo(byte[] modulus, byte[] exponent, String dn);

    private native byte[] creatNativeCertSignRequest(byte[] certRequestInfo, byte[] cert, int algorithm);

    private native String getNativeBeebSign(String src, int len);

}
