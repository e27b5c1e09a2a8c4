/*
 * Drives FcmMessagingService and FcmInstanceIdService directly and reads the result from
 * Robolectric's notification manager. push() turns a data map into a RemoteMessage, hands it to a
 * freshly set-up service and waits a few milliseconds so that each push gets its own id. posted()
 * asserts how many notifications exist. Four cases are covered: a new-edition push with its
 * channel, title, icon and tap target; a notice push shown as long text or as a downloaded
 * picture; quiet hours read from the "settings" preferences; and a refreshed push token sent with
 * the next device registration. tearDown clears the app's statics, which outlive a test here.
 */
package com.calvovo.dss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.calvovo.common.utils.CommonUtils;
import com.calvovo.common.view.InputText;
import com.calvovo.dss.fcm.FcmInstanceIdService;
import com.calvovo.dss.fcm.FcmMessagingService;
import com.calvovo.dss.utils.GlobalVariables;
import com.calvovo.stub.StandInServer;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Jobs 19 and 20: push notifications and the push token. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    @After
    public void tearDown() {
        GlobalVariables.clear(null);    // the app's statics outlive a test here; leave none behind
    }

    @Test
    public void newEditionPushPostsItsNotificationAndItsTapOpensTheApp() {
        // A new-edition push carries a publish date, media code and name besides its title and
        // message.
        Map<String, String> data = new HashMap<>();
        data.put("title", "초판 도착");
        data.put("message", "내일 신문이 나왔습니다");
        data.put("publishDate", "2026-12-18");
        data.put("mediaCode", "EXDLY98");
        data.put("mediaName", "Example Daily");
        push(data);

        // Exactly one notification was posted.
        Notification noti = posted(1).get(0);
        // The channel must exist as well as be named, or the notification would not show on newer
        // systems.
        assertEquals("DSS_NOTI_CHANNEL_ID", noti.getChannelId());
        assertNotNull(((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("DSS_NOTI_CHANNEL_ID"));
        assertEquals("초판 도착", noti.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.icon_new, noti.getSmallIcon().getResId());

        // The tap: the system starts the notification's activity, which brings the app forward at Intro.
        Intent tap = shadowOf(noti.contentIntent).getSavedIntent();
        // The pending intent starts NotiStarter, which passes control on to Intro.
        assertEquals(NotiStarter.class.getName(), tap.getComponent().getClassName());
        TestHost.launch(NotiStarter.class, tap);
        assertNotNull(TestHost.follow(Intro.class, 1000));
        // The pushed media code is kept in the app's notice info for the start that follows.
        assertEquals("EXDLY98", GlobalVariables.get().rc_news_noticeInfo.gcc);
    }

    @Test
    public void noticePushShowsItsTextOrThePictureFromTheServer() {
        TestHost.start();
        Map<String, String> data = new HashMap<>();
        data.put("title", "공지");
        data.put("content", "긴 공지 내용");
        push(data);
        Notification text = posted(1).get(0);
        assertEquals("긴 공지 내용", text.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("DSS_NOTI_CHANNEL_ID", text.getChannelId());

        data.remove("content");
        data.put("image", "http://papers.example/notice/1.jpg");
        push(data);
        // The picture notification is posted only after its download finishes, so the test waits
        // for a second notification.
        assertTrue(TestHost.idle(() -> manager().getAllNotifications().size() == 2, 10000));
        Notification picture = null;
        // The picture notification is whichever one is not the text notification posted first.
        for (Notification one : manager().getAllNotifications())
            if (one != text)
                picture = one;
        assertNotNull("no picture downloaded", picture.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertEquals("DSS_NOTI_CHANNEL_ID", picture.getChannelId());
    }

    @Test
    public void quietHoursSkipThePush() {
        Calendar now = Calendar.getInstance();
        // Time as hhmm: 14:35 gives 1435; adding 2300 modulo 2400 gives 1335, an hour earlier, and
        // adding 100 gives 1535. At 00:20 the range is 2320 to 120, wrapping past midnight.
        int hhmm = now.get(Calendar.HOUR_OF_DAY) * 100 + now.get(Calendar.MINUTE);
        // From an hour before now to an hour after (wrapping past midnight when it must).
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putBoolean("useIgnorePush", true)
                .putInt("ignoreStart", (hhmm + 2300) % 2400)
                .putInt("ignoreEnd", (hhmm + 100) % 2400).commit();
        Map<String, String> data = new HashMap<>();
        data.put("publishDate", "2026-12-18");
        push(data);
        // Inside quiet hours nothing is posted.
        posted(0);

        // Outside them (two to three hours ahead) it is posted.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putInt("ignoreStart", (hhmm + 200) % 2400)
                .putInt("ignoreEnd", (hhmm + 300) % 2400).commit();
        // With quiet hours from two to three hours ahead, the same push is posted.
        push(data);
        posted(1);
    }

    @Test
    public void refreshedTokenIsSentWithTheNextDeviceRegistration() {
        // The notice and a copy of the device list are kept so that finally can restore them.
        StandInServer server = TestHost.start();
        StandInServer.Notice notice = server.notice;
        List<StandInServer.Device> devices = new ArrayList<>(server.account("reader").devices);
        // No notice, so no popup stands between Login and the rest of the start.
        server.notice = null;
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            TestHost.launch(Intro.class, new Intent(Intent.ACTION_MAIN));
            Login login = TestHost.follow(Login.class, 20000);

            // Cleared so that the check below shows the refresh wrote the token.
            GlobalVariables.get().gcmToken = null;
            Robolectric.setupService(FcmInstanceIdService.class).onTokenRefresh();
            String token = FirebaseInstanceId.getInstance().getToken();
            assertEquals(token, GlobalVariables.get().gcmToken);

            logIn(login);
            DeviceReg reg = TestHost.follow(DeviceReg.class, 10000);
            TestHost.registerDevice(reg, "phone");
            // The device key the app registers under, used to find this device's record on the
            // server.
            String key = CommonUtils.getUniqueId();
            assertTrue(TestHost.idle(() -> tokenOf(server, key) != null, 10000));
            assertEquals(token, tokenOf(server, key));

            // The server still holds the token from before a refresh: the next login sends the current one.
            synchronized (server) {
                // Devices are read and changed under the server's lock, the same lock tokenOf
                // takes.
                for (StandInServer.Device d : server.account("reader").devices)
                    if (key.equals(d.devcKey))
                        d.deviceToken = "before-refresh";
            }
            TestHost.launch(Intro.class, new Intent(Intent.ACTION_MAIN));
            logIn(TestHost.follow(Login.class, 20000));
            assertNotNull(TestHost.follow(MainActivity.class, 20000));
            // The new login must overwrite the stale token with the current one.
            assertTrue(TestHost.idle(() -> token.equals(tokenOf(server, key)), 10000));
        } finally {
            server.notice = notice;
            // Puts back the account's original devices so later tests see the same list.
            server.account("reader").devices.clear();
            server.account("reader").devices.addAll(devices);
        }
    }

    private static void logIn(Login login) {
        ((InputText) login.findViewById(R.id.login_id)).setText("reader");
        ((InputText) login.findViewById(R.id.login_pw)).setText("reader1234");
        login.findViewById(R.id.login_button).performClick();
    }

    private static String tokenOf(StandInServer server, String devcKey) {
        // The server's threads change the device list, so it is read under the server's lock; with
        // no matching device the result is null.
        synchronized (server) {
            for (StandInServer.Device d : server.account("reader").devices)
                if (devcKey.equals(d.devcKey))
                    return d.deviceToken;
        }
        return null;
    }

    private static void push(Map<String, String> data) {
        Robolectric.setupService(FcmMessagingService.class).onMessageReceived(new RemoteMessage(data));
        // Each push takes the clock's millisecond as its id; the next one comes later.
        TestHost.idle(() -> false, 5);
    }

    private static List<Notification> posted(int count) {
        // Checks the count first, then returns every posted notification for further checks.
        assertEquals(count, manager().getAllNotifications().size());
        return manager().getAllNotifications();
    }

    private static ShadowNotificationManager manager() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
