/*
 * Presents the sign-in screen, restores saved credentials and runs a two-stage server sign-in. The
 * login call fills the shared GlobalVariables state: token, folder, customer, media and service
 * lists. A device-list call then decides whether to open MainActivity directly or go through
 * DeviceReg first. One Handler takes both the back-key timeout and the network messages forwarded
 * by NetworkState. isTouchDisabled blocks touches and repeated launches from each launch until
 * onResume, and isTerminate decides whether onDestroy tears down application-wide state.
 */
package com.calvovo.dss;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calvovo.common.DSApplication;
import com.calvovo.common.PriorityAsyncTask;
import com.calvovo.common.net.NetworkState;
import com.calvovo.common.utils.CommonUtils;
import com.calvovo.common.utils.ConvertUtils;
import com.calvovo.common.utils.DebugUtils;
import com.calvovo.common.utils.IOUtils;
import com.calvovo.common.utils.RetroCallback;
import com.calvovo.common.view.InputText;
import com.calvovo.dss.utils.GlobalVariables;
import com.calvovo.dss.utils.WebAPI;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Login extends Activity {

	/**
	 * Message code posted to mHandler 2000 ms after the first back press; handling it clears
	 * isBackPressed, so a later press must be confirmed again.
	 */
	static final int BACK_KEY_TIMEOUT = 0x01FFCD00;
	/**
	 * Request code used to launch DeviceReg; onActivityResult reacts only to this code.
	 */
	static final int REQUEST_DEVICE_REG = 0x02002E00;
	static final String TAG = "BF_Login";

	Handler mHandler = null;
	boolean isBackPressed = false;
	boolean isDestroyed = false;
	/**
	 * Stays true unless startMainActivity runs, so leaving this screen any other way releases the
	 * application and clears global state in onDestroy.
	 */
	boolean isTerminate = true;
	/**
	 * Set when an activity is launched and cleared in onResume or after a successful device
	 * registration; while set, touches are swallowed and further launches are ignored.
	 */
	boolean isTouchDisabled = false;
	NetworkState networkState = null;

	RetroClient baseApi;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Returning true consumes the event, so no view receives it.
		if (isTouchDisabled) {
			Log.i(TAG, "Touch disabled");
			return true;
		}

		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void startActivity(Intent intent) {
		// Plain launches are routed through startActivityForResult so they also pass the
		// duplicate-launch guard below.
		startActivityForResult(intent, -1);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// A second launch before this screen resumes is dropped, so a double tap on the
		// change-password link opens Password only once.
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

		((DSApplication)getApplication()).increase();
		((DSApplication)getApplication()).setCurrentActivity(this);
		CommonUtils.setLandscapeSupport(this);
		// The handler must exist before networkState.setHandler below, or a null handler would be
		// registered.
		createHandler();

		setContentView(R.layout.activity_login);

		baseApi = RetroClient.getInstance(this).createBaseApi();
		networkState = NetworkState.prepare(this);
		networkState.setHandler(mHandler);

		// initialize may call tryToLogin at once, so baseApi and networkState must already be set
		// up above.
		initialize();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Coming back to this screen re-enables the touches and launches blocked since the last
		// startActivity.
		isTouchDisabled = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		((DSApplication)getApplication()).decrease();

		GlobalVariables.removeProgressView();

		isDestroyed = true;

		if (networkState != null)
			networkState.removeHandler();

		// mHandler is cleared only after networkState.removeHandler, so no network message is
		// routed here after destruction.
		mHandler = null;

		// Skipped when startMainActivity has set isTerminate to false, so the login state just
		// built stays available to MainActivity.
		if (isTerminate) {
			((DSApplication)getApplication()).release();
			GlobalVariables.clear(getExternalCacheDir());

			if (networkState != null)
				networkState.clear(this);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// While GlobalVariables reports a running process, the back key is consumed and does
			// nothing.
			if (GlobalVariables.isProcessExist())
				return true;

			// Double press to exit: the first press shows a toast and arms a 2-second timer, and a
			// second press inside that window falls through to the default handling.
			if (!isBackPressed) {
				isBackPressed = true;
				CommonUtils.centerToast(getBaseContext(), R.string.press_back_for_exit, Toast.LENGTH_SHORT);
				mHandler.sendEmptyMessageDelayed(BACK_KEY_TIMEOUT, 2000);
				return true;
			}
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_DEVICE_REG) {
			// Touches are re-enabled first because isTouchDisabled is still set from launching
			// DeviceReg, and the guarded startActivityForResult used by startMainActivity would
			// otherwise drop the launch.
			if (resultCode == RESULT_OK) {
				isTouchDisabled = false;
				startMainActivity();
			} else {
				// Any other result, including backing out of DeviceReg, logs out in the
				// background.
				logout();
			}
		}
	}

	private void createHandler() {

		mHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				// Both cases return false, so the callback does not mark the message as handled.
				switch (msg.what) {
				case BACK_KEY_TIMEOUT:
					isBackPressed = false;
					break;

				// network state changed
				case NetworkState.NETWORK_STATE_CHANGED:
					// network disconnected
					if (NetworkState.networkState == NetworkState.OFFLINE) {
						CommonUtils.centerToast(getBaseContext(), R.string.network_disconnect, Toast.LENGTH_LONG);
					}
					break;
				}

				return false;
			}
		});

	}

	private void initialize() {
        // savePw is the auto-login flag: when true, the stored id and password fill the fields and
        // login starts at the end of this method.
        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
		boolean checkSavePw = settings.getBoolean("savePw", false);

		CheckBox autoLoginBox = (CheckBox) findViewById(R.id.login_auto_login);
		autoLoginBox.setChecked(checkSavePw);
		autoLoginBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				InputText loginId = (InputText) findViewById(R.id.login_id);
				InputText loginPw = (InputText) findViewById(R.id.login_pw);
				String id = loginId.getText().toString();
				String pw = loginPw.getText().toString();

				// Toggling the box stores the flag together with whatever is typed at that moment,
				// even empty text.
				getSharedPreferences("settings", MODE_PRIVATE).edit()
					.putBoolean("savePw", isChecked)
					.putString("loginId", id)
					.putString("loingPw", pw)
					.apply();
			}

		});

		SpannableString message = new SpannableString(getString(R.string.change_password));
		// The span runs from 0 to the full length, underlining the whole link text.
		message.setSpan(new UnderlineSpan(), 0, message.length(), 0);
		TextView changePassText = (TextView) findViewById(R.id.login_change_pass);
		changePassText.setText(message);
		changePassText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), Password.class);
				startActivity(intent);
			}
		});

		InputText loginId = (InputText) findViewById(R.id.login_id);
		loginId.setDeleteIcon(R.drawable.btn_listdelete);
		// The fields are prefilled only when the flag is set, and a missing stored value leaves a
		// field as laid out.
		if (checkSavePw) {
			String savedId = settings.getString("loginId", null);
			if (savedId != null)
				loginId.setText(savedId);
		}

		InputText loginPw = (InputText) findViewById(R.id.login_pw);
		loginPw.setDeleteIcon(R.drawable.btn_listdelete);
		if (checkSavePw) {
			String savedPw = settings.getString("loingPw", null);
			if (savedPw != null)
				loginPw.setText(savedPw);
		}

		loginPw.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Next, Done and Search on the password keyboard all submit; returning false lets
				// the editor also run its default action.
				switch (actionId) {
				case EditorInfo.IME_ACTION_NEXT:
				case EditorInfo.IME_ACTION_DONE:
				case EditorInfo.IME_ACTION_SEARCH:
					tryToLogin();
					break;
				}
				return false;
			}
		});

		Button loginBtn = (Button) findViewById(R.id.login_button);
		loginBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tryToLogin();
			}
		});

		// When notice info is present, PopupNotice opens over this screen before any automatic
		// login starts.
		if (GlobalVariables.noticeInfo() != null) {
			Intent intent = new Intent(getBaseContext(), PopupNotice.class);
			startActivity(intent);
		}

		// The box holds the restored savePw value here, so auto login runs only when that flag was
		// stored as true.
		if (autoLoginBox.isChecked()) {
			tryToLogin();
		}
	}

	private void tryToLogin() {
		InputText loginId = (InputText) findViewById(R.id.login_id);
		InputText loginPw = (InputText) findViewById(R.id.login_pw);
		String id = loginId.getText().toString();
		String pw = loginPw.getText().toString();

		// An empty id is reported before the password is checked, so only one toast appears.
		if (id.length() < 1) {
			CommonUtils.centerToast(getBaseContext(), R.string.no_id, Toast.LENGTH_SHORT);
			return;
		} else if (pw.length() < 1) {
			CommonUtils.centerToast(getBaseContext(), R.string.no_password, Toast.LENGTH_SHORT);
			return;
		}

		CheckBox autoLoginBox = (CheckBox) findViewById(R.id.login_auto_login);
		SharedPreferences.Editor editor = getSharedPreferences("settings", MODE_PRIVATE).edit();
		// Credentials are stored only while auto login is checked; unchecking removes them on the
		// next attempt.
		if (autoLoginBox.isChecked()) {
			editor.putString("loginId", id);
			editor.putString("loingPw", pw);
		} else {
			editor.remove("loginId");
			editor.remove("loingPw");
		}
		editor.apply();

		login(id, pw);
	}

	private void login(String id, String pw) {
		// The progress view opens before the request; every path through the callback below
		// removes it at least once.
		GlobalVariables.createProgressView(this, R.string.login_progress);

		final String gcmToken = GlobalVariables.get().gcmToken;

		baseApi.login(id, pw, new RetroCallback() {
			@Override
			public void onSuccess(int statusCode, Object _response) {
				int msg;

				// Only status 200 parses the body. Parsing expects result to hold token, custFldr,
				// userInfo, mediaInfo, prdt and svcList, and reads element 0 of custFldr, userInfo
				// and mediaInfo.
				if (statusCode == 200) {

					Response loginResponse = (Response) _response;

					// A fresh list and account object replace any left from an earlier login
					// before they are filled.
					GlobalVariables.get().mediaList = new ArrayList<>();
					GlobalVariables.get().account = new GlobalVariables.LoginInfo();
					Log.d("LOGIN", "Login response received");
					JsonObject loginObj = (JsonObject) loginResponse.body();
					GlobalVariables.LoginInfo loginInfo = GlobalVariables.get().account;
					ArrayList<GlobalVariables.MediaInfo> mediaList = GlobalVariables.get().mediaList;

					JsonObject resultObj = loginObj.getAsJsonObject("result");
					GlobalVariables.token = resultObj.get("token").getAsJsonObject().get("access_token").getAsString();

					JsonArray custFldrList = resultObj.getAsJsonArray("custFldr");
					JsonObject custFldr = custFldrList.get(0).getAsJsonObject();
					GlobalVariables.custFldrId = custFldr.get("custFldrId").getAsInt();
					GlobalVariables.fldrNm = custFldr.get("fldrNm").getAsString();
					GlobalVariables.custFldrTyCd = custFldr.get("custFldrTyCd").getAsString();

					JsonArray userInfoList = resultObj.get("userInfo").getAsJsonArray();
					JsonObject userInfo = userInfoList.get(0).getAsJsonObject();
					GlobalVariables.custId = userInfo.get("custId").getAsString();
					loginInfo.gcode = GlobalVariables.custId;

					String expireDate = userInfo.get("svcThruDt").getAsString();
					String startDate = userInfo.get("svcFromDt").getAsString();
					String status = userInfo.get("status").getAsString();

					// Status is compared with a fixed literal to set isExpired; the raw value is
					// also kept for the later check against R.string.expire.
					if (status.equals("만료")) {
						loginInfo.isExpired = true;
					} else {
						loginInfo.isExpired = false;
					}

					loginInfo.status = status;
					loginInfo.scrapFolderNo = GlobalVariables.custFldrId;
					loginInfo.scrapFolderType = GlobalVariables.custFldrTyCd;
					// Both dates use the same format code that the dialogs use to print them.
					loginInfo.expireDate = ConvertUtils.dateToMillis(expireDate, 33536544);
					loginInfo.startDate = ConvertUtils.dateToMillis(startDate, 33536544);

					JsonArray mediaInfoList = resultObj.getAsJsonArray("mediaInfo");
					JsonElement mediaElement = mediaInfoList.get(0);
					GlobalVariables.MediaInfo lastMediaInfo = new GlobalVariables.MediaInfo();

					// A JSON null first media entry leaves lastMediaInfo with default fields and
					// keeps the media globals from before.
					if (!mediaElement.isJsonNull()) {
						JsonObject mediaObj = mediaElement.getAsJsonObject();
						GlobalVariables.gcc  = mediaObj.get("gcc").getAsString();
						GlobalVariables.mediaCd = mediaObj.get("mediaCd").getAsString();
						GlobalVariables.mediaCmpnyNm = mediaObj.get("mediaCmpnyNm").getAsString();
						GlobalVariables.prdtTyCd = mediaObj.get("prdtTyCd").getAsString();

						lastMediaInfo.gcc = GlobalVariables.gcc;
						lastMediaInfo.sct  = GlobalVariables.mediaCd;
						// isRC is true only for product type ED1.
						lastMediaInfo.isRC = GlobalVariables.prdtTyCd.equals("ED1");
					}

					JsonArray prdtArray = resultObj.get("prdt").getAsJsonArray();

					if (!prdtArray.isJsonNull() && prdtArray.size() > 0) {
						// only the first product entry is used
						Iterator<JsonElement> prdtIterator = prdtArray.iterator();
						if (prdtIterator.hasNext()) {
							JsonObject prdtObject = prdtIterator.next().getAsJsonObject();

							GlobalVariables.MediaInfo parentMediaInfo = new GlobalVariables.MediaInfo();
							parentMediaInfo.gcc = GlobalVariables.gcc;
							parentMediaInfo.isRC = "ED1".equals(GlobalVariables.prdtTyCd);
							// The parent's sct comes from the product's mediaCd, not from the
							// media entry.
							parentMediaInfo.sct = prdtObject.get("mediaCd").getAsString();

							if (parentMediaInfo.subList == null) {
								parentMediaInfo.subList = new ArrayList<>();
							}

							parentMediaInfo.subList = new ArrayList<>();
							parentMediaInfo.publishType = 1;
							JsonArray svcList = resultObj.get("svcList").getAsJsonArray();

							// The parent is added to mediaList only when svcList has entries, so
							// an empty service list leaves mediaList empty.
							if (!svcList.isJsonNull() && svcList.size() > 0) {

								if (loginInfo.svtGccList == null) {
									loginInfo.svtGccList = new ArrayList<>();
								}

								for (JsonElement svcElement : svcList) {
									JsonObject svcObject = svcElement.getAsJsonObject();

									// Each child starts as a clone of lastMediaInfo, which gives
									// it sct and isRC, and then gets its own issue fields.
									GlobalVariables.MediaInfo child = lastMediaInfo.clone();

									String paperDate = svcObject.get("paperDate").getAsString();
									String imagePath = svcObject.get("imagePath").getAsString();
									String imageName = svcObject.get("imageName").getAsString();
									String sctName = svcObject.get("sctName").getAsString();

									// paperDate is parsed with TIME_YYYY_MM_DD.
									child.publishDate = ConvertUtils.dateToMillis(paperDate, ConvertUtils.TIME_YYYY_MM_DD);
									child.imagePath = imagePath;
									child.imageName = imageName;
									child.gcc = GlobalVariables.gcc;
									child.sctName = sctName;
									// Base, path and name are joined with nothing added between
									// them, so any separators must come from imagePath and
									// imageName.
									child.imgUrl = "http://papers.example" + imagePath + imageName;

									parentMediaInfo.subList.add(child);
								}

								mediaList.add(parentMediaInfo);
								// The suffix marks the product type: sct "A1" with isRC true gives
								// "A198", and otherwise "A199".
								loginInfo.svtGccList.add(parentMediaInfo.sct + (parentMediaInfo.isRC ? "98" : "99"));
							}
						}
					}

					// The id saved here is the one the device-list step compares against each
					// devcKey.
					String deviceUniqueId = CommonUtils.getUniqueId();

					SharedPreferences.Editor editor = getSharedPreferences("settings", MODE_PRIVATE).edit();
					editor.putString("deviceUniqueId", deviceUniqueId);
					editor.apply();

					// login succeeded
					msg = 33566976;
				} else if (statusCode == 403) {
					// login failed
					msg = 33566991;
				} else if (statusCode == 413) {
					// withdrawn account
					msg = 33566986;
				} else {
					// Any other status shows the same wrong-password toast as 403.
					msg = 33566991;
				}

				// Removed before branching so dialogs and toasts appear without it; the
				// device-list request below runs with no progress view.
				GlobalVariables.removeProgressView();

				// An expired account gets the expire dialog, and a status equal to R.string.expire
				// gets the not-started dialog. Both return here without the device check, and both
				// dialogs log out on OK.
				if (msg == 33566976) {
					if (GlobalVariables.account().isExpired) {
						GlobalVariables.removeProgressView();
						showExpireDialog();
						return;
					} else if (GlobalVariables.account().status != null && (GlobalVariables.account().status.equals(getString(R.string.expire)))) {
						showNoStartServiceDialog();
						return;
					}

					final String gcmToken = GlobalVariables.get().gcmToken;

					// In debug mode the push token is also written to token.txt in the external
					// cache directory when it exists.
					if (DebugUtils.isDebugMode && gcmToken != null) {
						Log.i(TAG, "Token refreshed: " + GlobalVariables.get().gcmToken);

						File externalDir = getApplicationContext().getExternalCacheDir();
						if (externalDir != null && externalDir.exists()) {
							String filename = externalDir.getAbsolutePath() + "/token.txt";
							IOUtils.saveStringToFile(GlobalVariables.get().gcmToken, filename);
						}
					}

					// custId must parse as an int here; parseInt throws on any other text.
					baseApi.deviceList(Integer.parseInt(GlobalVariables.custId), new RetroCallback() {

						@Override
						public void onSuccess(int statusCode, Object _response) {

							// A success callback with a status other than 200 does nothing
							// further: no navigation and no message.
							if (statusCode == 200) {

								Response deviceListResponse = (Response) _response;

								JsonArray resultArray = ((JsonObject) deviceListResponse.body()).getAsJsonArray("result");

								Log.d("DEVICE_LIST", ((JsonObject) deviceListResponse.body()).toString());

								// An empty list means no device is registered for this account, so
								// DeviceReg opens, as it does when nothing matches.
								if (resultArray.size() > 0) {
									Boolean isRegistred = false;
									String deviceToken = "";

									for (JsonElement deviceElement : resultArray) {

										JsonObject deviceObj = deviceElement.getAsJsonObject();
										// Reset for each device so a JSON null token reads as
										// empty instead of keeping the previous device's value.
										deviceToken = "";

										if (!deviceObj.get("deviceToken").isJsonNull()) {
											deviceToken = deviceObj.get("deviceToken").getAsString();
										}

										String devcKey = deviceObj.get("devcKey").getAsString();
										String devcNm = deviceObj.get("devcNm").getAsString();
										int devcId = deviceObj.get("devcId").getAsInt();

										// A device matches when its devcKey equals this device's
										// unique id, and its devcId becomes devcintId; if several
										// match, the last one wins.
										if (devcKey.equals(CommonUtils.getUniqueId())) {
											isRegistred = true;
											GlobalVariables.devcintId = devcId;
											String userToken = GlobalVariables.get().gcmToken;

											// re-register when the stored push token differs; this answer runs on the main thread
											if (deviceToken == null || deviceToken.isEmpty() || !deviceToken.equals(userToken)) {
												// The response is ignored, and navigation below does
												// not wait for this call.
												baseApi.deviceReg(devcKey).enqueue(new Callback<JsonObject>() {
													@Override
													public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
													}

													@Override
													public void onFailure(Call<JsonObject> call, Throwable t) {
														t.printStackTrace();
													}
												});

											}

										}

									}

									// On a match, userLog is sent without waiting and MainActivity
									// opens. Otherwise DeviceReg opens, and its result comes back
									// to onActivityResult.
									if (isRegistred) {

										baseApi.userLog(new RetroCallback() {
											@Override
											public void onSuccess(int statusCode, Object _response) {
												Log.d("userLogonSuccess", "");
											}

											@Override
											public void onFailure(int statusCode) {
												Log.d("userLogonSuccess", "");
											}

											@Override
											public void onError(Throwable t) {
												Log.d("userLogonSuccess", "");
											}
										});

										GlobalVariables.removeProgressView();
										startMainActivity();
									} else {
										Intent intent = new Intent(getBaseContext(), DeviceReg.class);
										startActivityForResult(intent, REQUEST_DEVICE_REG);
									}

								} else {
									Intent intent = new Intent(getBaseContext(), DeviceReg.class);
									startActivityForResult(intent, REQUEST_DEVICE_REG);

								}
							}
						}

						@Override
						public void onError(Throwable t) {
							// String.valueOf turns a null message into text, so the log call gets
							// a string.
							Log.e("DEVICE LIST ERROR", String.valueOf(t.getLocalizedMessage()));
							GlobalVariables.removeProgressView();
							CommonUtils.centerToast(getBaseContext(), R.string.network_disconnect, Toast.LENGTH_LONG);
						}

						@Override
						public void onFailure(int statusCode) {
							// A failure status only removes the progress view and leaves the user
							// on this screen with no message.
							GlobalVariables.removeProgressView();
						}
					});
				} else if (msg == 33566991) {
					// Covers both 403 and unrecognised statuses.
					CommonUtils.centerToast(getBaseContext(), R.string.wrong_password, Toast.LENGTH_LONG);
					GlobalVariables.removeProgressView();
				} else if (msg == 33566986) {
					CommonUtils.centerToast(getBaseContext(), R.string.secession_id, Toast.LENGTH_LONG);
					GlobalVariables.removeProgressView();
				}
			}

			@Override
			public void onFailure(int statusCode) {
				// A failure status only removes the progress view; no toast is shown.
				GlobalVariables.removeProgressView();
			}

			@Override
			public void onError(Throwable t) {
				GlobalVariables.removeProgressView();
				CommonUtils.centerToast(getBaseContext(), R.string.network_disconnect, Toast.LENGTH_LONG);
			}
		});
	}

	private void logout() {
		// WebAPI.logout runs off the main thread in a PriorityAsyncTask, and nothing here waits
		// for it.
		new PriorityAsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				WebAPI.logout(getApplicationContext());
				return null;
			}
		}.execute();
	}

	private void startMainActivity() {
		// Cleared before finish so onDestroy keeps the application state that MainActivity needs.
		isTerminate = false;
		GlobalVariables.isLogoutMode = false;
		// This launch goes through the guarded override and is dropped if isTouchDisabled is still
		// set.
		startActivity(new Intent(getBaseContext(), MainActivity.class));
		finish();
	}

	private void showExpireDialog() {
		String title = null;
		String message = null;

		// An expireDate of 0 or less shows the no-subscription title with no message.
		if (GlobalVariables.account().expireDate > 0) {
			title = getString(R.string.expired);
			message = getString(R.string.expire_date) + ConvertUtils.millisToDateString(GlobalVariables.account().expireDate, 33536544);
		} else {
			title = getString(R.string.no_subscribe);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(title);

		if (message != null)
			builder.setMessage(message);

		// The dialog cannot be cancelled, so OK is the only way out, and it always logs out.
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				logout();
			}
		})
				.setCancelable(false)
				.show();
	}

	private void showNoStartServiceDialog() {
		String title = null;
		String message = null;

		// Same pattern with the start date: a value of 0 or less shows the no-subscription title
		// alone.
		if (GlobalVariables.account().startDate > 0) {
			title = getString(R.string.no_start_service);
			message = getString(R.string.start_date) + ConvertUtils.millisToDateString(GlobalVariables.account().startDate, 33536544);
		} else {
			title = getString(R.string.no_subscribe);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(title);

		if (message != null)
			builder.setMessage(message);

		// The dialog cannot be dismissed except by OK, which logs out.
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				logout();
			}
		})
				.setCancelable(false)
				.show();
	}
}
