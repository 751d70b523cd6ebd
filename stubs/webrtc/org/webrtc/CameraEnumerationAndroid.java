/*
 * A plain stand-in for the native WebRTC library (org.webrtc): it carries no media. Only the
 * members the project calls exist.
 */
package org.webrtc;

/**
 * Names of the cameras: the stand-in device has one front and one back camera.
 */
public class CameraEnumerationAndroid {

    static final String FRONT_CAMERA_NAME = "Camera 1, front facing";
    static final String BACK_CAMERA_NAME = "Camera 0, back facing";

    public static String getNameOfFrontFacingDevice() {

        return FRONT_CAMERA_NAME;
    }

    public static String getNameOfBackFacingDevice() {

        return BACK_CAMERA_NAME;
    }
}
