/*
 * Turns incoming Firebase data messages into system notifications. onMessageReceived first drops
 * the message if the stored quiet-time window covers the current time. It then builds one
 * PendingIntent whose request code equals the new notification's ID. A payload whose publishDate
 * converts to a positive time gets a plain new-release notification; otherwise a notice
 * notification is built, in expanded-text, downloaded-picture or plain style. Every path ends in
 * registNotification, which makes sure the channel exists on Android O and later and then posts
 * the notification.
 */
package com.calvovo.dss.fcm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.calvovo.common.PriorityAsyncTask;
import com.calvovo.common.net.NetworkConnection;
import com.calvovo.common.utils.ConvertUtils;
import com.calvovo.common.utils.MediaUtils;
import com.calvovo.dss.NotiStarter;
import com.calvovo.dss.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.util.Map;

public class FcmMessagingService extends FirebaseMessagingService {

	static final String TAG = "BF_FCM";

	/**
	 * Payload keys read from the message data. The notiId, mediaName, mediaCode and publishDate
	 * names are also the extra names put on the tap intent.
	 */
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_CONTENT = "content";
	public static final String EXTRA_IMAGE = "image";
	public static final String EXTRA_PUBLISH_DATE_LONG = "publishDate";
	public static final String EXTRA_BUTTON = "btnText";
	public static final String EXTRA_SCHEME_STR = "Scheme";

	public static final String EXTRA_NOTI_ID_INT = "notiId";
	public static final String EXTRA_SCT_NAME_STR = "mediaName";
	public static final String EXTRA_GCC_STR = "mediaCode";

	/**
	 * Channel used on Android O and later by every builder here; the name is the label shown in
	 * system settings.
	 */
	private final String NOTI_CHANNEL_ID = "DSS_NOTI_CHANNEL_ID";
	private final String NOTI_CHANNEL_NAME = "초판 알림";

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.i(TAG, "Push received!");

		Map<String, String> data = remoteMessage.getData();

		// Checked before anything is read or built, so an ignored push leaves nothing but the log
		// line.
		if (checkIgnorance(getApplicationContext())) {
			Log.i(TAG, "Ignore push");
			return;
		}

		//-- 출력
		String title = data.get(EXTRA_TITLE);
		String message = data.get(EXTRA_MESSAGE);
		String content = data.get(EXTRA_CONTENT);
		// Current millis cut to an int. It serves as both the notification ID and the
		// PendingIntent request code, so a later push does not replace an earlier one.
		int notiId = (int) System.currentTimeMillis();

		PendingIntent pendingIntent = createPendingIntent(getApplicationContext(), data, notiId);

