/*
 * Camera directions whose ordinals index the platform facing codes, back first.
 */
package com.cn21.flowcon.ui.zxing.camera;

/**
 * 对照{@link android.hardware.Camera.CameraInfo}包含的识别码，序号与摄像头朝向值对应
 */
public enum CameraFacing {
    BACK,
    FRONT
}
