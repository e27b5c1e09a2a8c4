/*
 * A single test walks the app from Intro through Login, and through DeviceReg and MainActivity
 * when start.id is set. Each screen is created only when TestHost.follow sees the app start it. At
 * each stop, show prints the visible texts depth first and writes a PNG of the window, with
 * SurfaceView content drawn over it.
 */
package com.calvovo.dss;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvovo.common.view.InputText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (see README): the host starts the stand-in server and launches Intro, follows
 * the app to Login, prints the texts on screen and writes target/start-login.png; with the system
 * properties start.id and start.pw it logs in and does the same for the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The server, proxy and base URL are set up before Intro is launched, because the HTTP
        // classes read the JVM's setting when they first load.
        TestHost.start();
        // The user allows the storage permission that Intro asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestHost.launch(Intro.class, new Intent(Intent.ACTION_MAIN));
        Login login = TestHost.follow(Login.class, 20000);
        assertNotNull("Intro did not reach Login", login);
        // A notice popup is optional. The short 1 s wait returns null when none is started.
        PopupNotice notice = TestHost.follow(PopupNotice.class, 1000);
        if (notice != null) {
            TestHost.idle(() -> ((ImageView) notice.findViewById(R.id.popup_image)).getDrawable() != null, 5000);
            show(notice, "notice");
            notice.findViewById(R.id.popup_close_btn).performClick();
            // The condition never holds, so this only pumps the looper for 200 ms to let the popup
            // finish closing.
            TestHost.idle(() -> false, 200);
        }
        show(login, "login");

        String id = System.getProperty("start.id");
        if (id == null)
            return;
        ((InputText) login.findViewById(R.id.login_id)).setText(id);
        ((InputText) login.findViewById(R.id.login_pw)).setText(System.getProperty("start.pw", ""));
        login.findViewById(R.id.login_button).performClick();
        // DeviceReg is started only for a device not yet registered. Otherwise follow returns null
        // after 10 s and the flow goes straight on to the main screen.
        DeviceReg reg = TestHost.follow(DeviceReg.class, 10000);
        if (reg != null) {
            // A device not yet registered: the user registers it under a name.
            TestHost.idle(() -> reg.findViewById(R.id.regist_new_regist_btn).hasOnClickListeners(), 10000);
            show(reg, "device");
            TestHost.registerDevice(reg, "StartApp");
        }
        MainActivity main = TestHost.follow(MainActivity.class, 20000);
        assertNotNull("Login did not reach the main screen", main);
        // Without the reported surface the cover view has nothing to draw on, so
        // isCurrentPageLoaded would not turn true.
        TestHost.surface(main.mCoverView);
        TestHost.idle(main.mCoverView::isCurrentPageLoaded, 10000);
        TestHost.idle(() -> false, 1000);   // the cover's reflection is made after the cover
        show(main, "main");
    }

    private static void show(Activity screen, String name) throws Exception {
        View root = screen.getWindow().getDecorView();
        System.out.println("== " + screen.getClass().getSimpleName());
        print(root);
        // Bitmap.createBitmap rejects a zero width or height, so a root that is not laid out still
        // gets a 1x1 image.
        Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        root.draw(canvas);
        drawSurfaces(root, canvas);
        // The path is relative to the working directory, and FileOutputStream does not create the
        // target folder.
        try (FileOutputStream out = new FileOutputStream("target/start-" + name + ".png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start-" + name + ".png");
    }

    /** The compositor's part: a SurfaceView's own drawing lies under the window. */
    private static void drawSurfaces(View view, Canvas canvas) {
        if (view instanceof SurfaceView) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            canvas.save();
            // Translating by the view's location in the window draws its content where it sits on
            // screen. save and restore undo the shift for the views drawn after it.
            canvas.translate(at[0], at[1]);
            view.draw(canvas);
            canvas.restore();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                drawSurfaces(((ViewGroup) view).getChildAt(i), canvas);
        }
    }

    private static void print(View view) {
        // A view that is INVISIBLE or GONE ends the walk for its whole subtree, so hidden texts
        // are not printed.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
