/*
 * Holds process-wide display metrics, the application context and the process ID in one lazily
 * created instance, which prepare fills and static accessors read. prepare should run before dp
 * and setLandscapeSupport: until then density is 0, so dp returns 0 and prints a stack trace, and
 * context() is null. The class also derives a persistent device identifier from preferences or a
 * file on external storage, adjusts the status bar and orientation of an activity, and shows
 * centered toasts. The debug flags that prepare sets live in DebugUtils and are read by the other
 * helpers.
 */
package com.calvovo.common.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.CheckResult;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.List;
import java.util.UUID;

public class CommonUtils {

    private static final String TAG = "DS_Common";

    /**
     * The single shared instance. It keeps only the application context set in prepare, and clear
     * drops the instance so the next get starts again from default field values.
     */
    private static @SuppressLint("StaticFieldLeak") CommonUtils singleton = null;

    /**
     * Every accessor and prepare go through here, so after clear a fresh instance with zeroed
     * fields is created on first use.
     */
    @CheckResult @NonNull
    public static CommonUtils get() {
        if (singleton == null) {
            singleton = new CommonUtils();
        }
        return singleton;
    }

    //
    // Global data
    //

    private float density = 0;
    /**
     * Both sides are in pixels and are taken from the display metrics when prepare runs, whatever
     * the orientation is; for example, 1080x1920 gives longSide 1920 and shortSide 1080.
     */
    private int longSide = 0;
    private int shortSide = 0;
    /**
     * Stays 0 until calculateIndicatorHeight is called with a window.
     */
    private int statusBarHeight = 0;
    /**
     * True when the short side exceeds 600dp, as set in prepare, or exceeds the width passed to
     * setLandscapeSupport(Activity, int).
     */
    private boolean isSupportLandscape = false;
    private Context context = null;
    /**
     * PID of the running process whose name equals the package name; it stays 0 if no listed
     * process matched.
     */
    private int pid = 0;

    /**
     * Each accessor creates the instance if needed, so before prepare they return 0, false or
     * null.
     */
    @CheckResult public static float density() { return get().density; }
    @CheckResult public static int longSide() { return get().longSide; }
    @CheckResult public static int shortSide() { return get().shortSide; }
    @CheckResult public static int statusBarHeight() { return get().statusBarHeight; }
    @CheckResult public static boolean isSupportLandscape() { return get().isSupportLandscape; }
    @CheckResult @Nullable public static Context context() { return get().context; }
    @CheckResult public static int pid() { return get().pid; }

    //
    // Preference Name
    //

    public static final String SHARED_PREFERENCE = "settings";
    /**
     * Keys inside the "settings" preference file; the suffix names the stored type. Keep the
     * stored key strings unchanged, because changing one orphans any value already saved under it.
     */
    public static final String PREF_GCM_ALLOW_BOOL = "gcmAllow";
    public static final String PREF_DEVICE_UNIQUE_ID_STR = "deviceUniqueId";
    public static final String PREF_SAVE_ID_BOOL = "saveId";
    public static final String PREF_SAVE_PW_BOOL = "savePw";
    public static final String PREF_LOGIN_ID_STR = "loginId";
    public static final String PREF_LOGIN_PW_STR = "loingPw";
    public static final String PREF_LOGIN_KEY_STR = "loginKey";
    public static final String PREF_DEBUG_MODE_BOOL = "debugMode";


    //
    // Initialization
    //

