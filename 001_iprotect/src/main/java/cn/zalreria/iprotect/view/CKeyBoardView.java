/*
 * Renders the key area on an OpenGL surface and turns touches into keyboard input through a
 * CKbdJniLib. Down, move and up go to the native touch handler. On up its result decides whether
 * input is finished, either on a CEditTextView or through a finish callback that may dismiss the
 * owning CKeyBoardSet. Content updates then go to the edit view or the update callback.
 * onInitialize swaps in a CKbdJniLib for the configured name, which the renderer picks up on the
 * next frame.
 */
package cn.zalreria.iprotect.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;

import cn.zalreria.iprotect.plugin.CEditTextAttrSet;
import cn.zalreria.iprotect.plugin.CKbdJniLib;
import cn.zalreria.iprotect.service.CKeyBoardFinishCallBack;
import cn.zalreria.iprotect.service.CKeyBoardUpdateCallBack;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CKeyBoardView extends GLSurfaceView {
    public int defaultHandle = -1;
    public String defaultName = "ZalreRiaDefault";

    private Context ckbdContext;

    private CKeyBoardSet cKeyBoardSet;

    private String cKeyBoardName;

    private CEditTextView cEditTextView;

    /**
     * Volatile because onInitialize replaces it on the UI thread while the renderer uses it on the
     * GL thread.
     */
    private volatile CKbdJniLib cKbdJniLib;

    private CKeyBoardUpdateCallBack updateCallBack;

    private CKeyBoardFinishCallBack finishCallBack;

    /**
     * Non-null only when the keyboard's settings ask for vibration; checked on each press.
     */
    private Vibrator vibrator = null;

    private final String TAG = "CKeyBoardView";

    public CKeyBoardView(Context context) {
        super(context);
        this.onConstruct(context);
    }

    public CKeyBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.onConstruct(context);
    }

    public void onConstruct(Context context) {

        ckbdContext = context;
        cKbdJniLib = new CKbdJniLib(defaultName);
        defaultHandle = cKbdJniLib.kbd_handle;
        CKeyBoardRenderer cKeyBoardRenderer = new CKeyBoardRenderer();
        setRenderer(cKeyBoardRenderer);
    }

    /**
     * Same as the three-argument form, but it leaves the edit view and finish callback as they
     * were.
     */
    public void onInitialize(CEditTextAttrSet cEditTextAttrSet) {

        CKbdJniLib cKbdJniLib_t = new CKbdJniLib(cEditTextAttrSet.name);
        cKbdJniLib = cKbdJniLib_t;
        cKeyBoardName = cKbdJniLib.kbd_name;
        boolean needVibrator = cKbdJniLib.getKbdVibrator();
        if (needVibrator) {
            vibrator = (Vibrator) ckbdContext.getSystemService(Context.VIBRATOR_SERVICE);
        } else {
            vibrator = null;
        }
    }

    public void
    onInitialize(CEditTextView cEditTextView,
                 CEditTextAttrSet cEditTextAttrSet,
                 CKeyBoardFinishCallBack finishCallBack) {
        CKbdJniLib cKbdJniLib_t = new CKbdJniLib(cEditTextAttrSet.name);
        cKbdJniLib = cKbdJniLib_t;
        cKeyBoardName = cKbdJniLib.kbd_name;
        boolean needVibrator = cKbdJniLib.getKbdVibrator();
        if (needVibrator) {
            vibrator = (Vibrator) ckbdContext.getSystemService(Context.VIBRATOR_SERVICE);
        } else {
            vibrator = null;
        }

        this.cEditTextView = cEditTextView;
        this.finishCallBack = finishCallBack;
    }

    /**
     * Called by CKeyBoardSet.showCKeyBoardSet; the stored dialog is what gets dismissed in
     * callback mode.
     */
    public void
    registerCKeyBoardName(CKeyBoardSet cKeyBoardSet,
                          CKeyBoardUpdateCallBack updateCallBack,
                          CKeyBoardFinishCallBack finishCallBack) {
        this.updateCallBack = updateCallBack;
        this.finishCallBack = finishCallBack;
        this.cKeyBoardSet = cKeyBoardSet;
    }

    public void
    registerCEditTextView(CEditTextView cEditTextView,
                          CKeyBoardFinishCallBack finishCallBack) {
        // The same edit view keeps the callback already stored; a different one replaces both.
        if (this.cEditTextView == cEditTextView) {
        } else {
            this.cEditTextView = cEditTextView;
            this.finishCallBack = finishCallBack;
        }
    }

    @Override
    public boolean
    onTouchEvent(MotionEvent event) {
        int retval = (-2);
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) {
            // Only down, move and up reach the native side; other actions such as cancel go to the
            // default handler.
            retval = cKbdJniLib.touchEvent(event.getAction(), event.getX(), event.getY());
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // 40 ms pulse on each press when vibration is enabled.
                if (vibrator != null) vibrator.vibrate(40);
            }
            // Down and move stop here, so finishing and content updates happen only on up.
            if (event.getAction() != MotionEvent.ACTION_UP) {
                return true;
            }
        } else {
            return super.onTouchEvent(event);
        }
        // A result of -1 on up consumes the touch with no content update.
        if (retval == (-1)) return true;

        // Results 1 and 2 both finish. With an edit view, a callback returning false stops the
        // edit view from finishing, and with no callback it always finishes. Without an edit view,
        // only a callback returning true dismisses the dialog.
        if (retval == 1 || retval == 2) {
            if (cEditTextView != null) {
                if (finishCallBack != null) {
                    if (finishCallBack.onFinish() == true) {
                        cEditTextView.onFinishInput();
                    }
                } else {
                    cEditTextView.onFinishInput();
                }
            } else {
                if (finishCallBack != null) {
                    boolean bRetVal = finishCallBack.onFinish();
                    if (bRetVal) {
                        cKeyBoardSet.dismiss();
                    }
                }
            }
            // Callbacks are one-shot: they are cleared after finishing until set again, so in
            // callback mode the updateContent below sends nothing.
            finishCallBack = null;
            updateCallBack = null;
        }
        updateContent();
        return true;
    }

    /**
     * Edit-view mode pushes only the plaintext length; callback mode also sends the keyboard name
     * and the complexity value.
     */
    private void updateContent() {
        if (cEditTextView != null) {
            cEditTextView.updateContent(getPlaitextLen());
        } else {
            if (updateCallBack != null) {
                updateCallBack.onUpdate(cKeyBoardName, getPlaitextLen(), getComplexDegree());
            }
        }
    }

    class CKeyBoardRenderer implements GLSurfaceView.Renderer {
        @Override
        public void
        onSurfaceCreated(GL10 gl, EGLConfig config) {
            cKbdJniLib.setSurfaceCreated();
        }

        @Override
        public void
        onSurfaceChanged(GL10 gl, int width, int height) {
            cKbdJniLib.setSurfaceChanged(width, height, 1);
        }

        @Override
        public void
        onDrawFrame(GL10 gl) {
            // Repeats the setup for an instance that onInitialize swapped in after the surface was
            // created.
            if (cKbdJniLib.isInitialized == false) {
                cKbdJniLib.setSurfaceCreated();
            }

            cKbdJniLib.setDrawFrame();
        }
    }

    private int getPlaitextLen() {
        return cKbdJniLib.getPlaitextLen();
    }

    public char
    getComplexDegree() {
        return cKbdJniLib.getComplexDegree();
    }

    public String getCKeyBoardName() {
        return cKbdJniLib.kbd_name;
    }
}
