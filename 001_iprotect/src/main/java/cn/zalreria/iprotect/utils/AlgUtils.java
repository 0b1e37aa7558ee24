/*
 * A static facade over the native library named in CBuildConfig. Each public method forwards to a
 * private native function, and the shorter overloads fill in defaults. The library is loaded in
 * the static initializer, so if loading fails, the first use of the class fails. getCipherText,
 * saveKeyInfo and readKeyInfo return an int status; getCipherText and readKeyInfo also write their
 * output into the caller's StringBuffer.
 */
package cn.zalreria.iprotect.utils;

import android.content.Context;

public class AlgUtils {
    /**
     * Algorithm name strings; getSignData passes its algorithm argument to the native call without
     * checking it.
     */
    public final static String SHA1WithRSA  = "SHA1WithRSA_BC";
    public final static String MD5WithRSA   = "MD5WithRSA_BC";
	
	static{
        System.loadLibrary(CBuildConfig.loadLibraryName);
	}
    /**
     * Overloads without a DEBUG argument pass false.
     */
    public static String getHMAC(String data) {
        return getNativeHMAC(false, data);
    }

    public static String getHMAC(boolean DEBUG, String data) {
        return getNativeHMAC(DEBUG, data);
    }

    public static String get3DES(boolean DEBUG,String data) {
        return getNative3DES(DEBUG, data);
    }

    public static String get3DES(String data) {
        return getNative3DES(false, data);
    }

    public static String getSignData(boolean DEBUG,String algorithm, String data) {
        return getNativeSign(DEBUG,algorithm, data);
    }

    /**
     * The shorter getCipherText overloads pass null for encPubKey and for algCode.
     */
    public static int getCipherText(String appPubKey, String timestamp, String requestContent, StringBuffer data) {
        return getNativeCipherText(appPubKey, null, null, timestamp, requestContent, data);
    }

    public static int getCipherText(String appPubKey, String encPubKey, String timestamp, String requestContent, StringBuffer data) {
        return getNativeCipherText(appPubKey, encPubKey, null, timestamp, requestContent, data);
    }

    public static int getCipherText(String appPubKey, String encPubKey, String algCode, String timestamp, String requestContent, StringBuffer data) {
        return getNativeCipherText(appPubKey, encPubKey, algCode, timestamp, requestContent, data);
    }

    /**
     * Both key-info calls pass the same fixed name and the caller's Context to the native side.
     */
    public static int saveKeyInfo(Context context, String info) {
        return saveNativeKeyInfo(context, "ZalreRia", info);
    }

    public static int readKeyInfo(Context context, StringBuffer data) {
        return readNativeKeyInfo(context, "ZalreRia", data);
    }

    private  native static String getNativeHMAC(boolean DEBUG, String data);

    private  native static String getNative3DES(boolean DEBUG, String data);

    private  native static String getNativeSign(boolean DEBUG, String algorithm, String data);

    private  native static int getNativeCipherText(String appPubKey, String encPubKey, String algCode, String timestamp, String requestContent, StringBuffer data);

    private  native static int saveNativeKeyInfo(Context context, String name, String data);

    private  native static int readNativeKeyInfo(Context context, String name, StringBuffer data);

}
