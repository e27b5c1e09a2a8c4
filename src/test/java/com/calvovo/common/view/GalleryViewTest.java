/*
 * Checks under Robolectric that GalleryView turns one down-up touch pair on a cover into exactly
 * one onItemClicked call carrying that cover's index, and that moving the gallery with
 * setCurrentPage raises no such call. Five items come from obtain and are published with
 * updateImages. The view is measured and laid out at 400x200 before any touch, so the covers have
 * positions when the events arrive.
 */
package com.calvovo.common.view;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryViewTest {

    @Test
    public void tapOnCoverReportsItsIndex() {
        GalleryView view = new GalleryView(RuntimeEnvironment.getApplication(), null);
        final List<Integer> clicked = new ArrayList<>();
        view.setCoverImageSize(100, 140);
        view.setOnGalleryListener(new GalleryView.OnGalleryListener() {
            @Override
            public void onItemClicked(float rawX, float rawY, int index, GalleryView.ThumbData data) {
                clicked.add(index);
            }
        });
        for (int i = 0; i < 5; i++) {
            GalleryView.ThumbData data = view.obtain();
            data.iconText = String.valueOf(i + 1);
        }
        view.updateImages();
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 200);

        // The middle of the second cover.
        float x = view.mGap + (100 + view.mGap) + 50;
        long downTime = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, 100, 0));
        view.onTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, x, 100, 0));
        assertEquals(1, clicked.size());
        assertEquals(Integer.valueOf(1), clicked.get(0));

        // Following the page viewer does not report a tap.
        view.setCurrentPage(3, false);
        assertEquals(1, clicked.size());
    }

}
