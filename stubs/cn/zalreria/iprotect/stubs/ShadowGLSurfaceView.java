/*
 * Stand-in for the GL host of android.opengl.GLSurfaceView under Robolectric, which runs no GL
 * thread. It keeps the renderer that setRenderer gets and calls it on the UI thread: once the
 * view is laid out, and whenever its size changes, onSurfaceCreated (once), onSurfaceChanged with
 * the view's size and onDrawFrame; requestRender calls onDrawFrame. No GL object is passed: the
 * project's renderers only hand the calls on to the native keyboard library.
 */
package cn.zalreria.iprotect.stubs;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
    @RealObject
    private GLSurfaceView view;
    private GLSurfaceView.Renderer renderer;
    private boolean created;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (!created) {
                created = true;
                renderer.onSurfaceCreated(null, null);
            } else if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) {
                return;
            }
            renderer.onSurfaceChanged(null, right - left, bottom - top);
            renderer.onDrawFrame(null);
        });
    }

    /**
     * Unlike Android, which only queues a frame for the GL thread, this draws at once on the
     * calling thread.
     */
    @Implementation
    protected void requestRender() {
        if (renderer != null) {
            renderer.onDrawFrame(null);
        }
    }

    /**
     * Does nothing here, while Android pauses the GL thread.
     */
    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onResume() {
    }
}
