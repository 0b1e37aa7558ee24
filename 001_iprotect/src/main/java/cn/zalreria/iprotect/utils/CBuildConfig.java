/*
 * Holds the native library name that AlgUtils, CertUtils and SecKeyUtils load.
 */
package cn.zalreria.iprotect.utils;

public class CBuildConfig {
    public static String loadLibraryName  = "iProtectSDHS";
}
