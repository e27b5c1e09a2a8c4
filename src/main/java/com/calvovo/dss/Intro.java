/*
 * Prepares shared state at launch, then hands off to Login. onCreate fills GlobalVariables and the
 * database, and once storage permission is held, loadAndStart fetches version and notice info in
 * the background before starting Login and closing this screen.
 */
package com.calvovo.dss;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.calvovo.common.DSActivity;
import com.calvovo.common.PriorityAsyncTask;
import com.calvovo.common.utils.CommonUtils;
import com.calvovo.common.utils.CompatibleUtils;
import com.calvovo.common.utils.DebugUtils;
import com.calvovo.dss.utils.DatabaseManager;
import com.calvovo.dss.utils.GlobalVariables;
import com.calvovo.dss.utils.WebAPI;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;

/**
 * Launcher: tests the GL limits, loads the push token, the version and the notice, then opens Login.
 */
public class Intro extends DSActivity {
	static final String TAG = "BF_Intro";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CommonUtils.setLandscapeSupport(this);
		app.glesTest(this);
		app.protectStatic(GlobalVariables.get());
		DatabaseManager.prepare(getApplicationContext());
		GlobalVariables.get().gcmToken = FirebaseInstanceId.getInstance().getToken();

		if (DebugUtils.isSuperUser) {
			// The debug file is read only for super users, from ".calvovo/debug" under the
			// external storage root, and parsed with the build flavor.
			File debugFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ".calvovo", "debug");
			GlobalVariables.get().testApiList = DebugUtils.parseTestApi(debugFile, BuildConfig.FLAVOR);
		}

		// When this returns false, startup continues only through onRequestPermissionsResult.
		if (CompatibleUtils.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, null))
			loadAndStart();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Startup continues for this request code whatever grantResults holds.
		if (requestCode == CompatibleUtils.REQUEST_CODE_PERMISSION)
			loadAndStart();
	}

	private void loadAndStart() {
		new PriorityAsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				GlobalVariables.VersionInfo version = new GlobalVariables.VersionInfo();
				// A global is replaced only when its call succeeds; a notice with a negative type
				// is dropped.
				if (WebAPI.getVersionInfo(getApplicationContext(), version))
					GlobalVariables.get().updateInfo = version;

				GlobalVariables.NoticeInfo notice = new GlobalVariables.NoticeInfo();
				if (WebAPI.getNoticeInfo(getApplicationContext(), notice) && notice.type >= 0)
					GlobalVariables.get().noticeInfo = notice;
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Runs on the main thread after both requests finish, so Login sees whatever the
				// background step stored.
				startActivity(new Intent(getBaseContext(), Login.class));
				finish();
			}
		}.execute();
	}
}