    public static @NonNull CommonUtils prepare(@NonNull Context context) {
        // Stores the application context rather than the passed one, so the static instance does
        // not hold an activity. Calling prepare again re-measures and overwrites every field set
        // here.
        Log.i(TAG, "Common libs v112");
        get().context = context.getApplicationContext();


        //
        // PID
        //

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        //noinspection deprecation
        List<ActivityManager.RunningAppProcessInfo> apps = am.getRunningAppProcesses();
        // A later match overwrites an earlier one. If nothing matches, pid keeps its previous
        // value.
        for (ActivityManager.RunningAppProcessInfo app : apps) {
            if (app.processName.equals(context.getPackageName())) {
                get().pid = app.pid;
            }
        }


        //
        // Check superuser and debug mode
        //

        SharedPreferences preferences =
                context.getSharedPreferences(SHARED_PREFERENCE, Activity.MODE_PRIVATE);
        // Super-user and debug flags come from marker files in a hidden folder on external
        // storage. Debug mode is also switched on by the persisted preference, so either source
        // enables it.
        DebugUtils.isSuperUser = DebugUtils.checkExternalSetting(context.getPackageName());
        DebugUtils.isDebugMode = preferences.getBoolean(PREF_DEBUG_MODE_BOOL, false) ||
                DebugUtils.checkExternalSetting("debug.mode");

        if (DebugUtils.isDebugMode) {
            Log.e(TAG, "Running on debug mode");
        }


        //
        // Calculate display size
        //

        int w = context.getResources().getDisplayMetrics().widthPixels;
        // widthPixels and heightPixels follow the current orientation, hence the max/min below.
        // Density is stored before isSupportLandscape because dp(600) multiplies by it: with
        // 1200x1920 at density 2.0, shortSide 1200 is not above 1200, so landscape stays
        // unsupported.
        int h = context.getResources().getDisplayMetrics().heightPixels;

        get().longSide = w > h ? w : h;
        get().shortSide = w < h ? w : h;
        get().density = context.getResources().getDisplayMetrics().density;
        get().isSupportLandscape = get().shortSide > dp(600);
        // The logged width is shortSide divided by density; for example, 1080 / 2.625 gives about
        // 411.4dp.
        if (DebugUtils.isDebugMode) {
            Log.i(
                    TAG,
                    "Landscape mode " + (get().isSupportLandscape ? "" : "not ") +
                            "supported (" + ((float) get().shortSide / get().density) + "dp)"
            );
        }

        Log.i(TAG, "Global variable prepared: " + context.getPackageName() + " (" + get().pid + ")");
        Log.v(TAG, "Display info: " + w + "x" + h + " ("
                + context.getResources().getDisplayMetrics().densityDpi + " dip: x" + get().density + ")");
        // Returns the shared instance so the call can be chained.
        return get();
    }

    //
    // Clear common libs instance
    //

    public static void clear() {
        // Drops the context reference before the instance. Accessors called afterwards build a
        // new, unprepared instance.
        if (singleton != null) {
            singleton.context = null;
            singleton = null;
        }
    }

    //
    // Check storage state
    //

