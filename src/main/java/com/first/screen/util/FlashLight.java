/*
 * Switches the torch by opening the default camera, setting torch flash mode and starting preview;
 * the next toggle sets flash off, stops preview, releases the camera and clears the field. Whether
 * the torch is on is simply whether a camera is held, and the two broadcast action strings are
 * defined here for callers that announce that state.
 */
package com.first.screen.util;

import android.content.Context;
import android.hardware.Camera;

/**
 * 闪光灯：用后置摄像头的手电筒模式开关闪光灯
 */
public class FlashLight {

    /** 闪光灯已打开 */
    public static final String ACTION_FLASHLIHGT_ON = "com.nicescreen.screenlock.blackcatHD.FlashLight.ACTION_FLASHLIHGT_ON";

    /** 闪光灯已关闭 */
    public static final String ACTION_FLASHLIHGT_OFF = "com.nicescreen.screenlock.blackcatHD.FlashLight.ACTION_FLASHLIHGT_OFF";

    /**
     * 打开闪光灯时持有的摄像头，关闭时释放
     */
    private Camera mCamera = null;

    /**
     * The context is not used.
     */
    public FlashLight(Context context) {
    }

    /**
     * 关着则打开，开着则关闭并释放摄像头
     */
    public void toggle() {
        if (mCamera == null) {
            // If Camera.open throws, the assignment does not happen and mCamera stays null, so the
            // torch still reads as off.
            mCamera = Camera.open();
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(parameters);
            mCamera.startPreview();
        } else {
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(parameters);
            mCamera.stopPreview();
            mCamera.release();
            // Cleared after release, so the next toggle opens a fresh camera and isWorking reports
            // off.
            mCamera = null;
        }
    }

    /**
     * 闪光灯是否打开
     */
    public boolean isWorking() {
        return mCamera != null;
    }
}
