/*
 * Runs whole account flows through the app's own activities under Robolectric, against the
 * StandInServer that TestHost.start returns. The flows are: managing registered devices, changing
 * settings and the password, reading the notice list, and the disconnected toast when the network
 * drops. setUp clears the popup notice, copies reader's device list, resets GlobalVariables and
 * grants storage writing. tearDown puts back the notice, the devices, the password and the failing
 * table, so the next test meets the same server state. The helpers reach screens as a user does:
 * from the launcher through Login, DeviceReg and MainActivity's cover to ImageViewer and its menu.
 */
package com.calvovo.dss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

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

/** Jobs 6, 7, 17, 18 and 22: devices, password, settings, notice list and a lost connection. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private StandInServer mServer;
    /**
     * The popup notice, set aside while these tests run with none and put back in tearDown.
     */
    private StandInServer.Notice mNotice;
    /**
     * A copy, because the tests add and delete devices in the live list.
     */
    private List<StandInServer.Device> mDevices;

    @Before
    public void setUp() {
        mServer = TestHost.start();
        mNotice = mServer.notice;
        mServer.notice = null;
        mDevices = new ArrayList<>(mServer.account("reader").devices);
        GlobalVariables.clear(null);    // a fresh process: the app's statics outlive a test here
        // Granted on the application before any screen starts, so flows that check for writing to
        // external storage find it allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        GlobalVariables.clear(null);
        mServer.notice = mNotice;
        mServer.account("reader").devices.clear();
        mServer.account("reader").devices.addAll(mDevices);
        // The password test changes reader's password, so it is set back here for the next test.
        mServer.account("reader").setPassword("reader1234");
        mServer.failing.clear();
    }

    @Test
    public void manageDevicesDeletesTheSelectedOneAndDeletingThisOneLogsOut() {
        Setting setting = openSetting();
        DeviceReg.checkRegisteredDevice(setting);      // this device's token is current: nothing changes
        // The first device's token is still the one the server started with.
        assertEquals("push-tablet-1", mServer.account("reader").devices.get(0).deviceToken);

        // failing maps a call name to the status the server answers it with. Here deviceList gets
        // 500, so the first DeviceReg opened from the settings meets an error.
        mServer.failing.put("deviceList", 500);
        setting.findViewById(R.id.setting_device).performClick();
        DeviceReg failed = TestHost.follow(DeviceReg.class, 5000);
        View cancel = failed.findViewById(R.id.regist_new_cancel);
        // Even after the error status, the cancel button must get a click listener within 5 s.
        assertTrue("buttons not wired after an error status", TestHost.idle(cancel::hasOnClickListeners, 5000));
        // Cleared before cancelling, so the second visit loads the list normally.
        mServer.failing.clear();
        cancel.performClick();
        TestHost.idle(failed::isDestroyed, 2000);

        setting.findViewById(R.id.setting_device).performClick();
        DeviceReg reg = TestHost.follow(DeviceReg.class, 5000);
        assertNotNull(reg);
        ListView list = reg.findViewById(R.id.regist_manage_list);
        // Two rows: the account's other device and this one, which was registered when openSetting
        // logged in.
        assertTrue("manage list not shown", TestHost.idle(() -> list.getAdapter() != null && list.getChildCount() == 2, 5000));
        assertEquals("Tablet", ((TextView) list.getChildAt(0).findViewById(R.id.regist_item_name)).getText().toString());

        delete(reg, list, 0);      // the other device
        assertTrue(TestHost.idle(() -> mServer.account("reader").devices.size() == 1 && list.getChildCount() == 1, 5000));
        // The one device left carries this device's unique id as its key.
        assertEquals(CommonUtils.getUniqueId(), mServer.account("reader").devices.get(0).devcKey);
        // Deleting another device keeps the manage screen open.
        assertFalse(reg.isFinishing());

        delete(reg, list, 0);      // this device
        // Deleting this device empties the list, logs out to Login and shows remove_success_logout
        // as a toast.
        assertNotNull("deleting this device did not log out", TestHost.follow(Login.class, 5000));
        assertTrue(mServer.account("reader").devices.isEmpty());
        assertEquals(reg.getString(R.string.remove_success_logout), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsKeepTheChoicesShowTheVersionsAndLogOut() {
        Setting setting = openSetting();
        SharedPreferences prefs = setting.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // One click each leaves the push switch true and the help switch false; the third click
        // opens the refresh interval list.
        setting.findViewById(R.id.setting_gcm_switch).performClick();
        setting.findViewById(R.id.setting_show_help).performClick();
        setting.findViewById(R.id.setting_refresh_layer).performClick();
        ListView intervals = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Choosing position 1 stores 60000 ms, which the row shows as 1 followed by the minutes
        // string.
        intervals.performItemClick(null, 1, 1);
        assertTrue(prefs.getBoolean("gcmAllow", false));
        assertFalse(prefs.getBoolean("showHelpBobble", true));
        assertEquals(60000, prefs.getInt("refreshInterval", 0));
        assertEquals("1" + setting.getString(R.string.minutes), text(setting, R.id.setting_refresh_interval));

        // Installed 1.0.01 (35); the stand-in offers 1.3.6 (36) at its url.
        assertEquals(setting.getString(R.string.setting_cur_version, "1.0.01"), text(setting, R.id.setting_curVersion));
        assertEquals(setting.getString(R.string.setting_last_version, "1.3.6"), text(setting, R.id.setting_lastVersion));

        setting.findViewById(R.id.setting_notice).performClick();
        NoticeList notices = TestHost.follow(NoticeList.class, 2000);
        assertNotNull(notices);
        ListView items = notices.findViewById(R.id.notice_list);
        String[] texts = notices.getResources().getStringArray(R.array.notice_list);
        // There is one row per entry of the notice_list string array, and the first row shows its
        // first string.
        assertTrue("no notices shown", TestHost.idle(() -> items.getChildCount() == texts.length, 2000));
        assertEquals(texts[0], ((TextView) items.getChildAt(0)).getText().toString());
        notices.findViewById(R.id.notice_close).performClick();
        TestHost.idle(notices::isDestroyed, 2000);

        setting.findViewById(R.id.setting_password).performClick();
        Password password = TestHost.follow(Password.class, 2000);
        assertNotNull("no password screen from the settings", password);
        password.findViewById(R.id.password_close).performClick();
        TestHost.idle(password::isDestroyed, 2000);

        setting.findViewById(R.id.setting_lastVersion).performClick();
        // With update info present, the latest-version row starts an ACTION_VIEW intent to the
        // store's details page.
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals("market://details?id=com.calvovo.dss.firstkookje", update.getDataString());
        GlobalVariables.get().updateInfo = null;       // no update info: the row opens nothing
        setting.findViewById(R.id.setting_lastVersion).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        setting.findViewById(R.id.setting_logout).performClick();
        setting.findViewById(R.id.dialog_custom_positive_btn).performClick();
        assertNotNull("logout did not return to Login", TestHost.follow(Login.class, 5000));
        // A confirmed logout also turns savePw off.
        assertFalse(prefs.getBoolean("savePw", true));
    }

    @Test
    public void passwordChangedFromLoginsLinkIsNeededAtTheNextLogin() {
        Login login = start();
        // Here the password screen is reached from Login's link, before any login.
        login.findViewById(R.id.login_change_pass).performClick();
        Password password = TestHost.follow(Password.class, 2000);
        ((InputText) password.findViewById(R.id.password_id)).setText("reader");
        ((InputText) password.findViewById(R.id.password_cur_pass)).setText("reader1234");
        ((InputText) password.findViewById(R.id.password_new_pass)).setText("fresh5678");
        ((InputText) password.findViewById(R.id.password_new_pass2)).setText("fresh5678");
        password.findViewById(R.id.password_change_btn).performClick();
        // A successful change closes the password screen.
        assertTrue(TestHost.idle(password::isDestroyed, 5000));
        // The closed screen's busy overlay no longer holds Back on Login.
        login.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // A first Back on Login shows the press-again toast, so Login handles Back itself again.
        assertEquals(login.getString(R.string.press_back_for_exit), ShadowToast.getTextOfLatestToast());

        logIn(login, "reader1234");
        // The old password is refused with the wrong_password toast.
        assertTrue(TestHost.idle(() -> login.getString(R.string.wrong_password).equals(ShadowToast.getTextOfLatestToast()), 5000));
        logIn(login, "fresh5678");
        // The new password is accepted and leads on to DeviceReg.
        assertNotNull("the new password did not log in", TestHost.follow(DeviceReg.class, 5000));
    }

    @Test
    public void loginAndViewerShowTheDisconnectedToastWhenTheConnectionDrops() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network that was active before the test, restored in the finally block.
        NetworkInfo online = cm.getActiveNetworkInfo();
        try {
            Login login = start();
            connection(null);
            // A null active network plus the broadcast makes Login show network_disconnect within
            // 2 s.
            assertTrue(TestHost.idle(() -> login.getString(R.string.network_disconnect).equals(ShadowToast.getTextOfLatestToast()), 2000));
            connection(online);

            for (String call : new String[] {"login", "deviceList"}) {     // the answer never comes
                ShadowToast.reset();
                // Status 0 leaves that call unanswered. The login must still end in a toast within
                // 10 s, and that toast must be network_disconnect.
                mServer.failing.put(call, 0);
                logIn(login, "reader1234");
                assertTrue(call, TestHost.idle(() -> ShadowToast.getLatestToast() != null, 10000));
                mServer.failing.clear();
                assertEquals(login.getString(R.string.network_disconnect), ShadowToast.getTextOfLatestToast());
                // GlobalVariables.isProcessExist() must still be false after the unanswered call.
                assertFalse(GlobalVariables.isProcessExist());
            }

            ShadowToast.reset();
            // The viewer is reached with the network back on; dropping the network again must make
            // it show the same toast.
            ImageViewer viewer = openViewer(login);
            connection(null);
            assertTrue(TestHost.idle(() -> viewer.getString(R.string.network_disconnect).equals(ShadowToast.getTextOfLatestToast()), 2000));
        } finally {
            connection(online);     // NetworkState's state is static: leave it online
        }
    }

    /** The system's part: the active network changes and the connectivity broadcast goes out. */
    private static void connection(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's ConnectivityManager shadow reports this network, then the
        // CONNECTIVITY_ACTION broadcast tells receivers about it. A null network also gets
        // EXTRA_NO_CONNECTIVITY, as the system sets on loss. The 50 ms pump lets the receivers
        // run.
        shadowOf(cm).setActiveNetworkInfo(info);
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        if (info == null)
            intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        TestHost.idle(() -> false, 50);
    }

    /** Selects the row at index in the device list, deletes it and confirms. */
    private static void delete(DeviceReg reg, ListView list, int index) {
        // Clicking a row selects it; the delete button then asks for confirmation, which the
        // dialog's positive button gives.
        list.getChildAt(index).performClick();
        reg.findViewById(R.id.regist_manage_del).performClick();
        reg.findViewById(R.id.dialog_custom_positive_btn).performClick();
    }

    private static String text(Setting setting, int id) {
        return ((TextView) setting.findViewById(id)).getText().toString();
    }

    private static Login start() {
        TestHost.launch(Intro.class, new Intent(Intent.ACTION_MAIN));
        // Allows up to 20 s for Intro's start-up work to hand over to Login.
        Login login = TestHost.follow(Login.class, 20000);
        assertNotNull(login);
        return login;
    }

    private static void logIn(Login login, String pw) {
        ((InputText) login.findViewById(R.id.login_id)).setText("reader");
        ((InputText) login.findViewById(R.id.login_pw)).setText(pw);
        login.findViewById(R.id.login_button).performClick();
    }

    /** Logs in as reader (registering this device) and taps the current cover on the main screen. */
    private static ImageViewer openViewer(Login login) {
        logIn(login, "reader1234");
        DeviceReg reg = TestHost.follow(DeviceReg.class, 10000);
        // The device is registered under the name phone, and registration leads on to
        // MainActivity.
        TestHost.registerDevice(reg, "phone");
        MainActivity main = TestHost.follow(MainActivity.class, 20000);
        RotateFlipView covers = (RotateFlipView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        // TestHost.surface prepares the cover view before it is touched, and the tap goes to its
        // centre.
        TestHost.surface(covers);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent ev = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, covers.getWidth() / 2f, covers.getHeight() / 2f, 0);
            covers.dispatchTouchEvent(ev);
            ev.recycle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));     // past the double-tap wait
        ImageViewer viewer = TestHost.follow(ImageViewer.class, 5000);
        assertNotNull("the cover did not open the viewer", viewer);
        return viewer;
    }

    /** From the start through the viewer's menu to the settings, as a user gets there. */
    private static Setting openSetting() {
        ImageViewer viewer = openViewer(start());
        // The More control opens the menu that holds the settings entry.
        viewer.findViewById(R.id.image_viewer_control_more).performClick();
        viewer.findViewById(R.id.image_viewer_more_setting).performClick();
        Setting setting = TestHost.follow(Setting.class, 2000);
        assertNotNull(setting);
        return setting;
    }
}
