/*
 * Shows the pending notice held in GlobalVariables as a popup, either an image downloaded to the
 * cache or a web page, and lets the user suppress it. onCreate decides from the notice type and
 * the saved preferences whether to show it, then picks the image or web form. onDestroy releases
 * the download group and clears the shared notice, including when onCreate finishes early.
 * startActivityForResult sets isTouchDisabled and onResume clears it, so touches are dropped while
 * another screen is launching.
 */
package com.calvovo.dss;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.calvovo.common.net.DownloadCallback;
import com.calvovo.common.net.DownloadManager;
import com.calvovo.common.utils.ConvertUtils;
import com.calvovo.common.utils.DebugUtils;
import com.calvovo.dss.utils.GlobalVariables;

import java.io.File;

public class PopupNotice extends Activity {
	/**
	 * Keys in the "settings" preferences for the number of the notice the user checked and the
	 * time it was checked.
	 */
	public final static String PREF_SAVED_NOTICE_NO_INT = "noticeNo";
	public final static String PREF_SAVED_NOTICE_TIME_LONG = "noticeTime";
	
	final static String TAG = "BF_PopupNoti";
	
	DownloadManager.DownloadGroup mDownloadGroup = null;
	// The group keeps its handler only weakly, so this screen holds it while the image downloads.
	Handler mDownloadHandler = null;
	boolean isDestroyed = false;
	boolean isTouchDisabled = false;
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (isTouchDisabled) {
			Log.i(TAG, "Touch disabled");
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public void startActivity(Intent intent) {
		startActivityForResult(intent, -1);
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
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
		setContentView(R.layout.activity_popup);
		
		// With no notice or a negative type the screen finishes at once and shows nothing.
		if ((GlobalVariables.noticeInfo() == null) || (GlobalVariables.noticeInfo().type < 0)) {
			finish();
			return;
		}
		
		GlobalVariables.NoticeInfo info = GlobalVariables.noticeInfo();
		
		// Close button
		Button closeBtn = (Button)findViewById(R.id.popup_close_btn);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		CheckBox dnsCheck = (CheckBox)findViewById(R.id.popup_do_not_show);
		// Checking stores the notice number and the current time; unchecking removes only the
		// number, and without a number the saved time can never match.
		dnsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences sharedPref = getSharedPreferences("settings", MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				
				if (isChecked == true) {
					editor.putInt(PREF_SAVED_NOTICE_NO_INT, GlobalVariables.noticeInfo().no)
					.putLong(PREF_SAVED_NOTICE_TIME_LONG, System.currentTimeMillis()).apply();
				} else {
					editor.remove(PREF_SAVED_NOTICE_NO_INT).apply();
				}
			}
		});
		
		SharedPreferences sharedPref = getSharedPreferences("settings", MODE_PRIVATE); 
		// With nothing saved this reads -1, which matches no notice number.
		int saved = sharedPref.getInt(PREF_SAVED_NOTICE_NO_INT, -1);
		long lastTime = sharedPref.getLong(PREF_SAVED_NOTICE_TIME_LONG, 0);
		 
		// Type 2 hides the checkbox and always shows the notice; type 0 is skipped for good once
		// checked; type 1 is skipped for 24 hours; any other type is shown without consulting the
		// saved values.
		if (info.type == 2) {
			// remove check box and always display it
			dnsCheck.setVisibility(View.INVISIBLE);
			if (DebugUtils.isDebugMode) Log.v(TAG, "Forced show type notice");
		} else if (info.type == 0) {
			dnsCheck.setText(R.string.no_more);
			if (saved == info.no) {		// Marked as read
				if (DebugUtils.isDebugMode) Log.v(TAG, "No more flag notice, ignore");
				finish();
				return;
			}
		} else if (info.type == 1) {
			dnsCheck.setText(R.string.until_24hr);
			// MILLIS_A_DAY is 24 h. If checked at 10:00, reopening at 09:59 the next day skips the
			// notice, and reopening at 10:01 shows it.
			if ((info.no == saved) && (lastTime > System.currentTimeMillis() - ConvertUtils.MILLIS_A_DAY)) {		// saved within 24hr
				if (DebugUtils.isDebugMode) Log.v(TAG, "Saved notice, ignore");
				finish();
				return;
			}
		}
		
		// A non-empty src selects the downloaded image; otherwise the notice url is loaded as a
		// web page.
		if ((info.src != null) && (info.src.length() > 0)) {
			initImageNotice();
		} else {
			initWebNotice();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		isTouchDisabled = false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set flag
		isDestroyed = true;
		// The group was created by initImageNotice, so it is released here and the field dropped;
		// it stays null when the web form or an early finish was used.
		if (mDownloadGroup != null) {
			mDownloadGroup.release();
			mDownloadGroup = null;
		}
		
		// Release proceed info
		GlobalVariables.get().noticeInfo = null;
	}
	
	private void initImageNotice() {
		ImageView imgV = (ImageView)findViewById(R.id.popup_image);
		// The tag carries the link opened on a tap through any app handling ACTION_VIEW; a null or
		// empty link makes the tap do nothing.
		imgV.setTag(GlobalVariables.noticeInfo().url);
		imgV.setVisibility(View.VISIBLE);
		imgV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = (String)v.getTag();
				// Go to URL
				if ((url != null) && (url.length() > 0)) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
				}
			}
		});
		// This can be null when external storage is unavailable; then nothing is downloaded and
		// the image view stays without a downloaded image.
		File cacheDir = getExternalCacheDir();
		// Check whether cache dir is accessible
		if ((cacheDir != null) && (cacheDir.exists()) ) {
			// Download imgage
			String url = GlobalVariables.noticeInfo().src;
			// Fixed path: isUpdate fetches it again, so each download overwrites the previous image.
			String destPath = cacheDir.getAbsolutePath() + File.separator + "notice" + File.separator + "temp.jpg";
			mDownloadHandler = new Handler(new DownloadCallback(getBaseContext()));
			mDownloadGroup = DownloadManager.newGroup(mDownloadHandler);
			// Suspended until the item's flags are set, so the downloader never picks it without them.
			mDownloadGroup.suspendDownload();
			DownloadManager.DownloadItem dlTask = mDownloadGroup.addItem(url, destPath, imgV);
			dlTask.isUpdate = true;
			dlTask.loadImage(false);
			mDownloadGroup.resumeDownload();
		}
	}
	
	private void initWebNotice() {
		WebView webV = (WebView)findViewById(R.id.popup_web);
		// Used only when src is empty; the page comes from the notice url.
		webV.loadUrl(GlobalVariables.noticeInfo().url);
		webV.setVisibility(View.VISIBLE);
	}
}
