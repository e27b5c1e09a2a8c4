/*
 * Shows the user's scrapped articles as a checkable list and lets the user open, share or delete
 * them. The first load goes to the server through retroClient.scrapList. Once the adapter holds a
 * total row with a udno list, further pages of 30 are fetched through WebAPI.getScrapList each
 * time the list binds that row. ArticleAdapter holds the rows, the selection flags and a download
 * group for thumbnails, and writes the counts into the activity's header views. Starting another
 * activity sets isTouchDisabled until onResume, and async callbacks check isDestroyed before
 * touching the UI.
 */
package com.calvovo.dss;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvovo.common.PriorityAsyncTask;
import com.calvovo.common.net.DownloadManager;
import com.calvovo.common.net.DownloadManager.DownloadGroup;
import com.calvovo.common.net.DownloadManager.DownloadItem;
import com.calvovo.common.net.NetworkConnection;
import com.calvovo.common.utils.CommonUtils;
import com.calvovo.common.utils.ConvertUtils;
import com.calvovo.common.utils.IOUtils;
import com.calvovo.common.utils.MediaUtils;
import com.calvovo.common.utils.RetroCallback;
import com.calvovo.dss.utils.CustomDialog;
import com.calvovo.dss.utils.GlobalVariables;
import com.calvovo.dss.utils.GlobalVariables.ArticleInfo;
import com.calvovo.dss.utils.GlobalVariables.MediaInfo;
import com.calvovo.dss.utils.WebAPI;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Response;

public class ScrapBook extends Activity {
    static final String TAG = "BF_Scrap";

    CustomDialog mDialog = null;
    ArticleAdapter mListAdapter = null;

    /**
     * Set in onDestroy. The share task and the scrap-list callbacks check it so they return
     * instead of updating a finished activity.
     */
    boolean isDestroyed = false;
    /**
     * Raised whenever an activity is started from here and lowered in onResume. While it is
     * raised, touches are swallowed and further starts are dropped.
     */
    boolean isTouchDisabled = false;

    RetroClient retroClient = null;

    /**
     * Returning true marks the event as handled, so no view receives it while another activity is
     * being launched.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (isTouchDisabled) {
            Log.i(TAG, "Touch disabled");
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Routes plain starts through startActivityForResult with a negative request code, which asks
     * for no result. The duplicate-start guard then covers both entry points.
     */
    @Override
    public void startActivity(Intent intent) {
        startActivityForResult(intent, -1);
    }

    /**
     * The first call wins. The flag stays set until onResume, so a second tap before the new
     * screen appears is ignored rather than opening it twice.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (isTouchDisabled) {
            Log.i(TAG, "Avoid duplicated execute");
            return;
        }
        isTouchDisabled = true;
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils.setLandscapeSupport(this);
        setContentView(R.layout.activity_scrapbook);

        // Must come before initialize(), because the first load goes through retroClient while the
        // adapter has no total row.
        retroClient = RetroClient.getInstance(this).createBaseApi();
        initialize();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the started activity is what ends the guard set in
        // startActivityForResult.
        isTouchDisabled = false;
        // When either global flag is set, the activity finishes at once and its downloads stay
        // suspended.
        if (GlobalVariables.isLogoutMode) {
            finish();
            return;
        }
        if (GlobalVariables.isMoveToMain) {
            finish();
            return;
        }
        if (mListAdapter != null) {
            // Restarts the thumbnail downloads that onPause suspended.
            mListAdapter.resumeDownload();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mListAdapter != null) {
            // Thumbnail downloads are paused while the screen is hidden; onResume restarts them.
            mListAdapter.suspendDownload();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isDestroyed = true;
        GlobalVariables.removeProgressView();
        if (mListAdapter != null) {
            // After release the adapter's list is null and it can no longer take rows, so the
            // field is cleared too.
            mListAdapter.release();
            mListAdapter = null;
        }
        mDialog = null;
    }

    /**
     * Only results from the viewer opened by showArticle arrive with request code 0. Result
     * RESULT_FULL_REFRESH reloads everything from the server. RESULT_PARTIAL_REFRESH replaces the rows with the
     * returned "articleList". Any other code is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            // onResume runs right after this and finishes the activity when either flag is set, so
            // no reload is started here.
            if (GlobalVariables.isLogoutMode) return;
            if (GlobalVariables.isMoveToMain) return;

            switch(resultCode) {
                case ImageViewer.RESULT_FULL_REFRESH:
                    // Clearing also drops the total row, so getUdnoList returns null and
                    // getMoreScrapList takes the server path again.
                    mListAdapter.clear();
                    mListAdapter.notifyDataSetChanged();
                    getMoreScrapList(true);
                    break;
                case ImageViewer.RESULT_PARTIAL_REFRESH:
                    if (data != null) {
                        @SuppressWarnings("unchecked")
                        ArrayList<ArticleInfo> checkedList = (ArrayList<ArticleInfo>) data.getSerializableExtra("articleList");
                        if (checkedList != null) {
                            // setList clears the rows and counters first, so the rows returned by
                            // the viewer replace the current ones rather than being merged with
                            // them.
                            mListAdapter.setList(checkedList);
                            mListAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
            }
        }
    }

    private void initialize() {
        initButtons();
        initList();
        // The adapter must already exist, since getMoreScrapList reads its udno list and its
        // article count.
        getMoreScrapList(true);
    }

    private void initButtons() {
        ImageButton btn;

        // close
        btn = (ImageButton) findViewById(R.id.scrap_close_btn);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // share
        btn = (ImageButton) findViewById(R.id.scrap_share_btn);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null means share every checked row.
                shareArticle(null);
            }
        });

        // delete
        btn = (ImageButton) findViewById(R.id.scrap_delete_btn);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteArticle();
            }
        });

        // select all
        CheckBox checkbox = (CheckBox) findViewById(R.id.scrap_select_all);
        checkbox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListAdapter != null) {
                    // The adapter decides from the current checked count whether this checks or
                    // clears all rows, and it sets the checkbox state itself.
                    mListAdapter.selectAll();
                }
            }
        });
    }

    /**
     * Used at start and after a delete. Releasing the old adapter stops its download group, and
     * the new adapter starts with zero duplicate and selection counts.
     */
    private void initList() {
        if (mListAdapter != null) {
            mListAdapter.release();
        }
        mListAdapter = new ArticleAdapter();
        mListAdapter.setScrapType(true);
        mListAdapter.setCheckboxVisibility(true);
        ListView listView = (ListView) findViewById(R.id.scrap_content);
        listView.setAdapter(mListAdapter);
    }

