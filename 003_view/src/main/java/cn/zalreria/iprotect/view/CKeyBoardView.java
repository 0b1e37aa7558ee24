/*
 * The main keyboard surface, where the native library draws the keys and takes in touches. Each
 * down, move and up is passed to the library with its coordinates. On up, the library's return
 * code decides whether to finish input. After a handled up, the current plaintext length is
 * reported to the edit view, or to the update callback along with the name and complexity.
 * onInitialize rebinds the view to an instance under the field's name, and registerCKeyBoardName
 * supplies the dialog, the callbacks and the vibration setting.
 */
package cn.zalreria.iprotect.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import cn.zalreria.iprotect.plugin.CEditTextAttrSet;
import cn.zalreria.iprotect.plugin.CKbdJniLib;
import cn.zalreria.iprotect.service.CKeyBoardFinishCallBack;
import cn.zalreria.iprotect.service.CKeyBoardUpdateCallBack;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView元素
 */

public class CKeyBoardView extends GLSurfaceView {
    public int defaultHandle = -1;
    public String defaultName = "ZalreRiaDefault";
    /**
     * Starts as the default-named instance so the renderer has something to call before
     * onInitialize; the GL thread reads it on every callback.
     */
    private CKbdJniLib cKbdJniLib = null;
    private Context ckbdContext;
    private Vibrator vibrator = null;

    private CEditTextView cEditTextView;
    private CKeyBoardUpdateCallBack updateCallBack;
    private CKeyBoardFinishCallBack finishCallBack;

    private String cKeyBoardName;
    /**
     * Stays 0 until onInitialize reads the type from the new instance.
     */
    private short encryptType = 0;
    private CKeyBoardSet cKeyBoardSet;

    private final String TAG = "CKeyBoardView";

    public CKeyBoardView(Context context) {
        super(context);
        onConstruct(context);
    }

    public CKeyBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onConstruct(context);
    }

    public void onConstruct(Context context) {
        ckbdContext = context;
        cKbdJniLib = new CKbdJniLib(defaultName);
        defaultHandle = cKbdJniLib.kbd_handle;
        CKeyBoardRenderer cKeyBoardRenderer = new CKeyBoardRenderer();
        setRenderer(cKeyBoardRenderer);
    }

    public void onInitialize(CEditTextAttrSet cEditTextAttrSet) {
        CKbdJniLib cKbdJniLibNew = new CKbdJniLib(cEditTextAttrSet.name);
        Log.e("VERSION", "--- getVersion" + cKbdJniLib.getVersion());
        cKbdJniLib = cKbdJniLibNew;
        // Cached so updateContent can pass the name to the update callback.
        this.cKeyBoardName = cKbdJniLib.kbd_name;
        encryptType = cKbdJniLib.getEncryptType();
    }

    public void onInitialize(CEditTextView targetView, CEditTextAttrSet cEditTextAttrSet, CKeyBoardFinishCallBack finishCallBack) {
        this.onInitialize(cEditTextAttrSet);
        cEditTextView = targetView;
        this.finishCallBack = finishCallBack;
    }

    public void registerCKeyBoardName(CKeyBoardSet targetView, CKeyBoardUpdateCallBack updateCallBack, CKeyBoardFinishCallBack finishCallBack) {
        this.updateCallBack = updateCallBack;
        this.finishCallBack = finishCallBack;
        cKeyBoardSet = targetView;
        // The vibrator is chosen from the instance current at registration, so register after
        // onInitialize.
        boolean needVibrator = cKbdJniLib.getKbdVibrator();
        if (needVibrator)
            vibrator = (Vibrator) ckbdContext.getSystemService(Context.VIBRATOR_SERVICE);
        else
            vibrator = null;
    }

    public void registerCEditTextView(CEditTextView targetView, CKeyBoardFinishCallBack finishCallBack) {
        // Re-registering the same view returns early and keeps the earlier callback and vibrator.
        if (cEditTextView == targetView)
            return;
        else
            cEditTextView = targetView;
        this.finishCallBack = finishCallBack;
        boolean needVibrator = cKbdJniLib.getKbdVibrator();
        if (needVibrator)
            vibrator = (Vibrator) ckbdContext.getSystemService(Context.VIBRATOR_SERVICE);
        else
            vibrator = null;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int retval = 0;
        // Only these three actions go to the native library; cancel and multi-touch actions get
        // the base handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) {
            retval = cKbdJniLib.touchEvent(event.getAction(), event.getX(), event.getY());
            if (event.getAction() == MotionEvent.ACTION_DOWN && vibrator != null)
                vibrator.vibrate(40L);
            // Down and move are consumed here; only an up can finish input or update the content.
            if (event.getAction() != MotionEvent.ACTION_UP)
                return true;
            // A return of -1 consumes the up without a content update.
            if (retval == -1)
                return true;
            else if (retval == 1 || retval == 2) {
                // For encrypt type 0x78 a finish code is consumed without a content update; that
                // type finishes through the head strip's tap zone instead.
                if (encryptType == (short) 0x78)
                    return true;
                else {
                    // A finish callback can refuse, which keeps the keyboard open and falls
                    // through to the update. With no edit view and no callback, nothing is closed.
                    if (cEditTextView != null) {
                        if (finishCallBack != null) {
                            boolean closeCKeyBoard = finishCallBack.onFinish();
                            if (closeCKeyBoard)
                                cEditTextView.onFinishInput();
                        } else
                            cEditTextView.onFinishInput();
                    } else {
                        if (finishCallBack != null) {
                            boolean bRetVal = finishCallBack.onFinish();
                            if (bRetVal)
                                cKeyBoardSet.dismiss();
                        }
                    }
                }
            }
            // Runs for every other return code and after any finish handling that falls through.
            updateContent();
            return true;
        } else
            return super.onTouchEvent(event);
    }

    /**
     * An attached edit view takes precedence over the update callback; with neither, nothing is
     * reported.
     */
    private void updateContent() {
        if (cEditTextView != null)
            cEditTextView.updateContent(getPlaitextLen());
        else if (updateCallBack != null)
            updateCallBack.onUpdate(cKeyBoardName, getPlaitextLen(), getComplexDegree());
    }

    class CKeyBoardRenderer implements GLSurfaceView.Renderer {
        public void onSurfaceCreated(GL10 unused, EGLConfig config) {
            cKbdJniLib.setSurfaceCreated();
        }

        public void onSurfaceChanged(GL10 unused, int width, int height) {
            cKbdJniLib.setSurfaceChanged(width, height, 1);
        }

        public void onDrawFrame(GL10 unused) {
            // Uses the library's own isInitialized flag, and unlike the head strip does not repeat
            // the size call when it catches up.
            if (!cKbdJniLib.isInitialized)
                cKbdJniLib.setSurfaceCreated();
            cKbdJniLib.setDrawFrame();
        }
    }

    private int getPlaitextLen() {
        return cKbdJniLib.getPlaitextLen();
    }

    public char getComplexDegree() {
        return cKbdJniLib.getComplexDegree();
    }

    public String getCKeyBoardName() {
        return cKbdJniLib.kbd_name;
    }

}
