package com.calvovo.dss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;

import com.calvovo.common.utils.RetroCallback;
import com.calvovo.common.view.InputText;
import com.calvovo.dss.utils.GlobalVariables;
import com.calvovo.stub.StandInServer;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    @Test
    public void emptyOrMismatchedFieldsShowTheirToastAndSendNothing() {
        Activity screen = Robolectric.buildActivity(Password.class).setup().get();
        Button change = screen.findViewById(R.id.password_change_btn);

        // With every field empty the first check fails on the id, before the passwords are looked
        // at.
        change.performClick();
        assertEquals(screen.getString(R.string.no_id), ShadowToast.getTextOfLatestToast());

        ((InputText) screen.findViewById(R.id.password_id)).setText("reader");
        ((InputText) screen.findViewById(R.id.password_cur_pass)).setText("old");
        ((InputText) screen.findViewById(R.id.password_new_pass)).setText("new1");
        ((InputText) screen.findViewById(R.id.password_new_pass2)).setText("new2");
        change.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.not_matched), ShadowToast.getTextOfLatestToast());
        // Exactly two toasts, one for each click, so neither click reached the server to bring a
        // third.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void changesPasswordOnServer() {
        StandInServer server = loginAsReader();
        try {
            change("reader1234", "fresh5678");
            assertTrue(server.account("reader").hasPassword("fresh5678"));
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.change_pass_succeed),
                    ShadowToast.getTextOfLatestToast());
        } finally {
            // Restored even when an assertion fails, since other tests log in with the old
            // password.
            server.account("reader").setPassword("reader1234");     // other tests log in with it
        }
    }

    @Test
    public void refusesWrongCurrentPassword() {
        StandInServer server = loginAsReader();
        change("not-my-password", "fresh5678");
        assertTrue(server.account("reader").hasPassword("reader1234"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.change_pass_failed),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLostConnectionShowsTheFailureAndKeepsTheForm() {
        StandInServer server = loginAsReader();
        server.failing.put("passUpdate", 0);
        try {
            change("reader1234", "fresh5678");
        } finally {
            server.failing.clear();
        }
        assertTrue(server.account("reader").hasPassword("reader1234"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.change_pass_failed),
                ShadowToast.getTextOfLatestToast());
        // The failed call must not leave the app's process flag set.
        assertFalse(GlobalVariables.isProcessExist());
    }

    /** Logs in through RetroClient.login and keeps the token as Login does. */
    private static StandInServer loginAsReader() {
        StandInServer server = TestHost.start();
        // Cleared so that the wait below ends only when this login has stored a new token.
        GlobalVariables.token = null;
        RetroClient.getInstance(RuntimeEnvironment.getApplication()).createBaseApi().login("reader", "reader1234",
                new RetroCallback<Object>() {
                    @Override
                    public void onSuccess(int code, Object response) {
                        // The token sits at result.token.access_token in the body of the login
                        // answer.
                        JsonObject result = ((Response<JsonObject>) response).body().getAsJsonObject("result");
                        GlobalVariables.token = result.getAsJsonObject("token").get("access_token").getAsString();
                    }

                    @Override
                    public void onFailure(int code) {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                });
        // Fails the test if no token arrives within ten seconds.
        assertTrue(TestHost.idle(() -> GlobalVariables.token != null, 10000));
        return server;
    }

    private static void change(String current, String newPass) {
        // Both new-password fields are the same, so the only outcome the screen cannot decide
        // locally is the server's answer.
        Activity screen = Robolectric.buildActivity(Password.class).setup().get();
        ((InputText) screen.findViewById(R.id.password_id)).setText("reader");
        ((InputText) screen.findViewById(R.id.password_cur_pass)).setText(current);
        ((InputText) screen.findViewById(R.id.password_new_pass)).setText(newPass);
        ((InputText) screen.findViewById(R.id.password_new_pass2)).setText(newPass);
        screen.findViewById(R.id.password_change_btn).performClick();
        // The answer shows a toast either way.
        assertTrue(TestHost.idle(() -> ShadowToast.getLatestToast() != null, 10000));
    }
}
