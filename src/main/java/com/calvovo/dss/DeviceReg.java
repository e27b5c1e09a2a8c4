/*
 * An activity that lists the account's registered devices and lets the user register this device
 * or delete one; the server's device list is held in a static ArrayList. onCreate fetches that
 * list asynchronously and calls initialize() on every outcome to wire the buttons. Registering or
 * deleting each triggers a fresh fetch that clears and rebuilds the list, and the adapter reads
 * the static list directly. After any activity launch, touches are swallowed until onResume. The
 * static checkRegisteredDevice does the same fetch synchronously and re-registers this device when
 * its stored token differs from the current one, so it must run off the main thread.
 */
package com.calvovo.dss;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.NetworkOnMainThreadException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calvovo.common.net.NetworkConnection;
import com.calvovo.common.utils.CommonUtils;
import com.calvovo.common.utils.DebugUtils;
import com.calvovo.common.utils.IOUtils;
import com.calvovo.common.utils.RetroCallback;
import com.calvovo.dss.utils.CustomDialog;
import com.calvovo.dss.utils.GlobalVariables;
import com.calvovo.dss.utils.GlobalVariables.DeviceInfo;
import com.calvovo.dss.utils.WebAPI;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

public class DeviceReg extends Activity {
    static final String TAG = "BF_DevReg";

    /**
     * Static, so it is shared with checkRegisteredDevice and kept across instances. Every fetch
     * clears it and refills it in place, and DeviceList uses it as its backing data, so each
     * change needs notifyDataSetChanged before the list view shows it.
     */
    public static ArrayList<DeviceInfo> deviceList;

    /**
     * True when a fetched list contains this device's unique id, or when the global skip flag
     * seeded it. hideManageMenu finishes the activity while it is true.
     */
    public static boolean isRegisteredDevice = false;

    RetroClient retroClient;

    boolean isDestroyed = false;

