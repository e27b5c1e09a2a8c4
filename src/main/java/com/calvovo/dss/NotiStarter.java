/*
 * Handles a tap on a pushed notification and closes itself straight away. It sets no content view.
 * onCreate passes the intent to isValid, which treats a repeat of the last handled notification id
 * as a duplicate. For a new id, isValid also cancels that notification and stores the id in the
 * "settings" preferences. parseIntent then stores the notice details in shared global state when
 * the intent is not null, and in either case brings up the intro screen or the running main
 * screen.
 */
package com.calvovo.dss;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.calvovo.common.DSApplication;
import com.calvovo.common.utils.ConvertUtils;
import com.calvovo.common.utils.DebugUtils;
import com.calvovo.dss.utils.GlobalVariables;

public class NotiStarter extends Activity {
	final static String TAG = "BF_NotiStarter";
	/**
	 * Preference key holding the id of the last handled notification; the "notiId" extra is
	 * compared with it to spot a repeat.
	 */
	final static String SAVED_NOTI_ID = "savedNotiId";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "Notification event received!");
		
		Intent intent = getIntent();
		// A duplicate becomes null, so parseIntent saves no notice data but still brings the app
		// forward.
		if (isValid(intent) == false) intent = null;
		
		parseIntent(intent);
		
		finish();	// finish this activity
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		Log.w(TAG, "Here comes new notification event!");
	}
	
	private boolean isValid(Intent intent) {
		SharedPreferences sharedPref = getSharedPreferences("settings", MODE_PRIVATE);
		// With nothing saved this reads -1 and a missing extra gives 0, so the first intent always
		// counts as new. With 7 saved, an intent with id 8 is valid and stores 8; a second intent
		// with id 8 is then rejected.
		int saved = sharedPref.getInt(SAVED_NOTI_ID, -1);
		int notiId = intent.getIntExtra("notiId", 0);
		
		if (saved != notiId) {
			// Yes, valid intent
			NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(notiId);
			sharedPref.edit().putInt(SAVED_NOTI_ID, notiId).apply();
			return true;
		} else {
			// Fuck! Duplicated intent occur. Ignore it.
			Log.w(TAG, "Invalid intent");
			return false;
		}
	}
	
	private void parseIntent(Intent intent) {
		DSApplication app = (DSApplication)getApplication();
		
		if (intent != null) {
			GlobalVariables.RCNEWSNotiInfo notiInfo = new GlobalVariables.RCNEWSNotiInfo(intent);
			if (DebugUtils.isDebugMode) {
				Log.v(TAG, "gcc: " + notiInfo.gcc);
				Log.v(TAG, "sctName: " + notiInfo.sctName);
				Log.v(TAG, "publishDate: " + ConvertUtils.millisToDateString(notiInfo.publishDate, ConvertUtils.TIME_YYYY_MM_DD_HH_MM_SS));
			}
			// Save it
			if (notiInfo.publishDate > 0) {
				app.protectStatic(GlobalVariables.get());
				GlobalVariables.get().rc_news_noticeInfo = notiInfo;
				GlobalVariables.isLogoutMode = false;	// mis-value is prevent
			}
		}
		
		// Let's start the app~!
		Activity activity = app.getCurrentActivity();
		// No current activity starts Intro; a running MainActivity is launched again to show the
		// notice; any other screen gets nothing but the log line.
		if (activity == null) {
			// App is not running yet, start it!
			Intent start = new Intent(getBaseContext(), Intro.class);
			startActivity(start);
		} else if (activity.getClass().equals(MainActivity.class)) {
			// Let's notice it~!
			Intent start = new Intent(getBaseContext(), MainActivity.class);
			startActivity(start);
		} else {
			Log.w(TAG, "Fuck... I can't handle this...");
		}
	}	
}
