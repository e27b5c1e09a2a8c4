/*
 * Shows the app's settings screen and wires each row to an action: logging out, opening the notice
 * list, device management and password screens, flipping the help and push switches, choosing a
 * refresh interval, and showing the installed and newer version text. Choices are stored in the
 * private "settings" preferences under showHelpBobble, gcmAllow and refreshInterval, and logout
 * also clears savePw there. Every launch from this screen goes through startActivityForResult,
 * which sets isTouchDisabled so that further touches and launches are dropped until onResume
 * clears it. A DeviceReg screen that returns RESULT_OK leads to logout, which ends this activity.
 */
package com.calvovo.dss;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvovo.common.net.DownloadManager;
import com.calvovo.common.net.NetworkConnection;
import com.calvovo.common.utils.CommonUtils;
import com.calvovo.dss.utils.CustomDialog;
import com.calvovo.dss.utils.GlobalVariables;

import java.util.Locale;

public class Setting extends Activity {

	static final String TAG = "BF_Setting";
	/**
	 * Request code for the DeviceReg launch; onActivityResult matches on it to decide whether to
	 * log out.
	 */
	static final int REQUEST_DEVICE_MANAGE = 0x02003000;
	/**
	 * Refresh choices in milliseconds, offered in this order by showTimerSelector: 30 seconds,
	 * then 1, 3, 5 and 10 minutes. The list position that is picked is the array index.
	 */
	static final int[] INTERVAL_LIST = { 30000, 60000, 180000, 300000, 600000 };
	/**
	 * Used when no refreshInterval is stored; 300000 ms shows as 5 minutes.
	 */
	public static final int DEFAULT_INTERVAL = 300000;
	/**
	 * The interval picker while it is shown, else null; it is cleared on item click, on cancel and
	 * in onDestroy.
	 */
	AlertDialog mDialog = null;
	boolean isDestroyed = false;
	/**
	 * True from the moment an activity is launched until this one resumes; it blocks touches and
	 * repeated launches in between.
	 */
	boolean isTouchDisabled = false;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Returning true consumes the event, so no view receives it while a launch is pending.
		if(isTouchDisabled){
			Log.i(TAG, "Touch disabled");
			return true;
		}

		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void startActivity(Intent intent) {
		// Routes plain launches through the guarded method below; -1 asks for no result.
		startActivityForResult(intent, -1);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// A second tap before this screen resumes would otherwise open the same screen twice.
		if (isTouchDisabled) {
			Log.i(TAG, "Avoid duplicated execute");
			return;
		}
		isTouchDisabled = true;
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CommonUtils.setLandscapeSupport(this);
		setContentView(R.layout.activity_setting);

		initialize();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-enables touches and launches once any launched screen has returned.
		isTouchDisabled = false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		isDestroyed = true;
		// Cancelling the picker here keeps its window from outliving the activity.
		if (mDialog != null) {
			mDialog.cancel();
			mDialog = null;
		}
		GlobalVariables.removeProgressView();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from the device screen logs out; every other result goes to the
		// default handling.
		if (requestCode == REQUEST_DEVICE_MANAGE && resultCode == Activity.RESULT_OK) {
			logout();
			return;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void initialize() {
		Button btnClose = (Button) findViewById(R.id.setting_close);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 로그아웃
		Button btnLogout = (Button) findViewById(R.id.setting_logout);
		btnLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String msg = String.format(Locale.getDefault(), getString(R.string.logout_desc), getString(R.string.app_hint), getString(R.string.app_hint_post));
				new CustomDialog(Setting.this)
						.setTitle(R.string.logout)
						.setMessage(msg)
						.setPositiveButton(R.string.yes, new CustomDialog.CustomDialogListener() {
							@Override
							public void onClick(CustomDialog dialog) {
								logout();
								dialog.dismiss();
							}
						})
						.setNegativeButton(R.string.no, new CustomDialog.CustomDialogListener() {
							@Override
							public void onClick(CustomDialog dialog) {
								dialog.dismiss();
							}
						})
						.setCancelable(true)
						.show();
			}
		});

