/*
 * Stand-in for the cocos2d-x engine's GL view (org.cocos2dx.lib): a GLSurfaceView with no renderer,
 * so the surface callbacks do nothing; it takes focus and key events as the engine's view does.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        setFocusableInTouchMode(true);
    }

    /**
     * No renderer is set, so GLSurfaceView has no render thread to pass the surface to; these
     * bodies stay empty and never call GLSurfaceView's own handling.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    protected void onAttachedToWindow() {
    }

    @Override
    protected void onDetachedFromWindow() {
    }
}
