/*
 * Shows a loaded bitmap or drawable resource in an ImageView that is held only weakly, so a
 * pending load does not keep the view alive. Each setter acts only on the main thread and only
 * while the view still exists, and returns false when nothing was shown.
 */
package com.cn21.flowcon.ui.image;

import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ImageView;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * description: Image类型View的接收加载完成图片的处理类
 */
public class ImageViewTarget implements Target {

    private Reference<ImageView> viewRef;

    public ImageViewTarget(ImageView view) {
        viewRef = new WeakReference<ImageView>(view);
    }

    @Override
    public int getId() {
        ImageView targetView = viewRef.get();
        // Targets for the same live view share an id; once the view is collected, the id falls
        // back to this target object's own hash.
        return (targetView == null) ? super.hashCode() : targetView.hashCode();
    }

    @Override
    public boolean setBitmap(Bitmap bitmap) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ImageView targetView = viewRef.get();
            if (targetView != null) {
                targetView.setImageBitmap(bitmap);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setResource(int resId) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ImageView targetView = viewRef.get();
            if (targetView != null) {
                targetView.setImageResource(resId);
                return true;
            }
        }
        return false;
    }

}
