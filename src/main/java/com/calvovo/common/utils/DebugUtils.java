/*
 * Manages the app's hidden developer switches: shared flags, marker files on external storage, a
 * section-based parser for a test API file, and exports of preferences, the database and logcat to
 * the app's external debug directory. OnDeveloperConsoleListener ties these together. Repeated
 * taps on a view open a dialog whose entry must pass checkCode, and the resulting keyword selects
 * debug mode, super-user mode or an export. isDebugMode is loaded by CommonUtils.prepare and
 * persisted by setDebugMode, while isSuperUser is kept only in memory.
 */
package com.calvovo.common.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class DebugUtils {

    private static final String TAG = "DS_Debug";
    /**
     * The hash that the first seven characters of a console entry must match in checkCode.
     */
    private static final int CODE = 1441665452;

    /**
     * Public mutable flags with no synchronization. isDebugMode decides the extra logging in
     * CommonUtils and CompatibleUtils.
     */
    public static boolean isSuperUser = false;
    public static boolean isDebugMode = false;


    //
    // Set debug mode (externally)
    //

    // Set debug mode (externally)
    public static void setDebugMode(@NonNull Context context, boolean enable) {
        // The in-memory flag changes at once, while apply() writes the preference asynchronously
        // for prepare to read on a later start.
        isDebugMode = enable;
        SharedPreferences.Editor editor = context
                .getSharedPreferences(CommonUtils.SHARED_PREFERENCE, Activity.MODE_PRIVATE)
                .edit();
        editor.putBoolean(CommonUtils.PREF_DEBUG_MODE_BOOL, enable);
        editor.apply();
    }


    //
    // Check external setting files
    //

    // Find time bomb file
    @CheckResult
    public static boolean checkExternalSetting(@NonNull String filename) {
        // Builds a path from the external storage root, the hidden folder and the filename. Only
        // the file's existence matters; its content is ignored.
        File timeBomb = new File(
                new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ".calvovo")
                        , filename
        );
        return timeBomb.exists();
    }

    // Parse `debug` file
    @CheckResult @Nullable
    public static HashMap<String, String> parseTestApi(@NonNull File debugFile, @NonNull String targetSection) {
        // The map is returned empty, never null, when the file is missing or unreadable, because
        // FileNotFoundException is an IOException and is caught.
        HashMap<String, String> result = new HashMap<>();

        try {
            FileInputStream fis = new FileInputStream(debugFile);
            // The file is decoded as EUC-KR, not the platform default.
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "euc-kr"));
            String row;

            // Prevent unknown section
            boolean startParse = false;

            while ((row = reader.readLine()) != null) {

                // Lines are trimmed first, so indented headers and comments still match. For
                // example, with targetSection "dev", the lines "[dev]" and " port = 8080 " yield
                // {"port": "8080"}.
                row = row.trim();

                // Find comment and ignore
                if (row.isEmpty() || row.startsWith(";")) {
                    continue;
                }

                // Check section
                if (row.startsWith("[") && row.endsWith("]")) {
                    String newSection = row.substring(1, row.length() - 1);

                    // A header with another name stops collection until the target section appears
                    // again. Repeated target sections merge, and a later key overwrites an earlier
                    // one.
                    startParse = newSection.equals(targetSection);
                    Log.i(TAG, "Test API section found: " + newSection + " (" + startParse + ")");
                    continue;
                }

                // Start parse only if met correct section
                if (!startParse) {
                    continue;
                }

                // Split key
                String[] parts = row.split("=", 2);
                // Splitting stops at the first '=', so "a=b=c" stores key "a" with value "b=c".
                // Lines without '=' are skipped.
                if (parts.length > 1) {
                    String key = parts[0].trim();
                    String value = parts[1].trim();

                    // Save key-value pair and continue parsing
                    Log.v(TAG, "Test API added: [" + key + "] " + value);
                    result.put(key, value);
                }
            }

            // Close stream
            reader.close();
            fis.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }


    //
    // Developer mode checker
    //

    // Parse activity switch code
    @CheckResult @Nullable
    public static String checkCode(@NonNull String word) {
        // Activity check code: need at least 7 chars
        if (word.length() < 7) {
            // Entries shorter than seven characters return null without hashing.
            return null;
        }
        try {
            // Only the first seven characters are hashed against CODE. The keyword starts at index
            // 8, so the character at index 7 is dropped. A matching entry of exactly seven
            // characters makes substring(8) throw, which is caught and gives null.
            if (word.substring(0, 7).hashCode() == CODE) {
                return word.substring(8).trim();
            }
        } catch (IndexOutOfBoundsException | NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }


    //
    // Developer mode exporter
    //

    public static void exportDebugInfo(@NonNull Context context) {
        // getExternalFilesDir returns null when external storage is unavailable, which the check
        // below handles.
        File exportRoot = context.getExternalFilesDir("debug");

        if (exportRoot == null || !exportRoot.exists()) {
            Log.w(TAG, "Failed to export debug info: external file directory not found");
            return;
        }

        // Reaches the preference XML through the parent of the files directory; the file name is
        // CommonUtils.SHARED_PREFERENCE plus .xml.
        String prefPath = context.getFilesDir() + "/../shared_prefs/settings.xml";
        String exportPrefPath = exportRoot.getAbsolutePath() + "/export.xml";
        if (new File(prefPath).exists()) { /* Export non-default shared preference */
            IOUtils.fileCopy(prefPath, exportPrefPath);
        } else { /* Export default shared preference */
            SharedPreferences preference =
                    context.getSharedPreferences(
                            CommonUtils.SHARED_PREFERENCE,
                            Activity.MODE_PRIVATE
                    );
            String debugString = "Shared preference: " + CommonUtils.SHARED_PREFERENCE + "\n\n";

            for (Map.Entry<String, ?> entry : preference.getAll().entrySet()) {
                // Builds one "key: value" line per stored entry, for example "debugMode: true".
                debugString += entry.getKey() + ": " + entry.getValue().toString() + "\n";
            }

            Log.i(TAG, "Shared preference file not found");
            Log.v(TAG, debugString);

            try {
                FileOutputStream fos = new FileOutputStream(exportPrefPath);
                // getBytes uses the platform default charset.
                fos.write(debugString.getBytes());
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Database file export
        String dbPath = exportRoot.getAbsolutePath() + "/export.db";
        // Copies database.db from the app's database directory. Each export uses fixed file names,
        // so a later export targets the same paths.
        IOUtils.fileCopy(context.getDatabasePath("database.db").getAbsolutePath(), dbPath);
    }

    public static void exportLogData(@NonNull Context context) {
        File exportRoot = context.getExternalFilesDir("debug");

        if (exportRoot == null || !exportRoot.exists()) {
            Log.w(TAG, "Failed to export log: external file directory not found");
            return;
        }

        Process process;
        try {
            // "logcat -d" dumps the current log buffer and exits, so the output stream ends and
            // saving it can finish.
            process = Runtime.getRuntime().exec("logcat -d");
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        String logPath = exportRoot.getAbsolutePath() + "/export.log";
        IOUtils.saveInputStreamToFile(process.getInputStream(), logPath);
    }


    //
    // Developer console
    //

    public abstract static class OnDeveloperConsoleListener implements View.OnTouchListener {

        /**
         * Counts ACTION_UP events across gestures for this listener instance, and is reset to 0
         * each time the dialog opens.
         */
        int queryCount = 0;

        /**
         * Called first with each accepted keyword. Returning true consumes it, and the built-in
         * keywords are then skipped.
         */
        public abstract boolean onKeywordActivated(@NonNull String keyword);

        /**
         * Lets subclasses write text into the same external debug directory that the exports use.
         */
        public void saveStringToFile(@NonNull Context context,
                                     @NonNull String filename, @NonNull String content) {
            File exportRoot = context.getExternalFilesDir("debug");

            if (exportRoot == null || !exportRoot.exists()) {
                Log.w(TAG, "Failed to export debug text: external file directory not found");
                return;
            }

            String path = exportRoot.getAbsolutePath() + File.separator + filename;

            IOUtils.saveStringToFile(content, path);
        }

        @Override
        public boolean onTouch(final View view, MotionEvent event) {

            // Do not quit 'onTouch' callback if false returned
            // since touch motion can be continuous.

            if (event.getAction() != MotionEvent.ACTION_UP) {
                // Every event is consumed, which also keeps the target view's own touch and click
                // handling from running.
                return true;
            }

            // User should hit more than 10 times
            if (queryCount++ <= 10) {
                return true;
            }
            queryCount = 0;

            final EditText input = new EditText(view.getContext());
            input.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The English input hint and visible-password type keep suggestions and autocorrect
            // from altering the entry.
            input.setPrivateImeOptions("defaultInputmode=english;");
            input.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            input.setSingleLine();

            new AlertDialog.Builder(
                    new ContextThemeWrapper(view.getContext(), android.R.style.Theme_DeviceDefault_Light)
            )
                    .setTitle("Debug mode")
                    .setView(input)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The entry is trimmed before the check, and checkCode trims the
                            // keyword that follows the prefix.
                            String result = DebugUtils.checkCode(input.getText().toString().trim());
                            // Any entry that fails the check, including an empty one, returns to
                            // user mode: super-user is cleared and debug mode is turned off and
                            // persisted.
                            if (result == null || result.isEmpty()) {
                                DebugUtils.isSuperUser = false;
                                DebugUtils.setDebugMode(input.getContext(), false);
                                CommonUtils.centerToast(input.getContext(), "User mode", Toast.LENGTH_SHORT);
                            } else if (!onKeywordActivated(result)) {
                                // Unknown keywords match no case and show no message; the dialog
                                // still closes.
                                switch (result) {
                                    case "debug":
                                        DebugUtils.setDebugMode(input.getContext(), true);
                                        CommonUtils.centerToast(
                                                input.getContext(), "Debug mode", Toast.LENGTH_SHORT);
                                        break;
                                    case "super":
                                        // Not persisted, so it lasts until the process ends or
                                        // prepare reads the marker file again.
                                        DebugUtils.isSuperUser = true;
                                        CommonUtils.centerToast(
                                                input.getContext(), "Developer mode", Toast.LENGTH_SHORT);
                                        break;
                                    case "log":
                                        DebugUtils.exportLogData(input.getContext());
                                        CommonUtils.centerToast(
                                                input.getContext(), "Log exported", Toast.LENGTH_SHORT);
                                        break;
                                    case "db":
                                        DebugUtils.exportDebugInfo(input.getContext());
                                        CommonUtils.centerToast(
                                                input.getContext(), "DB exported", Toast.LENGTH_SHORT);
                                        break;
                                }
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .show();
            // The ACTION_UP that opens the dialog is consumed as well.
            return true;
        }
    }

    public static void setDeveloperConsole(@NonNull View target,
                                           @Nullable OnDeveloperConsoleListener listener) {
        // A null listener gets a default that accepts no custom keywords, so only the built-in
        // ones work. Setting the listener replaces any earlier touch listener on the view.
        target.setOnTouchListener(listener != null ? listener : new OnDeveloperConsoleListener() {
            @Override
            public boolean onKeywordActivated(@NonNull String keyword) {
                return false;
            }
        });
    }

}