    /**
     * Builds a share intent in the background from captioned copies of the article images, then
     * shows a chooser. A null article shares the checked rows; when there are none, nothing
     * happens.
     */
    private void shareArticle(final ArticleInfo article) {
        ArrayList<ArticleInfo> tempList;
        if (article == null) {
            tempList = mListAdapter.getCheckedList();
        } else {
            tempList = new ArrayList<ArticleInfo>();
            tempList.add(article);
        }
        if (tempList == null || tempList.size() < 1) return;

        GlobalVariables.createProgressView(this, R.string.share_progress);
        GlobalVariables.tempArticle = null;
        GlobalVariables.tempArticleList = tempList;
        PriorityAsyncTask task = new PriorityAsyncTask<ArticleInfo, Void, Intent>() {

            @Override
            protected Intent doInBackground(ArticleInfo... params) {

                ArrayList<Uri> uris = new ArrayList<Uri>();
                Uri u = null;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");
                intent.putExtra("com.calvovo.common.intent.saveFolderPath", getString(R.string.save_path));
                File f = getExternalCacheDir();
                // Without an external cache dir there is nowhere to stage the images, so no intent
                // is built.
                if (f == null || !f.exists()) return null;

                for (ArticleInfo article : params) {
                    //skip empty item
                    if (article.imagePath == null || article.imagePath.length() < 1) continue;
                    if (article.imageName == null || article.imageName.length() < 1) continue;

                    //download to cache if not exists
                    StringBuilder sb = new StringBuilder();
                    sb.append(f.getAbsolutePath());
                    sb.append(article.imagePath);
                    sb.append(article.imageName);
                    File file = new File(sb.toString());
                    if (!file.exists() || file.length() < 1) {
                        NetworkConnection.downloadFile(NetworkConnection.cdn(article.imagePath, article.imageName), null, null, sb.toString());
                    }

                    // generate new image with caption
                    sb = new StringBuilder();
                    if (article.sctName != null) {
                        sb.append(article.sctName);
                    }
                    String nctName = null;
                    if (getResources().getBoolean(R.bool.show_category)) {
                        if (article.nctName != null) {
                            nctName = article.nctName;
                        }
                    }
                    String pageName = null;
                    if (article.pageName != null) {
                        pageName = article.pageName + getString(R.string.page_post);
                    }
                    if (nctName != null || pageName != null) {
                        sb.append(" [");
                        if (nctName != null) {
                            sb.append(nctName);
                        }
                        if (nctName != null && pageName != null) {
                            sb.append(" ");
                        }
                        if (pageName != null) {
                            sb.append(pageName);
                        }
                        sb.append("]");
                    }
                    if (article.publishDate > 0) {
                        sb.append(" ");
                        sb.append(ConvertUtils.millisToDateString(article.publishDate, ConvertUtils.TIME_YYYY_MM_DD));
                    }
                    String info = sb.toString();
                    String text = String.format(Locale.getDefault(), getString(R.string.share_from_contents), getString(R.string.app_hint));

                    // These extras are set on every pass, so with several articles the intent ends
                    // up with the subject of the last one processed.
                    intent.putExtra(Intent.EXTRA_SUBJECT, article.subject);
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    intent.putExtra("sms_body", text);

                    // Each captioned copy goes to a temp folder in the cache, named from the
                    // account's gcode and the current time in hex, so a later share writes a new
                    // file rather than reusing one.
                    sb = new StringBuilder();
                    sb.append(getExternalCacheDir().getAbsolutePath());
                    sb.append("/temp/");
                    IOUtils.getDirectory(sb.toString());

                    String src = getExternalCacheDir() + article.imagePath + article.imageName;
                    sb.append(GlobalVariables.account().gcode);
                    sb.append(String.format(Locale.getDefault(), "_%x", System.currentTimeMillis()));
                    sb.append(".jpg");
                    MediaUtils.createShareImage(src, sb.toString(), info, text, 32, 80);

                    if (Build.VERSION.SDK_INT < 24) {
                        u = Uri.fromFile(new File(sb.toString()));
                    } else {
                        u = FileProvider.getUriForFile(ScrapBook.this, "com.calvovo.dss.firstkookje.provider", new File(sb.toString()));
                    }
                    uris.add(u);
                }

                // One image keeps ACTION_SEND with a single stream extra. Two or more images
                // switch to ACTION_SEND_MULTIPLE and pass the whole URI list.
                if (uris.size() > 1) {
                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                } else {
                    intent.putExtra(Intent.EXTRA_STREAM, u);
                }
                return intent;
            }

            @Override
            protected void onPostExecute(Intent intent) {
                // A destroyed activity gets no chooser. onDestroy has already removed the progress
                // view.
                if (isDestroyed) return;

                GlobalVariables.removeProgressView();
                Intent it = Intent.createChooser(intent, getString(R.string.share));
                // This goes through the overridden startActivity, so touch stays blocked until the
                // user comes back.
                startActivity(it);
            }

        };
        task.execute(tempList.toArray(new ArticleInfo[tempList.size()]));
    }

