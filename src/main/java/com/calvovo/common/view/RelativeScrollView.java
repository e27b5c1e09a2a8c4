/*
 * A ScrollView that moves a related view up in step with its scroll offset. Once that view is
 * fully off, it slides the view in or out when the user keeps scrolling one way past a slop
 * distance. Unlike in the list variant, the offset is already in pixels. The dummy view's height
 * comes from measuring the related view, so it is correct even before the related view is laid
 * out. isAttached, isAnim and mDistance carry state between onScrollChanged calls, and mSlop stays
 * 0 until setRelatedView or setSlopMultiplier computes it.
 */
package com.calvovo.common.view;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewPropertyAnimator;
import android.widget.ScrollView;

public class RelativeScrollView extends ScrollView {
    static final String TAG = "DS_RelateScroll";
    static final int ANIM_DURATION = 150;
    float mSlop = 0f;
    float mSlopMultiplier = 2f;
    int mDistance = 0;
    boolean isAnim = false;
    boolean isAttached = true;
    View mDummyView = null;
    View mRelatedView = null;

    public RelativeScrollView(@NonNull Context context) {
        super(context);
    }

    public RelativeScrollView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeScrollView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRelatedView(@Nullable View v, @Nullable View dummyView) {
        isAnim = false;
        isAttached = true;
        mDummyView = dummyView;
        mRelatedView = v;
        setSlopMultiplier(mSlopMultiplier);
        // Passing 0, 0 makes syncView fall back to this view's current size.
        syncView(0, 0);
    }

    public void setSlopMultiplier(float slopMultiplier) {
        mSlopMultiplier = slopMultiplier;
        mSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop() * mSlopMultiplier;
    }
    private void syncView(int w, int h) {
        // Values below 1 fall back to the current size; if that is still 0, nothing is done, and
        // onSizeChanged calls again with the real size.
        if(w < 1) {
            w = getWidth();
        }
        if(h < 1) {
            h = getHeight();
        }

        if(w < 1 || h < 1) {
            return;
        }

        if(mRelatedView != null && mDummyView != null) {
            // Moves the related view to the top of its parent's drawing order so it covers its
            // siblings.
            mRelatedView.bringToFront();
            // Measured with AT_MOST this view's size, so a measured height exists even before the
            // related view's first layout.
            mRelatedView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
            // Prefers the laid-out height and falls back to the measured one.
            mDummyView.getLayoutParams().height = (mRelatedView.getHeight() > 0) ? mRelatedView.getHeight():mRelatedView.getMeasuredHeight();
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
            // Scrolling up pulls the view back whenever y is above its translation.
            if(y > mRelatedView.getTranslationY()) {
                isAttached = true;
                mRelatedView.setTranslationY(y);
            }
        }
    }

    @SuppressLint("NewApi")
    private void showRelateView() {
        if(mRelatedView.getTranslationY() < 0) {
            // From API 13 the move is animated; at 12 and below the view jumps without animation,
            // so isAnim stays false.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
                ViewPropertyAnimator animator = mRelatedView.animate()
                        .translationY(0)
                        .setDuration(ANIM_DURATION)
                        .setListener(new SimpleListener());
                // ViewPropertyAnimator also starts on its own on the next frame; start() only
                // makes it begin at once.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    animator.start();
                }
            } else {
                mRelatedView.setTranslationY(0);
            }
        }
    }

    @SuppressLint("NewApi")
    private void hideRelateView() {

        // Only a fully shown view is hidden; a view at a partial position can only be animated
        // back toward 0.
        if(mRelatedView.getTranslationY() == 0) {
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
                ViewPropertyAnimator animator = mRelatedView.animate()
                        .translationY(-mRelatedView.getHeight())
                        .setDuration(ANIM_DURATION)
                        .setListener(new SimpleListener());
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    animator.start();
                }
            } else {
                mRelatedView.setTranslationY(-mRelatedView.getHeight());
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        syncView(w, h);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // dy is positive when scrolling down toward later content.
        int dy = t - oldt;
        mDistance += dy;
        if(mRelatedView != null && !isAnim) {
            // Near the top, or while attached, the view follows the scroll directly and the
            // accumulated distance is dropped.
            if(isAttached || t < (mRelatedView.getHeight()+mSlop)) {
                scrollRelateView(-t, dy > 0);
                mDistance = 0;
            } else if(mDistance > mSlop) {
                hideRelateView();
                mDistance = 0;
            } else if(mDistance < -mSlop) {
                showRelateView();
                mDistance = 0;
            }
        }
    }

    @TargetApi(11)
    class SimpleListener implements Animator.AnimatorListener {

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
