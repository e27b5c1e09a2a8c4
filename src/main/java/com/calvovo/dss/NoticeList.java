/*
 * Shows a fixed notice screen whose only control is a close button. The isTouchDisabled flag,
 * shared by dispatchTouchEvent, startActivityForResult and onResume, swallows all touches from the
 * moment any launch starts until the screen resumes, so a double tap cannot open two screens.
 */
package com.calvovo.dss;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.calvovo.common.utils.CommonUtils;

public class NoticeList extends Activity {
	static final String TAG = "BF_Notice";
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
		// Routed through startActivityForResult so both launch paths share the guard; a negative
		// request code asks for no result.
		startActivityForResult(intent, -1);
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		if (isTouchDisabled) {
			Log.i(TAG, "Avoid duplicated execute");
			return;
		}
		// Set before launching and cleared only by onResume, so touches and further launches are
		// dropped in between.
		isTouchDisabled = true;
		super.startActivityForResult(intent, requestCode);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonUtils.setLandscapeSupport(this);

		setContentView(R.layout.activity_notice);

		initialize();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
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
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isDestroyed = true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}
	
	private void initialize() 
	{
		// Needs setContentView from onCreate to have run first, since the button comes from that
		// layout.
		Button closeBtn = (Button)findViewById(R.id.notice_close);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}
}