    private void deleteArticle() {
        // Collects the udno of each checked row. With nothing checked, the empty array makes
        // removeScrap return at once.
        ArrayList<ArticleInfo> tempList = mListAdapter.getCheckedList();

        Long udnoList[] = new Long[tempList.size()];
        for (int i = 0; i < tempList.size(); i++) {
            udnoList[i] = tempList.get(i).udno;
        }

        removeScrap(udnoList);
    }

    /**
     * Sends one delete request for all the given ids, then rebuilds the list from the server on
     * success.
     */
    private void removeScrap(final Long... udnoList) {
        if (udnoList.length < 1) return;

        GlobalVariables.createProgressView(this, R.string.remove_scrap_progress);

        // For ids 5, 9 and 12 the query becomes "5,9,12".
        String query = "";
        for (int i = 0; i < udnoList.length; i++) {
            long udno = udnoList[i];
            if (i != 0) {
                query = query + ",";
            }
            query = query + String.valueOf(udno);
        }

        retroClient.deletescrap(query, new RetroCallback() {
            // Captured so the success toast can report how many were removed; del_success_multi is
            // used for more than one.
            int count = udnoList.length;

            @Override
            public void onError(Throwable t) {
                GlobalVariables.removeProgressView();
                CommonUtils.centerToast(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(int status, Object response) {
                GlobalVariables.removeProgressView();
                // Only status 200 counts as success. Any other status shows a generic error and
                // leaves the list as it is.
                if (status != 200) {
                    CommonUtils.centerToast(getBaseContext(), R.string.error, Toast.LENGTH_SHORT);
                    return;
                }
                if (count > 1) {
                    String msg = String.format(Locale.getDefault(), getString(R.string.del_success_multi), count);
                    CommonUtils.centerToast(getBaseContext(), msg, Toast.LENGTH_SHORT);
                } else {
                    CommonUtils.centerToast(getBaseContext(), R.string.del_success, Toast.LENGTH_SHORT);
                }
                // A fresh adapter resets the duplicate and selection counts, and the reload starts
                // again from the server path.
                initButtons();
                initList();
                getMoreScrapList(true);
            }

            @Override
            public void onFailure(int code) {

            }

        });
    }

    /**
     * Loads the next chunk of scraps. With no total row it asks the server through retroClient.
     * With one, it takes the next 30 udnos after the current offset and fetches those articles.
     */
    private void getMoreScrapList(boolean isAddProgress) {
        if (isAddProgress) {
            GlobalVariables.createProgressView(this, R.string.load_scrap_progress);
        }

        ArrayList<ArticleInfo> list = new ArrayList<ArticleInfo>();
        ArrayList<Long> udnoList = mListAdapter.getUdnoList();
        if (udnoList != null) {
            StringBuilder sb = new StringBuilder();
            // The offset counts kept rows plus dropped duplicates, so every udno already consumed
            // is skipped. For start 30 and 75 udnos, indices 30 to 59 are requested; for start 60,
            // indices 60 to 74.
            int start = mListAdapter.getArticleCount();
            int number = start + 30;

            for (int i = start; i < udnoList.size() && i < number; i++) {
                long udno = udnoList.get(i);
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(udno);
            }
            // list is read right after this call, so getScrapList has to fill it before returning.
            WebAPI.getScrapList(getBaseContext(), list, sb.toString());
            // An empty page adds nothing; adding it would rebind the footer and fetch again.
            if (list.size() > 0) {
                mListAdapter.addList(list);
                updateScrapCount();
            }
        } else {
            retroClient.scrapList(1, 200, new RetroCallback() {
                @Override
                public void onError(Throwable t) {
                    Log.e("DEVICE LIST ERROR", String.valueOf(t.getLocalizedMessage()));
                    if (isDestroyed) return;
                    GlobalVariables.removeProgressView();
                    CommonUtils.centerToast(getBaseContext(), R.string.network_error_occur, Toast.LENGTH_SHORT);
                }

                @Override
                public void onSuccess(int status, Object response) {
                    // The request may finish after the activity is gone, in which case the result
                    // is dropped.
                    if (isDestroyed) return;
                    GlobalVariables.removeProgressView();
                    if (status != 200) {
                        CommonUtils.centerToast(getBaseContext(), R.string.error, Toast.LENGTH_SHORT);
                        return;
                    }
                    ArrayList<ArticleInfo> list = new ArrayList<ArticleInfo>();
                    Response<?> resp = (Response<?>) response;
                    Log.d("Scrap_LIST", ((JsonObject)resp.body()).toString());

                    // Each entry of result.contentsDetail becomes one row. poly and schKeyword are
                    // checked for JSON null before they are read.
                    JsonArray jsonArry = ((JsonObject)resp.body()).getAsJsonObject("result").getAsJsonArray("contentsDetail");
                    for (JsonElement elem : jsonArry) {
                        JsonObject jsonObj = elem.getAsJsonObject();
                        ArticleInfo artInfo = new ArticleInfo();
                        artInfo.gcc = jsonObj.get("gcc").getAsString();
                        artInfo.udno = jsonObj.get("custScrapId").getAsLong();
                        artInfo.publishDate = ConvertUtils.dateToMillis(jsonObj.get("paperDate").getAsString(), ConvertUtils.TIME_YYYY_MM_DD);
                        artInfo.cno = jsonObj.get("cno").getAsInt();
                        artInfo.pageNo = jsonObj.get("pageNum").getAsInt();
                        artInfo.subject = jsonObj.get("scrapTitle").getAsString();
                        artInfo.imagePath = jsonObj.get("filePath").getAsString();
                        artInfo.imageName =  jsonObj.get("fileNm").getAsString();
                        if(!jsonObj.get("poly").isJsonNull()){
                            artInfo.poly = ConvertUtils.polyToIntArray(jsonObj.get("poly").getAsString());
                        }
                        if (!jsonObj.get("schKeyword").isJsonNull()) {
                            jsonObj.get("schKeyword").getAsString();
                            artInfo.keyword = jsonObj.get("schKeyword").getAsString();
                        }
                        artInfo.pageName = jsonObj.get("pageName").getAsString();
                        artInfo.nctName = jsonObj.get("nctName").getAsString();
                        // Every row gets this fixed sctName. The gcc lookup in setArticle runs
                        // only when sctName is null, so it never changes these rows.
                        artInfo.sctName = "Example Daily";
                        list.add(artInfo);
                    }
                    if (mListAdapter != null) {
                        mListAdapter.addList(list);
                        updateScrapCount();
                    }
                }

                @Override
                public void onFailure(int code) {

                }

            });
        }
    }

    /**
     * Refreshes the selected/total header and enables share and delete only when the article count
     * is above zero.
     */
    private void updateScrapCount() {
        if (mListAdapter == null) return;
        String desc;
        desc = "/" + mListAdapter.getTotalCount();
        TextView sel = (TextView) findViewById(R.id.scrap_select_count);
        TextView all = (TextView) findViewById(R.id.scrap_total_count);
        sel.setText(String.valueOf(mListAdapter.getSelectedCount()));
        all.setText(desc);

        // getArticleCount includes dropped duplicates, so this warning depends on udnos consumed,
        // not on rows shown.
        if (mListAdapter.getArticleCount() > 200) {
            CommonUtils.centerToast(getBaseContext(), R.string.too_many_scrap, Toast.LENGTH_SHORT);
        }

        ImageButton btn;
        btn = (ImageButton) findViewById(R.id.scrap_share_btn);
        ImageButton btn2;
        btn2 = (ImageButton) findViewById(R.id.scrap_delete_btn);
        if (mListAdapter.getArticleCount() > 0) {
            btn.setEnabled(true);
            btn2.setEnabled(true);
        } else {
            btn.setEnabled(false);
            btn2.setEnabled(false);
        }
    }

    /**
     * Backs the list with article rows plus at most one total row, kept last, whose totalCount is
     * not negative and whose scrapList holds the udnos to page through. Rows are cloned on entry
     * and deduplicated by udno, and their isChecked flags are the selection.
     */
    class ArticleAdapter extends BaseAdapter {
        static final String TAG = "BF_ArticleAdapter";

        /**
         * Rows in display order. The list is null after release, and most methods check for that.
         */
        ArrayList<ArticleInfo> mList = new ArrayList<ArticleInfo>();
        /**
         * The row with a non-negative totalCount. It carries the total and the udno list used for
         * paging.
         */
        ArticleInfo mTotal = null;
        DownloadGroup mDownloadGroup = null;

        /**
         * Recomputed by ArticleInfo.getArticleCount after each merge and compared with
         * mSelectCount to decide select-all.
         */
        int mArticleCount = 0;
        /**
         * Counts rows dropped as duplicates since the last clear. It is added to mArticleCount to
         * form the paging offset.
         */
        int mDuplicateCount = 0;

        /**
         * Total shown in the header: the total row's totalCount, or the row count when there is no
         * total row.
         */
        int mTotalCount = 0;
        /**
         * Number of checked rows, set by selectCount or selectAll.
         */
        int mSelectCount = 0;

        Handler mHandler = null;

        boolean isScrapType = false;
        boolean isShowCheckbox = false;
        boolean isShowImage = true;

        public ArticleAdapter() {
            // Applies download results to the ImageView stored as each download item's object.
            mHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    switch (msg.what) {
                        // download done
                        case DownloadManager.DOWNLOAD_COMPLETE:
                            DownloadItem downloadItem = (DownloadItem) msg.obj;
                            if (downloadItem != null) {
                                ImageView img = (ImageView) downloadItem.getObject();
                                if (img != null) {
                                    img.setImageBitmap(downloadItem.image);
                                }
                            }
                            break;
                        // download error
                        case DownloadManager.DOWNLOAD_FAILED:
                            DownloadItem item = (DownloadItem) msg.obj;
                            if (item != null) {
                                if (mDownloadGroup != null) {
                                    // A failed item is taken out of the group, and its view falls
                                    // back to the platform's broken-image icon.
                                    mDownloadGroup.removeItem(item);
                                }
                                ImageView img = (ImageView) item.getObject();
                                if (img != null) {
                                    img.setImageResource(android.R.drawable.ic_menu_report_image);
                                }
                            }
                            break;
                    }
                    // Returning false lets Handler's own handleMessage run as well.
                    return false;
                }
            });
            mDownloadGroup = DownloadManager.newGroup(mHandler);
        }

