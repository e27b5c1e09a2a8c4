package com.calvovo.common.view;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * Host part: stands in for the system's answer to ActivityManager.getProcessMemoryInfo, which
 * MediaUtils' bitmap loading reads (through HeapUsage). Robolectric answers null, a device never
 * does; here each process gets a MemoryInfo with no PSS figures, as a JVM has none.
 */
@Implements(ActivityManager.class)
public class ShadowProcessMemory extends ShadowActivityManager {

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
        }
        return infos;
    }

}
