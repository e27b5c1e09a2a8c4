package com.calvovo.common.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;

import com.calvovo.common.R;
import com.calvovo.common.utils.DebugUtils;

/**
 * Class for handle network connection state.
 */
public class NetworkState extends BroadcastReceiver
{
    private static final String TAG = "DS_NetState";
    private static final String INTENT_FILTER = "android.net.conn.CONNECTIVITY_CHANGE";

    public static final int NETWORK_STATE_CHANGED = 0xD600;
    public static final int ONLINE_MOBILE = 0xD601;
    public static final int ONLINE_WIFI = 0xD602;
    public static final int OFFLINE = 0xD609;
    public static final int ERROR = 0xD60E;

    private Handler handler = null;
    public static int networkState;


    /**
     * Prepare an Activity (for resume method)
     * Made at Activity resume: in onResume() or onCreate(), don't forget clear() at onPause().
     *
     * @return This network state handler
     */
    @CheckResult
    @NonNull
    public static NetworkState prepare(@NonNull Activity activity)
    {
        IntentFilter intFilter = new IntentFilter(INTENT_FILTER);
        final NetworkState handler = new NetworkState();
        activity.registerReceiver(handler, intFilter);
        return handler;
    }

    /**
     * Clear an Activity (opposite of prepare) you must use it when you leave the activity, after remove Handler (in onPause)
     *
     * @param activity The activity to clear.
     */
    public void clear(@NonNull Activity activity)
    {
        handler = null;  // Remove Handler to be sure.
        activity.unregisterReceiver(NetworkState.this);
    }

    /**
     * Network Status check method<br>
     *
     * @param context The context (Activity)
     * @return The network connection state.
     */
    public static int getNetworkStatus(@NonNull Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() != null)
            networkState = cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI ? ONLINE_WIFI : ONLINE_MOBILE;
        else
            networkState = OFFLINE;
        return networkState;
    }

    /**
     * Set a default Handler.
     */
    public void setDefaultHandler()
    {
        this.handler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                if (msg.what == NETWORK_STATE_CHANGED)
                {
                    DownloadManager.networkStateChanged();
                }

                return false;
            }
        });
    }

    /**
     * Set the Handler for communicate with caller activity.
     *
     * @param handler The Handler to setup.
     */
    public void setHandler(@NonNull Handler handler)
    {
        this.handler = handler;
        if (DebugUtils.isDebugMode)
            Log.v(TAG, "Handler setted");
    }

    /**
     * Remove the Handler.
     */
    public void removeHandler()
    {
        this.handler = null;
        if (DebugUtils.isDebugMode)
            Log.v(TAG, "Handler removed");
    }

    /**
     * Run on registered broadcast event.
     *
     * @param context Application context.
     * @param intent  The broadcasted intent.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (action.equals(INTENT_FILTER))
        {
            NetworkInfo currentNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // Test if the connection is great.
            if (currentNetworkInfo != null && currentNetworkInfo.isConnected())
            {
                getNetworkStatus(context);
            }
            else
            {
                networkState = OFFLINE;
            }

            if (handler!=null)
                handler.sendEmptyMessage(NETWORK_STATE_CHANGED);

            if (DebugUtils.isDebugMode)
            {
                switch (networkState)
                {
                    case ONLINE_MOBILE:
                        Log.v(TAG, "Network state changed to online (Mobile)");
                        break;
                    case ONLINE_WIFI:
                        Log.v(TAG, "Network state changed to online (WIFI)");
                        break;
                    case OFFLINE:
                        Log.v(TAG, "Network state changed to offline");
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Show a network warning popup offering to open the Wi-Fi settings.
     * This function must be used in UI Thread.
     */
    public AlertDialog showNetworkWarningPopup(@NonNull final Activity activity, int theme)
    {
        final int THEME = theme == 0 ? android.R.style.Theme_DeviceDefault_Light : theme;

        AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, THEME))
                .setTitle(R.string.network_warn_title)
                .setMessage(R.string.network_warn_message)
                .setPositiveButton(R.string.network_warn_change, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface d, int which)
                    {
                        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        d.dismiss();
                    }
                }).setNegativeButton(R.string.network_warn_stay, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface d, int which)
                    {
                        d.dismiss();
                    }
                }).setOnKeyListener(new DialogInterface.OnKeyListener()
                {
                    // Привязка к кнопке "Назад"
                    @Override
                    public boolean onKey(DialogInterface d, int iKeyCode, android.view.KeyEvent event)
                    {
                        if (iKeyCode == KeyEvent.KEYCODE_BACK)
                        {
                            d.dismiss();
                            return false;
                        }
                        else return true;          // Отметить событие, как обработанное
                    }
                }).setCancelable(true).create();

        alertDialog.show();
        return alertDialog;
    }
}
