/*
 * Single-method listener a keyboard notifies after every key press with its updated state.
 */
package cn.zalreria.iprotect.service;

/**
 * Called after each key with the keyboard's name, the length of its text and its complexity
 * degree.
 */
public interface CKeyBoardUpdateCallBack {
    void onUpdate(String name, int length, char degree);
}
