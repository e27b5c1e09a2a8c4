package com.calvovo.common.utils;

import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.WebView;
import android.widget.ZoomButtonsController;

import java.lang.reflect.Field;
import java.util.Locale;

public class MiscUtils {

    private static final String TAG = "DS_Misc";

    // Show/Hide WebView Zoom control at runtime
    public static void setZoomControlVisibility(@NonNull View view, int visibility) {
        try {
            Field field = WebView.class.getDeclaredField("mZoomButtonsController");
            field.setAccessible(true);
            ZoomButtonsController mZoomButtonsController = new ZoomButtonsController(view);
            mZoomButtonsController.getZoomControls().setVisibility(visibility);
            try {
                field.set(view, mZoomButtonsController);
            } catch (IllegalArgumentException | IllegalAccessException e) {
                e.printStackTrace();
            }
        } catch (SecurityException | NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    // Calculate a stop consonant of a word
    @CheckResult
    public static int getStopConsonant(@NonNull String text) {
        // An empty string throws StringIndexOutOfBoundsException here.
        char stopChar = text.toLowerCase(Locale.getDefault()).charAt(text.length() - 1);

        // -1 is kept for m, n, the digits 0, 3 and 6 and any character that is neither a Latin
        // letter, a digit nor a Hangul syllable; other Latin letters give 0.
        int result = -1;
        if (stopChar >= 'a' && stopChar <= 'z') {
            switch (stopChar) {
                case 'l':
                case 'r':
                    result = 8;
                    break;
                case 'm':
                case 'n':
                    break;
                default:
                    result = 0;
                    break;
            }
        } else if (stopChar >= '0' && stopChar <= '9') {
            switch (stopChar) {
                case '2':
                case '4':
                case '5':
                case '9':
                    result = 0;
                    break;
                case '1':
                case '7':
                case '8':
                    // 8 is the index of the ㄹ final consonant, so these match the l and r case.
                    result = 8;
                    break;
            }
        } else if (stopChar >= 44032 && stopChar <= 55203) {
            // final consonant index of a precomposed Hangul syllable
            result = ((stopChar - 44032) % 28);
        }
        return result;
    }
}
