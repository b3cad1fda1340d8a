/*
 * Opens an Android camera and wraps it with its index, facing and sensor orientation. A
 * non-negative ID is opened as given, or yields null when it is not below the device's camera
 * count. A negative ID picks the first back-facing camera, or camera 0 when none faces back.
 * Returns null when the device reports no cameras.
 */
package com.cn21.flowcon.ui.zxing.camera;

import android.hardware.Camera;
import android.util.Log;

/**
 * 打开摄像头的工具类
 */
public final class CameraOpener {

    private static final String TAG = CameraOpener.class.getName();

    /**
     * Private so the class is used only through its static method.
     */
    private CameraOpener() {
    }

    /**
     * 打开指定摄像头，无指定摄像头时打开后置摄像头
     *
     * @param requestedCameraId 指定打开的摄像头ID，负数表示无指定摄像头
     * @return 打开的摄像头数据，无法打开时返回null
     */
    public static OpenCamera open(int requestedCameraId) {

        int numCameras = Camera.getNumberOfCameras();
        if (numCameras == 0) {
            Log.w(TAG, "No cameras!");
            return null;
        }

        boolean explicitRequest = requestedCameraId >= 0;

        Camera.CameraInfo selectedCameraInfo = null;
        int index;
        if (explicitRequest) {
            //指定摄像头
            index = requestedCameraId;
            if (index < numCameras) {
                selectedCameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(index, selectedCameraInfo);
            }
        } else {
            //无指定摄像头，打开第一个后置摄像头
            for (index = 0; index < numCameras; index++) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(index, cameraInfo);
                // The facing code indexes the enum by ordinal, so a code outside its range throws.
                CameraFacing reportedFacing = CameraFacing.values()[cameraInfo.facing];
                if (reportedFacing == CameraFacing.BACK) {
                    selectedCameraInfo = cameraInfo;
                    break;
                }
            }
        }

        Camera camera;
        // When the search loop finds nothing, index ends equal to numCameras, so this test also
        // covers the no-back-camera case; e.g. with two front cameras the loop leaves index at 2.
        if (index < numCameras) {
            //摄像头ID有效
            Log.i(TAG, "Opening camera #" + index);
            camera = Camera.open(index);
        } else {
            if (explicitRequest) {
                //明确指定的摄像头ID错误
                Log.w(TAG, "Requested camera does not exist: " + requestedCameraId);
                camera = null;
            } else {
                //无指定摄像头，但是又无法找到后置摄像头，这时候只能打开摄像头0
                Log.i(TAG, "No camera facing " + CameraFacing.BACK + "; returning camera #0");
                index = 0;
                camera = Camera.open(0);
                selectedCameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(0, selectedCameraInfo);
            }
        }

        if (camera == null) {
            return null;
        }
        // selectedCameraInfo is set on every path that reaches here with a camera, so its facing
        // and orientation are read directly.
        return new OpenCamera(index,
                camera,
                CameraFacing.values()[selectedCameraInfo.facing],
                selectedCameraInfo.orientation);
    }
}