        /**
         * Final teardown. Afterward mList is null, so addList returns early and getCount reports
         * zero.
         */
        public void release() {
            mHandler = null;
            if (mDownloadGroup != null) {
                mDownloadGroup.release();
                mDownloadGroup = null;
            }
            if (mList != null) {
                mList.clear();
                mList = null;
            }
        }

        /**
         * Empties the rows, counters and total row but keeps the adapter usable. mTotalCount keeps
         * its old value until the next addList.
         */
        public void clear() {
            if (mDownloadGroup != null) {
                mDownloadGroup.removeAllItems();
            }
            if (mList != null) {
                mList.clear();
            }
            mArticleCount = 0;
            mDuplicateCount = 0;
            mSelectCount = 0;
            mTotal = null;
        }

        public void suspendDownload() {
            if (mDownloadGroup != null) {
                mDownloadGroup.suspendDownload();
            }
        }

        public void resumeDownload() {
            if (mDownloadGroup != null) {
                mDownloadGroup.resumeDownload();
            }
        }

        public void setScrapType(boolean isScrap) {
            isScrapType = isScrap;
        }

        /**
         * Hiding the checkboxes also unchecks every article row and refreshes the header.
         */
        public void setCheckboxVisibility(boolean isShowCheckbox) {
            mSelectCount = 0;
            this.isShowCheckbox = isShowCheckbox;
            if (this.isShowCheckbox == false) {
                selectAll(false);
            }
        }

