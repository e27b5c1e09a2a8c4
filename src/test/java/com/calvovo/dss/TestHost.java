package com.calvovo.dss;

import com.calvovo.stub.StandInServer;

import android.app.Activity;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * The tests' host harness: starts the stand-in server (stubs/server) once per JVM and points the
 * app at it through the JVM HTTP proxy setting, without changing the app's host names.
 */
public final class TestHost {
    private static StandInServer sServer;

    private TestHost() {
    }

    /** Starts the stand-in on first use and returns it, so tests can inspect or flip its state. */
    public static synchronized StandInServer start() {
        if (sServer == null) {
            // Retrofit and OkHttp pick the Android platform (callbacks on the main looper) from this,
            // read when their classes first load.
            System.setProperty("java.vm.name", "Dalvik");
            try {
                sServer = StandInServer.start(new File("stubs/server/seed.json"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(sServer.port()));
            System.clearProperty("http.nonProxyHosts");
            RetroClient.baseUrl = "http://api.scrapservice.example/api/v1.0/firstedition/";
        }
        return sServer;
    }

    /** Runs the main looper until cond holds or timeoutMs passes; returns cond's last value. */
    public static boolean idle(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (cond.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return cond.getAsBoolean();
            }
        }
    }

    /**
     * Does the system's part of a launch: waits for the app to start an activity of the given class
     * and creates it (resumed) from that intent; other launches on the way are passed over.
     */
    public static <T extends Activity> T follow(Class<T> cls, long timeoutMs) {
        Intent[] found = new Intent[1];
        idle(() -> {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        }, timeoutMs);
        return found[0] == null ? null : Robolectric.buildActivity(cls, found[0]).setup().get();
    }

    /** Does the system's part for a SurfaceView: reports its surface created and sized. */
    public static void surface(SurfaceView view) {
        SurfaceHolder holder = view.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 1, view.getWidth(), view.getHeight());
        }
    }
}
