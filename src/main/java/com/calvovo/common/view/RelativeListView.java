/*
 * A ListView that moves a separate related view up in step with its scroll. Once that view is
 * fully off, it slides back in or out by animation when the user keeps scrolling one way past a
 * slop distance. A dummy view is kept as tall as the related view. onScrollChanged drives all of
 * this: isAttached says whether the view follows the scroll, isAnim pauses tracking during an
 * animation, and mDistance accumulates scroll between decisions. mSlop stays 0 until
 * setRelatedView or setSlopMultiplier computes it.
 */
package com.calvovo.common.view;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewPropertyAnimator;
import android.widget.ListView;

public class RelativeListView extends ListView {
    private static final String TAG = "DS_RelateList";
    private static final int ANIM_DURATION = 150;
    /**
     * Factor that turns computeVerticalScrollOffset units into pixels; it is derived in
     * onScrollChanged.
     */
    private float mScrollRate = 1f;
    private float mSlopMultiplier = 2f;
    private float mSlop = 0f;
    private int mDistance = 0;
    private int mPrevPos = 0;
    private boolean isAnim = false;
    private boolean isAttached = true;
    private View mDummyView = null;
    private View mRelatedView = null;

    public RelativeListView(@NonNull Context context) {
        super(context);
    }

    public RelativeListView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeListView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRelatedView(@Nullable View v, @Nullable View dummyView) {
        isAnim = false;
        isAttached = true;
        mDummyView = dummyView;
        mRelatedView = v;
        setSlopMultiplier(mSlopMultiplier);
        syncView();
    }
    public void setSlopMultiplier(float slopMultiplier) {
        mSlopMultiplier = slopMultiplier;
        // Example: a touch slop of 8 px with multiplier 2 gives 16 px.
        mSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop() * mSlopMultiplier;
    }
    public void syncView() {
        if(mRelatedView != null && mDummyView != null) {
            // Reads the related view's laid-out height, which is 0 before its first layout.
            mDummyView.getLayoutParams().height = mRelatedView.getHeight();
            mDummyView.requestLayout();
        }
    }
    @SuppressLint("NewApi")
    private void scrollRelateView(int y, boolean down) {
        // y is minus the scroll offset; within one slop of the top, the view follows the scroll
        // again.
        if(y > -mSlop) {
            isAttached = true;
        }

        if(mRelatedView.getTranslationY() > 0) {
            mRelatedView.setTranslationY(0);
        } else if(down) {
            // Scrolling down, the view only moves further up, and only while attached; once it is
            // more than its own height up, it detaches. Example: with height 100, offset 40 puts
            // it at -40, and past offset 100 it detaches.
            if(isAttached && y < mRelatedView.getTranslationY()) {
                mRelatedView.setTranslationY(y);
            }
            if(y < -mRelatedView.getHeight()) {
                isAttached = false;
            }
        } else {
            // Scrolling up pulls the view back as soon as y is above its translation.
            if(y > mRelatedView.getTranslationY()) {
                isAttached = true;
                mRelatedView.setTranslationY(y);
            }
        }
    }

    @SuppressLint("NewApi")
    private void showRelateView() {

        // Animates only a view that is at least partly hidden; hideRelateView acts only on a fully
        // shown one.
        if(mRelatedView.getTranslationY() < 0) {
            ViewPropertyAnimator animator = mRelatedView.animate()
                    .translationY(0)
                    .setDuration(ANIM_DURATION)
                    .setListener(new SimpleListener());
            // ViewPropertyAnimator also starts on its own on the next frame; start() here only
            // makes it begin at once.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                animator.start();
            }
        }
    }

    @SuppressLint("NewApi")
    private void hideRelateView() {

        if(mRelatedView.getTranslationY() == 0) {
            ViewPropertyAnimator animator = mRelatedView.animate()
                    .translationY(-mRelatedView.getHeight())
                    .setDuration(ANIM_DURATION)
                    .setListener(new SimpleListener());
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                animator.start();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        syncView();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        int yo = computeVerticalScrollOffset();
        if(mDummyView != null && mDummyView.getTop() != 0 && getFirstVisiblePosition() < 1) {
            // A ListView's scroll offset is not a pixel count in general, so while the first item
            // is visible the dummy view's top gives the ratio. Example: dummy top -60 with offset
            // 30 gives a rate of 2. The last rate is kept once the first item scrolls away.
            mScrollRate = (float)mDummyView.getTop()/(-yo);
        }

        yo = (int)(yo*mScrollRate);

        int dy = yo - mPrevPos;
        mDistance += dy;
        if(mRelatedView != null && !isAnim) {
            // Near the top, or while attached, the view follows the scroll directly and the
            // accumulated distance is dropped.
            if(isAttached || yo < (mRelatedView.getHeight()+mSlop)) {
                scrollRelateView(-yo, dy > 0);
                mDistance = 0;
            } else if(mDistance > mSlop) {
                hideRelateView();
                mDistance = 0;
            } else if(mDistance < -mSlop) {
                showRelateView();
                mDistance = 0;
            }
        }
        // Stored after scaling so the next dy is in the same units.
        mPrevPos = yo;
    }

    private class SimpleListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animation) {
            isAnim = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            isAnim = false;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            isAnim = false;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }
}
