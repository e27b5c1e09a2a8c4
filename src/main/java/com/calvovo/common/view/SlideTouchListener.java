/*
 * Drags a target view along one axis by changing its translation, clamped between two bounds, and
 * then animates it to one of those bounds. Touch events from onTouch go to a GestureDetector,
 * whose callbacks record the start point, follow scrolls and choose a side on a fling. When the
 * detector does not consume a release or cancel, onTouch instead picks the bound on the nearer
 * side of the midpoint. A listener is told when a drag starts, when a slide ends and when the view
 * is tapped.
 */
package com.calvovo.common.view;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewPropertyAnimator;

import com.calvovo.common.utils.CommonUtils;

import java.util.ArrayList;

///////////////////////////////////////////////////////////////////////////
// 슬라이드 터치 리스너
///////////////////////////////////////////////////////////////////////////
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class SlideTouchListener implements View.OnTouchListener {
  static final String TAG = "DS_Slide";

  /**
   * addTracking removes the oldest entry only when the list already holds more than this, so up to
   * six positions (five steps) are kept.
   */
  static final int TRACKING_FRAMES = 5;

  boolean isLocked = false;                         // 터치 잠금
  boolean isVertical = false;                       // 슬라이딩 수직 여부

  /**
   * Multiplies the auto-slide duration. For 300 px at density 2 and a multiplier of 1, the slide
   * takes 150 ms.
   */
  float mSpeedMult = 1;

  /**
   * Stays -1 until setSlideTarget runs, so any drag exceeds it and the view follows from the first
   * scroll.
   */
  float mSlop = -1;
  /**
   * Translation at touch down; a scroll places the view at this value plus the pointer's distance
   * from mStartPos.
   */
  float mAdjustDelta = 0;
  float mStartPos = 0;
  int   mBoundNegative = 0;                        // 영역 제한 (top or left)
  int   mBoundPositive = 0;                        // 영역 제한 (bottom or right)

  ArrayList<Float> mTracker = new ArrayList<>();   // 스크롤 추적

  View mTarget = null;                             // 대상 뷰
  GestureDetector mGesture = null;
  OnSlideListener mListener = null;

  public SlideTouchListener(@NonNull Context context) {
    mGesture = new GestureDetector(context, new GestureDetector.OnGestureListener() {
      @Override public boolean onDown(MotionEvent e) {
        // A slide still running from the last release is stopped without reporting onStopped, so
        // it neither moves the view nor ends the new drag.
        mTarget.animate().setListener(null).cancel();

        if(mListener != null) {
          mListener.onStarted();
        }

        // Raw screen coordinates are used, so moving the view does not shift the reference point
        // during the drag.
        if(isVertical) {
          mAdjustDelta = mTarget.getTranslationY();
          mStartPos = e.getRawY();
        } else {
          mAdjustDelta = mTarget.getTranslationX();
          mStartPos = e.getRawX();
        }

        resetTracking();
        return true;
      }

      @Override public void onShowPress(MotionEvent e) { }

      @Override public boolean onSingleTapUp(MotionEvent e) {
        if(mListener != null) {
          mListener.onClicked(isPositive());
        }
        return true;
      }

      @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        float dragDelta = isVertical ? (e2.getRawY() - mStartPos) : (e2.getRawX() - mStartPos);

        // Inside the slop the view returns to its start translation and the history is cleared, so
        // a fling then computes zero movement.
        if(Math.abs(dragDelta) > mSlop) {
          float position = dragDelta + mAdjustDelta;
          // With the default bounds of 0 and 0, every position clamps to 0.
          if(position  < mBoundNegative) { position = mBoundNegative; }
          if(position  > mBoundPositive) { position = mBoundPositive; }

          addTracking(position);

          if(isVertical) {
            mTarget.setTranslationY(position);
          } else {
            mTarget.setTranslationX(position);
          }

        } else {
          resetTracking();

          if(isVertical) {
            mTarget.setTranslationY(mAdjustDelta);
          } else {
            mTarget.setTranslationX(mAdjustDelta);
          }
        }

        return true;
      }

      @Override public void onLongPress(MotionEvent e) { }

      @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // For tracked positions 10, 20 and 35, the movement is 25, so the view slides to the
        // positive bound.
        float movement = computeTracking();

        if(movement != 0) {
          moveTo(movement > 0);
        } else {
          // Returning false lets onTouch's release branch snap the view by the midpoint instead.
          return false;
        }

        return true;
      }

    });
  }

  /**
   * 제한된 영역 설정.
   * @param minBound         최소 값
   * @param maxBound         최대 값
   */
  public void setBoundary(int minBound, int maxBound) {
    // Both values are translations in pixels, measured from the view's laid-out position.
    mBoundNegative = minBound;
    mBoundPositive = maxBound;
  }

  /**
   * 슬라이딩할 대상 뷰를 설정
   * @param target           대상 뷰
   */
  public void setSlideTarget(@Nullable View target) {
    mTarget = target;

    if(target != null) {
      // The slop comes from the target's context, so it is scaled for that display.
      ViewConfiguration conf = ViewConfiguration.get(mTarget.getContext());
      mSlop = conf.getScaledTouchSlop();
    }
  }

  /**
   * 슬라이딩 방향 설정
   * @param isVertical       슬라이딩에서 수직 방향으로 처리할 것인 지
   */
  public void setSlideDirection(boolean isVertical) {
    this.isVertical = isVertical;
  }

  /**
   * 자동 슬라이딩 시 속도 설정.
   * 값이 작을수록 빠르다.
   * @param speedMultiply    이동 시간 배율
   */
  public void setSlideSpeed(float speedMultiply) {
    mSpeedMult = speedMultiply;
  }

  /**
   * 스와이핑 리스너 설정.
   * @param listener   리스너
   */
  public void setOnSlideListener(@Nullable OnSlideListener listener) {
    mListener = listener;
  }

  /**
   * 터치 영역 잠금 여부.
   * @param locked  true: lock, false: unlock
   */
  public void setLock(boolean locked) {
    isLocked = locked;
  }

  /**
   * whether position of slider is closer to the positive bound.
   * @return  true: bottom or right,  false: top or left
   */
  @CheckResult
  public boolean isPositive() {
    // A tie counts as negative. With bounds -200 and 0 and a translation of -90, the distance to
    // -200 is 110 and to 0 is 90, so the result is true.
    float delta = isVertical ? mTarget.getTranslationY() : mTarget.getTranslationX();
    float deltaUp = Math.abs(mBoundNegative - delta);
    float deltaDn = Math.abs(mBoundPositive - delta);

    return deltaDn < deltaUp;
  }

  private void addTracking(float position) {
    if(mTracker.size() > TRACKING_FRAMES) {
      mTracker.remove(0);
    }
    mTracker.add(position);
  }

  private void resetTracking() {
    mTracker.clear();
  }

  @CheckResult
  private float computeTracking() {
    float movement = 0;
    // Marks that no previous position has been seen yet. The total equals the last position minus
    // the first, and it is 0 for an empty or one-entry history.
    float before = Float.MAX_VALUE;

    for(float item : mTracker) {
      if(before == Float.MAX_VALUE) {
        before = item;
        continue;
      }
      movement += item - before;
      before = item;
    }
    return movement;
  }

  /**
   * 지정된 위치로 이동.
   * @param toPositive
   *        지정된 위치
   *         true:  positive 쪽
   *         false: negative 쪽
   */
  public void moveTo(boolean toPositive) {
    if(mTarget == null) { return; }

    float outRange = toPositive ? mBoundPositive : mBoundNegative;
    // The duration is the remaining distance in density-independent units times mSpeedMult, so a
    // view already at the bound gets a zero duration.
    long duration = (long)(Math.abs(outRange - (isVertical ? mTarget.getTranslationY() : mTarget.getTranslationX())) / CommonUtils.density() * mSpeedMult);

    ViewPropertyAnimator animator = mTarget.animate().setDuration(duration);

    if(isVertical) {
      animator.translationY(outRange);
    } else {
      animator.translationX(outRange);
    }

    animator.setListener(new Animator.AnimatorListener() {
      @Override public void onAnimationStart(Animator animation) { }

      // isPositive is read once the translation has reached outRange, so it reports the bound that
      // was chosen.
      @Override public void onAnimationEnd(Animator animation) {
        if(mListener != null) {
          mListener.onStopped(isPositive());
        }
      }

      @Override public void onAnimationCancel(Animator animation) { }

      @Override public void onAnimationRepeat(Animator animation) { }

    });
    animator.start();
  }

  @Override public boolean onTouch(View v, MotionEvent event) {
    // Returning false leaves the event to the view itself while touches are locked or no target is
    // set.
    if(isLocked || mTarget == null) {
      return false;
    }
    // The detector reports false for a release with no tap or fling, and for a cancel. With bounds
    // -200 and 0, the midpoint is -100, so a release at -120 slides the view to -200.
    if(!mGesture.onTouchEvent(event)) {
      if (
           event.getAction() == MotionEvent.ACTION_UP
        || event.getAction() == MotionEvent.ACTION_CANCEL
        || event.getAction() == MotionEvent.ACTION_OUTSIDE) {

        float pos = isVertical ? mTarget.getTranslationY() : mTarget.getTranslationX();
        float mid = (mBoundNegative + mBoundPositive) * 0.5f;
        moveTo(pos > mid);
      }
    }

    // The down event is always claimed, so this listener receives the rest of the gesture.
    return true;
  }

  ///////////////////////////////////////////////////////////////////////////
  // 콜백 인터페이스
  ///////////////////////////////////////////////////////////////////////////
  public interface OnSlideListener {
    /**
     * Called on every touch down, before the start position is recorded.
     */
    void onStarted();
    void onStopped(boolean isPositive);
    void onClicked(boolean isPositive);
  }
}
