/*
 * Exercises PaperView under Robolectric on three 800x1200 PNG pages written to the cache
 * directory: loading the chosen page, turning pages by dragging, reporting taps on articles, and
 * cropping. setUp registers a listener that records page changes and clicked markers and flags any
 * callback that is not on the main looper. It then adds the pages and chooses page 1 before the
 * view has a surface. Each test first calls showSurface, which measures and lays out the view,
 * hands the surface holder to every registered callback and pumps the main looper until the main
 * page is loaded.
 */
package com.calvovo.common.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** PaperView on local page files, its surface made by hand as the device would */
@RunWith(RobolectricTestRunner.class)
public class PaperViewTest {

    static final int WIDTH = 400;
    static final int HEIGHT = 600;

    PaperView mView;
    /**
     * Written from listener callbacks and read by the test thread, hence copy-on-write lists and a
     * volatile flag, so every write is visible.
     */
    final List<Integer> mPages = new CopyOnWriteArrayList<>();
    final List<PaperView.MarkerData> mClicked = new CopyOnWriteArrayList<>();
    /**
     * Becomes true once any callback runs on a thread other than the main looper's; every test
     * asserts that it stays false.
     */
    volatile boolean isOffUiThread = false;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        mView = new PaperView(context);
        mView.setOnPaperListener(new PaperView.OnPaperListener() {
            @Override
            public void onPageChanged(int index) {
                isOffUiThread |= Looper.myLooper() != Looper.getMainLooper();
                mPages.add(index);
            }

            @Override
            public void onArticleClicked(float rawX, float rawY, PaperView.MarkerData marker) {
                isOffUiThread |= Looper.myLooper() != Looper.getMainLooper();
                mClicked.add(marker);
            }
        });
        // Three 800x1200 pages, and the second chosen, all before the surface exists.
        for (int i = 0; i < 3; i++) {
            File file = new File(context.getCacheDir(), "page" + i + ".png");
            // The pages are twice the 400x600 view in each direction, so fitting to the width
            // gives scale 0.5.
            ImageIO.write(new BufferedImage(800, 1200, BufferedImage.TYPE_INT_RGB), "png", file);
            PaperView.ImageData data = mView.obtain();
            data.imageUrl = "http://papers.example/2024/page" + i + ".jpg";
            data.imagePath = file.getAbsolutePath();
            // pageKey values 10, 11 and 12 are what MarkerData.pageKey names when the tests place
            // articles.
            data.pageKey = 10 + i;
        }
        mView.setCurrentPage(1, true);
    }

    /** Lays the view out and calls the surface callbacks, as the system does on a device */
    void showSurface() {
        mView.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        mView.layout(0, 0, WIDTH, HEIGHT);
        SurfaceHolder holder = mView.getHolder();
        // Each registered callback gets created and then changed, with the full view size, in the
        // order a device reports a new surface.
        for (SurfaceHolder.Callback callback : shadowOf(mView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
        }
        // Page loading may finish off the looper, so the wait polls in real time for up to 5 s.
        // One more drain then runs any listener call posted meanwhile.
        idle(mView::isMainPageLoaded, 5000);
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds, for at most this many ms of real time */
    static void idle(BooleanSupplier condition, long millis) {
        // The deadline is wall-clock time, so it passes even while the looper's clock stands
        // still. Each round runs queued tasks and then sleeps 20 ms. On timeout or interrupt it
        // just returns, so callers assert the condition themselves, and idle(() -> false, n)
        // simply pumps for about n ms.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    void touch(int action, long downTime, float x, float y) {
        // Every event of one gesture shares downTime, while its event time is the current uptime.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        mView.onTouchEvent(event);
        event.recycle();
    }

    void tap(float x, float y) {
        long downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, downTime, x, y);
        touch(MotionEvent.ACTION_UP, downTime, x, y);
        // Advancing the looper clock by 500 ms runs any tap handling posted with a delay before
        // the assertions look for a click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pageChosenBeforeLayoutIsShownOnceSized() {
        assertFalse(mView.isMainPageLoaded());
        showSurface();
        assertTrue(mView.isMainPageLoaded());
        assertEquals(1, mView.getCurrentPage());
        assertTrue(mView.getMainPageImagePath().endsWith("page1.png"));
        // Fitted to the screen width.
        assertEquals(WIDTH / 800f, mView.getMainPageImageData().scale, 0.001f);
        assertEquals(Integer.valueOf(1), mPages.get(mPages.size() - 1));
        assertFalse(isOffUiThread);
    }

    @Test
    public void dragPastHalfTheScreenTurnsToNextPage() {
        showSurface();
        mPages.clear();
        // A finger moving left, one move event per frame, held down until the page turns.
        long downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, downTime, 380, 300);
        // Moves go to 330, 280, 230, 180, 130 and 80. That ends 300 px left of the 380 down point,
        // more than half the 400 px width. The 30 ms pumps let frames run between moves.
        for (int x = 330; x > 50; x -= 50) {
            touch(MotionEvent.ACTION_MOVE, downTime, x, 300);
            idle(() -> false, 30);
        }
        // The finger stays down during this wait, so the turn must come from the drag distance and
        // not from the release.
        idle(() -> mPages.contains(2), 5000);
        touch(MotionEvent.ACTION_UP, downTime, 80, 300);
        assertEquals(2, mView.getCurrentPage());
        // mPages was cleared after loading, so its first entry is the first page reported after
        // the drag.
        assertEquals(Integer.valueOf(2), mPages.get(0));
        assertFalse(isOffUiThread);
    }

    @Test
    public void tapReportsOnlyTheArticleUnderIt() {
        showSurface();
        PaperView.MarkerData other = mView.addArticleData();
        other.pageKey = 10;
        // The same square, but on page key 10, which is not the current page 11, so a hit there
        // must not be reported.
        other.setPositions(Arrays.asList(100, 100, 300, 100, 300, 300, 100, 300));
        PaperView.MarkerData article = mView.addArticleData();
        article.pageKey = 11;
        article.tag = 7L;
        // In page pixels; the page is drawn at half size from the top-left corner.
        article.setPositions(Arrays.asList(100, 100, 300, 100, 300, 300, 100, 300));
        // Screen point (100,100) is page pixel (200,200), inside the 100..300 square. Screen point
        // (300,400) is page pixel (600,800), outside it, so the count stays at 1.
        tap(100, 100);
        assertEquals(1, mClicked.size());
        assertSame(article, mClicked.get(0));
        tap(300, 400);
        assertEquals(1, mClicked.size());
        assertFalse(isOffUiThread);
    }

    @Test
    public void cropModeGivesPolygonAndCroppedPage() {
        showSurface();
        assertNull(mView.getCropPoly());
        mView.setCropMode(true, false);
        List<Integer> poly = mView.getCropPoly();
        assertNotNull(poly);
        // Four corners; the box is 80% of the screen, in page pixels 80..720 x 120..1080.
        assertEquals(8, poly.size());
        // At scale 0.5 the 320x480 screen box covers 640x960 page pixels, and the bitmap comes
        // back at page resolution.
        Bitmap crop = mView.getCropImage(true);
        assertNotNull(crop);
        assertEquals(640, crop.getWidth());
        assertEquals(960, crop.getHeight());
        mView.setCropMode(false, false);
        // Leaving crop mode drops the polygon.
        assertNull(mView.getCropPoly());
    }

}