		// A publishDate that converts to a positive millisecond value marks a new-release push;
		// any value converting to 0 or less falls to the notice branch.
		long regiDate = ConvertUtils.dateToMillis(data.get(EXTRA_PUBLISH_DATE_LONG), ConvertUtils.TIME_YYYY_MM_DD);
		if (regiDate > 0) {
			//-- 초판 신간 등록
			regiTypeNotification(getApplicationContext(), pendingIntent, title, message, notiId);
		} else {
			//-- 공지 알림
			String image = data.get(EXTRA_IMAGE);
			String button = data.get(EXTRA_BUTTON);
			schemeNotification(getApplicationContext(), pendingIntent, title, message, content, image, button, notiId);
		}
	}

	/**
	 * 수신거절 시간대 체크
	 */
	private boolean checkIgnorance(Context ctx) {
		boolean useIgnoreTime;
		int ignoreStart, ignoreEnd;

		SharedPreferences sharedPref = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
		// With the flag unset, which is the default, no push is ignored.
		useIgnoreTime = sharedPref.getBoolean("useIgnorePush", false);
		if (!useIgnoreTime)
			return false;

		ignoreStart = sharedPref.getInt("ignoreStart", 0);
		ignoreEnd = sharedPref.getInt("ignoreEnd", 0);

		// Both bounds are compared as plain integers against the current time formatted with the
		// hhmm pattern.
		int now = convertCurrentTime();
		// A start above the end means the window wraps past midnight: with start 2200 and end 600,
		// a now of 2300 or 500 is ignored but 1200 is not. Both bounds are inclusive, and when
		// they are equal only that exact value is ignored.
		if (ignoreStart > ignoreEnd) {
			// [ 00시~xx시 ], [ xx시~24시 ] 두개의 기간 입력 받음.
			return (ignoreStart <= now || now <= ignoreEnd);    // 이 경우 Ignore 이면 True
		} else {
			// [ xx시~xx시 ]로 단일 구간 입력 받음.
			return (ignoreStart <= now && now <= ignoreEnd);    // 이 경우 Ignore 이면 True
		}
	}

	private int convertCurrentTime() {
		return ConvertUtils.toInteger(ConvertUtils.millisToDateString(System.currentTimeMillis(), "hhmm"));
	}

	//======================================================================================================
	//-- 공지용 알림
	private void schemeNotification(Context ctx, PendingIntent i, String title, String msg, String content, String image, String button, int notiId) {
		String outTitle;
		String outMsg;
		String outButton;
		if ((title == null) || (title.isEmpty()))
			outTitle = ctx.getString(R.string.default_noti_title);
		else
			outTitle = title;

		if ((msg == null) || (msg.isEmpty()))
			outMsg = ctx.getString(R.string.default_noti_message);
		else
			outMsg = msg;

		// The default action label is the app hint string, a space, then the execute string.
		if ((button == null) || (button.isEmpty()))
			outButton = ctx.getString(R.string.app_hint) + " " + ctx.getString(R.string.execute);
		else
			outButton = button;

		// Below Jelly Bean only the plain style is used. From Jelly Bean on, non-empty content
		// wins over an image, and with neither the plain style is used as well.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			simpleNotification(ctx, i, outTitle, outMsg, R.drawable.icon_noti_def, notiId);
		} else if ((content != null) && (!content.isEmpty())) {
			bigTextNotification(ctx, i, outTitle, outMsg, content, outButton, R.drawable.icon_noti_def, notiId);
		} else if ((image != null) && (!image.isEmpty())) {
			bigImageNotification(ctx, i, outTitle, outMsg, image, outButton, R.drawable.icon_noti_def, notiId);
		} else {
			simpleNotification(ctx, i, outTitle, outMsg, R.drawable.icon_noti_def, notiId);
		}
	}

	//======================================================================================================
	//-- 초판알림
	private void regiTypeNotification(Context ctx, PendingIntent i, String title, String msg, int notiId) {
		String outTitle;
		String outMsg;

		if ((title == null) || (title.isEmpty()))
			outTitle = ctx.getString(R.string.default_noti_title);
		else
			outTitle = title;

		if ((msg == null) || (msg.isEmpty()))
			outMsg = ctx.getString(R.string.default_noti_message);
		else
			outMsg = msg;

		simpleNotification(ctx, i, outTitle, outMsg, R.drawable.icon_new, notiId);
	}

	private PendingIntent createPendingIntent(Context ctx, Map<String, String> data, int notiId) {
		Intent i = new Intent();
		// The publishDate extra carries the converted millisecond value, not the raw payload
		// string.
		i.putExtra(EXTRA_NOTI_ID_INT, notiId);
		i.putExtra(EXTRA_GCC_STR, data.get(EXTRA_GCC_STR));
		i.putExtra(EXTRA_SCT_NAME_STR, data.get(EXTRA_SCT_NAME_STR));
		i.putExtra(EXTRA_PUBLISH_DATE_LONG, ConvertUtils.dateToMillis(data.get(EXTRA_PUBLISH_DATE_LONG), ConvertUtils.TIME_YYYY_MM_DD));

		//-- 스킴 추가
		String scheme = data.get(EXTRA_SCHEME_STR);
		// A scheme opens whatever handles that URI in a fresh task that clears the existing one.
		// Without a scheme, NotiStarter is opened instead, and it brings the app forward.
		if ((scheme != null) && (!scheme.isEmpty())) {
			//--액션
			i.setData(Uri.parse(scheme));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		} else {
			i.setClass(ctx, NotiStarter.class);
		}
		// ONE_SHOT lets the intent fire once, and the per-message request code keeps the intents
		// of different pushes apart.
		return PendingIntent.getActivity(ctx, notiId, i, PendingIntent.FLAG_ONE_SHOT);
	}

	private void registNotification(Context ctx, Notification noti, int notiId) {
		NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);

		// Runs on every post; creating a channel whose ID already exists does not add a second
		// one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel mChannel = new NotificationChannel(NOTI_CHANNEL_ID, NOTI_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			nm.createNotificationChannel(mChannel);
		}

		nm.notify(notiId, noti);
	}

	private void simpleNotification(Context ctx, PendingIntent i, String title, CharSequence msg, int iconId, int notiId) {
		Log.d(TAG, "Simple noti");
		Log.v(TAG, "Title: " + title);
		Log.v(TAG, "Message: " + msg);

		Notification noti;
		// Android O and later need the channel ID on the builder; older versions use the builder
		// without one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			noti = new NotificationCompat.Builder(ctx, NOTI_CHANNEL_ID)
					.setTicker(msg)
					.setContentTitle(title)
					.setContentText(msg)
					.setContentIntent(i)
					.setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_launcher))
					.setSmallIcon(iconId)
					.setAutoCancel(true)
					.build();
		} else {
			noti = new NotificationCompat.Builder(ctx)
					.setTicker(msg)
					.setContentTitle(title)
					.setContentText(msg)
					.setContentIntent(i)
					.setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_launcher))
					.setSmallIcon(iconId)
					.setAutoCancel(true)
					.build();
		}

		// Vibration and the default sound are added to the built notification rather than through
		// the builder.
		noti.defaults |= Notification.DEFAULT_VIBRATE;
		noti.defaults |= Notification.DEFAULT_SOUND;

		registNotification(ctx, noti, notiId);
	}

	@SuppressLint("NewApi")
	private NotificationCompat.Builder baseNotification(Context ctx, PendingIntent i, String title, CharSequence msg, String button, int iconId) {
		Bitmap large = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_launcher);
		// The action button reuses the tap intent and has a transparent icon.
		NotificationCompat.Action action = new NotificationCompat.Action.Builder(android.R.color.transparent, button, i).build();

		// No setAutoCancel here, unlike simpleNotification. The channel ID is passed on all
		// versions, and NotificationCompat ignores it before O.
		return new NotificationCompat.Builder(ctx, NOTI_CHANNEL_ID)
				.setTicker(msg)
				.setContentTitle(title)
				.setContentText(msg)
				.setContentIntent(i)
				.setLargeIcon(large)
				.setSmallIcon(iconId)
				.addAction(action);
	}

	@SuppressLint("NewApi")
	private void bigImageNotification(final Context ctx, final PendingIntent i, final String title, final CharSequence msg, final String imageUrl, final String button, final int iconId, final int notiId) {
		Log.d(TAG, "Image noti");
		Log.v(TAG, "Title: " + title);
		Log.v(TAG, "Message: " + msg);

		// The image download runs off the main thread. Arguments go in as an Object array whose
		// order must match the casts in doInBackground, with iconId and notiId boxed as Integer.
		new PriorityAsyncTask<Object, Void, Void>() {
			@Override
			protected Void doInBackground(Object... params) {
				Context ctx = (Context)params[0];
				PendingIntent i = (PendingIntent)params[1];
				String title = (String)params[2];
				String msg = (String)params[3];
				String imageUrl = (String)params[4];
				String button = (String)params[5];
				int iconId = (int)params[6];
				int notiId = (int)params[7];

				File path = ctx.getExternalCacheDir();
				// Without an external cache directory, no notification is posted for this push at
				// all.
				if (path != null && path.exists()) {
					String fileName = path.getAbsolutePath() + File.separator + "noti_temp";
					// The image is saved to the fixed noti_temp file and read back as a Bitmap
					// before the expanded style is applied.
					NetworkConnection.downloadFile(imageUrl, fileName);
					Bitmap image = MediaUtils.loadBitmapFromFile(fileName);

					NotificationCompat.Builder builder = baseNotification(ctx, i, title, msg, button, iconId);
					Notification noti = new NotificationCompat.BigPictureStyle(builder).bigPicture(image).build();

					noti.defaults |= Notification.DEFAULT_VIBRATE;
					noti.defaults |= Notification.DEFAULT_SOUND;

					registNotification(ctx, noti, notiId);
				}

				return null;
			}
		}.execute(ctx, i, title, msg, imageUrl, button, iconId, notiId);
	}

	@SuppressLint("NewApi")
	private void bigTextNotification(Context ctx, PendingIntent i, String title, CharSequence msg, String content, String button, int iconId, int notiId) {
		Log.d(TAG, "Text noti");
		Log.v(TAG, "Title: " + title);
		Log.v(TAG, "Message: " + msg);
		Log.v(TAG, "Content: " + content);

		NotificationCompat.Builder builder = baseNotification(ctx, i, title, msg, button, iconId);
		// The short msg shows while collapsed, and content is shown when the notification is
		// expanded.
		Notification noti = new NotificationCompat.BigTextStyle(builder).bigText(content).build();

		noti.defaults |= Notification.DEFAULT_VIBRATE;
		noti.defaults |= Notification.DEFAULT_SOUND;

		registNotification(ctx, noti, notiId);
	}
}