    @CheckResult
    public static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts, so read-only media returns false.
        return state.equals(Environment.MEDIA_MOUNTED);
    }


    //
    // Dp utility
    //

    @CheckResult
    public static float dp(float dp) {
        // An unprepared instance prints a stack trace but does not throw, and the result is then 0
        // for any input.
        if (get().density == 0) {
            new Exception("Global variables not prepared: dp").printStackTrace();
        }
        // dp(16) at density 3.0 returns 48.0 pixels; the result is not rounded.
        return dp * get().density;
    }


    //
    // Display utilities
    //

    // Calculate status indicator height
    public static int calculateIndicatorHeight(@NonNull Window window) {
        Rect rect = new Rect();

        // The top of the visible display frame is the height taken by the status bar, so the value
        // depends on the window already being laid out.
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        get().statusBarHeight = rect.top;

        // The value is cached so statusBarHeight() can return it later without a window.
        return get().statusBarHeight;
    }


    //
    // Get device ID (UUID)
    // Do NOT use `TelephonyManager.getDeviceId()` if not necessary!
    //

    @CheckResult @NonNull
    public synchronized static String getUniqueId() {

        // Synchronized on the class, so concurrent first calls do not each produce a different ID.
        // Lookup order is the cached field, then preferences, then the file, then a new random ID.
        if (get().uniqueId != null && get().uniqueId.length() > 0) {
            return get().uniqueId;
        }

        //
        // First, try to load from preference
        //

        String uuid = null;

        try {
            // A value under the preference key wins over the file; this method reads that key but
            // never writes it. With no context yet, the exception is caught and lookup falls
            // through to the file.
            SharedPreferences preferences =
                    get().context.getSharedPreferences(SHARED_PREFERENCE, Activity.MODE_PRIVATE);
            uuid = preferences.getString(PREF_DEVICE_UNIQUE_ID_STR, null);
            Log.v(TAG, "pref UUID : " + uuid);

        } catch (Exception e) {
            e.printStackTrace();
        }

        //
        // Fall back to the identifier file, or create a new one
        //

        if (uuid == null) {

            // The file sits on shared external storage outside the app's own directories, so the
            // ID is not tied to the app's private data; reading or writing it can depend on
            // storage permission.
            String uuidPath = Environment.getExternalStorageDirectory() + "/.calvovo/do.not.remove.this";
            uuid = IOUtils.loadStringFromFile(uuidPath, null);

            // A missing or empty file triggers a new ID; whether the save succeeded is not checked
            // here.
            if (uuid == null || uuid.isEmpty()) {
                // Yields 32 lowercase hex characters: the 36-character UUID string with its four
                // hyphens removed.
                uuid = UUID.randomUUID().toString().replaceAll("-", "");
                IOUtils.saveStringToFile(uuid, uuidPath);

                // The full ID is logged only in debug mode.
                if (DebugUtils.isDebugMode) {
                    Log.v(TAG, "New unique identifier created: " + uuid);
                } else {
                    Log.v(TAG, "New unique identifier created");
                }

            } else {

                if (DebugUtils.isDebugMode) {
                    Log.v(TAG, "Read identifier: " + uuid);
                } else {
                    Log.v(TAG, "Read identifier");
                }

            }

        }

        get().uniqueId = uuid;
        // The result is cached in the instance, so only clear() makes the lookup run again.
        return uuid;
    }

    /**
     * Cache for getUniqueId; it is null until the first call and after clear.
     */
    private String uniqueId = null;


    //
    // Indicator utility functions
    //

    // Let the window layout extend behind the indicator
    @TargetApi(19)
    public static void setIndicatorTranslucent(@NonNull Activity activity) {
        // Does nothing below KitKat. Passing the same value as flag and mask only turns the flag
        // on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;
        activity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        );
    }

    // Set indicator background solid color
    @TargetApi(23)
    public static void setIndicatorColor(@NonNull Activity activity, @ColorInt int color) {
        // Below API 23 the call does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        Window window = activity.getWindow();

        // Tranlucent makes solid color to translucent
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // setStatusBarColor only takes effect while the window draws the system bar backgrounds
        // itself.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        window.setStatusBarColor(color);
    }

    // Set indicator background solid color resource
    @TargetApi(23)
    public static void setIndicatorColorRes(@NonNull Activity activity, @ColorRes int resId) {
        // The check is repeated here, so the color is not even looked up on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

        setIndicatorColor(activity, CompatibleUtils.getColor(activity, resId));
    }

    // Set indicator background solid color and icon background style (bright or dark)
    @TargetApi(23)
    public static void setIndicatorColorRes(@NonNull Activity activity, @ColorRes int resId, boolean isStatusBarDark) {
        // The color is applied before the icon style, and below API 23 both are skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

        setIndicatorColor(activity, CompatibleUtils.getColor(activity, resId));
        setIndicatorIconDarker(activity, isStatusBarDark);
    }

    // Set indicator icon background style (bright or dark)
    @TargetApi(23)
    public static void setIndicatorIconDarker(@NonNull Activity activity, boolean isDark) {
        // Uses the decor view's root, so the flag applies to the whole window.
        setIndicatorIconDarker(activity.getWindow().getDecorView().getRootView(), isDark);
    }

    // Set indicator icon background style (bright or dark)
    @TargetApi(23)
    public static void setIndicatorIconDarker(@NonNull View target, boolean isDark) {
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR draws dark icons for a light bar, so isDark=true means
        // dark icons. The other visibility bits are read and kept; only this bit is set or
        // cleared.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

        int uiOptions = target.getSystemUiVisibility();

        if (isDark) {
            uiOptions |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            uiOptions &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }

        target.setSystemUiVisibility(uiOptions);
    }


    //
    // Landscape utility functions
    //

    // Auto landscape support
    public static void setLandscapeSupport(@NonNull Activity activity) {
        // USER follows the user's rotation setting. Otherwise the activity is held in portrait,
        // either way up, by the sensor.
        if (CommonUtils.get().isSupportLandscape) {
            activity.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_USER /* activity auto rotate */
            );
        } else {
            activity.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            );
        }
    }

    // Auto landscape support, with minimum width supplied
    public static void setLandscapeSupport(@NonNull Activity activity, int minimumWidth) {
        // Overwrites the shared flag, so later one-argument calls from any activity use this width
        // too. For example, minimumWidth 720 at density 2.0 needs shortSide above 1440px.
        CommonUtils.get().isSupportLandscape = CommonUtils.get().shortSide > dp(minimumWidth);
        setLandscapeSupport(activity);
    }


    //
    // Toast utility functions
    //

    // Center toast, with message resource ID
    public static void centerToast(@NonNull Context context, int messageId, int length) {
        // The string is resolved with the given context; length is passed straight to Toast as
        // LENGTH_SHORT or LENGTH_LONG.
        centerToast(context, context.getString(messageId), length);
    }

    // Center toast
    public static void centerToast(@NonNull Context context, @Nullable String message, int length) {
        Toast toast = Toast.makeText(context, message, length);
        // Centers the toast with no offset instead of the default position.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
