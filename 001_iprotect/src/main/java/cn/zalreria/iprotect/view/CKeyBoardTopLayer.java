/*
 * Draws a translucent OpenGL layer above the window and forwards each renderer step to a
 * CKbdJniLib through its PopTop calls. Construction gives it a default-named instance.
 * onInitialize swaps in one named by the attribute set and clears hasInitialized, so the next
 * frame repeats the surface-created and size calls for the new instance before drawing.
 */
package cn.zalreria.iprotect.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import cn.zalreria.iprotect.plugin.CEditTextAttrSet;
import cn.zalreria.iprotect.plugin.CKbdJniLib;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CKeyBoardTopLayer extends GLSurfaceView
{
    public int             defaultHandle        =      -1;
    public String          defaultName          =      "ZalreRiaDefault";

    /**
     * Volatile because onInitialize swaps it on the UI thread while the renderer reads it on the
     * GL thread.
     */
    private volatile CKbdJniLib cKbdJniLib      =      null              ;

    private volatile boolean hasInitialized     =      false             ;

    public                            CKeyBoardTopLayer                     (Context        context  ) {
        super                         (context        );
        this.onConstruct              (context        );
    }

    public                            CKeyBoardTopLayer                     (Context        context,
                                                                        AttributeSet  attributeSet   ) {
        super                         (context,
                                       attributeSet   );
        onConstruct              (context             );
    }

    public boolean                    onConstruct                 (Context        context  ) {
        // Places this surface above the window so it draws over CKeyBoardHead; with the 8-bit
        // alpha config and translucent format, pixels it leaves undrawn stay see-through.
        setZOrderOnTop                (true           );
        setEGLConfigChooser           (8, 8, 8, 8, 16, 0);
        getHolder                     (               ).
        setFormat                     (PixelFormat.TRANSLUCENT);
        // An instance exists from construction, so the renderer has one even if it runs before
        // onInitialize.
        cKbdJniLib                    = new CKbdJniLib(defaultName);
        defaultHandle                 = cKbdJniLib.kbd_handle;
        CKeyBoardRenderer cKeyBoardRenderer = new CKeyBoardRenderer();
        setRenderer                   (cKeyBoardRenderer);

        return true;
    }
    public void
        onInitialize(CEditTextAttrSet cEditTextAttrSet)
       {
            CKbdJniLib cKbdJniLib_t = new CKbdJniLib(cEditTextAttrSet.name);
            cKbdJniLib = cKbdJniLib_t;
            hasInitialized = false;
       }

    class CKeyBoardRenderer implements GLSurfaceView.Renderer
    {
        @Override
        public void
            onSurfaceCreated(GL10 gl, EGLConfig config)
        {
            // Runs on the GL thread each time the surface is created or recreated.
            cKbdJniLib.                   setPopTopSurfaceCreated(                      );
            hasInitialized =              true              ;
        }

        @Override
        public void
        onSurfaceChanged(GL10 gl, int width, int height)
        {
            cKbdJniLib.                   setPopTopSurfaceChanged(width, height         );
        }

        /**
         * Makes sure the surface-created and size calls have reached the native side before the
         * first draw, even if onSurfaceCreated has not set the flag yet or onInitialize has
         * swapped in a new native keyboard.
         */
        @Override
        public void
        onDrawFrame(GL10 gl)
        {
            if (hasInitialized==false)
            {
                cKbdJniLib.
                setPopTopSurfaceCreated(                      );
                cKbdJniLib.
                setPopTopSurfaceChanged(getWidth(), getHeight());
                hasInitialized =          true                  ;
            }
            cKbdJniLib.                   setPopTopDrawFrame(                           );
         }
    }

}
