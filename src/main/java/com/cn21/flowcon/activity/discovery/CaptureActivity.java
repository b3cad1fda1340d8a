/*
 * Scans QR codes from the camera preview and acts on the first code it reads. Each resume starts a
 * decode thread. Once the preview surface also exists, it opens the camera and asks for a single
 * preview frame. onPreviewFrame sends that frame to the decode thread, and onDecoded runs back on
 * the UI thread. If nothing was read, it asks for one more frame. Otherwise it closes the camera
 * and sets mScanDone, so later resumes skip scanning. A network URL opens WebViewActivity and
 * finishes this screen; other text is shown in mResultView.
 */
package com.cn21.flowcon.activity.discovery;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.URLUtil;
import android.widget.TextView;

import com.cn21.flowcon.R;
import com.cn21.flowcon.activity.FCBaseActivity;
import com.cn21.flowcon.activity.main.WebViewActivity;
import com.cn21.flowcon.ui.zxing.camera.CameraFacing;
import com.cn21.flowcon.ui.zxing.camera.CameraOpener;
import com.cn21.flowcon.ui.zxing.camera.OpenCamera;
import com.cn21.lib.log.Logger;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * 扫一扫：后置摄像头预览帧交给ZXing识别，链接用WebViewActivity打开，其他文字直接显示
 */
public class CaptureActivity extends FCBaseActivity implements Camera.PreviewCallback {

