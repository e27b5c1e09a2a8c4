/*
 * Wraps Android APIs whose form differs by OS version: the notification op check, runtime
 * permissions, color and drawable lookup, HTML parsing, URI read grants and media scanning. Each
 * version-dependent helper tests Build.VERSION.SDK_INT first and, on older releases, takes the
 * older call or does nothing. The context-free getColor and getDrawable rely on
 * CommonUtils.prepare having stored the application context. MediaScanner holds one pending path
 * per instance between connect and the scan callback.
 */
package com.calvovo.common.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class CompatibleUtils {

    private static final String TAG = "DS_Compatible";


    //
    // Notification
    //

    // Check if notification is allowed
    @SuppressWarnings("unchecked")
    public static boolean getAllowNotification(@NonNull Context context) {
        // Without the app-ops check on older releases, notifications are reported as allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return true;
        }

        AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo mApplicationInfo = context.getApplicationInfo();
        String pkg = context.getPackageName();
        int uid = mApplicationInfo.uid;

        // checkOpNoThrow and OP_POST_NOTIFICATION are not part of the public SDK, so they are
        // reached by reflection. Any reflection failure reports true rather than blocking the
        // caller.
        try {
            Class appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

            // The field is static, so the argument to get is ignored.
            int value = (Integer) opPostNotificationValue.get(Integer.class);
            // Only MODE_ALLOWED counts; every other mode returns false.
            return ((int) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);

        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }


    //
    // Permission
    //

    public static final int REQUEST_CODE_PERMISSION = 41069056;

    /**
     * Return values of checkPermission(Activity, String). Both request helpers use
     * REQUEST_CODE_PERMISSION, so the result callback cannot tell them apart by code.
     */
    public static final int PERMISSION_DENIED = -1; // Deprecated permission
    public static final int PERMISSION_GRANTED = 0;
    public static final int PERMISSION_RATIONALE = 1;

    // Check permission, but only return enum value
    @TargetApi(23)
    @CheckResult
    public static int checkPermission(@NonNull Activity activity, @NonNull String permission) {

        // Do not check permission under Android Marshmallow
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before M, permissions are granted at install time, so the answer is always GRANTED.
            return PERMISSION_GRANTED;
        }

        // Check permission request result
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return PERMISSION_GRANTED;
        }

        // Rationale should be shown: the user denied before,
        // without the 'Don't ask again' flag
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            return PERMISSION_RATIONALE;
        }

        // Denied permission:
        //  1. Turned off via 'Don't ask again' flag
        //  2. Never asked
        return PERMISSION_DENIED;
    }

    // Check permission, request at first call
    @TargetApi(23)
    public static boolean checkPermission(@NonNull Activity activity,
                                          @NonNull String permission, @Nullable String message) {

        // Do not check permission under Android Marshmallow
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Returns true only when the permission is already granted. False means a request
            // dialog was started, and the answer arrives later in the activity's permission result
            // callback.
            return true;
        }

        // Check permission request result
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            if (DebugUtils.isDebugMode) {
                Log.v(TAG, permission + " permission granted");
            }
            return true;
        }

        // After an earlier denial the caller's rationale is shown; the permission is requested anyway
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) && message != null)
            CommonUtils.centerToast(activity, message, Toast.LENGTH_LONG);

        Log.w(TAG, permission + " permission revoked, request");

        // Request permission
        ActivityCompat.requestPermissions(activity, new String[] { permission }, REQUEST_CODE_PERMISSION);
        // Returns false even if the user then grants; callers must check again after the result
        // callback.
        return false;
    }

    // Multi-permission request
    @TargetApi(23)
    public static void requestPermissions(@NonNull Activity activity, @NonNull String... permissions) {

        // Do not check permission under Android Marshmallow
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        // Get required permissions list
        List<String> permList = new ArrayList<>();

        // Only permissions not yet granted are requested, so when all are held no dialog opens.
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permList.add(permission);
            }
        }

        // Request now
        if (!permList.isEmpty()) {
            ActivityCompat.requestPermissions(activity,
                    permList.toArray(new String[permList.size()]),
                    REQUEST_CODE_PERMISSION);
        }
    }


    //
    // Resource Compatible
    //

    @CheckResult
    public static int getColor(@NonNull Context c, int rid) {
        // getColor(int, Theme) exists from M on; the one-argument form is used below that. A null
        // theme is passed, so theme attributes are not resolved.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return c.getResources().getColor(rid);
        } else {
            return c.getResources().getColor(rid, null);
        }
    }

    /**
     * Falls back to the context stored by CommonUtils.prepare. Without it, a stack trace is
     * printed and 0 is returned.
     */
    @CheckResult
    public static int getColor(int rid) {
        Context c = CommonUtils.context();
        if (c == null) {
            new Exception("No context").printStackTrace();
            return 0;
        }
        return getColor(c, rid);
    }

    @CheckResult
    public static Drawable getDrawable(@NonNull Context c, int rid) {
        // The theme-taking overload is used from Lollipop on, and the one-argument form before.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return c.getResources().getDrawable(rid);
        } else {
            return c.getResources().getDrawable(rid, null);
        }
    }

    /**
     * Returns null, with a stack trace, when CommonUtils has no context.
     */
    @CheckResult @Nullable
    public static Drawable getDrawable(int rid) {
        Context c = CommonUtils.context();
        if (c == null) {
            new Exception("No context").printStackTrace();
            return null;
        }
        return getDrawable(c, rid);
    }

    /**
     * Newlines are left as text, so HTML parsing treats them as whitespace.
     */
    @CheckResult @NonNull
    public static Spanned fromHtml(@Nullable String html) {
        return fromHtml(html, false);
    }

    @CheckResult @NonNull
    public static Spanned fromHtml(@Nullable String html, boolean newlineToBreak) {
        // Null or empty input yields an empty Spanned rather than an exception.
        if (html == null || html.isEmpty()) {
            html = "";
        }
        if (newlineToBreak) {
            // For example, "a\nb" becomes "a<br/>b", so each line break survives parsing.
            html = html.replaceAll("\n", "<br/>");
        }
        // FROM_HTML_MODE_LEGACY keeps the single-argument parsing behavior used before N.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N ?
                Html.fromHtml(html) : Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }


    //
    // Uri FileProvider compatible
    //

    public static void grantUriPermissions(@NonNull Context context,
                                           @NonNull Intent intent, @NonNull Uri uri) {

        // Below KitKat it returns without granting anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }

        // Grant read permission to every activity that can handle the intent
        List<ResolveInfo> intentList =
                context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        // One grant is made per matching activity, so a package with several matching activities
        // is granted more than once. Only read access is granted.
        for (ResolveInfo info : intentList) {
            String p = info.activityInfo.packageName;
            context.grantUriPermission(p, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }


    //
    // Request file scan compatible
    //

    public static void requestMediaScan(@NonNull Context context, @NonNull String fullPath) {
        // Below KitKat, the static scanFile connects and scans by itself. From KitKat on, a
        // broadcast is sent instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { /* 'Old' technique */
            MediaScannerConnection.scanFile(context, new String[] { fullPath }, null, null);
        } else { /* 'New' technique, KitKat and over */
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.parse("file://" + fullPath));
            context.sendBroadcast(intent);
        }
    }


    //
    // Media scanner utility class for KitKat compatibility
    //

    public static class MediaScanner implements
            MediaScannerConnection.MediaScannerConnectionClient {

        /**
         * One connection per scanner, created in the constructor and reused for each request. A
         * scan is issued only from the connected callback.
         */
        private MediaScannerConnection connection = null;

        /**
         * The pending request, set by requestScanFile and cleared in onScanCompleted. A new
         * request made before completion overwrites it.
         */
        private String requestFilePath = null;
        private String requestFileMime = null;

        public MediaScanner(@NonNull Context context) {
            connection = new MediaScannerConnection(context, this);
        }

        public void requestScanFile(@NonNull Context context,
                                    @NonNull String filePath, @Nullable String mimeType) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { /* 'Old' technique */
                MediaScannerConnection.scanFile(context, new String[] { filePath }, null, null);
            } else { /* 'New' technique, KitKat and over */
                requestFilePath = filePath;
                requestFileMime = mimeType;
                // An empty path does not connect, so no callbacks follow.
                if (!requestFilePath.isEmpty()) {
                    connection.connect();
                }
            }
        }

        @Override
        public void onMediaScannerConnected() {
            // With no pending path, for example after a completed scan cleared it, the connection
            // is closed at once.
            if (requestFilePath != null) {
                connection.scanFile(requestFilePath, requestFileMime);
            } else {
                connection.disconnect();
            }
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            if (DebugUtils.isDebugMode) {
                Log.v(TAG, "File scanned: " + path);
            }
            // The request is cleared before disconnecting, so a later connect with nothing new set
            // disconnects instead of scanning again.
            requestFilePath = requestFileMime = null;
            connection.disconnect();
        }
    }

}
