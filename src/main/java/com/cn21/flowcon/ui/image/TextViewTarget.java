/*
 * Shows a loaded bitmap or drawable resource as a compound drawable on one side of a weakly held
 * TextView. Both setters act only on the main thread, turn their input into a Drawable and hand it
 * to setCompoundDrawable, which sizes it to a square and places it by direction. A false result
 * means nothing was applied.
 */
package com.cn21.flowcon.ui.image;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.TextView;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * description: TextView类型View的接收加载完成图片的处理类
 */
public class TextViewTarget implements Target {
    private Reference<TextView> viewRef;
    private int imageSize;
    /**
     * Only 1 (top), 2 (left), 3 (right) and 4 (bottom) place the image; any other value leaves the
     * drawables untouched but still reports true.
     */
    private int direction;

    /**
     * @param view      需要设置图片的Textview
     * @param imageSize 图片大小
     * @param direction 图片显示在Textview的位置，1-上边； 2-左边； 3-右边；4-下边
     */
    public TextViewTarget(TextView view, int imageSize, int direction) {
        viewRef = new WeakReference<TextView>(view);
        this.imageSize = imageSize;
        this.direction = direction;
    }

    @Override
    public int getId() {
        TextView targetView = viewRef.get();
        return (targetView == null) ? super.hashCode() : targetView.hashCode();
    }

    @Override
    public boolean setBitmap(Bitmap value) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            TextView targetView = viewRef.get();
            // The view may already be collected here; setCompoundDrawable then returns false
            // because it checks for a null view.
            if (value != null) {
                // TODO 这里生成的BitmapDrawable, 是否合适?
                BitmapDrawable drawable = new BitmapDrawable(value);
                return setCompoundDrawable(targetView, drawable);
            }
        }
        return false;
    }

    @Override
    public boolean setResource(int resId) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            TextView targetView = viewRef.get();
            if (targetView != null) {
                Drawable drawable = targetView.getResources().getDrawable(resId);
                return setCompoundDrawable(targetView, drawable);
            }
        }
        return false;
    }

    /**
     * 设置TextView的图片
     */
    private boolean setCompoundDrawable(TextView textView, Drawable drawable) {
        boolean ret = false;
        if (textView != null) {
            if (drawable != null) {
                // setCompoundDrawables draws with the bounds already set on the drawable, so they
                // are fixed here; for example, imageSize 48 gives a 48×48 square at the origin.
                drawable.setBounds(0, 0, imageSize, imageSize);
            }
            // Each case passes null for the other three sides, which clears any drawable
            // previously shown there.
            switch (direction) {
                case 1:
                    textView.setCompoundDrawables(null, drawable, null, null);
                    break;
                case 2:
                    textView.setCompoundDrawables(drawable, null, null, null);
                    break;
                case 3:
                    textView.setCompoundDrawables(null, null, drawable, null);
                    break;
                case 4:
                    textView.setCompoundDrawables(null, null, null, drawable);
                    break;
            }
            ret = true;
        }
        return ret;
    }

}
