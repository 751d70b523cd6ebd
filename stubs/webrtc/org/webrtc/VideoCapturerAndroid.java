/*
 * A plain stand-in for the native WebRTC library (org.webrtc): it carries no media. Only the
 * members the project calls exist.
 */
package org.webrtc;

/**
 * A camera capturer: it keeps the open camera and its zoom, captures no frame.
 */
public class VideoCapturerAndroid {

    public interface CameraErrorHandler {

        void onCameraError(String errorDescription);
    }

    public interface CameraSwitchHandler {

        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    private final CameraErrorHandler mCameraErrorHandler;
    private volatile String mCameraName;
    private volatile int mZoom;
    private volatile boolean mDisposed;

    /**
     * Null when the camera name is unknown.
     */
    public static VideoCapturerAndroid create(String deviceName, CameraErrorHandler errorHandler) {

        if (!CameraEnumerationAndroid.FRONT_CAMERA_NAME.equals(deviceName)
                && !CameraEnumerationAndroid.BACK_CAMERA_NAME.equals(deviceName)) {

            return null;
        }

        return new VideoCapturerAndroid(deviceName, errorHandler);
    }

    private VideoCapturerAndroid(String cameraName, CameraErrorHandler errorHandler) {

        mCameraName = cameraName;
        mCameraErrorHandler = errorHandler;
    }

    /**
     * Opens the other camera on a new thread, then reports to the handler.
     */
    public void switchCamera(final CameraSwitchHandler switchHandler) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                synchronized (VideoCapturerAndroid.this) {
                    if (mDisposed) {
                        switchHandler.onCameraSwitchError("capturer disposed");

                        return;
                    }
                    boolean front = !CameraEnumerationAndroid.FRONT_CAMERA_NAME.equals(mCameraName);
                    mCameraName = front ? CameraEnumerationAndroid.FRONT_CAMERA_NAME : CameraEnumerationAndroid.BACK_CAMERA_NAME;
                    mZoom = 0;
                    switchHandler.onCameraSwitchDone(front);
                }
            }
        }, "camera-switch").start();
    }

    /**
     * Both stand-in cameras zoom.
     */
    public boolean isZoomSupported() {

        return !mDisposed;
    }

    public void setZoom(int zoom) {

        mZoom = zoom;
    }

    /**
     * Closes the camera; a second call does nothing more.
     */
    public void dispose() {

        mDisposed = true;
    }
}
