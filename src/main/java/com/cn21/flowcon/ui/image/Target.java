package com.cn21.flowcon.ui.image;

import android.graphics.Bitmap;

/**
 * description: 接收加载完成的图片处理类
 */
public interface Target {

    /**
     * @return Current target unique identity code.
     */
    int getId();

    /**
     * Set resource value to view
     */
    boolean setResource(int resid);

    /**
     * Set bitmap value to view
     */
    boolean setBitmap(Bitmap bitmap);
}
