/*
 * Drives the app under Robolectric against the server that TestHost.start returns. Each test logs
 * in as reader, opens today's issue in the viewer and then works it: turning pages, the thumbnail
 * strip, the calendar, and cropping and sharing. The static fields carry the server's notice,
 * devices and scraps from hostUp to hostDown, so each test's changes are undone before the next
 * one runs. hostUp has to run before hostDown, because hostDown writes back only what hostUp
 * copied. The other static helpers are package-visible and build on each other: login, then
 * openViewer, then showPages.
 */
package com.calvovo.dss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.app.DatePickerDialog;
import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.support.v4.content.FileProvider;
import android.widget.TextView;

import com.calvovo.common.utils.CommonUtils;
import com.calvovo.common.utils.ConvertUtils;
import com.calvovo.common.view.GalleryView;
import com.calvovo.common.view.InputText;
import com.calvovo.common.view.PaperView;
import com.calvovo.common.view.RotateFlipView;
import com.calvovo.dss.utils.GlobalVariables;
import com.calvovo.stub.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ViewerJobsTest {
    /**
     * Filled by hostUp and written back by hostDown. They are static because both of those methods
     * are static.
     */
    private static StandInServer.Notice sNotice;
    private static final List<StandInServer.Device> sDevices = new ArrayList<>();
    private static final List<StandInServer.Scrap> sScraps = new ArrayList<>();

    /** Before each test (here and in the scrap and search job tests): no notice popup. */
    static StandInServer hostUp() {
        StandInServer server = TestHost.start();
        sNotice = server.notice;
        server.notice = null;
        sDevices.clear();
        // Copies, not the lists themselves. The server changes these lists in place: login
        // registers a device through deviceReg, and scraps are added and removed. Only a copy
        // keeps the state as it was.
        sDevices.addAll(server.account("reader").devices);
        sScraps.clear();
        sScraps.addAll(server.account("reader").scraps);
        // A fresh process: FileProvider's static path cache would still hold an earlier test's cache directory.
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A missing field fails the setup at once instead of leaving stale cache paths for the
            // share test.
            throw new IllegalStateException(e);
        }
        return server;
    }

    /** After each test: the app's statics cleared; the stand-in's notice, reader's devices and scraps as they were. */
    static void hostDown() {
        GlobalVariables.clear(null);    // the app's statics outlive a test; leave none behind
        StandInServer server = TestHost.start();
        server.notice = sNotice;
        // The lists are cleared and refilled, not replaced, so the Account keeps the same list
        // objects it already holds.
        server.account("reader").devices.clear();
        server.account("reader").devices.addAll(sDevices);
        server.account("reader").scraps.clear();
        server.account("reader").scraps.addAll(sScraps);
    }

    @Before
    public void setUp() {
        hostUp();
    }

    @After
    public void tearDown() {
        hostDown();
    }

    /** Logs in as reader through Intro, Login and DeviceReg (registering this device) to the main screen. */
    static MainActivity login() {
        // Granted before Intro starts, so any check of this permission during the flow succeeds.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestHost.launch(Intro.class, new Intent(Intent.ACTION_MAIN));
        Login login = TestHost.follow(Login.class, 20000);
        ((InputText) login.findViewById(R.id.login_id)).setText("reader");
        ((InputText) login.findViewById(R.id.login_pw)).setText("reader1234");
        login.findViewById(R.id.login_button).performClick();
        DeviceReg reg = TestHost.follow(DeviceReg.class, 10000);
        // This registration adds a device to reader's list on the server, and hostDown removes it
        // again.
        TestHost.registerDevice(reg, "test");
        MainActivity main = TestHost.follow(MainActivity.class, 20000);
        assertNotNull("login did not reach the main screen", main);
        return main;
    }

    /** Logs in and taps the current cover (today's issue) on the main screen; the viewer's page surface is made. */
    static ImageViewer openViewer() {
        MainActivity main = login();
        // The cover view is the first child of the content root.
        RotateFlipView covers = (RotateFlipView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        // The tap below aims at the centre computed from the view's size. Before layout the width
        // and height are 0, and the tap would land at the corner.
        TestHost.idle(() -> covers.getWidth() > 0, 5000);
        TestHost.surface(covers);
        tap(covers, covers.getWidth() / 2f, covers.getHeight() / 2f);
        ImageViewer viewer = TestHost.follow(ImageViewer.class, 5000);
        assertNotNull("the cover did not open the viewer", viewer);
        showPages(viewer);
        return viewer;
    }

    /** The system's part once the viewer is laid out: its page surface is created and sized. */
    static void showPages(ImageViewer viewer) {
        PaperView paper = paper(viewer);
        TestHost.idle(() -> paper.getWidth() > 0, 5000);
        TestHost.surface(paper);
    }

    static PaperView paper(ImageViewer viewer) {
        return (PaperView) ((FrameLayout) viewer.findViewById(R.id.image_viewer_viewer)).getChildAt(0);
    }

    static void tap(View view, float x, float y) {
        // Both events share the down time t, and each gets its own event time, as for one finger
        // press and release.
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent ev = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0);
            view.dispatchTouchEvent(ev);
            ev.recycle();
        }
        // Lets 500 ms of main-looper time pass, so work the tap posted (the click and what it
        // starts) runs before the caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Drags a finger from right to left across the page until the next page is current. */
    private static void turnPage(PaperView paper) {
        int page = paper.getCurrentPage();
        // One gesture, so every event carries this same down time.
        long down = SystemClock.uptimeMillis();
        float y = paper.getHeight() / 2f;
        touch(paper, MotionEvent.ACTION_DOWN, down, paper.getWidth() - 10, y);
        // The finger starts 10 px from the right edge and moves left in 40 px steps while x stays
        // above 10. Example: with a width of 1080, it goes down at 1070 and moves through 1040,
        // 1000, … 40, which is 26 moves.
        for (float x = paper.getWidth() - 40; x > 10; x -= 40) {
            touch(paper, MotionEvent.ACTION_MOVE, down, x, y);
            // The condition never holds, so this call only gives the view 30 ms between moves.
            TestHost.idle(() -> false, 30);
        }
        // The finger is lifted only after the page number changes, or after 3 s if it does not.
        TestHost.idle(() -> paper.getCurrentPage() != page, 3000);
        touch(paper, MotionEvent.ACTION_UP, down, 10, y);
    }

    private static void touch(View view, int action, long down, float x, float y) {
        MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(ev);
        ev.recycle();
    }

    /** Picks a date in the screen's calendar (the button calendarId), offset days from today, and presses OK. */
    static void pickDate(Activity screen, int calendarId, int daysFromToday) {
        screen.findViewById(calendarId).performClick();
        // Taken to be the picker dialog that the calendar click just opened.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        // Calendar.MONTH counts from 0, as updateDate expects, so it is passed on unchanged.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the OK click posted, such as loading the chosen date.
        ShadowLooper.idleMainLooper();
    }

    private static String dayPath(int daysFromToday) {
        // The ISO date with its dashes removed gives the folder name the server builds for an
        // issue ("/" + mediaCd + "/" + date without dashes + "/"). The test takes EXDLY as the
        // media code.
        return "/EXDLY/" + LocalDate.now().plusDays(daysFromToday).toString().replace("-", "") + "/";
    }

    static String dialogText(Activity screen) {
        TextView text = screen.findViewById(R.id.dialog_custom_contents_text);
        // Null means no view with the dialog's text id is found from the screen.
        // calendarLimitsAndDateWithoutPaper uses this to check that the dialog has closed.
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void readTheNewspaper() {
        ImageViewer viewer = openViewer();
        PaperView paper = paper(viewer);
        assertTrue("today's first page did not load", TestHost.idle(paper::isMainPageLoaded, 10000));
        assertEquals(0, paper.getCurrentPage());
        // The image path proves the page is today's page 1, not only that some page loaded.
        assertTrue(paper.getMainPageImagePath().endsWith(dayPath(0) + "p1.jpg"));

        turnPage(paper);
        assertEquals(1, paper.getCurrentPage());
        assertTrue(TestHost.idle(paper::isMainPageLoaded, 10000));
        assertTrue(paper.getMainPageImagePath().endsWith("p2.jpg"));

        // The thumbnails: a tap on the first one goes back to the first page.
        viewer.findViewById(R.id.image_viewer_control_thumbnail).performClick();
        // The grid is waited on until it is shown and laid out, because the tap position below
        // depends on its height.
        GalleryView thumbs = viewer.findViewById(R.id.image_viewer_thumb_grid);
        assertTrue(TestHost.idle(() -> thumbs.isShown() && thumbs.getWidth() > 0, 3000));
        // The system's frames a second on: the strip's scroll to the current page settles. A page
        // change reported late scrolls it again, and a tap then only stops it, so the user taps again.
        float x = CommonUtils.dp(12) + viewer.getResources().getDimension(R.dimen.thumbnail_width) / 2;
        // At most three tries, and it stops as soon as page 0 is current.
        for (int tries = 0; tries < 3 && paper.getCurrentPage() != 0; tries++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Steps the strip's scroll by hand, so the scroll the late page change started has
            // settled before the tap.
            thumbs.computeScroll();
            long down = SystemClock.uptimeMillis();
            touch(thumbs, MotionEvent.ACTION_DOWN, down, x, thumbs.getHeight() / 2f);
            touch(thumbs, MotionEvent.ACTION_UP, down, x, thumbs.getHeight() / 2f);
        }
        assertEquals(0, paper.getCurrentPage());

        // The calendar: yesterday's paper replaces today's.
        pickDate(viewer, R.id.image_viewer_control_calendar, -1);
        // Checking the path as well keeps today's already loaded page 1 from passing for
        // yesterday's.
        assertTrue("yesterday's paper did not load", TestHost.idle(() -> paper.isMainPageLoaded()
                && paper.getMainPageImagePath().endsWith(dayPath(-1) + "p1.jpg"), 10000));
    }

    @Test
    public void cropAndShare() {
        ImageViewer viewer = openViewer();
        PaperView paper = paper(viewer);
        assertTrue(TestHost.idle(paper::isMainPageLoaded, 10000));
        viewer.findViewById(R.id.image_viewer_control_crop).performClick();
        assertTrue(viewer.findViewById(R.id.image_viewer_crop_control).isShown());
        // Turning crop mode on should also set up a crop outline on the page.
        assertNotNull("no crop boundary", paper.getCropPoly());

        viewer.findViewById(R.id.image_viewer_crop_control_share).performClick();
        // A one-slot array, because the lambda can only set a value through an effectively final
        // reference.
        Intent[] chooser = new Intent[1];
        assertTrue("no share chooser", TestHost.idle(() -> {
            // Each call removes one started intent from the queue. Intents that are not the
            // chooser are passed over, and the loop keeps polling until the chooser comes.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && Intent.ACTION_CHOOSER.equals(next.getAction()))
                chooser[0] = next;
            return chooser[0] != null;
        }, 10000));
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.calvovo.dss.firstkookje.provider", uri.getAuthority());
        // The crop is written to a file whose path GlobalVariables.tempArticle holds. Its folder,
        // "temp" under the external cache, is the one the content URI below points into.
        File crop = new File(GlobalVariables.tempArticle.imagePath);
        assertEquals(new File(viewer.getExternalCacheDir(), "temp"), crop.getParentFile());
        assertTrue(crop.getName().endsWith(".jpg") && crop.length() > 0);
        // The URI path ends with the crop file's name, which ties the shared content to the file
        // written above.
        assertTrue(uri.getPath().endsWith(crop.getName()));
    }

    /** The calendar refuses a date over 180 days back; a date with no paper says so and disables the page buttons. */
    @Test
    public void calendarLimitsAndDateWithoutPaper() {
        ImageViewer viewer = openViewer();
        PaperView paper = paper(viewer);
        assertTrue(TestHost.idle(paper::isMainPageLoaded, 10000));

        // 181 days back is one day past the 180-day limit the calendar enforces.
        pickDate(viewer, R.id.image_viewer_control_calendar, -181);
        assertEquals(viewer.getString(R.string.can_not_search_message), dialogText(viewer));
        // The refused date leaves today's paper in place.
        assertTrue(paper.getMainPageImagePath().endsWith(dayPath(0) + "p1.jpg"));
        ((View) viewer.findViewById(R.id.dialog_custom_positive_btn)).performClick();
        // Null here confirms that the OK button closed the dialog.
        assertNull(dialogText(viewer));

        // The test relies on the server having no issue three days back. For such a date paperList
        // answers an empty list.
        pickDate(viewer, R.id.image_viewer_control_calendar, -3);
        assertTrue(TestHost.idle(() -> dialogText(viewer) != null, 10000));
        // The expected date text is built from the current time minus three days (3 × 86,400,000
        // ms), to match the message the viewer shows.
        String day = ConvertUtils.millisToDateString(System.currentTimeMillis() - 3 * 86400000L, 33536544);
        assertEquals(viewer.getString(R.string.no_article_yet, day), dialogText(viewer));
        assertEquals(-100, paper.getCurrentPage());
        for (int id : new int[] {R.id.image_viewer_control_search, R.id.image_viewer_control_scrap,
                R.id.image_viewer_control_thumbnail, R.id.image_viewer_control_crop})
            assertFalse(viewer.findViewById(id).isEnabled());
        // The calendar stays enabled, so the user can still pick another date.
        assertTrue(viewer.findViewById(R.id.image_viewer_control_calendar).isEnabled());
    }
}
