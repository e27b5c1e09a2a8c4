package com.calvovo.dss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.calvovo.dss.utils.GlobalVariables;
import com.calvovo.stub.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;

/** Job 8: the notice popup after the start. */
@RunWith(RobolectricTestRunner.class)
public class NoticeJobsTest {
    private StandInServer mServer;
    /**
     * The server's original notice, put back after each test because tests replace mServer.notice.
     */
    private StandInServer.Notice mNotice;
    private Login mLogin;

    @Before
    public void setUp() {
        mServer = TestHost.start();
        mNotice = mServer.notice;
        GlobalVariables.clear(null);    // a fresh process: the app's statics outlive a test here
        // Granted up front so the start runs without a permission request standing in its way.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        GlobalVariables.clear(null);
        mServer.notice = mNotice;
    }

    @Test
    public void noticeImageShowsAfterTheStartAndItsTapOpensItsPage() {
        PopupNotice popup = start();     // the seed's notice: type 2 (always), an image and a page url
        assertNotNull("no notice popup", popup);
        ImageView image = popup.findViewById(R.id.popup_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertTrue("image not loaded", TestHost.idle(() -> image.getDrawable() != null, 10000));
        // The seed notice is type 2, which offers no "don't show" box.
        assertEquals(View.INVISIBLE, popup.findViewById(R.id.popup_do_not_show).getVisibility());

        image.performClick();
        // The tap asks the system to view the notice's page url.
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(mNotice.url, page.getDataString());

        // A later notice's picture goes to the same file: it shows its own (a portrait page, not the landscape notice).
        assertTrue(image.getDrawable().getIntrinsicWidth() > image.getDrawable().getIntrinsicHeight());
        // Notice 9 is type 2 with a picture from today's paper path, so it pops up again and
        // brings a new picture.
        StandInServer.Notice next = notice(9, 2);
        next.src = "http://papers.example/EXDLY/" + LocalDate.now().toString().replace("-", "") + "/p1.jpg";
        mServer.notice = next;
        popup.findViewById(R.id.popup_close_btn).performClick();
        ImageView shown = restart().findViewById(R.id.popup_image);
        assertTrue("image not loaded", TestHost.idle(() -> shown.getDrawable() != null, 10000));
        // Taller than wide means the new portrait page was loaded rather than the earlier
        // landscape picture.
        assertTrue("the first notice's picture shown", shown.getDrawable().getIntrinsicHeight() > shown.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void dontShowAgainAndTwentyFourHourChoicesKeepItAwayOnTheNextStart() {
        // Type 0: ticking the box hides this notice number for good.
        StandInServer.Notice never = notice(7, 0);
        mServer.notice = never;
        PopupNotice popup = start();
        // Without an image the notice's page is shown.
        assertEquals(never.url, shadowOf((WebView) popup.findViewById(R.id.popup_web)).getLastLoadedUrl());
        close(popup);
        // A popup that finishes at once did not show.
        assertTrue("type 0 checked showed again", restart().isFinishing());

        // A different notice number must show even though notice 7 was hidden; type 1 hides it
        // only for a day.
        mServer.notice = notice(8, 1);
        popup = restart();
        assertFalse("a new notice number did not show", popup.isFinishing());
        close(popup);
        assertTrue("type 1 showed again within 24 hours", restart().isFinishing());
        // The saved time is set back 86,400,000 ms (24 hours) plus 60,000 ms, so the day has
        // passed and the notice returns.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putLong(PopupNotice.PREF_SAVED_NOTICE_TIME_LONG, System.currentTimeMillis() - 86400000L - 60000L).commit();
        assertFalse("type 1 still hidden after 24 hours", restart().isFinishing());
    }

    @Test
    public void negativeTypeClosesIt() {
        // No notice on the server answers type -1: nothing pops up after the start.
        mServer.notice = null;
        // With no notice the server answers type -1: Login appears but no popup within one second.
        TestHost.launch(Intro.class, new Intent(Intent.ACTION_MAIN));
        assertNotNull(TestHost.follow(Login.class, 20000));
        assertNull(TestHost.follow(PopupNotice.class, 1000));

        GlobalVariables.NoticeInfo info = new GlobalVariables.NoticeInfo();
        info.type = -1;
        GlobalVariables.get().noticeInfo = info;
        // Launched directly with type -1 in the app's notice info, the popup finishes itself.
        assertTrue(TestHost.launch(PopupNotice.class, new Intent()).isFinishing());
    }

    /** Launches the app as the launcher does and returns the notice popup Login opens. */
    private PopupNotice start() {
        TestHost.launch(Intro.class, new Intent(Intent.ACTION_MAIN));
        mLogin = TestHost.follow(Login.class, 20000);
        assertNotNull(mLogin);
        return TestHost.follow(PopupNotice.class, 5000);
    }

    /** The user leaves the app (back from Login) and starts it again. */
    private PopupNotice restart() {
        mLogin.finish();
        // Waits up to two seconds for Login to be destroyed so the next start() follows a new one.
        TestHost.idle(() -> mLogin.isDestroyed(), 2000);
        return start();
    }

    /** Ticks the popup's "don't show again" / "not for 24 hours" box and closes it. */
    private static void close(PopupNotice popup) {
        ((CheckBox) popup.findViewById(R.id.popup_do_not_show)).setChecked(true);
        popup.findViewById(R.id.popup_close_btn).performClick();
        // Close is asynchronous; the wait lets the choice be saved before a restart.
        TestHost.idle(popup::isDestroyed, 2000);
    }

    private static StandInServer.Notice notice(int no, int type) {
        StandInServer.Notice notice = new StandInServer.Notice();
        notice.no = no;
        notice.type = type;
        notice.title = "notice " + no;
        notice.text = "text " + no;
        // The page url carries the notice number, so each notice opens its own page.
        notice.url = "http://webapi.example/app/notice.asp?no=" + no;
        return notice;
    }
}
