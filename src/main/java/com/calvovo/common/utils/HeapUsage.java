/*
 * Samples one process's memory through ActivityManager and keeps the latest, peak and
 * running-average figures in public kilobyte fields. calculate updates them, clear resets only the
 * max and average statistics, and heapLog writes the current values to the log.
 */
package com.calvovo.common.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.Locale;

public class HeapUsage {
    private static final String TAG = "DS_Heap";

    public int totalKb = 0;
    public int usedKb = 0;
    public int freeKb = 0;
    public int maxKb = 0;
    public int avgKb = 0;

    private int count = 0;

    public void calculate(@NonNull Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Debug.MemoryInfo[] memoryUsageInfo = am.getProcessMemoryInfo(new int[] {pid});
        // Memory class is in MB, and shifting by 10 gives KB: for example, 256 MB becomes 262144
        // KB.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            totalKb = am.getMemoryClass() << 10;
        else
            totalKb = am.getLargeMemoryClass() << 10;
        usedKb = memoryUsageInfo[0].dalvikPss + memoryUsageInfo[0].nativePss;
        freeKb = totalKb - usedKb;

        if (maxKb < usedKb)
            maxKb = usedKb;

        // Capping count at 100 turns the mean into a moving one, where each new sample weighs
        // 1/100. For example, avg 1000 and used 2000 gives (99000+2000)/100 = 1010.
        if (count < 100) {
            count++;
        }
        avgKb = (avgKb * (count - 1) + usedKb) / count;
    }

    public void clear() {
        count = 0;
        maxKb = 0;
        avgKb = 0;
    }

    public void heapLog() {
        String log = String.format(Locale.getDefault(),
                "Heap usage: %d KB / %d KB used (%.2f%%), %d KB free, avg: %d KB, max: %d KB",
                usedKb, totalKb, (float) usedKb / totalKb * 100.0f,
                freeKb, avgKb, maxKb);
        Log.i(TAG, log);
    }
}
