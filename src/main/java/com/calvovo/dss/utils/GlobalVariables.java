/*
 * Holds app-wide state in two tiers. The session data (account, media list, notice, update and
 * notification data) live on the lazily created instance from get() and are read through static
 * accessors. The REST login fields, screen flags and hand-over articles are plain statics. clear()
 * drops the instance, resets every static, removes any busy overlay and deletes the cache's "temp"
 * folder. The class also hashes passwords, formats publish dates, keeps a single full-screen busy
 * overlay in a static view and defines the data classes passed between the network layer and the
 * screens.
 */
package com.calvovo.dss.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvovo.common.utils.ConvertUtils;
import com.calvovo.common.utils.IOUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * App-wide state. The REST login data, UI flags and hand-over data are static; the older session
 * data live on the lazy singleton from get(), with static accessors like CommonUtils'.
 */
public class GlobalVariables {

    private static GlobalVariables singleton = null;

    /**
     * The first call builds the instance. After clear() the next call builds a fresh one, so every
     * instance field returns to its default.
     */
    @CheckResult @NonNull
    public static synchronized GlobalVariables get() {
        if (singleton == null) {
            singleton = new GlobalVariables();
        }
        return singleton;
    }

    //
    // Instance data
    //

    public LoginInfo account = null;
    public ArrayList<MediaInfo> mediaList = null;
    public String gcmToken = null;
    public boolean isSkipDevice = false;
    public NoticeInfo noticeInfo = null;
    public VersionInfo updateInfo = null;
    public RCNEWSNotiInfo rc_news_noticeInfo = null;
    /** Test URL overrides by API key (filled from DebugUtils.parseTestApi); null in normal use. */
    public HashMap<String, String> testApiList = null;

    /**
     * Each accessor goes through get(), so it recreates a cleared instance rather than failing;
     * results can be null because the fields start null.
     */
    @CheckResult @Nullable public static LoginInfo account() { return get().account; }
    @CheckResult @Nullable public static ArrayList<MediaInfo> mediaList() { return get().mediaList; }
    @CheckResult @Nullable public static NoticeInfo noticeInfo() { return get().noticeInfo; }
    @CheckResult @Nullable public static VersionInfo updateInfo() { return get().updateInfo; }
    @CheckResult @Nullable public static HashMap<String, String> testApiList() { return get().testApiList; }

    //
    // Static data
    //

    public static boolean isLogoutMode = false;
    public static boolean isMoveToMain = false;
    public static ArticleInfo tempArticle = null;
    public static ArrayList<ArticleInfo> tempArticleList = null;

    public static String token = null;
    public static String custId = null;
    public static int custFldrId = 0;
    public static String fldrNm = null;
    public static String custFldrTyCd = null;
    public static String gcc = null;
    public static String mediaCd = null;
    public static String mediaCmpnyNm = null;
    public static String prdtTyCd = null;
    public static int devcintId = 0;

    //
    // Clear all data (app exit)
    //

    public static void clear(@Nullable File cacheDir) {
        removeProgressView();
        // Same class lock that get() holds, so a concurrent get() sees either the old instance or
        // none, never a half-built one.
        synchronized (GlobalVariables.class) {
            singleton = null;
        }

        // The statics are reset outside the lock, so a reader on another thread may see some
        // fields reset and others not yet.
        isLogoutMode = false;
        isMoveToMain = false;
        tempArticle = null;
        tempArticleList = null;
        token = null;
        custId = null;
        custFldrId = 0;
        fldrNm = null;
        custFldrTyCd = null;
        gcc = null;
        mediaCd = null;
        mediaCmpnyNm = null;
        prdtTyCd = null;
        devcintId = 0;

        // Images written for sharing
        if (cacheDir != null) {
            IOUtils.deleteDirectory(new File(cacheDir, "temp"));
        }
    }

    //
    // Password: MD5 of the doubly Base64-encoded text, as WebAPI.login sends it
    //

    @NonNull
    public static String encryptPassword(@Nullable String password) {
        // Base64 twice, then MD5 of the result.
        return ConvertUtils.encodeMD5(ConvertUtils.encodeBase64(ConvertUtils.encodeBase64(password)));
    }

    //
    // Date text for a paper's publish date
    //

