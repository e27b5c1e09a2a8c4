/*
 * Lets the user change a password. The screen collects an id, the current password and the new one
 * typed twice, checks them locally, then sends them through the client built in onCreate, and
 * closes on success. When an account is held with an error code below 400 and WebAPI returns a
 * non-empty user id, the id field is filled and hidden. startActivityForResult sets
 * isTouchDisabled and onResume clears it, so touches are dropped while another screen is
 * launching.
 */
package com.calvovo.dss;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.calvovo.common.utils.CommonUtils;
import com.calvovo.common.utils.RetroCallback;
import com.calvovo.common.view.InputText;
import com.calvovo.dss.utils.GlobalVariables;
import com.calvovo.dss.utils.WebAPI;

public class Password extends Activity {
	static final String TAG = "BF_Password";
	boolean isDestroyed = false;
	boolean isTouchDisabled = false;
	
	boolean isLoggedIn = false;
	
	RetroClient retroClient;
	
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
		CommonUtils.setLandscapeSupport(this);

		// Built before initialize wires the buttons, because changePassword(String, String,
		// String) calls it.
		retroClient = RetroClient.getInstance(this).createBaseApi();

		setContentView(R.layout.activity_password);
		initialize();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isTouchDisabled = false;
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
		// Set flag
		isDestroyed = true;
	}

	private void initialize() 
	{
		InputText id = (InputText)findViewById(R.id.password_id);
		id.setDeleteIcon(R.drawable.btn_listdelete);

		// Both parts must hold: an account exists and its errorCode is below 400. With 401, for
		// example, the id field stays visible for manual entry.
		if ((GlobalVariables.account() != null) && (GlobalVariables.account().errorCode < 400))
		{
			String userId = WebAPI.getUserId();
			if (userId != null && userId.length() > 0)
			{
				TextView text = (TextView)findViewById(R.id.password_text);
				text.setVisibility(View.GONE);
				// The id is written into the field even though it is hidden, because
				// changePassword reads the id from this field in every case.
				id.setText(userId);
				id.setVisibility(View.GONE);

				isLoggedIn = true;
			}
		}

		Button closeBtn = (Button)findViewById(R.id.password_close);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Password change button
		Button changePassBtn = (Button)findViewById(R.id.password_change_btn);
		changePassBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePassword();
			}
		});

		// Delete icons for password fields
		InputText inputText = (InputText)findViewById(R.id.password_cur_pass);
		inputText.setDeleteIcon(R.drawable.btn_listdelete);
		
		inputText = (InputText)findViewById(R.id.password_new_pass);
		inputText.setDeleteIcon(R.drawable.btn_listdelete);

		inputText = (InputText)findViewById(R.id.password_new_pass2);
		inputText.setDeleteIcon(R.drawable.btn_listdelete);
	}
	
	/**
	 * Checks run in order and stop at the first failure with a toast: empty id, empty current
	 * password, empty new password, mismatch. New "abc" with confirmation "abd" shows not_matched
	 * and sends nothing. An empty confirmation cannot pass, since the new password is already
	 * non-empty.
	 */
	private void changePassword() {
		InputText id = (InputText)findViewById(R.id.password_id);
		InputText curPass = (InputText)findViewById(R.id.password_cur_pass);
		InputText newPass = (InputText)findViewById(R.id.password_new_pass);
		InputText newPass2 = (InputText)findViewById(R.id.password_new_pass2);
		
		String user = id.getText().toString();
		String cur = curPass.getText().toString();
		String np = newPass.getText().toString();
		
		if (user.length() < 1) {
			CommonUtils.centerToast(getBaseContext(), R.string.no_id, Toast.LENGTH_SHORT);
			return;
		}
		
		if (cur.length() < 1) {
			CommonUtils.centerToast(getBaseContext(), R.string.no_cur_pass, Toast.LENGTH_SHORT);
			return;
		}
		
		if (np.length() < 1) {
			CommonUtils.centerToast(getBaseContext(), R.string.no_new_pass, Toast.LENGTH_SHORT);
			return;
		}
	
		if (np.equals(newPass2.getText().toString()) == false) {
			CommonUtils.centerToast(getBaseContext(), R.string.not_matched, Toast.LENGTH_SHORT);
			return;
		}
		
		changePassword(user, cur, np);
	}
	
	private void changePassword(String id, String curPass, String newPass) {
		// The progress view shown here is removed by onError and onFailure.
		GlobalVariables.createProgressView(this, R.string.chaging_pass);
		retroClient.updatePass(id, curPass, newPass, new RetroCallback() {
			@Override
			public void onError(Throwable t) {
				GlobalVariables.removeProgressView();
				CommonUtils.centerToast(getBaseContext(), R.string.change_pass_failed, Toast.LENGTH_SHORT);
			}
			
			@Override
			public void onSuccess(int code, Object receivedData) {
				// A reply code of 400 or above, say 403, goes through onFailure: the progress view
				// is removed and the failure toast shown.
				if (code >= 400) {
					onFailure(code);
					return;
				}
				CommonUtils.centerToast(getBaseContext(), R.string.change_pass_succeed, Toast.LENGTH_SHORT);
				// After the success toast the screen closes.
				finish();
			}
			
			@Override
			public void onFailure(int code) {
				GlobalVariables.removeProgressView();
				CommonUtils.centerToast(getBaseContext(), R.string.change_pass_failed, Toast.LENGTH_SHORT);
			}
		});
	}
}
