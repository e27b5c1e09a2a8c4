package com.calvovo.common.view;

import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.calvovo.common.utils.CommonUtils;

///////////////////////////////////////////////////////////////////////////
// 스와이프 터치 리스너
///////////////////////////////////////////////////////////////////////////
public class SwipeTouchListener implements View.OnTouchListener {
  private final static String TAG = "DS_Swipe";

  /**
   * This flag is static, so locking one instance locks every SwipeTouchListener.
   */
  public static boolean isLocked = false; // 터치 잠금 모드

  private boolean isSwiped  = false;   // 스와이핑 여부
  private boolean isToLeft  = true;    // 스와이핑 방향
  private float touchSlop   = 0;
  private float startPosX   = 0;
  private float adjustDelta = 0;
  private float rightTouchMargin = 0;
  private float leftTouchMargin  = 0;

  private OnSwipedListener listener = null; // 스와이핑 동작 리스너
  private View[]           anchors  = null; // 스와이프 앵커 뷰

  /**
   * 스와이핑 리스너 설정.
   * @param listener   리스너
   */
  public void setOnSwipedListener(@Nullable OnSwipedListener listener) {
    this.listener = listener;
  }

  public SwipeTouchListener(@Nullable View... anchor) {
    this(true, anchor);
  }

  public SwipeTouchListener(boolean toLeft, @Nullable View... anchor) {
    setAnchorView(anchor);
    setSwipeDirection(toLeft);
  }

  /**
   * 스와이핑 기준이 되는 고정 뷰 설정.
   * @param anchor     고정 뷰 배열
   */
  public void setAnchorView(@Nullable View... anchor) {
    // An empty array is treated like null, and onTouch then ignores all events.
    if(anchor != null && anchor.length >= 1) {
      this.anchors = anchor;
    } else {
      this.anchors = null;
    }

    if(this.anchors != null && this.anchors.length > 0) {
      // The slop comes from the first anchor's context. Without anchors, the previous value
      // (initially 0) stays.
      ViewConfiguration conf = ViewConfiguration.get(this.anchors[0].getContext());
      this.touchSlop = conf.getScaledTouchSlop();
    }
  }

  /**
   * 스와이핑 방향 설정.
   * 왼쪽/오른쪽 스와이핑 처리를 해주기 위해서 사용.
   *
   * @param toLeft     해당 여부.
   *                   true: 왼쪽 (빈 공간이 왼쪽에 있고 오른쪽에서 스와이핑 동작해야 함), false: 오른쪽
   */
  public void setSwipeDirection(boolean toLeft) {
    isToLeft = toLeft;
  }

  /**
   * 터치 비유효 영역 설정. (픽셀 단위)
   * 왼쪽 혹은 오른쪽에서 size 간격만큼은 터치 이벤트를 처리 안 함.
   *
   * @param leftMargin    왼쪽 간격.
   * @param rightMargin   오른쪽 간격.
   */
  public void setTouchMargin(float leftMargin, float rightMargin) {
    leftTouchMargin  = leftMargin;
    rightTouchMargin = rightMargin;
  }

  /**
   * 특정 위치로 이동.
   * 현재 위치에서 해당 위치로 애니메이션하면서 이동.
   *
   * @param anchor     이동할 뷰
   * @param toOpen     true: 왼쪽 위치 / false: 오른쪽 위치
   */
  public void moveTo(@NonNull View anchor, boolean toOpen) {

    int translateLength = getTranslateLength();
    // When isToLeft, open is -length and closed is 0. Otherwise open is 0 and closed is +length.
    float pos = isToLeft ? -translateLength : translateLength;

    if(isToLeft && !toOpen) {
      pos = 0;
    } else if(!isToLeft && toOpen) {
      pos = 0;
    }

    long duration = (long)(Math.abs(pos - anchor.getTranslationX()) / CommonUtils.density());

    anchor.animate()
      .translationX(pos)
      .setInterpolator(new DecelerateInterpolator())
      .setDuration(duration)
      .start();

    // The listener is notified as the animation starts, not when it ends.
    if (this.listener != null) {
      this.listener.onSwiped(anchor);
    }
  }

