/*
 * Immutable holder pairing an opened Camera with the index it was opened by, its facing and its
 * orientation; toString prints these as, for example, "Camera #0 : BACK,90".
 */
package com.cn21.flowcon.ui.zxing.camera;

import android.hardware.Camera;

/**
 * 已经打开的摄像头{@link Camera}信息
 */

public final class OpenCamera {
    /**
     * Index passed to Camera.open; read only by toString.
     */
    private final int cameraIndex;
    private final Camera camera;
    private final CameraFacing facing;
    private final int orientation;

    public OpenCamera(int cameraIndex,
                      Camera camera,
                      CameraFacing facing,
                      int orientation) {
        this.cameraIndex = cameraIndex;
        this.camera = camera;
        this.facing = facing;
        this.orientation = orientation;
    }

    public Camera getCamera() {
        return camera;
    }

    public CameraFacing getFacing() {
        return facing;
    }

    public int getOrientation() {
        return orientation;
    }

    @Override
    public String toString() {
        return "Camera #" + cameraIndex + " : " + facing + ',' + orientation;
    }
}