    /**
     * Set only when initialize() opens manage mode by itself; removing this device then ends the
     * screen with RESULT_OK instead of refreshing the list.
     */
    boolean isFromSetting = false;
    /**
     * Lets the back key close the manage panel instead of leaving the activity.
     */
    boolean isManageMode = false;
    /**
     * Raised when a launch starts and cleared in onResume. While it is raised, touches are
     * swallowed and further launches are dropped, so a double tap cannot open two screens.
     */
    boolean isTouchDisabled = false;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true marks the event as consumed, so no view receives it.
        if (isTouchDisabled) {
            Log.i(TAG, "Touch disabled");
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void startActivity(Intent intent)
    {
        // Sends plain launches through startActivityForResult so that both paths share one
        // duplicate guard; a negative request code asks for no result.
        startActivityForResult(intent, -1);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        if (isTouchDisabled) {
            Log.i(TAG, "Avoid duplicated execute");
            return;
        }
        // Raised before the launch. A second call that arrives before onResume returns early.
        isTouchDisabled = true;
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SCREEN_ORIENTATION_BEHIND takes the orientation of the activity below this one in the
        // stack.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);

        retroClient = RetroClient.getInstance(this).createBaseApi();

        setContentView(R.layout.dialog_regist);

        // When the global skip flag is true, initialize() jumps straight into manage mode.
        isRegisteredDevice = GlobalVariables.get().isSkipDevice;
        
        // 디버그 모드에서 fcm 토큰을 파일로 저장.
        String refreshedToken = GlobalVariables.get().gcmToken;
        if (DebugUtils.isDebugMode && refreshedToken != null) {
            Log.i(TAG, "Token refreshed: " + GlobalVariables.get().gcmToken);

            File cacheDir = getApplicationContext().getExternalCacheDir();
            if (cacheDir != null && cacheDir.exists()) {
                String tokenFilePath = cacheDir.getAbsolutePath() + "/token.txt";
                IOUtils.saveStringToFile(GlobalVariables.get().gcmToken, tokenFilePath);
            }
        }

        // Cleared before the fetch so that entries from an earlier fetch are not listed twice; for
        // example, 2 old entries plus 2 fetched would otherwise show 4 rows.
        if(deviceList != null) {
            deviceList.clear();
        } else {
            deviceList = new ArrayList<>();
        }

        // Integer.parseInt throws if custId is not numeric. initialize() runs on every answer and
        // on error, so the buttons are wired even without a device list.
        retroClient.deviceList(Integer.parseInt(GlobalVariables.custId), new RetroCallback() {
            @Override
            public void onError(Throwable t) {
                initialize();
            }

            @Override
            public void onSuccess(int code, Object receivedData) {
                // Any code other than 200 leaves the list empty, so showManageMenu will report
                // that no devices are registered.
                if (code == 200) {
                    Response<JsonObject> response = (Response<JsonObject>) receivedData;

                    JsonArray jArray = response.body().getAsJsonArray("result");
                    JsonObject jObject;
                    for (JsonElement e : jArray) {
                        jObject = e.getAsJsonObject();
                        DeviceInfo deviceInfo = new DeviceInfo();
                        deviceInfo.id = jObject.get("devcKey").getAsString();
                        // Each element must carry devcKey, devcNm and devcId; deviceToken may be
                        // JSON null, and then token is left unset.
                        if (!jObject.get("deviceToken").isJsonNull())
                            deviceInfo.token = jObject.get("deviceToken").getAsString();
                        deviceInfo.name = jObject.get("devcNm").getAsString();
                        deviceInfo.num = jObject.get("devcId").getAsInt();
                        deviceList.add(deviceInfo);
                    }
                }
                // Runs after the list is filled, so the automatic jump to manage mode sees the
                // entries.
                initialize();
            }

            @Override
            public void onFailure(int statusCode) {
                initialize();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the launch guard once this activity is visible again.
        isTouchDisabled = false;
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any progress view that a pending request created, since that request's callback
        // may arrive after this point.
        GlobalVariables.removeProgressView();
        isDestroyed = true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // In manage mode, back returns to the register panel (or finishes when registered, via
            // hideManageMenu). While GlobalVariables.isProcessExist() is true, back is consumed
            // and does nothing.
            if (isManageMode) {
                hideManageMenu();
                return true;
            } else if (GlobalVariables.isProcessExist()) {
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    private void initialize() {
        // Setup information box
        TextView tvDesc = findViewById(R.id.regist_new_desc);
        // The need_regist format takes two string arguments, the hint and its suffix.
        tvDesc.setText(String.format(Locale.getDefault(), getString(R.string.need_regist), getString(R.string.app_hint), getString(R.string.app_hint_post)));

        TextView tvDeviceCount = findViewById(R.id.regist_new_count);
        // The limit is shown only for values from 1 to 32766. For example, 3 shows the text, while
        // 0 or 32767 hides it. showManageMenu uses an upper bound one lower, so 32766 shows here
        // but is hidden there.
        if (GlobalVariables.account().devRegLimit > 0 && GlobalVariables.account().devRegLimit < Short.MAX_VALUE) {
            tvDeviceCount.setText(String.format(Locale.getDefault(), getString(R.string.device_reg_desc), GlobalVariables.account().devRegLimit));
        } else {
            tvDeviceCount.setVisibility(View.GONE);
        }

        Button btnRegist = findViewById(R.id.regist_new_regist_btn);
        btnRegist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRegistMenu();
            }
        });

        Button btnManage = findViewById(R.id.regist_new_manage);
        btnManage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showManageMenu();
            }
        });

        Button btnCancel = findViewById(R.id.regist_new_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Opens the manage panel at once. isFromSetting makes removal of this device close the
        // screen.
        if (isRegisteredDevice) {
            isFromSetting = true;
            showManageMenu();
        }
    }

    /**
     * Shows progress and sends this device's unique id with the chosen name. On success it
     * refetches the list, and only after that fetch returns 200 does it finish with RESULT_OK.
     */
    private void registDevice(final String deviceName) {
        GlobalVariables.createProgressView(this, R.string.device_reg_progress);

        String gcmToken = GlobalVariables.get().gcmToken;
        retroClient.deviceReg(CommonUtils.getUniqueId(), deviceName, new RetroCallback() {
            @Override
            public void onError(Throwable t) {
                GlobalVariables.removeProgressView();
                CommonUtils.centerToast(getBaseContext(), R.string.network_disconnect, Toast.LENGTH_SHORT);
                // String.valueOf turns a null message into the text "null" instead of throwing.
                Log.e("ERROR", String.valueOf(t.getLocalizedMessage()));
            }

            @Override
            public void onSuccess(int code, Object receivedData) {
                GlobalVariables.removeProgressView();

                Response<JsonObject> response = (Response<JsonObject>) receivedData;

                // The body's success flag decides the outcome, not the HTTP code; an error status
                // comes without a body and counts as a failure.
                boolean success = response.body() != null && response.body().get("success").getAsBoolean();

                if (success) {
                    if(deviceList != null) {
                        deviceList.clear();
                    } else {
                        deviceList = new ArrayList<>();
                    }

                    // The progress view was already removed above, so nothing is shown while this
                    // second fetch runs.
                    retroClient.deviceList(Integer.parseInt(GlobalVariables.custId), new RetroCallback() {
                        @Override
                        public void onSuccess(int code, Object receivedData) {
                            // On 200 the list is rebuilt and the activity closes. Any other code
                            // keeps the screen open and shows an error toast.
                            if(code == 200) {
                                Response<JsonObject> response = (Response<JsonObject>) receivedData;

                                JsonArray jArray = response.body().getAsJsonArray("result");
                                JsonObject jObject;
                                for(JsonElement e : jArray) {
                                    jObject = e.getAsJsonObject();
                                    DeviceInfo deviceInfo = new DeviceInfo();
                                    deviceInfo.id = jObject.get("devcKey").getAsString();
                                    if(!jObject.get("deviceToken").isJsonNull())
                                        deviceInfo.token = jObject.get("deviceToken").getAsString();
                                    deviceInfo.name = jObject.get("devcNm").getAsString();
                                    deviceInfo.num = jObject.get("devcId").getAsInt();
                                    deviceList.add(deviceInfo);
                                }
                                CommonUtils.centerToast(getBaseContext(), R.string.reg_success, Toast.LENGTH_SHORT);

                                setResult(Activity.RESULT_OK);
                                finish();
                            } else {
                                CommonUtils.centerToast(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
                            }
                        }

                        @Override
                        public void onError(Throwable t) {
                            CommonUtils.centerToast(getBaseContext(), R.string.network_disconnect, Toast.LENGTH_SHORT);
                        }

                        @Override
                        public void onFailure(int statusCode) {

                        }
                    });


                } else {
                    CommonUtils.centerToast(getBaseContext(), R.string.reg_failure, Toast.LENGTH_LONG);
                }
            }

            @Override
            public void onFailure(int statusCode) {
                Log.e("ERROR", String.valueOf(statusCode));
                GlobalVariables.removeProgressView();
                CommonUtils.centerToast(getBaseContext(), R.string.reg_failure, Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * The progress view stays up through both the delete and the refetch, and each callback that
     * ends the chain removes it.
     */
    private void removeDevice(int devcId) {
        GlobalVariables.createProgressView(this, R.string.remove_device_progress);

        retroClient.deviceDelete(devcId, new RetroCallback() {
            @Override
            public void onError(Throwable t) {
                GlobalVariables.removeProgressView();
                CommonUtils.centerToast(getBaseContext(), R.string.network_disconnect, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(int code, Object receivedData) {
                // onSuccess also receives error statuses, so codes from 400 up are handled as a
                // failed removal here.
                if (code >= 400) {
                    GlobalVariables.removeProgressView();
                    CommonUtils.centerToast(getBaseContext(), R.string.remove_failure, Toast.LENGTH_LONG);
                    return;
                }

                // The list is cleared before the refetch, so if the refetch fails it stays empty.
                if(deviceList != null) {
                    deviceList.clear();
                } else {
                    deviceList = new ArrayList<>();
                }

                retroClient.deviceList(Integer.parseInt(GlobalVariables.custId), new RetroCallback() {
                    @Override
                    public void onSuccess(int code, Object receivedData) {
                        GlobalVariables.removeProgressView();

                        Response<JsonObject> response = (Response<JsonObject>)receivedData;
                        JsonObject jObject = response.body();
                        // The body's success flag decides the outcome; a missing body counts as a
                        // failure.
                        boolean success = jObject != null && jObject.get("success").getAsBoolean();

                        if(success)  {
                            JsonArray jArray = jObject.getAsJsonArray("result");
                            // Both flags are reset before the scan, so they become true again only
                            // if this device's key is still listed. Deleting this device's own
                            // entry leaves them false.
                            isRegisteredDevice = false;
                            GlobalVariables.get().isSkipDevice = false;

                            for(JsonElement e : jArray) {
                                JsonObject j = e.getAsJsonObject();
                                DeviceInfo deviceInfo = new DeviceInfo();
                                deviceInfo.id = j.get("devcKey").getAsString();
                                if(!j.get("deviceToken").isJsonNull())
                                    deviceInfo.token = j.get("deviceToken").getAsString();
                                deviceInfo.name = j.get("devcNm").getAsString();
                                deviceInfo.num = j.get("devcId").getAsInt();

                                // A listed device is this one when its devcKey equals
                                // CommonUtils.getUniqueId().
                                if (CommonUtils.getUniqueId().equals(j.get("devcKey").getAsString()))
                                    isRegisteredDevice = true;

                                deviceList.add(deviceInfo);
                            }

                            // For example, opened from settings with this device removed: no key
                            // matches, so the flag stays false and the screen closes with a logout
                            // notice and RESULT_OK. Otherwise the rebuilt list is redrawn in
                            // place.
                            if (!isRegisteredDevice && isFromSetting) {
                                CommonUtils.centerToast(getBaseContext(), R.string.remove_success_logout, Toast.LENGTH_LONG);
                                setResult(Activity.RESULT_OK);
                                finish();
                            } else {
                                CommonUtils.centerToast(getBaseContext(), R.string.remove_success, Toast.LENGTH_SHORT);
                                // The cast relies on showManageMenu having installed a DeviceList
                                // adapter before any delete could start.
                                ListView listView = findViewById(R.id.regist_manage_list);
                                ((DeviceList)listView.getAdapter()).notifyDataSetChanged();
                            }
                        } else {
                            CommonUtils.centerToast(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        GlobalVariables.removeProgressView();
                        CommonUtils.centerToast(getBaseContext(), R.string.network_disconnect, Toast.LENGTH_SHORT);
                    }

                    @Override
                    public void onFailure(int statusCode) {
                        GlobalVariables.removeProgressView();
                    }
                });
            }

            @Override
            public void onFailure(int statusCode) {
                GlobalVariables.removeProgressView();
                CommonUtils.centerToast(getBaseContext(), R.string.remove_failure, Toast.LENGTH_LONG);
            }
        });
    }


    // UI Methods
    private void showRegistMenu() {
        CustomDialog builder = new CustomDialog(this);
        builder.setTitle(R.string.device_reg)
                .setMessage(R.string.device_reg_new)
                .setInput(0, R.string.device_name)
                .setPositiveButton(R.string.ok, new CustomDialog.CustomDialogListener() {
                    @Override
                    public void onClick(CustomDialog target) {
                        // The name is passed only when the dialog has an input view; an empty name
                        // is still sent. The dialog closes in every case.
                        if (target.getInputView() != null) {
                            String deviceName = target.getInputView().getText().toString();
                            registDevice(deviceName);
                        }
                        target.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new CustomDialog.CustomDialogListener() {
                    @Override
                    public void onClick(CustomDialog target) {
                        target.dismiss();
                    }
                })
                .show();
    }

    private void showManageMenu() {
        // With nothing to manage, a toast is shown and the register panel stays visible.
        if (deviceList == null || deviceList.size() < 1) {
            CommonUtils.centerToast(getBaseContext(), R.string.no_reg_device, Toast.LENGTH_SHORT);
            return;
        }

        isManageMode = true;

        LinearLayout boxNew = findViewById(R.id.regist_box_new);
        boxNew.setVisibility(View.GONE);

        LinearLayout boxManage = findViewById(R.id.regist_box_manage);
        boxManage.setVisibility(View.VISIBLE);

        TextView tvDeviceCount = findViewById(R.id.regist_manage_desc);
        // The upper bound here is Short.MAX_VALUE - 1, one less than the bound in initialize().
        if (GlobalVariables.account().devRegLimit > 0 && GlobalVariables.account().devRegLimit < Short.MAX_VALUE - 1) {
            tvDeviceCount.setText(String.format(Locale.getDefault(), getString(R.string.device_reg_desc), GlobalVariables.account().devRegLimit));
            tvDeviceCount.setVisibility(View.VISIBLE);
        } else {
            tvDeviceCount.setVisibility(View.GONE);
        }

        final Button btnDelete = findViewById(R.id.regist_manage_del);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListView listView = findViewById(R.id.regist_manage_list);
                DeviceList adapter = (DeviceList)listView.getAdapter();

                // Deleting needs a row chosen with its radio button; with none checked, the click
                // does nothing.
                DeviceInfo device = adapter.getSelected();
                if (device != null)
                    showDeleteDialog(device);
            }
        });

        final Button btnOk = findViewById(R.id.regist_manage_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideManageMenu();
            }
        });

        // A new adapter is made on each open, but selection lives in each DeviceInfo.isChecked, so
        // a row checked earlier stays checked.
        DeviceList adapter = new DeviceList();
        ListView listView = findViewById(R.id.regist_manage_list);
        listView.setAdapter(adapter);
    }

    private void hideManageMenu() {
        isManageMode = false;

        // finish() does not return early, so the panel switch below still runs while the activity
        // closes.
        if (isRegisteredDevice)
            finish();

        LinearLayout boxNew = findViewById(R.id.regist_box_new);
        boxNew.setVisibility(View.VISIBLE);

        LinearLayout boxManage = findViewById(R.id.regist_box_manage);
        boxManage.setVisibility(View.GONE);
    }

    private void showDeleteDialog(final DeviceInfo info) {
        String deviceName = info.name;
        // model and regDate are not set by any parse in this file; a null field appears as "null"
        // in the message text.
        String deviceModel = info.model;
        String regDate = info.regDate;
        String deviceId = info.id;

        CustomDialog builder = new CustomDialog(this);
        builder.setTitle(R.string.remove_device_desc)
                .setMessage(deviceName + "\n" + deviceModel + "\n" + regDate + "\n" + deviceId)
                .setPositiveButton(R.string.yes, new CustomDialog.CustomDialogListener() {
                    @Override
                    public void onClick(CustomDialog target) {
                        // The device comes from the tag set below, which holds the same object as
                        // info.
                        if (target.getTag() != null) {
                            DeviceInfo device = (DeviceInfo)target.getTag();
                            removeDevice(device.num);
                        }
                        target.dismiss();
                    }
                })
                .setNegativeButton(R.string.no, new CustomDialog.CustomDialogListener() {
                    @Override
                    public void onClick(CustomDialog target) {
                        target.dismiss();
                    }
                })
                .setTag(info)
                .show();
    }

    class DeviceList extends BaseAdapter {
        /**
         * Single-select: only the entry at position is checked. For example, position 2 in a list
         * of 4 checks index 2 and unchecks 0, 1 and 3.
         */
        public void resetSelection(int position) {
            if (deviceList != null) {
                int idx = 0;
                for (DeviceInfo one : deviceList) {
                    one.isChecked = (idx++ == position);
                }
            }
            this.notifyDataSetChanged();
        }

        public DeviceInfo getSelected() {
            if (deviceList != null) {
                for (DeviceInfo one : deviceList) {
                    if (one.isChecked)
                        return one;
                }
            }
            return null;
        }

        @Override
        public int getCount() {
            return deviceList == null ? 0 : deviceList.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions past the end return null, and getView then returns the row unchanged.
            if (deviceList == null || position >= deviceList.size())
                return null;
            return deviceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the row id, so ids are not stable across a refresh of the
            // list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are recycled, so each field below is set again on every bind.
                convertView = View.inflate(getBaseContext(), R.layout.item_regist, null);
            }

            DeviceInfo info = (DeviceInfo)getItem(position);
            if (info == null) {
                return convertView;
            }
            if (info.id == null) {
                return convertView;
            }

            // This device's row is drawn in blue and the others in black.
            boolean isMine = info.id.equals(CommonUtils.getUniqueId());

            RadioButton btnSelect = convertView.findViewById(R.id.regist_item_radio);
            btnSelect.setChecked(info.isChecked);

            TextView tvDeviceName = convertView.findViewById(R.id.regist_item_name);
            tvDeviceName.setText(info.name);
            // The model view only gets a colour here; its text is never set.
            TextView tvDeviceModel = convertView.findViewById(R.id.regist_item_model);
            TextView tvDeviceId = convertView.findViewById(R.id.regist_item_id);
            tvDeviceId.setText(info.id);

            if (isMine) {
                tvDeviceName.setTextColor(Color.BLUE);
                tvDeviceModel.setTextColor(Color.BLUE);
                tvDeviceId.setTextColor(Color.BLUE);
            } else {
                tvDeviceName.setTextColor(Color.BLACK);
                tvDeviceModel.setTextColor(Color.BLACK);
                tvDeviceId.setTextColor(Color.BLACK);
            }

            // The row's current position is stored on the view because recycled rows move between
            // positions; the click handler reads it back.
            convertView.setTag(position);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetSelection((int)v.getTag());
                }
            });
            return convertView;
        }
    }

    // Static Methods
    public static boolean checkRegisteredDevice(Context context) throws NetworkOnMainThreadException {
        // Blocking counterpart of the onCreate fetch, which returns whether this device is
        // registered. It clears the shared list but never refills it, so callers get only the
        // flag.
        if (deviceList != null) deviceList.clear();
        else deviceList = new ArrayList<>();

        // Seeded from the skip flag, so it returns true when that flag is set even without a
        // server match.
        isRegisteredDevice = GlobalVariables.get().isSkipDevice;

        // 디버그 모드에서 fcm 토큰을 파일로 저장.
        String gcmToken = GlobalVariables.get().gcmToken;

        if (DebugUtils.isDebugMode && gcmToken != null) {
            Log.i(TAG, "Token refreshed: " + GlobalVariables.get().gcmToken);

            File cacheDir = context.getExternalCacheDir();
            if (cacheDir != null && cacheDir.exists()) {
                String tokenFilePath = cacheDir.getAbsolutePath() + "/token.txt";
                IOUtils.saveStringToFile(GlobalVariables.get().gcmToken, tokenFilePath);
            }
        }

        // Builds its own client from the application context, since no activity instance is
        // involved.
        RetroClient retroClient = RetroClient.getInstance(context.getApplicationContext()).createBaseApi();
        Call<JsonObject> call = retroClient.deviceList(Integer.parseInt(GlobalVariables.custId));

        try {
            // execute() blocks. On the main thread Android throws NetworkOnMainThreadException,
            // which this method declares.
            Response<JsonObject> response = call.execute();

            // isSuccessful covers 200 to 299; the extra check accepts only 200.
            if(response.isSuccessful() && response.code() == 200) {

                String uniqueID = CommonUtils.getUniqueId();

                JsonObject jObject;
                JsonArray jArray = response.body().getAsJsonArray("result");
                for (JsonElement el : jArray) {
                    jObject = el.getAsJsonObject();

                    // Starting from "" makes a JSON-null token count as missing, which triggers
                    // re-registration of this device's entry; other devices keep their own tokens.
                    String devToken = "";
                    if (!jObject.get("deviceToken").isJsonNull())
                        devToken = jObject.get("deviceToken").getAsString();
                    String key = jObject.get("devcKey").getAsString();
                    int devcId = jObject.get("devcId").getAsInt();

                    if (key.equals(uniqueID))
                        isRegisteredDevice = true;

                    // For example, a stored token "abc" with a current token "xyz" leads to a
                    // delete and then a re-register. A null current token never equals a stored
                    // one, so it also causes a re-register.
                    if (key.equals(uniqueID) && (devToken == null || devToken.isEmpty() || !devToken.equals(gcmToken))) {
                        // This device is registered again only if the delete returned 200, and the
                        // result of that registration is ignored. After a failed delete the old
                        // entry stays.
                        Response<JsonObject> responseDel = retroClient.deviceDelete(devcId).execute();
                        if (responseDel.isSuccessful() && responseDel.code() == 200) {
                            retroClient.deviceReg(key).execute();
                        }
                    }


                }
            }

        } catch (IOException e) {
            // A network failure is only logged, and the flag reached so far is returned.
            e.printStackTrace();
        }

        return isRegisteredDevice;
    }

    public static boolean registGCMtoken(Context context, DeviceInfo info) throws NetworkOnMainThreadException {
        // isNoToken only chooses the wording of the log line.
        boolean isNoToken = (info.token == null || info.token.isEmpty());

        Log.i(TAG, "Re-regist device info (" + (isNoToken ? "no token" : "token changed") + ")");

        NetworkConnection.ForResultObject object = new NetworkConnection.ForResultObject();

        // The removal result is not checked, so registration runs even when the removal fails.
        WebAPI.removeRegisteredDevice(context, object, info.num);

        String gcmToken = GlobalVariables.get().gcmToken;

        // The result is whatever WebAPI.registDevice returns, sent with the account gcode and the
        // current token.
        return WebAPI.registDevice(context, object, GlobalVariables.account().gcode, info.id, info.name, gcmToken);
    }
}
