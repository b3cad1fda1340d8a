/*
 * Draws a coloured circle behind its image, with a shadow that comes from elevation on API 21 and
 * later and from a painted radial gradient on older releases, and can overlay a check mark. On the
 * older path, the constructor pads the view by the shadow radius and onMeasure grows it by twice
 * that, so that circle and shadow both fit. Animation start and end are relayed to an optional
 * listener. setBackgroundColor recolours the circle's paint instead of replacing the background.
 */
package com.cn21.flowcon.ui.pull;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.cn21.lib.log.AppUtils;
import com.cn21.lib.log.Logger;

/**
 * Circular ImageView that forwards animation callbacks to a listener and draws its own shadow on
 * platforms without elevation support.
 */
class CircleImageView extends ImageView {

    private Animation.AnimationListener animationListener;
    private int shadowRadius;

    public CircleImageView(Context context, int color, float radius) {
        super(context);
        final float density = getContext().getResources().getDisplayMetrics().density;
        // The radius is taken in dp; for example, radius 20 at density 2 gives a diameter of 80
        // px.
        final int diameter = (int) (radius * density * 2);
        final int shadowYOffset = (int) (1.75f * density);
        final int shadowXOffset = (int) (0f * density);
        // A 3.5 dp shadow, which is 7 px at density 2; this one value drives the padding, the
        // extra measured size and the gradient.
        shadowRadius = (int) (3.5f * density);

        ShapeDrawable circle;
        if (hasElevation()) {
            circle = new ShapeDrawable(new OvalShape());
            // Platform elevation draws the shadow here, so no padding or extra size is added on
            // this path.
            ViewCompat.setElevation(this, 4f * density);
        } else {
            OvalShape oval = new ShadowOvalShape(shadowRadius, diameter);
            circle = new ShapeDrawable(oval);
            // A paint shadow layer on a shape is rendered only when the view draws in software,
            // hence the software layer.
            ViewCompat.setLayerType(this, ViewCompat.LAYER_TYPE_SOFTWARE, circle.getPaint());
            circle.getPaint()
                    .setShadowLayer(shadowRadius, shadowXOffset, shadowYOffset, 0x1E000000);
            final int padding = shadowRadius;
            // set padding so the inner image sits correctly within the shadow.
            setPadding(padding, padding, padding, padding);
        }
        circle.getPaint().setColor(color);
        setBackgroundDrawable(circle);
    }

    private boolean hasElevation() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!hasElevation()) {
            // Adds the shadow on both sides; for example, an 80 px measured image with a 7 px
            // shadow radius becomes 94 px.
            setMeasuredDimension(getMeasuredWidth() + shadowRadius * 2, getMeasuredHeight() + shadowRadius * 2);
        }
    }

    public void setAnimationListener(Animation.AnimationListener listener) {
        animationListener = listener;
    }

    @Override
    public void onAnimationStart() {
        super.onAnimationStart();
        if (animationListener != null) {
            // Passes the animation currently attached to this view, not a stored one.
            animationListener.onAnimationStart(getAnimation());
        }
    }

    @Override
    public void onAnimationEnd() {
        super.onAnimationEnd();
        if (animationListener != null) {
            animationListener.onAnimationEnd(getAnimation());
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        // Any other background ignores the call, and super is not called, so the circle drawable
        // is never replaced.
        if (getBackground() instanceof ShapeDrawable) {
            ((ShapeDrawable) getBackground()).getPaint().setColor(color);
        }
    }

    private class ShadowOvalShape extends OvalShape {

        private RadialGradient gradient;
        private Paint shadowPaint = new Paint();
        private int diameter;

        public ShadowOvalShape(int shadowRadius, int circleDiameter) {
            CircleImageView.this.shadowRadius = shadowRadius;
            diameter = circleDiameter;
            // Fades from translucent black to transparent over shadowRadius from the point
            // (diameter/2, diameter/2).
            gradient = new RadialGradient(diameter / 2, diameter / 2, CircleImageView.this.shadowRadius, new int[] {
                    0x3D000000, Color.TRANSPARENT}, null, Shader.TileMode.CLAMP);
            shadowPaint.setShader(gradient);
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            final int viewWidth = CircleImageView.this.getWidth();
            final int viewHeight = CircleImageView.this.getHeight();
            // The shadow disc is drawn first and is shadowRadius wider than the fill circle, so it
            // shows as a ring around the fill drawn next on top.
            canvas.drawCircle(viewWidth / 2, viewHeight / 2, (diameter / 2 + CircleImageView.this.shadowRadius), shadowPaint);
            canvas.drawCircle(viewWidth / 2, viewHeight / 2, (diameter / 2), paint);
        }
    }

    /**
     * 选中时是否显示勾
     */
    private boolean showCheck = false;

    public void setCheckVisible(boolean visible) {
        Logger.logDebug("设置是否显示勾：" + visible);
        this.showCheck = visible;
    }

    /**
     * 勾的颜色
     */
    private int checkColor;

    public void setCheckColor(int color) {
        this.checkColor = color;
    }

    /**
     * Reused on every draw, so colour and stroke width are reset each time before drawing.
     */
    private final Paint checkPaint = new Paint();

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //绘制勾
        if (showCheck) {
            Logger.logDebug("FCCircleImageView绘制勾");
            int w = getWidth();
            int h = getHeight();
            checkPaint.setColor(checkColor);
            // The stroke is 3 dp wide, for example 6 px at density 2.
            int lineWidth = AppUtils.dp2px(getResources(), 3);
            checkPaint.setStrokeWidth(lineWidth);
            checkPaint.setAntiAlias(true);
            // For an 80×80 view, the first stroke runs from (20,40) to (40,60).
            int startX = w / 4;
            int startY = h / 2;

            int endX = w / 2;
            int endY = h * 3 / 4;
            canvas.drawLine(startX, startY, endX, endY, checkPaint);
            // Starts half a stroke width left of the first stroke's end so that the two strokes
            // join without a gap; with 6 px lines this is (37,60) to (60,20).
            startX = endX - lineWidth / 2;
            startY = endY;
            endX = w * 3 / 4;
            endY = h / 4;
            canvas.drawLine(startX, startY, endX, endY, checkPaint);
        }
    }

}
