/*
 * An instance facade over native key functions. Keys are generated, counted, listed, removed and
 * used under an alias, and lastError returns the native error code. The constructor initializes
 * the native side with the Activity found behind the given Context. setPublicModulus stores a
 * modulus and its HMAC, which getCipheredSecKey and SHA1WithCiphered send on every call.
 * Hex-to-Base64 conversion and back is done in plain Java.
 */
package cn.zalreria.iprotect.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

public class SecKeyUtils {
    public static int ERROR_FAILUE          = -1;
    public static int ERROR_NO              = 0;
    public static int ERROR_PARAM           = 1;
    public static int ERROR_SYSCALL         = 2;
    public static int ERROR_MEMORY          = 3;
    public static int ERROR_PADDING         = 4;
    public static int ERROR_FILE_OPEN       = 5;
    public static int ERROR_FILE_CONT       = 6;

    public static int ERROR_NOT_INITIAL     = 10;
    public static int ERROR_DATA_ABNORMA    = 11;
    public static int ERROR_IS_FULL         = 12;
    public static int ERROR_MODULUS_HMAC    = 13;
    public static int ERROR_NOT_FOUND       = 14;
    public static int ERROR_KEY_CONTENT     = 15;
    public static int ERROR_KEY_EXIST       = 16;

    /**
     * Both stay empty until setPublicModulus, so ciphered calls made before it send empty strings.
     */
    private String pubModulus = "";
    private String pubModulusHmac = "";

	static{
        System.loadLibrary(CBuildConfig.loadLibraryName);
	}

    /**
     * getActivity can return null, and that null goes to the native init as it is.
     */
    public SecKeyUtils(Context context) {
        initNativeSecKeyUtils(getActivity(context), "zalreria boonie");
    }

    /**
     * Unwraps ContextWrapper layers until it reaches an Activity. An Activity inside a
     * ContextThemeWrapper yields the Activity, while an Application context reaches a base that is
     * not a wrapper and gives null.
     */
    private static Activity getActivity(Context cnt) {
        while (!(cnt instanceof Activity) && cnt instanceof ContextWrapper)
            cnt = ((ContextWrapper) cnt).getBaseContext();

        if (cnt instanceof Activity) {
            return (Activity) cnt;
        }
        return null;
    }

    public void setPublicModulus(String modulus , String hmac) {
        this.pubModulus = modulus;
        this.pubModulusHmac = hmac;
    }

    public int getSecKeyNumber() {
        return getNativeSecKeyNumber();
    }

    /**
     * Copies the native array into a new list; a null array gives an empty list.
     */
    public List<String> getAllSecKeyAlias() {
        List<String> keyList = new ArrayList<String>();
        String[] keyNameList = getNativeAllSecKeyAlias();
        if (keyNameList == null) {
            return keyList;
        }
        for (int i = 0; i < keyNameList.length; i++) {
            keyList.add(keyNameList[i]);
        }
        return keyList;
    }

    /**
     * A null or empty alias returns before any native call.
     */
    public void removeSecKey(String keyAlias) {
        if (keyAlias == null || keyAlias.length() == 0) {
            return;
        }
        removeNativeSecKey(keyAlias);
    }

    public String getCipheredSecKey(String keyAlias, String password, String digest) {
        String testMD5 = getNativeCipheredSecKey(keyAlias, password, pubModulus , pubModulusHmac, digest);
        return testMD5;
    }

    public int generateSecKey(String keyAlias) {
        return generateNativeSecKey(keyAlias);
    }

    public String SHA1(String keyAlias, String password, String text) {
        return nativeSHA1(keyAlias, password, text);
    }

    public String SHA1WithCiphered(String keyAlias, String password, String text , String digest) {
        return nativeSHA1WithCiphered(keyAlias, password, text, pubModulus, pubModulusHmac, digest);
    }

    public int lastError() {
        return nativeLastError();
    }

    /**
     * Returns null for null, empty or odd-length input. Other input is paired into bytes and
     * encoded without line breaks: "0aFF" becomes bytes 0x0A and 0xFF, then "Cv8=". A non-hex
     * character makes uniteBytes throw NumberFormatException.
     */
    public  String HexToBase64(String src) {
        if (src==null || src.length()==0) return null;
        if (src.length()%2 != 0) return null;

        byte[] bStr = HexString2Bytes(src);
        String result = Base64.encodeToString(bStr, Base64.NO_WRAP);
        return result;
    }

    public  String Base64ToHex(String src) {
        if (src==null || src.length()==0) return null;

        // Base64.decode throws IllegalArgumentException on malformed input.
        byte[] bStr= Base64.decode(src, Base64.NO_WRAP);
        if( bStr == null ) return null;
        // Gives uppercase hex with two digits per byte, so "Cv8=" becomes "0AFF".
        return Bytes2HexString(bStr);
    }

    /**
     * Byte.decode parses each ASCII hex digit. The first digit is shifted into the high nibble and
     * the second XORed into the low one, so 'a' and 'F' give 0xA0 ^ 0x0F = 0xAF.
     */
    private  byte uniteBytes(byte src0, byte src1) {
        byte _b0 = Byte.decode("0x" + new String(new byte[]{src0})).byteValue();
        _b0 = (byte)(_b0 << 4);
        byte _b1 = Byte.decode("0x" + new String(new byte[]{src1})).byteValue();
        byte ret = (byte)(_b0 ^ _b1);
        return ret;
    }

    private  byte[] HexString2Bytes(String src) {
        byte[] ret = new byte[src.length()/2];
        // Characters are read as bytes in the default charset and taken in pairs; HexToBase64 has
        // already rejected odd lengths.
        byte[] tmp = src.getBytes();

        for(int i=0; i < ret.length; i++) {
            ret[i] = uniteBytes(tmp[i*2], tmp[i*2 + 1]);
        }
        return ret;
    }

    private  String Bytes2HexString(byte[] b) {
        String ret = "";
        for(int i = 0; i < b.length; i++) {
            // Masking with 0xFF keeps negative bytes from printing as eight-digit ints, and single
            // digits get a leading 0.
            String hex = Integer.toHexString(b[i] & 0xFF);
            if( hex.length() == 1 ) {
                hex = '0' + hex;
            }
            ret += hex.toUpperCase();
        }
        return ret;
    }

    private  native static void initNativeSecKeyUtils(Context context, String data);
    private  native static int getNativeSecKeyNumber();
    private  native static String[] getNativeAllSecKeyAlias();
    private  native static String getNativeCipheredSecKey(String keyAlias, String password, String publicMod,String modHmac , String digest);
    private  native static int generateNativeSecKey(String keyAlias);
    private  native static void removeNativeSecKey(String keyAlias);
    private  native static String nativeSHA1(String keyAlias, String password, String text);
    private  native static String nativeSHA1WithCiphered(String keyAlias, String password,
                                                String text, String publicMod, String modHmac, String digest);
    private  native static int nativeLastError();
}
