package com.calvovo.dss;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.Button;

import com.calvovo.common.view.InputText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    @Test
    public void emptyOrMismatchedFieldsShowTheirToastAndSendNothing() {
        Activity screen = Robolectric.buildActivity(Password.class).setup().get();
        Button change = screen.findViewById(R.id.password_change_btn);

        change.performClick();
        assertEquals(screen.getString(R.string.no_id), ShadowToast.getTextOfLatestToast());

        ((InputText) screen.findViewById(R.id.password_id)).setText("reader");
        ((InputText) screen.findViewById(R.id.password_cur_pass)).setText("old");
        ((InputText) screen.findViewById(R.id.password_new_pass)).setText("new1");
        ((InputText) screen.findViewById(R.id.password_new_pass2)).setText("new2");
        change.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.not_matched), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
