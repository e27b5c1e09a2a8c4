/*
 * Walks the app from the launcher through its own screens under Robolectric, against the
 * StandInServer that TestHost.start returns. It covers start-up with notice and version, login and
 * its refusals, auto login, expired or not-yet-started accounts, device registration, the main
 * screen, contract agreement and notification taps. setUp turns the popup notice off, copies
 * reader's device list and grants storage writing. tearDown restores the notice, the devices,
 * contract agreement and the failing table. Tests begin at start(), which launches Intro and waits
 * for Login, and the helpers below type, tap, confirm dialogs and deliver notification intents as
 * the user or the system would.
 */
package com.calvovo.dss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.calvovo.common.utils.CommonUtils;
import com.calvovo.common.view.InputText;
import com.calvovo.common.view.RotateFlipView;
import com.calvovo.dss.utils.GlobalVariables;
import com.calvovo.stub.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start, account and main-screen jobs (jobs 1-5, 9, 10, 21), driven through its own
 * screens from the launcher against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {
    private StandInServer server;
    private StandInServer.Notice notice;
    private List<StandInServer.Device> readerDevices;

    @Before
    public void setUp() {
        server = TestHost.start();
        notice = server.notice;
        server.notice = null;       // the notice popup only in the start test
        // A copy, restored in tearDown, because tests append registered devices.
        readerDevices = new ArrayList<>(server.account("reader").devices);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        server.notice = notice;
        server.account("reader").devices.clear();
        server.account("reader").devices.addAll(readerDevices);
        // The contract test sets this to false.
        server.account("reader").contractAgreed = true;
        server.failing.clear();
    }

    // ---- job 1: start ----

    @Test
    public void startFetchesVersionAndNoticeAndShowsLogin() {
        server.notice = notice;
        Login login = start();
        // With the notice put back, starting shows PopupNotice over Login.
        PopupNotice popup = TestHost.follow(PopupNotice.class, 5000);
        assertNotNull("no notice popup", popup);
        // The update info fetched during start has curVersion 36.
        assertEquals(36, GlobalVariables.updateInfo().curVersion);
        popup.findViewById(R.id.popup_close_btn).performClick();
        TestHost.idle(() -> popup.isDestroyed(), 5000);
        // Closing the popup leaves Login running.
        assertFalse(login.isFinishing());
    }

    // ---- job 2: log in ----

    @Test
    public void loginOfRegisteredDeviceReachesMainScreen() {
        Login login = start();
        registerThisDevice();
        // registerThisDevice appended after the original devices, so this index is its entry.
        StandInServer.Device device = server.account("reader").devices.get(readerDevices.size());
        device.deviceToken = "an-older-token";      // re-registered with the current one
        type(login, "reader", "reader1234");
        // The number of log entries before logging in; one more must arrive afterwards.
        int logs = server.userLog.size();
        ((InputText) login.findViewById(R.id.login_pw)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNotNull(TestHost.follow(MainActivity.class, 10000));
        // Login finishes once the main screen has started.
        assertTrue(login.isFinishing());
        // The media list comes from the server, with EXDLY98 as the gcc of its first sub item.
        assertEquals("EXDLY98", GlobalVariables.mediaList().get(0).subList.get(0).gcc);
        assertTrue(TestHost.idle(() -> server.userLog.size() > logs, 5000));
        // The server's token for this device is updated to the app's current gcmToken.
        assertTrue(TestHost.idle(() -> GlobalVariables.get().gcmToken.equals(device.deviceToken), 5000));
    }

    @Test
    public void refusedLoginsShowTheirToast() {
        Login login = start();
        login.findViewById(R.id.login_button).performClick();
        // An empty id is refused with no_id at once, without any looper wait.
        assertEquals(login.getString(R.string.no_id), ShadowToast.getTextOfLatestToast());
        type(login, "reader", "");
        login.findViewById(R.id.login_button).performClick();
        assertEquals(login.getString(R.string.no_password), ShadowToast.getTextOfLatestToast());

        loginAndWaitForToast(login, "reader", "wrong", R.string.wrong_password);      // 403
        loginAndWaitForToast(login, "withdrawn", "withdrawn1234", R.string.secession_id);    // 413
        // Neither refused login starts another activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    // ---- job 3: auto login ----

    @Test
    public void autoLoginLogsInOnNextStartUntilUnchecked() {
        Login login = start();
        registerThisDevice();
        type(login, "reader", "reader1234");
        ((CheckBox) login.findViewById(R.id.login_auto_login)).setChecked(true);
        login.findViewById(R.id.login_button).performClick();
        // Auto login is checked, then the app is left from the main screen.
        exit(TestHost.follow(MainActivity.class, 10000));

        // The next start fills the fields and logs in by itself; the user unchecks the box meanwhile.
        login = start();
        assertEquals("reader", ((InputText) login.findViewById(R.id.login_id)).getText().toString());
        assertEquals("reader1234", ((InputText) login.findViewById(R.id.login_pw)).getText().toString());
        ((CheckBox) login.findViewById(R.id.login_auto_login)).setChecked(false);
        exit(TestHost.follow(MainActivity.class, 10000));

        login = start();
        // The third start leaves the id empty and the box off. After 300 ms Login is still
        // running, so no automatic login happened.
        assertEquals("", ((InputText) login.findViewById(R.id.login_id)).getText().toString());
        assertFalse(((CheckBox) login.findViewById(R.id.login_auto_login)).isChecked());
        TestHost.idle(() -> false, 300);
        assertFalse(login.isFinishing());
    }

    // ---- job 4: expired subscription (and a service not started yet) ----

    @Test
    public void expiredOrNotStartedAccountSeesNoticeAndIsLoggedOut() {
        Login login = start();
        // Each login shows a dialog titled with the given string, and confirming it logs out on
        // the server.
        loginAndConfirmDialog(login, "expired", "expired1234", R.string.expired);
        loginAndConfirmDialog(login, "waiting", "waiting1234", R.string.no_start_service);
        // Neither account reaches MainActivity.
        assertNull(TestHost.follow(MainActivity.class, 300));
        assertFalse(login.isFinishing());
    }

    // ---- job 5: register this device ----

    @Test
    public void unregisteredDeviceIsRegisteredAndGoesOnToMainScreen() {
        Login login = start();
        type(login, "reader", "reader1234");
        login.findViewById(R.id.login_button).performClick();
        DeviceReg reg = TestHost.follow(DeviceReg.class, 10000);
        assertNotNull(reg);
        // The logout count before cancelling; cancel must raise it.
        int logouts = server.logouts;
        View cancel = reg.findViewById(R.id.regist_new_cancel);
        // Waits for the cancel button to get its listener.
        TestHost.idle(cancel::hasOnClickListeners, 10000);
        cancel.performClick();
        assertTrue("cancel did not log out", TestHost.idle(() -> server.logouts > logouts, 5000));
        assertFalse(login.isFinishing());

        login.findViewById(R.id.login_button).performClick();
        reg = TestHost.follow(DeviceReg.class, 10000);
        // deviceReg answers 500, so registering shows reg_failure and stays on DeviceReg. The
        // retry after clearing it succeeds.
        server.failing.put("deviceReg", 500);
        TestHost.registerDevice(reg, "My tablet");
        assertTrue(TestHost.idle(() -> login.getString(R.string.reg_failure).equals(ShadowToast.getTextOfLatestToast()), 5000));
        server.failing.clear();
        TestHost.registerDevice(reg, "My tablet");
        assertNotNull(TestHost.follow(MainActivity.class, 10000));
        // The added device holds the typed name and this device's unique id.
        StandInServer.Device added = server.account("reader").devices.get(readerDevices.size());
        assertEquals("My tablet", added.devcNm);
        assertEquals(CommonUtils.getUniqueId(), added.devcKey);
    }

    // ---- job 9: main screen ----

    @Test
    public void mainScreenOpensChosenIssueAndLogoutReturnsToLogin() {
        MainActivity main = loginToMain();
        RotateFlipView covers = main.mCoverView;
        TestHost.surface(covers);
        // Waits up to 10 s for the current cover to load.
        assertTrue("cover not loaded", TestHost.idle(covers::isCurrentPageLoaded, 10000));

        tap(covers, covers.getWidth() / 2f, covers.getHeight() / 2f);
        GlobalVariables.MediaInfo issue = GlobalVariables.mediaList().get(0).subList.get(0);
        // Peeked rather than taken, so the intent stays queued.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertNotNull("the tap opened nothing", open);
        // The tap opens ImageViewer on the first issue of the first media.
        assertIssue(issue.gcc, issue.sctName, issue.publishDate, open);
        ImageViewer viewer = TestHost.follow(ImageViewer.class, 1000);

        viewer.findViewById(R.id.image_viewer_control_more).performClick();
        viewer.findViewById(R.id.image_viewer_more_setting).performClick();
        Setting setting = TestHost.follow(Setting.class, 5000);
        setting.findViewById(R.id.setting_logout).performClick();
        setting.findViewById(R.id.dialog_custom_positive_btn).performClick();
        assertNotNull("logout did not return to Login", TestHost.follow(Login.class, 5000));
        // Logging out from the settings destroys the viewer and finishes the main screen.
        assertTrue(viewer.isDestroyed());
        assertTrue(main.isFinishing());
    }

    // ---- job 10: contract agreement ----

    @Test
    public void contractPopupOpensWhenNotAgreedAndItsPageClosesIt() throws Exception {
        server.account("reader").contractAgreed = false;
        loginToMain();
        PopupContractAgree popup = TestHost.follow(PopupContractAgree.class, 5000);
        assertNotNull("no contract popup", popup);
        WebView page = popup.findViewById(R.id.wv_popup_contract);
        // The contract page URL is the url_contract_popup string followed by the query tail shown.
        assertEquals(popup.getString(R.string.url_contract_popup) + "1001&type=1", shadowOf(page).getLastLoadedUrl());
        Object app = shadowOf(page).getJavascriptInterface("App");
        // Calls fnagree, by reflection, on the object registered as App, as the page's script
        // would; the popup then finishes.
        app.getClass().getMethod("fnagree").invoke(app);
        assertTrue(popup.isFinishing());
    }

    // ---- job 21: notification tap ----

    @Test
    public void notificationTapIgnoresRepeatAndOpensItsIssueOnMainScreen() {
        loginToMain();
        // Lets the main screen settle before the notifications arrive.
        TestHost.idle(() -> false, 300);

        // The first tap carries only notiId 5. The second repeats 5 with issue data and must be
        // ignored, leaving no pending notice info and no viewer.
        tapNotification(new Intent().putExtra("notiId", 5));
        tapNotification(notification(5, "EXDLY98", "Example Daily", 1700000000000L));
        TestHost.idle(() -> false, 300);
        assertNull("a repeated notiId was not ignored", GlobalVariables.get().rc_news_noticeInfo);
        assertNull(TestHost.follow(ImageViewer.class, 100));

        // A new notiId, 6, is forwarded: NotiStarter starts MainActivity.
        tapNotification(notification(6, "EXDLY98", "Example Daily", 1700000000000L));
        Intent forward = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), forward.getComponent().getClassName());
        // NotiStarter finishes; MainActivity, already in the task, resumes and opens the issue.
        assertTrue(TestHost.idle(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5000));
        assertIssue("EXDLY98", "Example Daily", 1700000000000L,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Once the issue is opened, the pending notice info is cleared.
        assertNull(GlobalVariables.get().rc_news_noticeInfo);
    }

    // ---- the user's and the system's part ----

    /** The launcher starts the app; returns the Login it reaches. */
    private static Login start() {
        TestHost.launch(Intro.class, new Intent(Intent.ACTION_MAIN));
        Login login = TestHost.follow(Login.class, 10000);
        assertNotNull("Intro did not reach Login", login);
        return login;
    }

    /** The user leaves the app from the main screen. */
    private static void exit(Activity main) {
        assertNotNull("no main screen", main);
        // The wait lets the activity be destroyed before the next start.
        main.finish();
        TestHost.idle(main::isDestroyed, 5000);
    }

    /** This device as registered earlier (the account's device list holds it with its push token). */
    private void registerThisDevice() {
        StandInServer.Device device = new StandInServer.Device();
        device.devcId = 900;
        device.devcKey = CommonUtils.getUniqueId();
        device.devcNm = "This phone";
        // The app's current gcmToken, so the account lists this device with the token it now has.
        device.deviceToken = GlobalVariables.get().gcmToken;
        server.account("reader").devices.add(device);
    }

    private MainActivity loginToMain() {
        Login login = start();
        registerThisDevice();
        type(login, "reader", "reader1234");
        login.findViewById(R.id.login_button).performClick();
        MainActivity main = TestHost.follow(MainActivity.class, 10000);
        assertNotNull("Login did not reach the main screen", main);
        return main;
    }

    private static void type(Login login, String id, String pw) {
        ((InputText) login.findViewById(R.id.login_id)).setText(id);
        ((InputText) login.findViewById(R.id.login_pw)).setText(pw);
    }

    private static void loginAndWaitForToast(Login login, String id, String pw, int toast) {
        // Toasts are reset first, so the wait sees only this login's answer.
        ShadowToast.reset();
        type(login, id, pw);
        login.findViewById(R.id.login_button).performClick();
        assertTrue(id + ": no toast", TestHost.idle(() -> ShadowToast.getLatestToast() != null, 10000));
        assertEquals(login.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    private void loginAndConfirmDialog(Login login, String id, String pw, int title) {
        // Dialogs are reset first, so only this login's dialog counts.
        ShadowAlertDialog.reset();
        type(login, id, pw);
        login.findViewById(R.id.login_button).performClick();
        assertTrue(id + ": no dialog", TestHost.idle(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(title), shadowOf(dialog).getTitle().toString());
        int logouts = server.logouts;
        // The positive button must make the server count one more logout.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(id + ": not logged out", TestHost.idle(() -> server.logouts > logouts, 5000));
    }

    private static void tap(RotateFlipView view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up comes 50 ms after down, within the same gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // A single tap is confirmed once the double-tap time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The system opens NotiStarter for a tapped notification. */
    private static void tapNotification(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from the application
        // context rather than from an activity.
        app.startActivity(intent.setClass(app, NotiStarter.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertNotNull(TestHost.follow(NotiStarter.class, 1000));
    }

    /** The notification's intent for a new issue, as FcmMessagingService builds it. */
    private static Intent notification(int notiId, String gcc, String name, long date) {
        // The extras notiId, mediaCode, mediaName and publishDate are what NotiStarter receives.
        return new Intent().putExtra("notiId", notiId).putExtra("mediaCode", gcc).putExtra("mediaName", name)
                .putExtra("publishDate", date);
    }

    private static void assertIssue(String gcc, String name, long date, Intent intent) {
        // The intent must target ImageViewer and carry the issue's gcc, sctName and publish date
        // under ImageViewer's extra keys.
        assertEquals(ImageViewer.class.getName(), intent.getComponent().getClassName());
        assertEquals(gcc, intent.getStringExtra(ImageViewer.INTENT_GCC_STR));
        assertEquals(name, intent.getStringExtra(ImageViewer.INTENT_SCT_NAME_STR));
        assertEquals(date, intent.getLongExtra(ImageViewer.INTENT_PUBLISH_DATE_LONG, 0));
    }
}
