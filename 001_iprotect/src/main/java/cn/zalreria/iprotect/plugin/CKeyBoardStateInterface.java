/*
 * Single-method callback through which a keyboard pushes each state change, with its current text
 * length, to one listener.
 */
package cn.zalreria.iprotect.plugin;

/**
 * Receives the keyboard's state messages: the page's function name, the keyboard's name, the
 * info ("OpenInfo", "UpdateInfo", "CloseInfo") and the text's length.
 */
public interface CKeyBoardStateInterface {
    void receive(String funcName, String kbdName, String info, int length);
}
