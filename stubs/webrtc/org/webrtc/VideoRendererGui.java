/*
 * A plain stand-in for the native WebRTC library (org.webrtc): it carries no media. Only the
 * members the project calls exist.
 */
package org.webrtc;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

/**
 * Draws video tracks into one GLSurfaceView; the stand-in keeps each renderer's place and draws
 * nothing.
 */
public class VideoRendererGui {

    /**
     * A renderer's rectangle (in percent of the view), scaling and mirroring.
     */
    public static class RendererLayout implements VideoRenderer.Callbacks {
        private volatile int mX;
        private volatile int mY;
        private volatile int mWidth;
        private volatile int mHeight;
        private volatile RendererCommon.ScalingType mScalingType;
        private volatile boolean mMirror;

        private void setPosition(int x, int y, int width, int height, RendererCommon.ScalingType scalingType,
                                 boolean mirror) {

            mX = x;
            mY = y;
            mWidth = width;
            mHeight = height;
            mScalingType = scalingType;
            mMirror = mirror;
        }
    }

    private static volatile Object sEGLContext;

    /**
     * The callback runs on the main thread once the view's EGL context exists, after the caller
     * returned.
     */
    public static void setView(GLSurfaceView surface, final Runnable eglContextReadyCallback) {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                sEGLContext = new Object();
                if (eglContextReadyCallback != null) {
                    eglContextReadyCallback.run();
                }
            }
        });
    }

    public static Object getEGLContext() {

        return sEGLContext;
    }

    public static RendererLayout create(int x, int y, int width, int height, RendererCommon.ScalingType scalingType,
                                        boolean mirror) {

        RendererLayout rendererLayout = new RendererLayout();
        rendererLayout.setPosition(x, y, width, height, scalingType, mirror);

        return rendererLayout;
    }

    public static void update(VideoRenderer.Callbacks renderer, int x, int y, int width, int height,
                              RendererCommon.ScalingType scalingType, boolean mirror) {

        ((RendererLayout) renderer).setPosition(x, y, width, height, scalingType, mirror);
    }
}
