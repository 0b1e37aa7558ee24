package cn.zalreria.iprotect.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import cn.zalreria.iprotect.plugin.CEditTextAttrSet;
import cn.zalreria.iprotect.plugin.CKbdJniLib;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CKeyBoardHead extends GLSurfaceView {
    public int defaultHandle = -1;
    public String defaultName = "ZalreRiaDefault";
    private volatile CKbdJniLib cKbdJniLib = null;

    private volatile boolean hasInitialized = false;

    public CKeyBoardHead(Context context) {
        super(context);

        onConstruct(context);
    }

    public CKeyBoardHead(Context context, AttributeSet attrs) {
        super(context, attrs);

        onConstruct(context);
    }

    private void onConstruct(Context context) {
        setZOrderOnTop(true);
        // RGBA 8888 with a 16-bit depth buffer and a translucent surface, drawn above other
        // windows.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);

        // A default native instance exists from construction, so the renderer always has a target
        // even if onInitialize is never called.
        cKbdJniLib = new CKbdJniLib(defaultName);
        defaultHandle = cKbdJniLib.kbd_handle;

        CKeyBoardRenderer cKeyBoardRenderer = new CKeyBoardRenderer();
        setRenderer(cKeyBoardRenderer);
    }

    public void onInitialize(CEditTextAttrSet attrSet) {
        // This swaps in a named instance. defaultHandle still holds the handle of the default one.
        // The next frame gives the new instance the surface-created and size calls.
        CKbdJniLib jniLib = new CKbdJniLib(attrSet.name);
        cKbdJniLib = jniLib;
        hasInitialized = false;
    }

    class CKeyBoardRenderer implements GLSurfaceView.Renderer {
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            cKbdJniLib.setPopSurfaceCreated();
            hasInitialized = true;
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            cKbdJniLib.setPopSurfaceChanged(width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // If a frame arrives before the created flag is set, as after onInitialize, the current
            // native instance gets the surface-created and size calls first.
            if (!hasInitialized) {
                cKbdJniLib.setPopSurfaceCreated();
                cKbdJniLib.setPopSurfaceChanged(getWidth(), getHeight());
                hasInitialized = true;
            }

            cKbdJniLib.setPopDrawFrame(false);
        }
    }
}
