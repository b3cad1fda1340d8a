/*
 * Draws a line of text centred over a ProgressBar. Colour and size come from the FCProgressBar
 * attributes, and a shared Paint is reused on every draw. The setters update that Paint and
 * trigger a redraw.
 */
package com.cn21.flowcon.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.cn21.flowcon.R;
import com.cn21.lib.log.AppUtils;
import com.cn21.lib.log.Logger;

public class FCDownloadBar extends ProgressBar {

    private String text;

    private int textColor;

    private int textSize;

    private Rect textBounds;

    private Paint paint;

    public FCDownloadBar(Context context) {
        super(context);
        initAttrs(context, null);
    }

    public FCDownloadBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
    }

    public FCDownloadBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        // Any failure while reading attributes is logged and ignored, leaving text null and the
        // colour and size at 0 before the Paint is set up.
        try {
            /** 读取属性 */
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.FCProgressBar);
            text = array.getString(0);
            textColor = array.getColor(1,
                    getResources().getColor(R.color.app_theme_color));
            textSize = array.getDimensionPixelSize(2, AppUtils.sp2px(getResources(), 13));
            array.recycle();
        } catch (Exception e) {
            Logger.ignoreException(e);
        }

        /** paint */
        paint = new Paint();
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);

        textBounds = new Rect();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // No text is drawn until it is set, because getTextBounds needs a non-null string.
        if (text == null) return;
        paint.getTextBounds(text, 0, text.length(), textBounds);

        // The text's measured box is centred, not its baseline. Example: width 200 with a bounds
        // centreX of 30 gives x = 70. y is likewise offset by the box's vertical centre, which is
        // above the baseline.
        int x = getWidth() / 2 - textBounds.centerX();
        int y = getHeight() / 2 - textBounds.centerY();

        canvas.drawText(text, x, y, paint);
    }

    /**
     * Passing null stops the text from being drawn.
     */
    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        paint.setColor(textColor);
        invalidate();
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
        paint.setTextSize(textSize);
        invalidate();
    }
}
