/*
 * Single-method hook a keyboard consults when input ends to decide whether it may close.
 */
package cn.zalreria.iprotect.service;

/**
 * Called when the keyboard's OK or close key ends the input. Returning true lets the keyboard
 * close; false keeps it open.
 */
public interface CKeyBoardFinishCallBack {
    boolean onFinish();
}
