package com.calvovo.dss;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * The host's part: Robolectric answers getProcessMemoryInfo with null, where a device gives one
 * entry a pid; MediaUtils' memory-based sample scale (HeapUsage) reads it before every decode.
 * Registered for every test in robolectric.properties.
 */
@Implements(ActivityManager.class)
public class HostProcessMemory extends ShadowActivityManager {
    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        return new Debug.MemoryInfo[] {new Debug.MemoryInfo()};
    }
}
