/*
 * Puts the common package's custom views in a vertical LinearLayout inside a Robolectric activity
 * and checks their layout, touch and drawing behaviour. frames flushes pending layout by idling
 * the main looper for 100 ms. The RotateFlipView tests also use TestHost to attach a drawing
 * surface and to wait for conditions, because those views load images and draw on other threads.
 * setUp builds a fresh activity and root for each test.
 */
package com.calvovo.common.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.calvovo.common.R;
import com.calvovo.dss.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The small views and touch listeners of the common package, in a plain activity */
@RunWith(RobolectricTestRunner.class)
public class CommonViewTest {
    private Activity activity;
    private LinearLayout root;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so views added to root are
        // attached to a live window.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(root);
    }

    @Test
    public void sizesSetAfterLayoutAreLaidOut() {
        OffscreenLayout offscreen = new OffscreenLayout(activity);
        View listDummy = new View(activity), scrollDummy = new View(activity);
        View header = new View(activity);
        RelativeListView list = new RelativeListView(activity);
        RelativeScrollView scroll = new RelativeScrollView(activity);
        root.addView(offscreen, new LinearLayout.LayoutParams(200, 50));
        root.addView(header, new LinearLayout.LayoutParams(200, 60));
        root.addView(listDummy, new LinearLayout.LayoutParams(200, 0));
        root.addView(scrollDummy, new LinearLayout.LayoutParams(200, 0));
        root.addView(list, new LinearLayout.LayoutParams(200, 100));
        root.addView(scroll, new LinearLayout.LayoutParams(200, 100));
        // One layout pass before any size changes, so each later check sees a change made after
        // layout.
        frames();

        offscreen.setOffscreenWidth(40);
        frames();
        // The 40 offscreen pixels are added to the 200 from the layout params, giving 240.
        assertEquals(240, offscreen.getMeasuredWidth());
        // The related view takes the header's 60-pixel height, replacing the 0 it was given; the
        // scroll view does the same below.
        list.setRelatedView(header, listDummy);
        frames();
        assertEquals(60, listDummy.getHeight());
        scroll.setRelatedView(header, scrollDummy);
        frames();
        assertEquals(60, scrollDummy.getHeight());
    }

    @Test
    public void dragStopsTheRunningSlide() {
        View target = new View(activity);
        root.addView(target, new LinearLayout.LayoutParams(300, 100));
        final List<Boolean> stopped = new ArrayList<>();
        SlideTouchListener slide = new SlideTouchListener(activity);
        slide.setSlideTarget(target);
        slide.setBoundary(0, 300);
        slide.setOnSlideListener(new SlideTouchListener.OnSlideListener() {
            @Override public void onStarted() { }
            @Override public void onStopped(boolean isPositive) { stopped.add(isPositive); }
            @Override public void onClicked(boolean isPositive) { }
        });
        // Starts an animated slide toward the positive end before the drag begins.
        slide.moveTo(true);

        long now = SystemClock.uptimeMillis();
        // Down at x = 100 then a move to 150: the 50-pixel drag sets the translation to 50, and a
        // second of idle must neither move it further nor report a stop.
        slide.onTouch(target, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 50, 0));
        slide.onTouch(target, MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 150, 50, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(50f, target.getTranslationX(), 0.5f);
        assertTrue(stopped.isEmpty());
    }

    @Test
    public void iconTapReachesListenerAfterReattach() {
        InputText input = new InputText(activity);
        input.setIcon(android.R.drawable.ic_menu_search);
        final List<EditText> clicked = new ArrayList<>();
        input.setOnIconClickListener(new InputText.InputTextListener() {
            @Override public void onIconClicked(EditText editView) { clicked.add(editView); }
        });
        root.addView(input, new LinearLayout.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Detaching and reattaching before the tap; the icon listener must still get it.
        root.removeView(input);
        root.addView(input, new LinearLayout.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
        frames();

        long now = SystemClock.uptimeMillis();
        // Just inside the left padding, where the tap is expected to count as an icon tap.
        float x = input.getPaddingLeft() + 1;
        input.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        input.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 10, 0));
        assertEquals(1, clicked.size());
    }

    @Test
    public void coversWithoutImageLetTheDrawThreadRest() {
        final RotateFlipView covers = new RotateFlipView(activity);
        covers.setProgressResource(R.drawable.progress_108);
        root.addView(covers, new LinearLayout.LayoutParams(300, 400));
        for (int i = 0; i < 3; i++)
            covers.obtain();    // no file, no url
        covers.updateImages();
        // Waits up to five seconds for the progress image before attaching the surface.
        assertTrue(TestHost.idle(() -> covers.mProgressImage != null, 5000));
        TestHost.surface(covers);

        covers.draw(new Canvas(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888)));
        // After drawing with only the spinner, the draw thread is expected to be paused.
        assertTrue("the spinner keeps drawing", covers.mDrawThread.isPause);
        // Ends the surface so the draw thread stops before the next test.
        covers.surfaceDestroyed(covers.getHolder());
    }

    @Test
    public void coversLoadAgainWhenSurfaceAndWindowComeBack() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        final RotateFlipView covers = new RotateFlipView(activity);
        root.addView(covers, new LinearLayout.LayoutParams(300, 400));
        final RotateFlipView.CoverData cover = covers.obtain();
        // The URL comes from TestHost's server and the path is in the external cache, so the
        // download has somewhere to write.
        cover.imageUrl = TestHost.start().notice.src;
        cover.imagePath = new File(activity.getExternalCacheDir(), "cover.jpg").getPath();
        covers.updateImages();
        TestHost.surface(covers);
        // The surface goes away while the cover is still downloading; once it is back the cover
        // must still finish loading.
        assertTrue(TestHost.idle(() -> cover.isDownloading, 5000));
        covers.surfaceDestroyed(covers.getHolder());    // the app goes to the background
        TestHost.surface(covers);
        assertTrue("cover not loaded", TestHost.idle(covers::isCurrentPageLoaded, 10000));

        // Reattaching to the window must bring both loading and touch back.
        root.removeView(covers);
        root.addView(covers, new LinearLayout.LayoutParams(300, 400));
        final List<Integer> changed = new ArrayList<>();
        covers.setOnRotateFlipListener(new RotateFlipView.OnRotateFlipListener() {
            @Override public void onPageChanged(int index) { changed.add(index); }
        });
        covers.obtain();
        covers.updateImages();
        TestHost.surface(covers);
        long now = SystemClock.uptimeMillis();
        // A tap near the top-left corner is expected to turn the page and report it within two
        // seconds.
        covers.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(TestHost.idle(() -> !changed.isEmpty(), 2000));
        covers.surfaceDestroyed(covers.getHolder());
    }

    /** Lets the pending layout pass run. */
    private static void frames() {
        // 100 ms of idle on the main looper is enough for the posted layout pass to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