    @NonNull
    public static String dateForm(@NonNull Context context, long millis) {
        // Shows weekday, date and year in the device locale's order.
        return DateUtils.formatDateTime(context, millis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
    }

    //
    // Progress view: one busy overlay at a time, on top of the activity's content
    //

    private static @SuppressLint("StaticFieldLeak") View progressView = null;

    public static void createProgressView(@NonNull Activity activity, int messageResId) {
        // Any earlier overlay is removed first, so a second call replaces it rather than stacking.
        // A finishing activity gets no new overlay, but the old one is still gone.
        removeProgressView();
        if (activity.isFinishing()) return;

        FrameLayout layout = new FrameLayout(activity);
        // 0x80 alpha over black dims the screen by about half.
        layout.setBackgroundColor(0x80000000);
        // Touches never reach the screen underneath while the overlay is up
        layout.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);

        ProgressBar progressBar = new ProgressBar(activity);
        progressBar.setIndeterminate(true);
        box.addView(progressBar);

        TextView text = new TextView(activity);
        text.setTextColor(Color.WHITE);
        text.setText(messageResId);
        box.addView(text);

        layout.addView(box, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // addContentView puts the overlay above the existing content, filling the whole content
        // area.
        activity.addContentView(layout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressView = layout;
    }

    public static void removeProgressView() {
        if (progressView != null) {
            // The parent can be null when the view is already detached; the field is cleared
            // either way.
            ViewGroup parent = (ViewGroup) progressView.getParent();
            if (parent != null) {
                parent.removeView(progressView);
            }
            progressView = null;
        }
    }

    /** An overlay left on a screen that has closed no longer counts. */
    @CheckResult
    public static boolean isProcessExist() {
        // The cast holds because createProgressView builds the overlay with the Activity as its
        // context.
        return progressView != null && !((Activity) progressView.getContext()).isFinishing();
    }

    //
    // Data classes
    //

    public static class ArticleInfo implements Serializable, Cloneable {
        public String gcc;
        public String sct;
        public String sctName;
        public String nct;
        public String nctName;
        public long publishDate = 0;
        public long cno = -1;
        public long udno = -1;
        public String subject;
        public String content;
        public String keyword;
        public String imagePath;
        public String imageName;
        public int imageWidth;
        public int imageHeight;
        public String imageList;
        public int pageNo = -1;
        public String pageName;
        public String url;
        public int fileSize;
        public boolean isExtractPDF;
        public int isn;
        public int linkedISN1;
        public int linkedISN2;
        public List<Integer> poly;
        public ArrayList<String> searchList;
        /** -1 for an article; the total marker row holds the total count */
        public int totalCount = -1;
        public ArrayList<Long> scrapList;
        public ArrayList<Long> cnoList;
        public ArrayList<Long> pageNoList;
        public boolean isChecked;
        public boolean isScrapped;

        @Override
        public ArticleInfo clone() {
            try {
                return (ArticleInfo) super.clone();
            } catch (CloneNotSupportedException e) {
                // Cannot happen, since the class implements Cloneable. Object.clone is shallow, so
                // the lists stay shared between the clone and the original.
                throw new AssertionError(e);
            }
        }

        /** Number of article rows, i.e. entries other than the total marker */
        public static int getArticleCount(@Nullable List<ArticleInfo> list) {
            int count = 0;
            if (list != null) {
                for (ArticleInfo info : list) {
                    if (info.totalCount < 0) count++;
                }
            }
            return count;
        }
    }

    public static class MediaInfo implements Serializable, Cloneable {
        public String gcc;
        public String sct;
        public String sctName;
        public boolean isRC;
        public int publishType;
        public long publishDate;
        public String imagePath;
        public String imageName;
        public String imgUrl;
        public ArrayList<MediaInfo> subList;

        @Override
        public MediaInfo clone() {
            // Shallow copy: the clone shares subList with the original.
            try {
                return (MediaInfo) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static class LoginInfo {
        /** Below 400 while logged in */
        public int errorCode = 0;
        public String gcode;
        public long expireDate;
        public long startDate;
        public boolean isExpired;
        public int devRegLimit;
        public int scrapFolderNo;
        public String scrapFolderType;
        public String status;
        public ArrayList<String> svtGccList;
    }

    public static class DeviceInfo {
        public int num;
        public String name;
        public String id;
        public String model;
        public String token;
        public String regDate;
        public boolean isChecked;
    }

    public static class NoticeInfo {
        public int no = -1;
        /** 0: never again, 1: hide 24 hours, 2: always; negative: nothing to show */
        public int type = -1;
        public String url;
        public String src;
    }

    public static class VersionInfo {
        public String url;
        public int minVersion;
        public int curVersion;
        public String version;
        public String desc;
    }

    /** Notice of a new issue, read from a notification intent */
    public static class RCNEWSNotiInfo {
        public String gcc;
        public String sctName;
        public long publishDate;

        // Keys as FcmMessagingService's EXTRA_GCC_STR, EXTRA_SCT_NAME_STR and EXTRA_PUBLISH_DATE_LONG
        public RCNEWSNotiInfo(@NonNull Intent intent) {
            // A missing date extra gives 0, and a missing string gives null.
            gcc = intent.getStringExtra("mediaCode");
            sctName = intent.getStringExtra("mediaName");
            publishDate = intent.getLongExtra("publishDate", 0);
        }
    }
}
