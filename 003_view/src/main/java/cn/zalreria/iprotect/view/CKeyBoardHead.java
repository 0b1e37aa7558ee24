/*
 * Draws a strip of the keyboard through the native library's pop-surface calls and turns taps at
 * its right edge into a finish action. Construction binds a library instance under the default
 * name and starts the GL renderer. onInitialize later swaps in an instance bound to the field's
 * name, and the renderer thread picks it up on its next call. For encrypt type 0x78 only, a tap in
 * the rightmost 15% of the screen width vibrates on down and, on up, either ends input through the
 * edit view or dismisses the dialog, after asking the finish callback if one is set. A finish tap
 * with no edit view needs registerCKeyBoardName to have stored the dialog first.
 */
package cn.zalreria.iprotect.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;

import cn.zalreria.iprotect.plugin.CEditTextAttrSet;
import cn.zalreria.iprotect.plugin.CKbdJniLib;
import cn.zalreria.iprotect.service.CKeyBoardFinishCallBack;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 抽象出来的每个键盘的头部视图
 */


public class CKeyBoardHead extends GLSurfaceView {
    /**
     * Handle of the default-named instance made during construction; onInitialize does not update
     * it.
     */
    public int defaultHandle = -1;
    public String defaultName = "ZalreRiaDefault";
    /**
     * Volatile because onInitialize writes it on the UI thread while the renderer reads it on the
     * GL thread.
     */
    private volatile CKbdJniLib cKbdJniLib = null;
    private Context ckbdContext;
    private Vibrator vibrator = null;
    private short encryptType;
    /**
     * Shared between threads: onInitialize clears it, and the renderer sets it once surface setup
     * has run on the current instance.
     */
    private volatile boolean hasInitialized = false;
    private CKeyBoardFinishCallBack finishCallBack;
    private CKeyBoardSet cKeyBoardSet;
    private CEditTextView cEditTextView;

    public CKeyBoardHead(Context context) {
        super(context);
        onConstruct(context);
    }

    public CKeyBoardHead(Context context, AttributeSet attrs) {
        super(context, attrs);
        onConstruct(context);
    }

    private void onConstruct(Context context) {
        ckbdContext = context;
        // The view sits above other windows with an RGBA 8-8-8-8 config, a 16-bit depth buffer and
        // no stencil; GLSurfaceView requires the config chooser to be set before setRenderer.
        setZOrderOnTop(true);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        cKbdJniLib = new CKbdJniLib(defaultName);
        defaultHandle = cKbdJniLib.kbd_handle;
        CKeyBoardRenderer cKeyBoardRenderer = new CKeyBoardRenderer();
        // Starts the GL thread; GLSurfaceView allows setRenderer only once per view.
        setRenderer(cKeyBoardRenderer);
    }

    /**
     * Replaces the library with one bound to the field's name. The renderer reads the field on the
     * GL thread, so later frames use the new instance, which the next frame first gives the
     * surface-created and size calls. The encryptType read here controls the finish-zone handling.
     */
    public void onInitialize(CEditTextAttrSet cEditTextAttrSet) {
        CKbdJniLib cKbdJniLibNew = new CKbdJniLib(cEditTextAttrSet.name);
        cKbdJniLib = cKbdJniLibNew;
        hasInitialized = false;
        encryptType = cKbdJniLib.getEncryptType();
    }

    public void onInitialize(CEditTextView targetView, CEditTextAttrSet cEditTextAttrSet, CKeyBoardFinishCallBack finishCallBack) {
        this.onInitialize(cEditTextAttrSet);
        cEditTextView = targetView;
        this.finishCallBack = finishCallBack;
    }

    /**
     * Finish zone boundary at 85% of the display width, e.g. 1080 px gives 918 px; it is read from
     * the default display on every touch.
     */
    private float getFinishPosition() {
        WindowManager wm = (WindowManager) ckbdContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels * 8.5f / 10.0f;
    }

    public void registerCKeyBoardName(CKeyBoardSet targetView, CKeyBoardFinishCallBack finishCallBack) {
        cKeyBoardSet = targetView;
        this.finishCallBack = finishCallBack;
        // Reads the vibration setting from whichever library instance is current, so call this
        // after onInitialize to get the field's setting.
        boolean needVibrator = cKbdJniLib.getKbdVibrator();
        if (needVibrator)
            vibrator = (Vibrator) ckbdContext.getSystemService(Context.VIBRATOR_SERVICE);
        else
            vibrator = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float finish = getFinishPosition();
        // Any other encrypt type has no finish zone and gets the base handling for every touch.
        if (encryptType != (short) 0x78)
            return super.onTouchEvent(event);
        else if (event.getX() < finish)
            return super.onTouchEvent(event);
        else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Returning true for the down keeps the gesture on this view, so the matching up
            // arrives here.
            if (vibrator!= null)
                vibrator.vibrate(40L);
            return true;
        } else if (event.getAction() != MotionEvent.ACTION_UP)
            return super.onTouchEvent(event);
        // With an edit view, finishing goes through it; otherwise the dialog set by
        // registerCKeyBoardName is dismissed directly.
        if (cEditTextView != null) {
            if (finishCallBack != null) {
                boolean closeCKeyBoard = finishCallBack.onFinish();
                if (closeCKeyBoard)
                    cEditTextView.onFinishInput();
                else
                    return true;
            } else
                cEditTextView.onFinishInput();
        } else {
            if (finishCallBack != null) {
                boolean bRetVal = finishCallBack.onFinish();
                if (bRetVal)
                    cKeyBoardSet.dismiss();
                else
                    return true;
            } else
                cKeyBoardSet.dismiss();
        }
        // A callback that refuses is asked again at the next finish tap. One that agrees is used
        // once: later finish taps end input or dismiss without asking until
        // registerCKeyBoardName sets a new one.
        finishCallBack = null;

        return true;
    }


    /**
     * Each call reads the outer cKbdJniLib field, so a swap done by onInitialize takes effect on
     * the next GL callback.
     */
    class CKeyBoardRenderer implements GLSurfaceView.Renderer {
        public void onSurfaceCreated(GL10 unused, EGLConfig config) {
            cKbdJniLib.setPopSurfaceCreated();
            hasInitialized = true;
        }

        public void onSurfaceChanged(GL10 unused, int width, int height) {
            cKbdJniLib.setPopSurfaceChanged(width, height);
        }

        /**
         * Runs the created-setup, with the view's size, if a frame arrives before onSurfaceCreated
         * on this instance or after onInitialize swapped it in.
         */
        public void onDrawFrame(GL10 unused) {
            if (!hasInitialized) {
                cKbdJniLib.setPopSurfaceCreated();
                cKbdJniLib.setPopSurfaceChanged(getWidth(), getHeight());
                hasInitialized = true;
            }
            cKbdJniLib.setPopDrawFrame(false);
        }
    }

}