        /**
         * clear resets the counters and the total row, so data is merged into an empty list.
         */
        public void setList(ArrayList<ArticleInfo> data) {
            clear();
            addList(data);
        }

        /**
         * Merges the existing rows and data into a rebuilt list. Article rows (totalCount below
         * zero) are cloned and kept unless that udno is already in, which counts a duplicate. The
         * last non-article row becomes mTotal and is appended. Example: rows 1, 2 and the total
         * row, plus data 2 and 3, give 1, 2, 3 and the total row, with one more duplicate.
         */
        public void addList(ArrayList<ArticleInfo> data) {
            if (mList == null) return;

            ArrayList<ArticleInfo> tempList = new ArrayList<ArticleInfo>();
            tempList.addAll(mList);
            tempList.addAll(data);

            mArticleCount = 0;
            mList.clear();
            for (ArticleInfo article : tempList) {
                if (article.totalCount < 0) {
                    boolean isDuplicated = false;
                    for (ArticleInfo item : mList) {
                        if (article.udno == item.udno) {
                            isDuplicated = true;
                            mDuplicateCount++;
                            break;
                        }
                    }
                    if (isDuplicated == false) {
                        mList.add(article.clone());
                    }
                } else {
                    mTotal = article;
                }
            }
            tempList.clear();

            if (mTotal != null) {
                mList.add(mTotal);
                mTotalCount = mTotal.totalCount;
            } else {
                mTotalCount = mList.size();
            }

            mArticleCount = ArticleInfo.getArticleCount(mList);
            notifyDataSetChanged();

            // Header counts are refreshed only in checkbox mode, where selectCount also recomputes
            // mSelectCount from the flags.
            if (isShowCheckbox) {
                updateCount();
            }
        }

