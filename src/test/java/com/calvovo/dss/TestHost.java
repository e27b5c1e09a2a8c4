package com.calvovo.dss;

import com.calvovo.common.view.InputText;
import com.calvovo.stub.StandInServer;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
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
            if (sStackApp == RuntimeEnvironment.getApplication())
                settle();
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

    /** The host's task: the activities it created, bottom first, and the application they belong to. */
    private static final ArrayList<ActivityController<? extends Activity>> sStack = new ArrayList<>();
    private static Object sStackApp;

    /** Does the system's part of a launch (launcher, notification tap): pauses the top activity and creates this one resumed. */
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        if (sStackApp != RuntimeEnvironment.getApplication()) {
            sStack.clear();
            sStackApp = RuntimeEnvironment.getApplication();
            // A device's external storage is mounted and has room; Robolectric's has neither.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        }
        if (!sStack.isEmpty() && !top().isFinishing())
            sStack.get(sStack.size() - 1).pause();
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        sStack.add(controller);
        return controller.get();
    }

    /**
     * Waits for the app to start an activity of the given class and launches it from that intent;
     * other launches on the way are passed over. Returns null when none comes in time.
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
        return found[0] == null ? null : launch(cls, found[0]);
    }

    /**
     * Does the system's part when activities finish: destroys them, hands a result to the activity
     * below that asked for it, and resumes the new top.
     */
    public static void settle() {
        boolean closed = false;
        while (!sStack.isEmpty() && top().isFinishing()) {
            ActivityController<? extends Activity> done = sStack.remove(sStack.size() - 1);
            Activity finished = done.get();
            done.pause().stop().destroy();
            closed = true;
            if (!sStack.isEmpty()) {
                try {
                    shadowOf(top()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                            shadowOf(finished).getResultIntent());
                } catch (RuntimeException notAskedFor) {
                    // Launched by the system or through another context: no result goes back.
                }
            }
        }
        if (closed && !sStack.isEmpty())
            sStack.get(sStack.size() - 1).resume();
    }

    private static Activity top() {
        return sStack.get(sStack.size() - 1).get();
    }

    /** Does the system's part for a SurfaceView: reports its surface created and sized. */
    public static void surface(SurfaceView view) {
        SurfaceHolder holder = view.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 1, view.getWidth(), view.getHeight());
        }
    }

    /** DeviceReg wires its buttons once its device list has come: waits for that, then registers this device. */
    public static void registerDevice(DeviceReg reg, String name) {
        View register = reg.findViewById(R.id.regist_new_regist_btn);
        idle(register::hasOnClickListeners, 10000);
        register.performClick();
        ((InputText) reg.findViewById(R.id.dialog_custom_contents_input)).setText(name);
        reg.findViewById(R.id.dialog_custom_positive_btn).performClick();
    }
}