    /**
     * Non-null only between a successful open and closeCamera; surfaceCreated and onDecoded use
     * null to tell that no camera is active.
     */
    OpenCamera mOpenCamera;
    private SurfaceView mPreviewView;
    private TextView mResultView;
    private HandlerThread mDecodeThread;
    private Handler mDecodeHandler;
    /**
     * Used only on the decode thread; decodeWithState relies on the QR-only hints set once in
     * initVariable.
     */
    private final MultiFormatReader mReader = new MultiFormatReader();
    /**
     * Once true, onResume and surfaceCreated no longer start the thread or camera, so coming back
     * to this screen keeps the shown result.
     */
    private boolean mScanDone = false;
    /**
     * setPreviewDisplay needs a created surface, so onResume opens the camera only while this is
     * true.
     */
    private boolean mHasSurface = false;
    private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mHasSurface = true;
            // The camera opens from whichever of onResume and surfaceCreated comes second; the
            // mDecodeThread check waits for onResume, and the null check stops a second open.
            if (!mScanDone && mOpenCamera == null && mDecodeThread != null) openCamera();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mHasSurface = false;
        }
    };

    @Override
    protected void initView() {
        setContentView(R.layout.capture_activity);
        setTitle(R.string.capture_title_text);
        mPreviewView = (SurfaceView) findViewById(R.id.capture_preview_sv);
        mPreviewView.getHolder().addCallback(mSurfaceCallback);
        mResultView = (TextView) findViewById(R.id.capture_result_tv);
    }

    @Override
    protected void initVariable(Bundle savedInstanceState) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        mReader.setHints(hints);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mScanDone) {
            // A new thread is made on each resume because onPause quits the old one, and a quit
            // HandlerThread cannot be started again.
            mDecodeThread = new HandlerThread("capture_decode");
            mDecodeThread.start();
            mDecodeHandler = new Handler(mDecodeThread.getLooper());
            if (mHasSurface) openCamera();
        }
    }

    @Override
    protected void onPause() {
        // Quitting the thread drops any queued decode; a decode already running still posts to the
        // UI, where onDecoded ignores it because mOpenCamera is now null.
        closeCamera();
        if (mDecodeThread != null) {
            mDecodeThread.quit();
            mDecodeThread = null;
        }
        super.onPause();
    }

    private void openCamera() {
        try {
            // open may throw (logged) or return null; both cases show the failure text and leave
            // mOpenCamera null.
            mOpenCamera = CameraOpener.open(-1);
        } catch (RuntimeException ex) {
            Logger.logWithException("打开摄像头失败", ex);
        }
        if (mOpenCamera == null) {
            mResultView.setText(R.string.capture_camera_fail_text);
            return;
        }
        try {
            Camera camera = mOpenCamera.getCamera();
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size best = null;
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            // Picks the widest supported size no wider than 1280 px, e.g. 1920x1080, 1280x720 and
            // 640x480 give 1280x720; with none or a null list the default size stays.
            for (int i = 0; sizes != null && i < sizes.size(); i++) {
                Camera.Size size = sizes.get(i);
                if (size.width <= 1280 && (best == null || size.width > best.width)) best = size;
            }
            if (best != null) {
                parameters.setPreviewSize(best.width, best.height);
                camera.setParameters(parameters);
            }
            camera.setDisplayOrientation(displayOrientation());
            camera.setPreviewDisplay(mPreviewView.getHolder());
            camera.startPreview();
            // A one-shot callback delivers one frame, so scanning runs one frame per decode, and
            // onDecoded arms it again after each miss.
            camera.setOneShotPreviewCallback(this);
        } catch (Exception ex) {
            Logger.logWithException("摄像头预览失败", ex);
            // Releases a camera that opened but failed to start its preview.
            closeCamera();
            mResultView.setText(R.string.capture_camera_fail_text);
        }
    }

    private int displayOrientation() {
        // getRotation is 0..3, so degrees is 0, 90, 180 or 270. Front sensor 270 at degrees 90
        // gives (360 - 0) % 360 = 0; back sensor 90 at degrees 0 gives 90.
        int degrees = 90 * getWindowManager().getDefaultDisplay().getRotation();
        if (mOpenCamera.getFacing() == CameraFacing.FRONT) {
            return (360 - (mOpenCamera.getOrientation() + degrees) % 360) % 360;
        }
        return (mOpenCamera.getOrientation() - degrees + 360) % 360;
    }

    private void closeCamera() {
        if (mOpenCamera != null) {
            Camera camera = mOpenCamera.getCamera();
            // The callback is cleared before stopping and releasing, and mOpenCamera is nulled
            // last, since that is what onDecoded checks.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            mOpenCamera = null;
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        if (data == null || mDecodeHandler == null) return;
        // The preview size is read here, while the camera is surely open, and captured for the
        // runnable rather than read on the decode thread.
        final Camera.Size size = camera.getParameters().getPreviewSize();
        mDecodeHandler.post(new Runnable() {
            @Override
            public void run() {
                // text is null when no code was found; the result always goes back to the UI
                // thread, where camera and view calls are made.
                final String text = decode(data, size.width, size.height);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onDecoded(text);
                    }
                });
            }
        });
    }

    private String decode(byte[] data, int width, int height) {
        try {
            // The crop is the whole frame, so luminance is the first width*height bytes; an array
            // too short for that makes the constructor throw IllegalArgumentException, treated as
            // no result.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            return mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException | IllegalArgumentException ex) {
            return null;
        } finally {
            // Runs on success and failure alike, so nothing from one frame carries into the next.
            mReader.reset();
        }
    }

    private void onDecoded(String text) {
        // Results arriving after closeCamera or while finishing are dropped, as there is no camera
        // to arm again.
        if (mOpenCamera == null || isFinishing()) return;
        if (text == null) {
            // 没有识别到，继续取下一帧
            mOpenCamera.getCamera().setOneShotPreviewCallback(this);
            return;
        }
        Logger.logDebug("扫描结果：" + text);
        // Set before closing so a later onResume does not reopen the camera for a finished scan.
        mScanDone = true;
        closeCamera();
        // isNetworkUrl accepts only http and https text; any other scheme or plain string is shown
        // as text.
        if (URLUtil.isNetworkUrl(text)) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra(WebViewActivity.WEB_URL, text);
            intent.putExtra(WebViewActivity.WEB_TYPE, 4);
            startActivity(intent);
            finish();
        } else {
            mResultView.setText(text);
        }
    }
}