        /**
         * Returns a new list of clone() results, including the total row, which showArticle strips
         * out.
         */
        public ArrayList<ArticleInfo> getList() {
            ArrayList<ArticleInfo> tempList = new ArrayList<ArticleInfo>();
            for (ArticleInfo article : mList) {
                tempList.add(article.clone());
            }
            return tempList;
        }

        public void updateCount() {
            updateCount(selectCount());
        }

        /**
         * The header shows mSelectCount, so callers set it first. The select-all box is checked
         * only when count is non-zero and equals mArticleCount: 10 of 10 checks it, while 9 of 10
         * or 0 of 0 clears it.
         */
        public void updateCount(int count) {
            String desc = "/" + mTotalCount;
            TextView sel = (TextView) findViewById(R.id.scrap_select_count);
            TextView all = (TextView) findViewById(R.id.scrap_total_count);
            sel.setText(String.valueOf(mSelectCount));
            all.setText(desc);
            CheckBox checkbox = (CheckBox) findViewById(R.id.scrap_select_all);
            checkbox.setChecked((count == 0) ? false : (count == mArticleCount));
        }

        /**
         * Rows with a positive totalCount are skipped. The result is also stored in mSelectCount.
         */
        public int selectCount() {
            int count = 0;
            if (mList != null) {
                for (ArticleInfo article : mList) {
                    if (article.totalCount > 0) continue;
                    if (article.isChecked) {
                        count++;
                    }
                }
            }
            mSelectCount = count;
            return count;
        }

        /**
         * Works as a toggle: with 3 of 10 checked it checks all, and with 10 of 10 it clears all.
         */
        public void selectAll() {
            selectAll((mSelectCount < mArticleCount));
        }

        public void selectAll(boolean isSelectAll) {
            int count = 0;
            if (mList != null) {
                for (ArticleInfo article : mList) {
                    if (article.totalCount > 0) continue;
                    article.isChecked = isSelectAll;
                    if (isSelectAll) {
                        count++;
                    }
                }
                notifyDataSetChanged();
            }
            mSelectCount = count;
            updateCount(count);
        }

        /**
         * Flips one row's flag and updates only that row's checkbox and highlight, found through
         * the tapped view's parent, instead of rebinding the list. The header is then recounted. A
         * released list or an out-of-range index does nothing.
         */
        public void toggleCheckbox(View v, int idx) {
            if (v == null || mList == null || idx >= mList.size()) return;

            ArticleInfo articleInfo = mList.get(idx);
            articleInfo.isChecked = !articleInfo.isChecked;
            ViewGroup vg = (ViewGroup) v.getParent();
            if (vg != null) {
                CheckBox checkbox = (CheckBox) vg.findViewById(R.id.article_list_item_checkbox);
                checkbox.setChecked(articleInfo.isChecked);
                int visibility = View.GONE;
                if (articleInfo.isChecked == true) {
                    visibility = View.VISIBLE;
                }
                View frameView = vg.findViewById(R.id.article_list_item_color);
                if (frameView != null) {
                    frameView.setVisibility(visibility);
                    frameView.bringToFront();
                }
            }
            updateCount();
        }

        /**
         * Returns the adapter's own row objects, not clones.
         */
        public ArrayList<ArticleInfo> getCheckedList() {
            ArrayList<ArticleInfo> tempList = new ArrayList<ArticleInfo>();
            if (mList != null) {
                for (ArticleInfo article : mList) {
                    if (article.isChecked) {
                        tempList.add(article);
                    }
                }
            }
            return tempList;
        }

        public int getSelectedCount() {
            return mSelectCount;
        }

        public int getTotalCount() {
            return mTotalCount;
        }

        /**
         * Null until a total row has been merged, which is how getMoreScrapList chooses between
         * the server request and paging.
         */
        public ArrayList<Long> getUdnoList() {
            if (mTotal == null) {
                return null;
            }
            return mTotal.scrapList;
        }

        /**
         * Offset into the udno list for the next page: kept rows plus the duplicates dropped since
         * the last clear.
         */
        public int getArticleCount() {
            return mArticleCount + mDuplicateCount;
        }

        @Override
        public int getCount() {
            return (mList != null) ? mList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return (mList != null && position < mList.size()) ? mList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView only when its tag is this position and otherwise inflates a fresh
         * row, so a view recycled from another position is never rebound.
         */
        @SuppressLint("NewApi")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView != null && (int) convertView.getTag() == position) {
            } else {
                convertView = View.inflate(getBaseContext(), R.layout.item_article_list, null);
                convertView.setTag(position);
            }