		// 공지
		Button btnNotice = (Button) findViewById(R.id.setting_notice);
		btnNotice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), NoticeList.class);
				startActivity(intent);
			}
		});

		// 장치관리
		Button btnDevice = (Button) findViewById(R.id.setting_device);
		btnDevice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before launching DeviceReg; logout sets it back to false.
				GlobalVariables.get().isSkipDevice = true;
				Intent intent = new Intent(getBaseContext(), DeviceReg.class);
				startActivityForResult(intent, REQUEST_DEVICE_MANAGE);
			}
		});

		// 비밀번호 변경
		Button btnPassword = (Button) findViewById(R.id.setting_password);
		btnPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), Password.class);
				startActivity(intent);
			}
		});

		// 도움말 보이기
		SharedPreferences sharedPref = getSharedPreferences("settings", Context.MODE_PRIVATE);
		// Help defaults to on and push to off when nothing is stored yet.
		boolean isShowHelp  = sharedPref.getBoolean("showHelpBobble", true);
		toggleHelp(isShowHelp);
		Button btnShowHelp = (Button) findViewById(R.id.setting_show_help);
		btnShowHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences sharedPref = getSharedPreferences("settings", Context.MODE_PRIVATE);
				// The stored value is read again at click time rather than captured, so each tap
				// flips whatever is stored and then redraws the icon to match.
				boolean isShowHelp  = sharedPref.getBoolean("showHelpBobble", true);
				isShowHelp = !isShowHelp;
				sharedPref.edit().putBoolean("showHelpBobble", isShowHelp).apply();
				toggleHelp(isShowHelp);
			}
		});

		// GCM
		boolean isAllowGcm  = sharedPref.getBoolean("gcmAllow", false);
		toggleGcm(isAllowGcm);
		Button btnGcm = (Button) findViewById(R.id.setting_gcm_switch);
		btnGcm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences sharedPref = getSharedPreferences("settings", Context.MODE_PRIVATE);
				boolean isAllowGcm  = sharedPref.getBoolean("gcmAllow", false);
				isAllowGcm = !isAllowGcm;
				sharedPref.edit().putBoolean("gcmAllow", isAllowGcm).apply();
				toggleGcm(isAllowGcm);
			}
		});

		// 새로고침 인터벌
		RelativeLayout layerRefreshInterval = (RelativeLayout) findViewById(R.id.setting_refresh_layer);
		layerRefreshInterval.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimerSelector();
			}
		});

		// A stored 0 means the last, not-use entry was picked, and the not-use text is shown.
		// Positive values are formatted, e.g. 180000 shows as 3 plus the minutes string.
		int interval = sharedPref.getInt("refreshInterval", DEFAULT_INTERVAL);
		TextView txtInterval = (TextView) findViewById(R.id.setting_refresh_interval);
		if (interval > 0) {
			txtInterval.setText(intervalText(interval));
		} else {
			txtInterval.setText(getString(R.string.not_use));
		}

		// 버전 정보
		String lastVersion = null;
		TextView txtVersion = (TextView) findViewById(R.id.setting_curVersion);
		PackageInfo pi;
		// Stays 0 if package info can't be read, so any positive server version code then counts
		// as newer.
		int nVersionCode = 0;
		try {
			pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pi.versionName;
			txtVersion.setText(String.format(Locale.getDefault(), getString(R.string.setting_cur_version), version));

			nVersionCode = pi.versionCode;
			lastVersion = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// 최신 버전 정보
		if (GlobalVariables.updateInfo() != null && GlobalVariables.updateInfo().version != null) {
			// The label defaults to the installed versionName and switches to the server's version
			// only when the server code is higher, e.g. installed 12 against server 13.
			if (nVersionCode < GlobalVariables.updateInfo().curVersion) {
				lastVersion = GlobalVariables.updateInfo().version;
			}
		}

		// 새버전알림
		TextView txtLastVersion = (TextView) findViewById(R.id.setting_lastVersion);
		// Null only when package info was missing and no newer version was offered; the row is
		// then hidden.
		if (lastVersion != null) {
			SpannableString content = new SpannableString(String.format(Locale.getDefault(), getString(R.string.setting_last_version), lastVersion));
			// The whole text is underlined to mark it as a link.
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			txtLastVersion.setText(content);
			txtLastVersion.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The update URL is read when the row is clicked, not when the screen is
					// built. Without update info there is nothing to open.
					if (GlobalVariables.updateInfo() == null)
						return;
					Uri uri = Uri.parse(GlobalVariables.updateInfo().url);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(uri);
					startActivity(intent);
				}
			});
		} else {
			txtLastVersion.setVisibility(View.GONE);
		}
	}

	/**
	 * Converts milliseconds to whole seconds, then to whole minutes once there are at least 60
	 * seconds. For example, 30000 gives 30 plus the seconds string, and 90000 gives 1 plus the
	 * minutes string because the division truncates. Anything under 1000 gives the not-use text.
	 */
	private String intervalText(long interval) {
		long sec = interval / 1000;
		if (sec < 1)
			return getString(R.string.not_use);
		else if (sec < 60)
			return String.valueOf(sec) + getString(R.string.seconds);
		else
			return String.valueOf(sec / 60) + getString(R.string.minutes);
	}

	private void showTimerSelector() {
		ArrayAdapter<String> adapter = new ArrayAdapter<>(getBaseContext(), R.layout.item_textview);
		for (int interval : INTERVAL_LIST)
			adapter.add(intervalText(interval));

		// Appended after the intervals, so it sits at index INTERVAL_LIST.length.
		adapter.add(getString(R.string.not_use));
		adapter.notifyDataSetChanged();

		ListView list = new ListView(getBaseContext());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				try {
					int interval = 0;

					// Positions past the array, which means the not-use entry, store 0, and
					// intervalText shows that as not use.
					if (i < INTERVAL_LIST.length)
						interval = INTERVAL_LIST[i];

					SharedPreferences sharedPref = getSharedPreferences("settings", Context.MODE_PRIVATE);
					sharedPref.edit().putInt("refreshInterval", interval).apply();

					TextView txtInterval = (TextView) findViewById(R.id.setting_refresh_interval);
					txtInterval.setText(intervalText(interval));
				} catch (NullPointerException ex) {
					ex.printStackTrace();
				}

				// Closes the picker after a choice; the cancel listener also clears mDialog.
				if (mDialog != null) {
					mDialog.cancel();
					mDialog = null;
				}
			}
		});

		// Kept in mDialog so that the item handler and onDestroy can close it.
		mDialog = new AlertDialog.Builder(this).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				mDialog = null;
			}
		}).setView(list).setCancelable(true).show();
	}

	/**
	 * Only swaps the right-hand drawable between on and off; preferences are not touched here.
	 */
	private void toggleHelp(boolean isShowHelp) {
		Button btnShowHelp = (Button) findViewById(R.id.setting_show_help);

		if (isShowHelp)
			btnShowHelp.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_on, 0);
		else
			btnShowHelp.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_off, 0);
	}

	private void toggleGcm(boolean isAllowGcm) {
		Button btnGcm = (Button) findViewById(R.id.setting_gcm_switch);

		if (isAllowGcm)
			btnGcm.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_on, 0);
		else
			btnGcm.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_off, 0);
	}

	/**
	 * Releases downloads, resets the network cookie, clears isSkipDevice, sets the global logout
	 * flag and turns off savePw before finishing this screen. The progress view is created and
	 * removed within this same synchronous call.
	 */
	private void logout() {
		DownloadManager.release();
		GlobalVariables.createProgressView(this, R.string.logout_progress);
		GlobalVariables.get().isSkipDevice = false;
		NetworkConnection.resetCookie();
		GlobalVariables.removeProgressView();

		GlobalVariables.isLogoutMode = true;

		SharedPreferences sharedPref = getSharedPreferences("settings", Context.MODE_PRIVATE);
		sharedPref.edit().putBoolean("savePw", false).apply();

		finish();
	}
}
