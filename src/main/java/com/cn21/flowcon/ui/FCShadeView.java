/*
 * Acts as a full-area overlay with three presentations: a spinning loading indicator with text, a
 * status message with an icon, and an optional action button under the status. Each show method
 * sets the visibility of all parts, then calls show(). hide() collapses everything. When a default
 * height is set, the layout height is toggled between 0 and that height, so a hidden shade takes
 * no space.
 */
package com.cn21.flowcon.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn21.flowcon.R;
import com.cn21.flowcon.util.SystemHelper;

/**
 * 公共载入页面
 * 可以设置载入等候 图片提示内容 以及选项操作
 */
public class FCShadeView extends LinearLayout {

    private ImageView loadingIcon;

    private TextView loadingText;

    private final TextView descriptionView;

    private final TextView actionView;

    private View loadingLayout;

    /**
     * At 0 the layout height is never touched; only values above 0 enable the collapse and restore
     * in hide() and show().
     */
    private int defaultHeight = 0;

    public FCShadeView(Context context) {
        this(context, null);
    }

    public FCShadeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        /** 加入布局 */
        LayoutInflater.from(context).inflate(R.layout.shade_layout, this);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);

        loadingLayout = findViewById(R.id.fc_loading_layout);
        loadingIcon = (ImageView) findViewById(R.id.fc_loading_iv);
        loadingText = (TextView) loadingLayout.findViewById(R.id.fc_loading_tv);
        descriptionView = (TextView) findViewById(R.id.fc_shade_description_tv);
        actionView = (TextView) findViewById(R.id.fc_shade_action_tv);
    }

    public void setDefaultHeight(int defaultHeight) {
        this.defaultHeight = defaultHeight;
    }

    public void hide() {
        setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        descriptionView.setVisibility(View.GONE);
        actionView.setVisibility(View.GONE);

        // Layout params exist only once the view is attached to a parent, so before that only
        // visibility changes.
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null && defaultHeight > 0) {
            lp.height = 0;
            setLayoutParams(lp);
        }
    }

    private void show() {
        setVisibility(View.VISIBLE);

        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null && defaultHeight > 0) {
            lp.height = defaultHeight;
            setLayoutParams(lp);
        }
    }

    public void showLoading(CharSequence loadingDescription) {
        loadingText.setText(loadingDescription);

        // The rotation animation is loaded and started again on every call; showEmptyState clears
        // it.
        Animation rotateAction = AnimationUtils.loadAnimation(getContext(), R.anim.fc_shade_loading);
        loadingIcon.startAnimation(rotateAction);

        loadingLayout.setVisibility(View.VISIBLE);
        descriptionView.setVisibility(View.GONE);
        actionView.setVisibility(View.GONE);

        show();
    }

    public void showStatus(int iconRes, CharSequence title, CharSequence description) {
        String split = "\n";

        // A null title drops the newline too, so the text starts directly with the description.
        if (title == null) {
            split = "";
            title = "";
        }

        if (description == null) {
            description = "";
        }

        // Passes title.length() as the end of the highlighted part, so the title is drawn at 18 in
        // the main colour and the rest at 16 in the second colour.
        CharSequence content =
                SystemHelper.highlightText(title + split + description, title.length(), 18,
                        getResources().getColor(R.color.text_main_color),
                        16,
                        getResources().getColor(R.color.text_second_color));

        showEmptyState(iconRes, content);
    }

    public void showEmptyState(int iconRes, CharSequence description) {
        // Negative ids are rejected, but 0 passes; with 0, setCompoundDrawablesWithIntrinsicBounds
        // shows no icon.
        if (iconRes < 0) {
            throw new IllegalArgumentException("picture resource is wrong");
        }

        descriptionView.setVisibility(View.VISIBLE);

        descriptionView.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
        descriptionView.setText(description);

        loadingLayout.setVisibility(View.GONE);
        loadingIcon.clearAnimation();

        // Every status hides the action button, so setActionButton must be called after showStatus
        // or showEmptyState.
        actionView.setVisibility(View.GONE);

        show();
    }

    public void setActionButton(CharSequence buttonText, OnClickListener listener) {
        actionView.setText(buttonText);
        actionView.setVisibility(View.VISIBLE);

        actionView.setOnClickListener(listener);
    }
}