            ArticleInfo articleInfo = (ArticleInfo) getItem(position);
            ImageView img = null;
            if (articleInfo == null) {
                return convertView;
            }
            // setAlpha and setTranslationX exist from API 11. Here they reset the row to full
            // opacity and no horizontal offset.
            if (Build.VERSION.SDK_INT > 10) {
                convertView.setAlpha(1.0f);
                convertView.setTranslationX(0);
            }
            ImageView imgFrame = (ImageView) convertView.findViewById(R.id.article_list_item_frame);
            imgFrame.bringToFront();
            // Article rows get the article layer and an image that toggles selection. The total
            // row shows the more layout and leaves img null, so setImage returns at once.
            if (articleInfo.totalCount < 0) {
                img = setArticle(convertView, articleInfo, position);
                img.setTag(position);
                img.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int idx = (int) v.getTag();
                        mListAdapter.toggleCheckbox(v, idx);
                    }
                });
            } else {
                setMoreArticle(convertView, articleInfo);
            }
            setImage(img, articleInfo);
            return convertView;
        }

        /**
         * Chooses a cache path and a source for the thumbnail and queues it in the download group,
         * whose handler later sets the bitmap.
         */
        private void setImage(ImageView img, ArticleInfo article) {
            if (img == null) return;

            File dir = getExternalCacheDir();
            if (dir == null || !dir.exists()) return;

            StringBuilder sb = new StringBuilder();
            sb.append(dir.getAbsolutePath());
            int imgWidth = (int) CommonUtils.dp(86);
            if (isShowImage == false) {
                img.setVisibility(View.GONE);
            } else if (article.imageList != null && article.imageList.length() > 10) {
                String imgUrl = article.imageList.split("#")[0];
                if (article.cno > -1) {
                    sb.append(File.separator);
                    sb.append(article.cno);
                } else {
                    String[] temp = imgUrl.split("/");
                    String filename = temp[temp.length - 1];
                    temp = filename.split("=");
                    filename = temp[temp.length - 1];
                    sb.append(File.separator);
                    sb.append(filename);
                }
                mDownloadGroup.addItem(imgUrl, sb.toString(), img).loadImage(imgWidth, 0, MediaUtils.RESIZE_IMAGE_INSIDE, true);
                img.setVisibility(View.VISIBLE);
            } else if (article.imageName == null || article.imageName.isEmpty()) {
                if (article.imagePath == null || article.imagePath.isEmpty()) {
                    img.setImageBitmap(null);
                    img.setVisibility(View.GONE);
                } else {
                    mDownloadGroup.addItem(null, article.imagePath, img).loadImage(imgWidth, 0, MediaUtils.RESIZE_IMAGE_INSIDE, true);
                    img.setBackgroundColor(Color.WHITE);
                    img.setVisibility(View.VISIBLE);
                }
            } else {
                if (article.imagePath == null) return;

                // The cache path is cacheDir + imagePath + optional thumb_ + imageName. Full-size
                // images land on the same path shareArticle checks, so a user scrap shown here is
                // not downloaded again for sharing.
                sb.append(article.imagePath);
                String imgUrl;
                // user scrap images are loaded in full size, others as thumbnails
                if (article.imagePath.length() > 10 && article.imagePath.substring(0, 10).equalsIgnoreCase("/UserScrap")) {
                    imgUrl = NetworkConnection.cdn(article.imagePath, article.imageName);
                } else {
                    imgUrl = NetworkConnection.cdn(article.imagePath, article.imageName, imgWidth);
                    sb.append("thumb_");
                }
                if (article.imageName != null) {
                    sb.append(article.imageName);
                }
                mDownloadGroup.addItem(imgUrl, sb.toString(), img).loadImage(imgWidth, 0, MediaUtils.RESIZE_IMAGE_INSIDE, true);
                img.setBackgroundColor(Color.WHITE);
                img.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Binding the total row is the paging trigger. While fewer udnos are consumed than its
         * totalCount, the next page is fetched at once. addList then rebinds the list, which binds
         * this row again, until the count is reached.
         */
        private void setMoreArticle(View convertView, ArticleInfo articleInfo) {
            RelativeLayout workLayout = (RelativeLayout) convertView.findViewById(R.id.article_list_item_article_layer);
            workLayout.setVisibility(View.GONE);

            LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.article_list_item_more);
            if (articleInfo.totalCount > 0) {
                layout.setVisibility(View.VISIBLE);
                int count = getArticleCount();
                if (count < articleInfo.totalCount) {
                    getMoreScrapList(false);
                } else {
                    // Everything is loaded, so the more indicator is hidden.
                    layout.setVisibility(View.GONE);
                }
            } else {
                layout.setVisibility(View.GONE);
            }
        }

        /**
         * Binds an article row's layer, checkbox, highlight and texts, and returns its image view
         * for setImage.
         */
        private ImageView setArticle(View convertView, ArticleInfo articleInfo, int position) {
            LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.article_list_item_more);
            layout.setVisibility(View.GONE);

            RelativeLayout workLayout = (RelativeLayout) convertView.findViewById(R.id.article_list_item_article_layer);
            workLayout.setVisibility(View.VISIBLE);
            workLayout.setTag(position);
            workLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    showArticle(position);
                }
            });

            CheckBox checkBox;
            int checkVisibility = View.GONE;
            View frameView = convertView.findViewById(R.id.article_list_item_color);
            checkBox = (CheckBox) convertView.findViewById(R.id.article_list_item_checkbox);
            // The checkbox never takes taps or focus itself: the image toggles selection and the
            // layer opens the viewer.
            checkBox.setClickable(false);
            checkBox.setFocusable(false);
            if (isShowCheckbox == true) {
                checkVisibility = View.VISIBLE;
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setChecked(articleInfo.isChecked);
                // checkVisibility is reset here so the highlight frame follows isChecked, not the
                // checkbox's own visibility.
                checkVisibility = View.GONE;
                if (articleInfo.isChecked) {
                    checkVisibility = View.VISIBLE;
                }
                frameView.setVisibility(checkVisibility);
                frameView.bringToFront();
            } else {
                checkBox.setVisibility(View.GONE);
                frameView.setVisibility(View.GONE);
                // Outside checkbox mode a bound row is unchecked, so a row shown without a
                // checkbox holds no selection.
                articleInfo.isChecked = false;
            }

            TextView subject = (TextView) convertView.findViewById(R.id.article_list_item_subject);
            TextView info = (TextView) convertView.findViewById(R.id.article_list_item_info);
            boolean isShowCategory = getResources().getBoolean(R.bool.show_category);

            // gcc로 신문명 검색
            if (articleInfo.sctName == null && articleInfo.gcc != null && GlobalVariables.mediaList() != null) {
                for (MediaInfo media : GlobalVariables.mediaList()) {
                    if (articleInfo.gcc.equals(media.gcc)) {
                        articleInfo.sctName = media.sctName;
                        break;
                    }
                }
            }
            StringBuilder sb = new StringBuilder();
            // Info text is sctName and a space, then [nctName] when show_category allows, then the
            // date on a new line, for example "Sports [Baseball]" above the date.
            if (articleInfo.sctName != null) {
                sb.append(articleInfo.sctName);
                sb.append(" ");
                if (isShowCategory && articleInfo.nctName != null && articleInfo.nctName.length() > 0) {
                    sb.append("[");
                    sb.append(articleInfo.nctName);
                    sb.append("]");
                }
            }
            if (articleInfo.publishDate > 0) {
                sb.append("\n");
                sb.append(ConvertUtils.millisToDateString(articleInfo.publishDate, ConvertUtils.TIME_YYYY_MM_DD));
            }
            subject.setText(articleInfo.subject);
            info.setText(sb.toString());
            // The characters from index 5 on pick a marker icon: exactly 99 gives icon_jp,
            // anything ending in 98 gives icon_cp, and anything else gives none. For example, gcc
            // ABCDE98 gives icon_cp.
            if (articleInfo.gcc != null && articleInfo.gcc.length() > 5) {
                String temp = articleInfo.gcc.substring(5);
                if (temp.equals("99")) {
                    info.setCompoundDrawablePadding((int) CommonUtils.dp(10));
                    info.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_jp, 0, 0, 0);
                } else if (temp.endsWith("98")) {
                    info.setCompoundDrawablePadding((int) CommonUtils.dp(10));
                    info.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_cp, 0, 0, 0);
                } else {
                    info.setCompoundDrawablePadding(0);
                    info.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }
            if (articleInfo.isScrapped) {
                subject.setTextColor(Color.RED);
            } else {
                subject.setTextColor(Color.BLACK);
            }
            if (isShowImage == false) {
                subject.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                subject.setSingleLine(true);
                subject.setMaxLines(1);
            } else {
                subject.setSingleLine(false);
                subject.setMaxLines(2);
            }
            return (ImageView) convertView.findViewById(R.id.article_list_item_image);
        }

        /**
         * Opens the viewer on cloned rows without the total row, starting at idx. Its result comes
         * back under request code 0.
         */
        private void showArticle(int idx) {
            ArrayList<ArticleInfo> tempList = mListAdapter.getList();
            if (tempList != null && idx < tempList.size()) {
                ArticleInfo temp = tempList.get(idx);
                if (temp.totalCount > 0) {
                    return;
                } else {
                    // Removes every non-article row and steps i back after each removal. idx still
                    // points at the same article because the total row is kept last.
                    for (int i = 0; i < tempList.size(); i++) {
                        if (tempList.get(i).totalCount > -1) {
                            tempList.remove(i);
                            i--;
                        }
                    }
                }
                Intent intent = new Intent(getBaseContext(), ImageViewer.class);
                intent.putExtra("viewerOption", isShowCheckbox ? ImageViewer.VIEWER_OPT_SCRAP : ImageViewer.VIEWER_OPT_SCRAP_WITH_SELECT);
                intent.putExtra("articleList", tempList);
                intent.putExtra("pageIndex", idx);
                // Goes through the overridden startActivityForResult, so touches stay blocked
                // until onResume.
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.right_to_left, R.anim.stay);
            }
        }
    }
}