  /**
   * 스와이핑 터치 종료 처리.
   * 스와이프 해제 시 열림/닫힘 관련 처리.
   *
   * @param anchor 이동할 뷰
   * @param event  이벤트
   */
  private void checkFling(@NonNull View anchor, @NonNull MotionEvent event) {
    int translateLength = getTranslateLength();
    float delta = anchor.getTranslationX() - adjustDelta;
    float absDt = Math.abs(delta);

    // This uses integer division, so a length of 200 gives a threshold of 66. Beyond it the view
    // follows the drag direction; below it, it returns to where it started.
    if(absDt > translateLength / 3) {
      moveTo(anchor, delta < 0);
    } else {
      moveTo(anchor, delta > 0);
    }
  }

  /**
   * 터치 유효/비유효 여부 확인
   * @param anchor 대상 뷰
   * @param posX   x 좌표.
   * @return 처리할 이벤트 영역 여부 (true: 처리, false: 처리안함.)
   */
  private boolean checkTouchMargin(View anchor, float posX) {
    float startPos = leftTouchMargin;
    float endPos   = anchor.getWidth() - rightTouchMargin;

    // Both ends are exclusive, so a touch exactly on a margin edge is rejected. posX is relative
    // to the touched view.
    if(posX > startPos && posX < endPos) {
      return true;
    }

    return false;
  }

  @CheckResult
  private int getTranslateLength() {
    int translateLength = 0;

    if(anchors != null) {
      for(View anchor : anchors) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)anchor.getLayoutParams();
        // Every anchor must have MarginLayoutParams or the cast throws. Anchor margins count
        // toward the travel length.
        translateLength += (anchor.getWidth() + (lp.leftMargin + lp.rightMargin));
      }
    }

    return translateLength;
  }

  @Override public boolean onTouch(View v, MotionEvent event) {
    if(anchors == null || isLocked) { return false; }
    // The margin check applies to every event, including MOVE and UP.
    if(!checkTouchMargin(v, event.getX())) { return false; }

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        adjustDelta = v.getTranslationX();
        startPosX = event.getRawX();
        isSwiped = false;
        break;
      case MotionEvent.ACTION_MOVE:
        float posX = event.getRawX() - startPosX;
        float absX = Math.abs(posX);

        // Once past the slop, isSwiped stays true for the gesture. The view follows the finger
        // even inside the slop.
        if(absX > touchSlop) {
          isSwiped = true;
        }

        int translationLength = getTranslateLength();
        float totalMove = posX + adjustDelta;

        // This clamps to [-length, 0] for left swipes and to [0, length] for right swipes.
        if(isToLeft) {
          if(totalMove > 0) { totalMove = 0; }
          if(totalMove < -translationLength) { totalMove = -translationLength; }
        } else {
          if(totalMove < 0) { totalMove = 0; }
          if(totalMove > translationLength) { totalMove = translationLength; }
        }

        v.setTranslationX(totalMove);
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_OUTSIDE:
        if(isSwiped) {
          checkFling(v, event);
        } else {
          // For either direction this animates back to translation 0. onClicked fires only on a
          // real UP that started at 0.
          moveTo(v, !isToLeft); // 연결된 view 닫기 or 열기
          if(this.listener != null && adjustDelta == 0 && event.getAction() == MotionEvent.ACTION_UP) {
            this.listener.onClicked(v);
          }
        }
        break;
    }

    return true;
  }

  ///////////////////////////////////////////////////////////////////////////
  // 콜백 인터페이스
  ///////////////////////////////////////////////////////////////////////////
  public interface OnSwipedListener {
    void onSwiped(View view);
    void onClicked(View view);
  }

}
