/*
 * A LinearLayout that measures itself larger than its parent allows, by a set number of extra
 * pixels in each direction, so its content can extend past the visible area. The setters call
 * requestLayout because onMeasure reads the extra size only during a measure pass.
 */
package com.calvovo.common.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class OffscreenLayout extends LinearLayout {
    static final String TAG = "DS_OffscreenLayout";
    int mOffscreenWidth = 0;
    int mOffscreenHeight = 0;

    public OffscreenLayout(@NonNull Context context) {
        super(context);
    }

    public OffscreenLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public OffscreenLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The extra pixels are added to the packed MeasureSpec, so the mode stays and the size
        // grows; for example, EXACTLY 300 with 50 extra is measured as EXACTLY 350.
        super.onMeasure(widthMeasureSpec+mOffscreenWidth, heightMeasureSpec+mOffscreenHeight);
    }

    public void setOffscreen(int width, int height) {
        mOffscreenWidth = width;
        mOffscreenHeight = height;
        requestLayout();
    }

    public void setOffscreenWidth(int width) {
        mOffscreenWidth = width;
        requestLayout();
    }

    public void setOffscreenHeight(int height) {
        mOffscreenHeight = height;
        requestLayout();
    }

}
