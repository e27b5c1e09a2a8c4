package com.calvovo.dss;

import android.app.Activity;

import com.calvovo.common.utils.RetroCallback;
import com.calvovo.common.view.InputText;
import com.calvovo.dss.utils.GlobalVariables;
import com.calvovo.stub.StandInServer;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 7: the Password screen changes the password on the server after a login. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
    StandInServer mServer;

    @Before
    public void setUp() {
        mServer = TestHost.start();
        // Log in through RetroClient.login and keep the token as Login does.
        GlobalVariables.token = null;
        RetroClient.getInstance(RuntimeEnvironment.getApplication()).createBaseApi().login("reader", "reader1234",
                new RetroCallback<Object>() {
                    @Override
                    public void onSuccess(int code, Object response) {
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
        assertTrue(TestHost.idle(() -> GlobalVariables.token != null, 10000));
    }

    private void change(String current, String newPass) {
        Activity screen = Robolectric.buildActivity(Password.class).setup().get();
        ((InputText) screen.findViewById(R.id.password_id)).setText("reader");
        ((InputText) screen.findViewById(R.id.password_cur_pass)).setText(current);
        ((InputText) screen.findViewById(R.id.password_new_pass)).setText(newPass);
        ((InputText) screen.findViewById(R.id.password_new_pass2)).setText(newPass);
        screen.findViewById(R.id.password_change_btn).performClick();
        // The answer shows a toast either way.
        assertTrue(TestHost.idle(() -> ShadowToast.getLatestToast() != null, 10000));
    }

    @Test
    public void changesPasswordOnServer() {
        try {
            change("reader1234", "fresh5678");
            assertTrue(mServer.account("reader").hasPassword("fresh5678"));
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.change_pass_succeed),
                    ShadowToast.getTextOfLatestToast());
        } finally {
            mServer.account("reader").setPassword("reader1234");     // other tests log in with it
        }
    }

    @Test
    public void refusesWrongCurrentPassword() {
        change("not-my-password", "fresh5678");
        assertTrue(mServer.account("reader").hasPassword("reader1234"));
    }
}
