/*
 * Shows the page images for one media code and publish date in a full-screen viewer, with a
 * thumbnail gallery, crop, share and scrap actions, and tappable article markers that open
 * ArticleViewer. onCreate builds the message handler and download group, picks one of two viewer
 * widgets by texture size, then either fills it from a page list passed in the intent or asks the
 * server for the date's page list through retroClient. The server callback splits the entries into
 * mPageList (pages) and mArticleList (article markers), queues each page image for download, and
 * rebuilds the thumbnails and markers from those two lists. Exactly one of mGLView and mSFView is
 * created, and every method checks mGLView first, so the viewer's current page index is also the
 * index into mPageList. Handler messages drive the download progress bar, a single retry of failed
 * downloads, and a repeating 60-second network-delay check.
 */
package com.calvovo.dss;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvovo.common.DSApplication;
import com.calvovo.common.HighlightParser;
import com.calvovo.common.PriorityAsyncTask;
import com.calvovo.common.net.DownloadManager;
import com.calvovo.common.net.NetworkConnection;
import com.calvovo.common.net.NetworkState;
import com.calvovo.common.utils.CommonUtils;
import com.calvovo.common.utils.ConvertUtils;
import com.calvovo.common.utils.IOUtils;
import com.calvovo.common.utils.MediaUtils;
import com.calvovo.common.utils.RetroCallback;
import com.calvovo.common.view.GalleryView;
import com.calvovo.common.view.PaperView;
import com.calvovo.common.view.RenderView;
import com.calvovo.dss.utils.CustomDialog;
import com.calvovo.dss.utils.DatabaseManager;
import com.calvovo.dss.utils.GlobalVariables;
import com.calvovo.dss.utils.WebAPI;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import retrofit2.Response;

/**
 * 지면 기사 뷰어
 *
 * 지면 목록을 보여줌
 *
 */

public class ImageViewer extends Activity {
    final static String TAG = "BF_ImageView";
    /**
     * Extra keys read from the launching intent in initialize and initData. The media name and
     * code keys are also reused when opening ArticleViewer, and INTENT_ARTICLE_LIST carries the
     * updated page list back as a result in selection mode.
     */
    public final static String INTENT_GCC_STR = "mediaCode";
    public final static String INTENT_SCT_NAME_STR = "mediaName";
    public final static String INTENT_KEYWORD_STR = "searchKeyword";
    public final static String INTENT_PUBLISH_DATE_LONG = "publishDate";
    public final static String INTENT_PAGE_INDEX = "pageIndex";
    public final static String INTENT_VIEWER_OPTION = "viewerOption";
    public final static String INTENT_ARTICLE_LIST = "articleList";
    /**
     * Values read from INTENT_VIEWER_OPTION in initialize; each one reshapes the right-hand
     * buttons after initButtons has set the defaults. Any other value, including the default 0,
     * keeps the normal button set.
     */
    public final static int VIEWER_OPT_SEARCH = 0x02241301;
    public final static int VIEWER_OPT_SCRAP = 0x02241302;
    public final static int VIEWER_OPT_SCRAP_WITH_SELECT = 0x02241303;
    /**
     * Result codes given to setResult: RESULT_FULL_REFRESH after a scrap is deleted,
     * RESULT_PARTIAL_REFRESH together with the updated page list each time a page's selection is
     * toggled.
     */
    public final static int RESULT_FULL_REFRESH = 0x02247E00;
    public final static int RESULT_PARTIAL_REFRESH = 0x02247E01;
    /**
     * onActivityResult acts only on REQUEST_SHARE_ARTICLE with RESULT_OK, by leaving crop mode.
     * REQUEST_ARTICLE_VIEW is the code used when an article marker opens ArticleViewer.
     */
    final static int REQUEST_SHARE_ARTICLE = 0x02234B00;
    final static int REQUEST_ARTICLE_VIEW = 0x02008900;

    /**
     * Largest number of whole days back that the calendar may pick; the date listener compares
     * remainDay against it and shows a dialog instead of loading when it is exceeded.
     */
    final static int SEARCHABLE_PREVIOUS_DAY = 180;
    /**
     * Message code that the handler answers by clearing isBackPressed.
     */
    final static int BACK_KEY_TIMEOUT = 0x01FFCD00;

    /**
     * Created in createHandler and shared with NetworkState and the download group so their events
     * arrive in handleMessage on the main thread. onDestroy sets it to null, and the timer methods
     * check for null, so no delayed check is posted after teardown.
     */
    Handler mHandler = null;
    /**
     * Built with mHandler so download completion and failure come back as DOWNLOAD_COMPLETE and
     * DOWNLOAD_FAILED messages. loadPageData empties it and adds one item per page image for the
     * chosen date.
     */
    DownloadManager.DownloadGroup mDownloadGroup = null;
    /**
     * Page entries, indexed by the viewer's current page. It is filled from the intent in initData
     * or replaced wholesale by the server callback in loadPageData.
     */
    ArrayList<GlobalVariables.ArticleInfo> mPageList = null;        // 지면 리스트
    /**
     * Entries without a page name from the server list; their cno, pageNo and poly become tappable
     * markers in synchronizeTopicList.
     */
    ArrayList<GlobalVariables.ArticleInfo> mArticleList = null;     // 주제 리스트

    /**
     * One entry per page with a negative totalCount, rebuilt by synchronizeThumbnailList and
     * copied into the gallery by createThumbnail.
     */
    ArrayList<ThumbInfo> mThumbList = null;         // 썸네일 리스트

    /**
     * initialize creates only one of these two viewers, chosen by the application's texture size;
     * the other stays null for the life of the activity.
     */
    RenderView mGLView = null;
    PaperView mSFView = null;
    GalleryView mThumbView = null;
    /**
     * Clone of the current page built by createCropImage's background task, with its image path
     * pointing at the written JPEG; shareCropData, scrapCropData and scrapFromCropImage read it
     * afterwards.
     */
    GlobalVariables.ArticleInfo mCropData = null;

    String mGcc = null;                 // 계열사 코드
    String mKeyword = null;             // 검색 키워드
    String mMediaName = null;           // 계열사 명
    /**
     * Stays -1 until initialize reads the intent, which defaults it to the current time;
     * loadPageData overwrites it with each newly picked date.
     */
    long mPublishDate = -1;             // 발행 일자

    GlobalVariables.ArticleInfo mTempArticle = null;
    /**
     * Colours handed to the viewer: mNormColor to each article marker in synchronizeTopicList,
     * mHighlight to HighlightParser for keyword hits.
     */
    int mNormColor = 0x000000ff;
    int mHighlight = 0x46ff1616;
    boolean isBackPressed = false;
    /**
     * isShowThumb, isShowEditor, isShowMoreMenu and isSelectMode decide, in that order, what the
     * back key closes in onKeyUp.
     */
    boolean isSelectMode = false;
    boolean isShowEditor = false;
    boolean isShowThumb = false;
    boolean isShowMoreMenu = false;

    /**
     * NETWORK_DELAYED is posted NETWORK_DELAYED_TIME ms after startNetworkDelayedTimer; each start
     * first removes any pending copy, so at most one check is ever queued.
     */
    final static int NETWORK_DELAYED = 0x02008B00;
    final static int NETWORK_DELAYED_TIME = 1000 * 60;      // 60초

    /**
     * Checked by every onPostExecute and by checkNetworkDelayedState, so background work that
     * finishes after onDestroy never touches the views and lists that onDestroy has cleared.
     */
    boolean isDestroyed = false;        // 현재 이미지뷰어가 destroy되는 중?
    /**
     * Set by startActivityForResult and cleared only in onResume, so touches and further launches
     * are ignored from the moment a new screen is requested until this one is back in front.
     */
    boolean isTouchDisabled = false;    // 이미지뷰어 터치가 비활성 인가?

    // base url 설정
    RetroClient retroClient = null;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true marks the event as consumed, so no view receives touches while another
        // activity is starting.
        if(isTouchDisabled) {
            Log.i(TAG, "Touch disabled");
            return true;    // 더 이상 처리하지 않도록..
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void startActivity(Intent intent) {
        // Sending every plain launch through startActivityForResult gives listener launches and
        // the share chooser the same duplicate-launch guard; a negative request code means Android
        // delivers no result for that launch.
        startActivityForResult(intent, -1);     // request code가 없으면 무조건 -1로
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // A second launch while the first is still pending is dropped without notice; the guard
        // lifts only when onResume runs again.
        if(isTouchDisabled) {
            Log.i(TAG, "Avoid duplicated execute");
            return;
        }

        // 더블클릭 막기, Activity 사라지는 동안에는 클릭 비활성화
        isTouchDisabled = true;

        // 현재 다운로드는 처리 우선순위를 낮춤
        if(mDownloadGroup != null)
            mDownloadGroup.setPriority(DownloadManager.PRIORITY_LOW);

        super.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // createHandler must run first: NetworkState is given mHandler on the next lines, and the
        // download group it creates is used by initialize.
        super.onCreate(savedInstanceState);

        // Safe Handler
        createHandler();

        // NETWORK Manager
        networkState = NetworkState.prepare(this);
        // NetworkState reports changes as NETWORK_STATE_CHANGED messages to this handler;
        // onDestroy detaches it again.
        networkState.setHandler(mHandler);

        // 화면 방향은 사용자 설정을 따름
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

        // 최근 사용 목록에서 화면 스냅샷 안나오게
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_viewer);

        retroClient = RetroClient.getInstance(this).createBaseApi();
        initialize();
    }

    @Override
    protected void onResume() {
        // Resume pairs with onPause: the viewer, gallery and downloads restart and the
        // network-delay check is armed again, unless a global logout or return-to-main flag makes
        // the activity finish first.
        super.onResume();

        // 터치 활성화
        isTouchDisabled = false;

        if(GlobalVariables.isLogoutMode) {
            // 로그아웃 필요 상황에선 activity를 뷰지 않고 없앰
            finish();
            return;
        }

        if(GlobalVariables.isMoveToMain){
            finish();
            return;
        }

        if(mGLView != null)
            mGLView.onResume();
        else if(mSFView != null)
            mSFView.onResume();

        if(mThumbView != null)
            mThumbView.onResume();

        if(mDownloadGroup != null)
            mDownloadGroup.resumeDownload();

        startNetworkDelayedTimer();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The popup menu's left margin was computed from the more button's on-screen position in
        // showMoreMenu, so it is hidden rather than left at a position that no longer matches the
        // layout.
        super.onConfigurationChanged(newConfig);

        if(isShowMoreMenu)
            hideMoreMenu();
    }

    @Override
    protected void onPause() {
        // Mirrors onResume: viewer rendering, gallery and downloads are suspended and the pending
        // network-delay check is removed.
        super.onPause();

        if(mGLView != null)
            mGLView.onPause();
        else if(mSFView != null)
            mSFView.onPause();

        if(mThumbView != null)
            mThumbView.onPause();

        if(mDownloadGroup != null)
            mDownloadGroup.suspendDownload();

        stopNetworkDelayedTimer();
    }

    @Override
    protected void onDestroy() {
        // isDestroyed is set first so async tasks still running see it in onPostExecute; mHandler
        // is nulled before the download group is released so late messages have nowhere to go.
        super.onDestroy();

        isDestroyed = true;

        // 프로그레스 제거
        GlobalVariables.removeProgressView();
        
        // Network 리소스 제거
        if(networkState != null)
            networkState.removeHandler();

        // Safe Handler를 끔, 더이상 이벤트가 들어오면 안됨
        mHandler = null;

        if(mDownloadGroup != null) {
            mDownloadGroup.release();
            mDownloadGroup = null;
        }

        if(mGLView != null) {
            mGLView.clear();
            mGLView = null;
        }
        else if(mSFView != null) {
            mSFView.clear();
            mSFView = null;
        }

        if(mThumbView != null) {
            mThumbView.clear();
            mThumbView = null;
        }

        if(mPageList != null) {
            mPageList.clear();
            mPageList = null;
        }

        if(mThumbList != null) {
            mThumbList.clear();
            mThumbList = null;
        }

        mGcc = null;
        mMediaName = null;
        mKeyword = null;

        mCropData = null;
        mTempArticle = null;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key closes one layer per press, in the order thumbnails, crop editor, popup
        // menu; in selection mode it finishes with a slide animation, and otherwise falls through
        // to the default handling. Returning true marks the key as consumed.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            {
                // 뒤로가기
                if(isShowThumb)
                    toggleThumbnail();
                else if(isShowEditor)
                    setEditMode(false);
                else if(isShowMoreMenu)
                    hideMoreMenu();
                else if(isSelectMode)
                    finishWithAnimation();
                else {
                    return super.onKeyUp(keyCode, event);
                }
                break;
            }

            default:
            {
                return super.onKeyUp(keyCode, event);
            }
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Refresh 요청 생성
        if (requestCode == REQUEST_SHARE_ARTICLE) {
            switch (resultCode) {
                case RESULT_OK: {
                    setEditMode(false);
                    break;
                }
            }
        }
    }

    // -= 이벤트 핸들러 구현부  =-------------------------------------------------------------------

    private void createHandler() {
        // One callback serves all message codes. It returns false, so the Handler's own
        // handleMessage also runs after it.
        mHandler = new Handler(new Handler.Callback() {
            @Override public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case BACK_KEY_TIMEOUT:
                    {
                        isBackPressed = false;

                        break;
                    }

                    case NETWORK_DELAYED :
                    {
                        // 네트워크 지연 발생
                        checkNetworkDelayedState();
                        break;
                    }

                    // Each completed download refreshes the progress bar from the group's current
                    // counts.
                    case DownloadManager.DOWNLOAD_COMPLETE :
                    {
                        // 다운로드 개수 갱신
                        updateDownloadPercentage();
                        updateDownloadingFlag();

                        break;
                    }

                    case DownloadManager.DOWNLOAD_FAILED :
                    {
                        // 다운로드 재시도
                        DownloadManager.DownloadItem item = (DownloadManager.DownloadItem) msg.obj;
                        if(item != null && !item.isRetried())
                            item.retryDownload();
                        break;
                    }

                    case NetworkState.NETWORK_STATE_CHANGED :
                    {
                        // 네트워크 상태 변경
                        switch (NetworkState.networkState) {
                            case NetworkState.OFFLINE: {
                                // 네트워크 끊김
                                CommonUtils.centerToast(getBaseContext(), R.string.network_disconnect, Toast.LENGTH_LONG);
                                break;
                            }
                        }
                        break;
                    }
                }

                return false;
            }
        });

        // Created here, right after the handler, so the group can post to it and exists before
        // initialize queues any downloads; low priority is the starting level.
        mDownloadGroup = DownloadManager.newGroup(mHandler);
        mDownloadGroup.setPriority(DownloadManager.PRIORITY_LOW);        // 이 페이지의 경우 보조적인 목적으로 다운로드가 이루어짐
    }

    // -= 초기화 =----------------------------------------------------------------------------------

    private void initialize() {
        Intent intent = getIntent();

        // Media code, name and search keyword are read first; the code and keyword are later sent
        // with scrap requests, and the code to the page-list request.
        mGcc = intent.getStringExtra(INTENT_GCC_STR);
        mMediaName = intent.getStringExtra(INTENT_SCT_NAME_STR);
        mKeyword = intent.getStringExtra(INTENT_KEYWORD_STR);

        // 화면 기종에 따라 다른 뷰어를 초기화
        FrameLayout mFrame = (FrameLayout)findViewById(R.id.image_viewer_viewer);
        // Devices whose texture size is below 4096 get PaperView, others get RenderView. The
        // viewer must be attached before initData, which fills it.
        if(((DSApplication)getApplication()).textureSize < 4096) {
            initSFViewer();
            mFrame.addView(mSFView);
        }
        else {
            initGLViewer();
            mFrame.addView(mGLView);
        }

        // Read after the viewer exists and before initData, since loadPageData and the thumbnail
        // title both use mPublishDate.
        mPublishDate = intent.getLongExtra(INTENT_PUBLISH_DATE_LONG, System.currentTimeMillis());

        // 지면 데이터 가져오기
        initData();

        // Button들 초기화
        initButtons();
        initHiddenBtns();

        // 오른쪽 버튼들 종류별 초기화
        switch(intent.getIntExtra(INTENT_VIEWER_OPTION, 0)) {
            case VIEWER_OPT_SCRAP: {
                initScrapButtons();
                break;
            }

            case VIEWER_OPT_SCRAP_WITH_SELECT: {
                initScrapSelButtons();
                break;
            }

            case VIEWER_OPT_SEARCH: {
                initSearchButtons();
                break;
            }
        }
    }

    /**
     * A non-empty list in the intent is shown directly without any server call or downloads;
     * otherwise the page list is requested for mGcc and mPublishDate, and the activity finishes
     * only when loadPageData rejects an empty or null media code.
     */
    private void initData() {
        Intent intent = getIntent();

        // intent로 전달된 지면 리스트
        mPageList = (ArrayList<GlobalVariables.ArticleInfo>) intent.getSerializableExtra(INTENT_ARTICLE_LIST);
        if(mPageList != null && mPageList.size() >= 1) {
            // 새로운 지면 리스트가 주어진 경우
            if (mGLView != null) {
                mGLView.clear();

                File cacheDir = this.getExternalCacheDir();
                // Without an external cache directory the method returns before pages, thumbnails
                // or the delay timer are set up, leaving the viewer empty.
                if (cacheDir == null || !cacheDir.exists())
                    return;

                for (GlobalVariables.ArticleInfo data : mPageList) {
                    if(data.imagePath == null)
                        continue;

                    RenderView.ImageData mData = mGLView.obtain();

                    // 스크랩북 예외처리
                    if(data.imageName == null && data.imagePath != null) {
                        mData.imageUrl = null;
                        mData.imagePath = data.imagePath;
                    }
                    else {
                        mData.imageUrl = NetworkConnection.cdn(data.imagePath, data.imageName);
                        mData.imagePath = cacheDir.getAbsolutePath() + data.imagePath + data.imageName;
                    }

                    mData.pageKey = data.pageNo;
                    mData.fileSize = data.fileSize;
                }

                // The start page comes from INTENT_PAGE_INDEX and defaults to 0, the first image
                // added.
                mGLView.setCurrentPage(intent.getIntExtra(INTENT_PAGE_INDEX, 0), true);             // 시작 페이지 설정

                // Thumbnails are rebuilt from the new mPageList before the gallery is filled, and
                // the delay timer starts watching for the first page to appear.
                synchronizeThumbnailList();
                createThumbnail();

                startNetworkDelayedTimer();
            }
            else if(mSFView != null) {
                // Same steps as the RenderView branch above, applied to PaperView.
                mSFView.clear();

                File cacheDir = this.getExternalCacheDir();
                if (cacheDir == null || !cacheDir.exists())
                    return;

                for (GlobalVariables.ArticleInfo data : mPageList) {
                    if(data.imagePath == null)
                        continue;

                    PaperView.ImageData mData = mSFView.obtain();

                    // 스크랩북 예외처리
                    if(data.imageName == null && data.imagePath != null) {
                        mData.imageUrl = null;
                        mData.imagePath = data.imagePath;
                    }
                    else {
                        mData.imageUrl = NetworkConnection.cdn(data.imagePath, data.imageName);
                        mData.imagePath = cacheDir.getAbsolutePath() + data.imagePath + data.imageName;
                    }

                    mData.pageKey = data.pageNo;
                    mData.fileSize = data.fileSize;
                }

                mSFView.setCurrentPage(intent.getIntExtra(INTENT_PAGE_INDEX, 0), true);             // 시작 페이지 설정

                synchronizeThumbnailList();
                createThumbnail();

                startNetworkDelayedTimer();
            }
        }
        else {
            if(!loadPageData(mGcc, mPublishDate))
                finish();
        }
    }

    private void initButtons() {
        // 뒤로
        ImageButton backButton = (ImageButton)findViewById(R.id.image_viewer_control_back);
        // The back button finishes directly; the other buttons close any open overlay or start
        // another screen through this class's guarded startActivity.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 검색
        ImageButton searchButton = (ImageButton)findViewById(R.id.image_viewer_control_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Search opens with the current date, media code and media name as its starting
                // filters.
                Intent intent = new Intent(getBaseContext(), Search.class);
                intent.putExtra("searchDate", mPublishDate);
                intent.putExtra("searchGcc", mGcc);
                intent.putExtra("searchMedia", mMediaName);
                startActivity(intent);
            }
        });

        // 썸네일 표시
        ImageButton thumbnailButton = (ImageButton)findViewById(R.id.image_viewer_control_thumbnail);
        thumbnailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleThumbnail();
            }
        });

        // 자르기
        ImageButton cropButton = (ImageButton)findViewById(R.id.image_viewer_control_crop);
        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditMode(true);
            }
        });

        // 스크랩
        ImageButton scrapButton = (ImageButton)findViewById(R.id.image_viewer_control_scrap);
        scrapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Arguments (false, false) scrap the whole current page rather than a cropped
                // region.
                createCropImage(false, false);
            }
        });

        // 달력
        ImageButton calendarButton = (ImageButton)findViewById(R.id.image_viewer_control_calendar);
        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open thumbnails and menu are closed before the date dialog appears over them.
                closeOverlay();

                // The dialog starts on the date currently loaded, split into the year, zero-based
                // month and day that DatePickerDialog expects.
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(mPublishDate);
                int mYear = cal.get(Calendar.YEAR);
                int mMonth = cal.get(Calendar.MONTH);
                int mDay = cal.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog mDialog = new DatePickerDialog(ImageViewer.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        long toDay = Calendar.getInstance().getTimeInMillis();
                        long searchDay = Calendar.getInstance().getTimeInMillis();
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(toDay);
                        cal.set(year, monthOfYear, dayOfMonth);

                        searchDay = cal.getTimeInMillis();
                        // Whole days between now and the picked date, truncated by integer
                        // division. cal starts at toDay and cal.set changes only the date fields,
                        // so the difference is a whole number of days, not a few milliseconds
                        // short of one (an hour off across a daylight-saving change). For
                        // example, a pick 181 days back gives 181, which is above 180 and is
                        // rejected. A pick 180 days back gives 180 and is accepted. A future date
                        // gives a negative count and is always accepted.
                        int remainDay = (int)((toDay - searchDay) / 1000 / 86400);             // 1시간 차이는 무시
                        if(remainDay > SEARCHABLE_PREVIOUS_DAY) {
                            // 검색 불가능
                            new CustomDialog(ImageViewer.this)
                                    .setTitle(R.string.alert)
                                    .setMessage(getString(R.string.can_not_search_message))
                                    .setPositiveButton(R.string.ok, new CustomDialog.CustomDialogListener() {
                                        @Override public void onClick(CustomDialog dialog) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setCancelable(true)
                                    .show();
                        }
                        else {
                            // 지면 다시 받기
                            Calendar selectedCal = Calendar.getInstance();
                            selectedCal.set(year, monthOfYear, dayOfMonth);

                            loadPageData(ImageViewer.this.mGcc, selectedCal.getTimeInMillis());
                        }
                    }
                }, mYear, mMonth, mDay);

                // The positive button is replaced so it shows the app's own OK text; the dialog
                // itself is passed as the listener, and DatePickerDialog handles its positive
                // button by calling onDateSet.
                mDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), mDialog);
                mDialog.show();
            }
        });

        // With hide_scrapbook set, the crop button shows the share icon but still opens crop mode,
        // the scrap button is removed, and the more button opens Setting directly instead of the
        // popup.
        if(getResources().getBoolean(R.bool.hide_scrapbook)) {
            // 스크랩북이 없는경우 핫버튼 메뉴가 감춰짐
            cropButton.setImageResource(R.drawable.button_share);
            scrapButton.setVisibility(View.GONE);

            ImageButton menuButton = (ImageButton) findViewById(R.id.image_viewer_control_more);
            menuButton.setImageResource(R.drawable.button_setting);
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    closeOverlay();

                    // 환경설정 화면 실행
                    Intent intent = new Intent(getBaseContext(), Setting.class);
                    startActivity(intent);
                }
            });
        }
        else {
            // 메뉴
            ImageButton menuButton = (ImageButton) findViewById(R.id.image_viewer_control_more);
            // Without hide_scrapbook the more button toggles a popup that holds the scrapbook and
            // settings entries; each entry closes the overlays before starting its screen.
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    toggleMoreMenu();
                }
            });

            // 스크랩북
            ImageButton scrapbookButton = (ImageButton)findViewById(R.id.image_viewer_more_scrapbook);
            scrapbookButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    closeOverlay();

                    // 스크랩북 화면 실행
                    Intent intent = new Intent(getBaseContext(), ScrapBook.class);
                    startActivity(intent);
                }
            });

            // 환경설정
            ImageButton settingButton = (ImageButton)findViewById(R.id.image_viewer_more_setting);
            settingButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    closeOverlay();

                    // 환경설정 화면 실행
                    Intent intent = new Intent(getBaseContext(), Setting.class);
                    startActivity(intent);
                }
            });
        }

    }

    /**
     * Wires the crop-mode bar: share runs createCropImage(true, true), scrap runs
     * createCropImage(false, true), close leaves crop mode.
     */
    private void initHiddenBtns() {
        // 공유하기
        ImageButton shareButton = (ImageButton)findViewById(R.id.image_viewer_crop_control_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createCropImage(true, true);
            }
        });

        // 크롭한 스크랩
        ImageButton scrapButton = (ImageButton)findViewById(R.id.image_viewer_crop_control_scrap);
        scrapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createCropImage(false, true);
            }
        });

        if(getResources().getBoolean(R.bool.hide_scrapbook))
            scrapButton.setVisibility(View.GONE);

        // 크롭 닫기
        ImageButton closeButton = (ImageButton)findViewById(R.id.image_viewer_crop_control_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditMode(false);
            }
        });
    }

    /**
     * Search mode hides search, thumbnails and the menu and turns the calendar button into a share
     * of the whole current page, (true, false).
     */
    private void initSearchButtons() {
        // 뒤로
        ImageButton backButton = (ImageButton)findViewById(R.id.image_viewer_control_back);
        backButton.setImageResource(R.drawable.button_back);

        // 숨기기
        ImageButton searchButton = (ImageButton)findViewById(R.id.image_viewer_control_search);
        searchButton.setVisibility(View.GONE);

        ImageButton thumbnailButton = (ImageButton)findViewById(R.id.image_viewer_control_thumbnail);
        thumbnailButton.setVisibility(View.GONE);

        ImageButton calendarButton = (ImageButton)findViewById(R.id.image_viewer_control_calendar);
        calendarButton.setImageResource(R.drawable.button_share);

        // 공유
        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createCropImage(true, false);
            }
        });

        ImageButton menuButton = (ImageButton)findViewById(R.id.image_viewer_control_more);
        menuButton.setVisibility(View.GONE);
    }

    /**
     * Scrap mode turns the crop button into a whole-page share and the scrap button into a delete
     * of the current scrap; calendar and menu are hidden.
     */
    private void initScrapButtons() {
        // 뒤로
        ImageButton backButton = (ImageButton)findViewById(R.id.image_viewer_control_back);
        backButton.setImageResource(R.drawable.button_back);

        // 숨기기
        ImageButton searchButton = (ImageButton)findViewById(R.id.image_viewer_control_search);
        searchButton.setVisibility(View.GONE);

        ImageButton thumbnailButton = (ImageButton)findViewById(R.id.image_viewer_control_thumbnail);
        thumbnailButton.setVisibility(View.GONE);

        ImageButton cropButton = (ImageButton)findViewById(R.id.image_viewer_control_crop);
        cropButton.setImageResource(R.drawable.button_share);

        // 공유
        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createCropImage(true, false);
            }
        });

        ImageButton scrapButton = (ImageButton)findViewById(R.id.image_viewer_control_scrap);
        scrapButton.setImageResource(R.drawable.button_delete);
        scrapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeCurrentScrap();
            }
        });

        ImageButton calendarButton = (ImageButton)findViewById(R.id.image_viewer_control_calendar);
        calendarButton.setVisibility(View.GONE);

        ImageButton menuButton = (ImageButton)findViewById(R.id.image_viewer_control_more);
        menuButton.setVisibility(View.GONE);
    }

    private void initScrapSelButtons() {
        // 선택 화면
        isSelectMode = true;

        // 뒤로
        ImageButton backButton = (ImageButton)findViewById(R.id.image_viewer_control_back);
        backButton.setVisibility(View.GONE);

        // 숨기기
        ImageButton searchButton = (ImageButton)findViewById(R.id.image_viewer_control_search);
        searchButton.setVisibility(View.GONE);

        ImageButton thumbnailButton = (ImageButton)findViewById(R.id.image_viewer_control_thumbnail);
        thumbnailButton.setVisibility(View.GONE);

        ImageButton cropButton = (ImageButton)findViewById(R.id.image_viewer_control_crop);
        cropButton.setVisibility(View.GONE);

        ImageButton scrapButton = (ImageButton)findViewById(R.id.image_viewer_control_scrap);
        scrapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 스크랩 선택상태 변경 처리
                int pageIndex = mGLView != null ? mGLView.getCurrentPage() : mSFView.getCurrentPage();
                GlobalVariables.ArticleInfo data = mPageList.get(pageIndex);
                data.isChecked = !data.isChecked;

                // 돌아갈 때 적용
                Intent intent = new Intent();
                // The whole list is attached as the result on each tap, and each setResult
                // replaces the previous one, so the caller receives the final state of every page.
                intent.putExtra(INTENT_ARTICLE_LIST, mPageList);
                setResult(RESULT_PARTIAL_REFRESH, intent);

                // 버튼 변경 처리
                changeScrapSelectButton();
            }
        });

        ImageButton calendarButton = (ImageButton)findViewById(R.id.image_viewer_control_calendar);
        // The calendar slot becomes a close button that finishes with the slide-out animation.
        calendarButton.setImageResource(R.drawable.button_close1);
        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithAnimation();
            }
        });

        ImageButton menuButton = (ImageButton)findViewById(R.id.image_viewer_control_more);
        menuButton.setVisibility(View.GONE);

        // Sets the first page's checkbox icon; later pages update it from the viewers'
        // onPageChanged listeners.
        changeScrapSelectButton();
    }

    // -= 메뉴 처리부 =-----------------------------------------------------------------------------

    private void toggleMoreMenu() {
        if(isShowMoreMenu)
            hideMoreMenu();
        else
            showMoreMenu();
    }

    private void showMoreMenu() {
        isShowMoreMenu = true;

        // Any open thumbnail layer is closed first, so only one overlay is visible at a time.
        if(isShowThumb)
            toggleThumbnail();

        LinearLayout mMenuLayout = (LinearLayout)findViewById(R.id.image_viewer_more_menu);

        // 위치 이동
        int mPoints[] = new int[2];
        ImageButton mMenuButton = (ImageButton)findViewById(R.id.image_viewer_control_more);
        mMenuButton.getLocationOnScreen(mPoints);

        int mButtonWidth = mMenuButton.getWidth();
        int mLayerWidth = mMenuLayout.getWidth();
        // Centres the menu under the button: the button's x plus half the width difference. For a
        // button at x 900 that is 100 wide and a menu 300 wide, 900 + (-200 >> 1) gives 800, so
        // both centres sit at 950.
        int mNewX = mPoints[0] + ((mButtonWidth - mLayerWidth) >> 1);

        RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams)mMenuLayout.getLayoutParams();
        mParams.setMargins(mNewX, 0, 0, 0);
        mMenuLayout.setLayoutParams(mParams);

        // 표시
        mMenuLayout.setVisibility(View.VISIBLE);
    }

    private void hideMoreMenu() {
        isShowMoreMenu = false;

        LinearLayout mMenuLayout = (LinearLayout)findViewById(R.id.image_viewer_more_menu);
        mMenuLayout.setVisibility(View.GONE);
    }

    private void finishWithAnimation() {
        // Calling overridePendingTransition right after finish sets the animation used for this
        // exit.
        finish();
        overridePendingTransition(R.anim.stay, R.anim.left_to_right);
    }

    // -= 스크랩 처리부 =---------------------------------------------------------------------------

    private void changeScrapSelectButton() {
        // A null mPageList, as when the server list has not arrived yet, leaves the icon
        // unchanged.
        if(mPageList == null)
            return;

        // 버튼 변경 처리
        int pageIndex = mGLView != null ? mGLView.getCurrentPage() : mSFView.getCurrentPage();
        GlobalVariables.ArticleInfo data = mPageList.get(pageIndex);

        ImageButton scrapButton = (ImageButton)findViewById(R.id.image_viewer_control_scrap);
        if(data.isChecked)
            scrapButton.setImageResource(R.drawable.checkcircle_checked);
        else
            scrapButton.setImageResource(R.drawable.checkcircle_unchecked);
    }

    private void removeCurrentScrap() {
        if(mGLView != null) {
            int pageIndex = mGLView.getCurrentPage();
            // A negative current page means the viewer has nothing shown, so nothing is sent to
            // the server.
            if(pageIndex < 0)
                return;

            // 진행 상태 표시
            GlobalVariables.createProgressView(this, R.string.remove_scrap_progress);

            // 서버로부터 스크랩 삭제
            new PriorityAsyncTask<GlobalVariables.ArticleInfo, Void, Void>() {
                @Override
                protected Void doInBackground(GlobalVariables.ArticleInfo... params) {
                    GlobalVariables.ArticleInfo data = params[0];
                    if(data == null)
                        return null;

                    ArrayList<GlobalVariables.ArticleInfo> mDeleteList = new ArrayList<>();
                    // Runs off the main thread with the page's udno and the account's scrap folder
                    // number; the page entry was fixed when execute was called, before the user
                    // could move to another page.
                    WebAPI.removeScrap(getBaseContext(), mDeleteList, GlobalVariables.account().scrapFolderNo, false, data.udno);
                    return null;
                }

                @Override
                protected void onPostExecute(Void unused) {
                    // Once the request returns, the result is set to a full refresh so the caller
                    // reloads; the viewer drops its current image, and the value removeImageData
                    // returns is passed to mPageList.remove.
                    if(isDestroyed)
                        return;

                    // 진행 상태 끝냄
                    GlobalVariables.removeProgressView();

                    // 전체 갱신 이벤트 생성
                    setResult(RESULT_FULL_REFRESH);

                    // 뷰어에서 지면 삭제
                    if(mGLView != null) {
                        mPageList.remove(mGLView.removeImageData());
                        CommonUtils.centerToast(getBaseContext(), R.string.scrap_removed, Toast.LENGTH_SHORT);

                        // Thumbnails are rebuilt from the shortened list, and the viewer finishes
                        // once the last scrap is gone.
                        synchronizeThumbnailList();
                        createThumbnail();

                        if(mPageList.size() < 1)
                            finish();
                    }
                }
            }.execute(mPageList.get(pageIndex));
        }
        else if(mSFView != null) {
            // Same flow as the RenderView branch above, applied to PaperView.
            int pageIndex = mSFView.getCurrentPage();
            if(pageIndex < 0)
                return;

            // 진행 상태 표시
            GlobalVariables.createProgressView(this, R.string.remove_scrap_progress);

            // 서버로부터 스크랩 삭제
            new PriorityAsyncTask<GlobalVariables.ArticleInfo, Void, Void>() {
                @Override
                protected Void doInBackground(GlobalVariables.ArticleInfo... params) {
                    GlobalVariables.ArticleInfo data = params[0];
                    if(data == null)
                        return null;

                    ArrayList<GlobalVariables.ArticleInfo> mDeleteList = new ArrayList<>();
                    WebAPI.removeScrap(getBaseContext(), mDeleteList, GlobalVariables.account().scrapFolderNo, false, data.udno);
                    return null;
                }

                @Override
                protected void onPostExecute(Void unused) {
                    if(isDestroyed)
                        return;

                    // 진행 상태 끝냄
                    GlobalVariables.removeProgressView();

                    // 전체 갱신 이벤트 생성
                    setResult(RESULT_FULL_REFRESH);

                    // 뷰어에서 지면 삭제
                    if(mSFView != null) {
                        mPageList.remove(mSFView.removeImageData());
                        CommonUtils.centerToast(getBaseContext(), R.string.scrap_removed, Toast.LENGTH_SHORT);

                        synchronizeThumbnailList();
                        createThumbnail();

                        if(mPageList.size() < 1)
                            finish();
                    }
                }
            }.execute(mPageList.get(pageIndex));
        }
    }

    // -= 지면&크롭영역 처리부  =-------------------------------------------------------------------

    private Boolean loadPageData(String gcc, long timeMillis) {
        // 지면 데이터 가져오기
        if (gcc == null || gcc.length() < 1) {
            // An empty or null media code is rejected before anything is cleared, and initData
            // finishes the activity on false. True means only that the request was sent; success
            // or failure arrives later in the callback.
            Log.w(TAG, "Invalid intent: " + gcc + " (" + timeMillis + ")");
            return false;
        }

        // 다운로드 상태 업데이트
        updateDownloadPercentage();

        // 네트워크 무응답 처리
        startNetworkDelayedTimer();

        // 달력 다시 사용 가능
        ImageButton calendarButton = (ImageButton) findViewById(R.id.image_viewer_control_calendar);
        calendarButton.setEnabled(true);
        calendarButton.setImageResource(R.drawable.button_date);

        // 진행 상태 표시
        GlobalVariables.createProgressView(this, R.string.load_page_progress);

        // The new code and date are stored before the request so the callback and the thumbnail
        // title use them.
        mGcc = gcc;
        mPublishDate = timeMillis;

        // Viewer content and both lists are emptied in place, so nothing from the previous date
        // stays on screen while the new list loads.
        if(mGLView != null)
            mGLView.clear();
        else if(mSFView != null)
            mSFView.clear();

        if(mArticleList != null)
            mArticleList.clear();

        if(mPageList != null)
            mPageList.clear();

        // The request sends the date as a year-month-day string built from mPublishDate.
        String dateStr = ConvertUtils.millisToDateString(mPublishDate, ConvertUtils.TIME_YYYY_MM_DD);
        Log.e("PUBLISH_DATE",dateStr);

        retroClient.paperList(mGcc, dateStr, new RetroCallback() {
            @Override
            public void onError(Throwable t) {
                // A thrown error finishes the activity at once, while onFailure below shows a
                // dialog that finishes it on OK.
                finish();
            }

            @Override public void onSuccess(int code, Object receivedData) {
                // Local lists shadow the fields and are assigned to them only once parsing and
                // splitting are done.
                ArrayList<GlobalVariables.ArticleInfo> mData = new ArrayList<>();
                ArrayList<GlobalVariables.ArticleInfo> mArticleList = new ArrayList<>();
                ArrayList<GlobalVariables.ArticleInfo> mPageList = new ArrayList<>();

                Response<JsonObject> response = (Response<JsonObject>) receivedData;
                Log.d("PAPER_LIST",response.body().toString() );
                // Each element of the "result" array becomes one ArticleInfo; the example object
                // below shows the fields read from it.
                for(JsonElement data:response.body().getAsJsonArray("result")){

                    /**
                     {
                     "category": "국제면",
                     "pageNo": "12",
                     "pageName": "12",
                     "pageOrder": "2",
                     "imagePath": "/201912/31/e7df3e0e6ca13b7ca5067b2763be191d/",
                     "imageName": "big",
                     "fileSize": "33551043",
                     "nct": "102",
                     "paperDate": "2019-12-31"
                     },
                     */

                    JsonObject object = data.getAsJsonObject();
                    GlobalVariables.ArticleInfo info = new GlobalVariables.ArticleInfo();

                    info.nctName = object.get("category").getAsString();
                    info.gcc = mGcc;
                    info.nct = object.get("nct").getAsString();

                    info.pageName = object.get("pageName").getAsString();
                    // The page number, parsed as an int, becomes the viewer's pageKey and the key
                    // that article markers use to find their page.
                    info.pageNo = object.get("pageNo").getAsInt();               // 페이지 번호 => 고유 아이디로 사용
                    info.publishDate = ConvertUtils.dateToMillis(object.get("paperDate").getAsString(), ConvertUtils.TIME_YYYY_MM_DD);

                    info.imagePath = object.get("imagePath").getAsString();
                    info.imageName = object.get("imageName").getAsString();
                    // Any "_M70" in the image name is removed before URLs and cache paths are
                    // built, so "big_M70" becomes "big".
                    info.imageName = info.imageName.replace("_M70", "");
                    info.fileSize = object.get("fileSize").getAsInt();

                    mData.add(info);
                }

                // 기존 다운로드 항목 제거
                if (mDownloadGroup != null)
                    mDownloadGroup.removeAllItems();

                PaperView mSFView = null;
                RenderView mGLView = null;
                boolean isGLView = false;

                if (ImageViewer.this.mGLView != null) {
                    mGLView = ImageViewer.this.mGLView;
                    isGLView = true;
                }
                else
                    mSFView = ImageViewer.this.mSFView;

                if (mGLView != null || mSFView != null) {
                    if(mGLView != null) {
                        mGLView.clear();
                    }
                    else {
                        mSFView.clear();
                    }

                    // 저자, 기자 정보를 따로 뺌
                    int udnoCount = -1;
                    for (GlobalVariables.ArticleInfo data : mData) {
                        if(data.pageNo < 0) {
                            data.pageNo = udnoCount;
                            udnoCount -= 1;
                        }

                        // An entry with a non-empty page name becomes a page only when both cno
                        // and totalCount are negative, and is skipped otherwise; an entry without
                        // a page name goes to the article list.
                        if(data.pageName != null && !data.pageName.isEmpty()) {
                            if(data.cno < 0 && data.totalCount < 0) {
                                mPageList.add(data);

                                File cacheDir = ImageViewer.this.getExternalCacheDir();
                                if(isGLView) {
                                    RenderView.ImageData imageData = mGLView.obtain();
                                    imageData.imageUrl     = NetworkConnection.cdn(data.imagePath, data.imageName);
                                    // Cache path is the external cache directory plus imagePath
                                    // and imageName, the same layout initData uses for network
                                    // pages.
                                    imageData.imagePath    = cacheDir.getAbsolutePath() + data.imagePath + data.imageName;
                                    imageData.pageKey      = data.pageNo;
                                    imageData.fileSize     = data.fileSize;

                                    Log.e("URL", imageData.imageUrl);
                                    Log.e("Image", imageData.imagePath);
                                    // Each page is queued in the download group with the same URL
                                    // and path as its viewer entry, so the download targets the
                                    // file the viewer reads; the file size is passed along with
                                    // it.
                                    DownloadManager.DownloadItem mItem = ImageViewer.this.mDownloadGroup.addItem(imageData.imageUrl, imageData.imagePath);
                                    mItem.fileSize = data.fileSize;
                                }
                                else {
                                    PaperView.ImageData imageData = mSFView.obtain();
                                    imageData.imageUrl     = NetworkConnection.cdn(data.imagePath, data.imageName);
                                    imageData.imagePath    = cacheDir.getAbsolutePath() + data.imagePath + data.imageName;
                                    imageData.pageKey      = data.pageNo;
                                    imageData.fileSize     = data.fileSize;

                                    DownloadManager.DownloadItem mItem = ImageViewer.this.mDownloadGroup.addItem(imageData.imageUrl, imageData.imagePath);
                                    mItem.fileSize = data.fileSize;
                                }
                            }
                        }
                        else {
                            //  기자 및 저자정보
                            mArticleList.add(data);

                        }
                    }

                    // Both fields are swapped in before synchronizeScrapData, which reads them to
                    // build thumbnails and markers.
                    ImageViewer.this.mArticleList = mArticleList;
                    ImageViewer.this.mPageList = mPageList;
                    synchronizeScrapData();

                    // 진행 상태 끝냄
                    GlobalVariables.removeProgressView();

                    // An empty page list disables search, scrap, thumbnail and crop and tells the
                    // user there is nothing for that date; the calendar stays usable.
                    if(ImageViewer.this.mPageList == null || ImageViewer.this.mPageList.size() < 1) {
                        buttonEnabled(false);
                        showNoArticleDialog();
                    }
                    else {
                        buttonEnabled(true);
                    }

                    // mGLView에 데이터 넣기
                    if(ImageViewer.this.mGLView != null)
                        ImageViewer.this.mGLView.updateImages();
                    else if(ImageViewer.this.mSFView != null)
                        ImageViewer.this.mSFView.updateImages();

                    createThumbnail();
                }
            }

            @Override
            public void onFailure(int code) {
                // A non-error failure shows a dialog that finishes the activity when the user
                // presses OK.
                showNetworkErrorArticleDialog();
            }
        });

        return true;
    }

    private void synchronizeScrapData() {
        // 스크랩 정보를 페이지리스트 및 썸네일 리스트에 동기화
        synchronizeThumbnailList();
        synchronizeTopicList();
    }

    private void synchronizeTopicList() {
        // 스크랩 뷰어
        if(mArticleList == null || mArticleList.size() < 1)
            return;

        // Held as a SurfaceView and cast back, since both viewer classes can be stored in that
        // type.
        SurfaceView mSuper = null;
        boolean isGLView = false;

        if(mGLView != null) {
            mSuper = mGLView;
            isGLView = true;
        }
        else
            mSuper = mSFView;

        if(mSuper != null) {
            if(isGLView) {
                RenderView mGLView = (RenderView)mSuper;
                mGLView.clearMarkerData();

                for (GlobalVariables.ArticleInfo data : mArticleList) {
                    // Only articles with a negative totalCount get a marker; the cno goes into
                    // tag, which onArticleClicked later uses to find the article's index.
                    if (data.totalCount < 0) {
                        RenderView.MarkerData mData = mGLView.addArticleData();
                        mData.pageKey = data.pageNo;
                        mData.setPositions(data.poly);
                        mData.tag = data.cno;
                        mData.setNormalColor(mNormColor);
                    }
                }
            }
            else {
                PaperView mSFView = (PaperView)mSuper;
                mSFView.clearMarkerData();

                for (GlobalVariables.ArticleInfo data : mArticleList) {
                    if (data.totalCount < 0) {
                        PaperView.MarkerData mData = mSFView.addArticleData();
                        mData.pageKey = data.pageNo;
                        mData.setPositions(data.poly);
                        mData.tag = data.cno;
                        mData.setNormalColor(mNormColor);
                    }
                }
            }
        }
    }

    private void synchronizeThumbnailList() {
        // A null or empty page list leaves any earlier thumbnail list as it was.
        if(mPageList == null || mPageList.size() < 1)
            return;

        if(mThumbList != null)
            mThumbList.clear();
        else
            mThumbList = new ArrayList<>();

        int pageIndex = 0;
        int width = (int)getResources().getDimension(R.dimen.thumbnail_width);
        boolean isShowCategory = getResources().getBoolean(R.bool.show_category);

        for (GlobalVariables.ArticleInfo data : mPageList) {
            if(data.totalCount < 0) {
                ThumbInfo mData = new ThumbInfo();
                // The index counts every page with a negative totalCount, including ones skipped
                // just below for missing image fields.
                mData.pageIndex = pageIndex++;
                mData.pageNo = data.pageNo;
                mData.pageName = data.pageName;
                mData.category = isShowCategory ? data.nctName : "";
                mData.nct = data.nct;

                if (data.imagePath == null || data.imageName == null) {
                    Log.w(TAG, "No image path");
                    continue;
                }

                File cacheDir = this.getExternalCacheDir();
                // Without an external cache directory the method returns, keeping only the
                // thumbnails added so far.
                if (cacheDir == null || !cacheDir.exists())
                    return;

                // Paths beginning with "/UserScrap" and longer than that prefix use the full image
                // for their thumbnail. Other pages request a width-limited CDN image cached under
                // a "thumb_" prefix, so "/x/" and "big" give "<cache>/x/thumb_big" and never
                // overwrite the full page file.
                if(data.imagePath.length() > 10 && data.imagePath.startsWith("/UserScrap")) {
                    // 스크랩 예외처리
                    mData.path = cacheDir.getAbsolutePath() + data.imagePath + data.imageName;
                    mData.url  = NetworkConnection.cdn(data.imagePath, data.imageName);
                }
                else {
                    mData.path = cacheDir.getAbsolutePath() + data.imagePath + "thumb_" + data.imageName;
                    mData.url  = NetworkConnection.cdn(data.imagePath, data.imageName, width);
                }

                mThumbList.add(mData);
            }
        }
    }

    // -= 썸네일 처리부  =--------------------------------------------------------------------------

    private void createThumbnail() {
        // 버튼 이벤트 처리
        Button closeButton = (Button)findViewById(R.id.image_viewer_thumb_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleThumbnail();
            }
        });

        // 날짜 표시
        TextView titleText = (TextView)findViewById(R.id.image_viewer_thumb_title);
        // The title shows the date of the loaded pages, formatted by GlobalVariables.dateForm.
        titleText.setText(GlobalVariables.dateForm(getBaseContext(), mPublishDate));

        // 뷰어에 썸네일 리스트 등록하기
        boolean showPageNumber = false;
        // The inner text is switched on only when the media code's characters from index 5 onward
        // are exactly "99"; a code shorter than five characters throws IndexOutOfBoundsException,
        // which is caught and leaves it off.
        try {
            if (mGcc != null)
                showPageNumber = mGcc.substring(5).equals("99");
        }
        catch(IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        catch(NullPointerException e) {
            e.printStackTrace();
        }

        int width = (int)getResources().getDimension(R.dimen.thumbnail_width);
        int height = (int)getResources().getDimension(R.dimen.thumbnail_height);
        // The gallery is looked up and filled only when there are thumbnails; with none,
        // mThumbView keeps its earlier value, which may be null, and toggleThumbnail checks for
        // that.
        if(mThumbList != null && mThumbList.size() > 0) {
            mThumbView = (GalleryView)findViewById(R.id.image_viewer_thumb_grid);
            mThumbView.setCoverImageSize(width, height);
            mThumbView.showIconText(R.color.theme_color);
            mThumbView.showInnerText(showPageNumber);

            // 페이지 변경 처리
            mThumbView.setOnGalleryListener(new GalleryView.OnGalleryListener() {
                // The gallery position is passed as the viewer page index, since both lists follow
                // mPageList order.
                @Override public void onItemClicked(float rawX, float rawY, int pageIndex, GalleryView.ThumbData data) {
                    if(mGLView != null)
                        mGLView.setCurrentPage(pageIndex, true);
                    else if(mSFView != null)
                        mSFView.setCurrentPage(pageIndex, true);
                }
            });

            // 아이템 리스트 만들기
            mThumbView.clear();

            for (ThumbInfo info : mThumbList) {
                GalleryView.ThumbData mData = mThumbView.obtain();
                mData.imageUrl = info.url;
                mData.imagePath = info.path;
                // Each gallery item shows the page name as icon text and the category, empty when
                // show_category is off, as inner text.
                mData.iconText = info.pageName;
                mData.innerText = info.category;
            }

            // 뷰어에 이미지를 반영함
            mThumbView.updateImages();
        }
    }

    private void closeOverlay() {
        // 열려있는 썸네일과 메뉴를 닫음
        if(isShowThumb)
            toggleThumbnail();

        if(isShowMoreMenu)
            hideMoreMenu();
    }

    private void toggleThumbnail() {
        // 썸네일 표시 혹은 감추기
        isShowThumb = !isShowThumb;

        RelativeLayout thumbLayer = (RelativeLayout)findViewById(R.id.image_viewer_thumb_layer);
        if(isShowThumb) {
            // 메뉴 창 모두 닫음
            hideMoreMenu();

            // 나타내키
            thumbLayer.setVisibility(View.VISIBLE);
            if(mThumbView != null)
                mThumbView.setVisibility(View.VISIBLE);
        }
        else {
            // 숨기기
            if(mThumbView != null)
                mThumbView.setVisibility(View.GONE);

            thumbLayer.setVisibility(View.GONE);
        }
    }

    private void setEditMode(boolean isEdit) {
        // Entering crop mode needs the main page image loaded, and isMainPageLoaded shows a toast
        // when it is not; leaving crop mode is always allowed.
        if(isEdit && !isMainPageLoaded())
            return;

        RenderView mGLView = null;
        PaperView mSFView = null;

        this.isShowEditor = isEdit;

        // 자르기모드 설정
        if(this.mGLView != null) {
            mGLView = this.mGLView;
            // Crop mode and scroll adjustment are set to opposite states, so the page stays still
            // while the crop frame is dragged.
            mGLView.setCropMode(isEdit, false);
            mGLView.setScrollAdjustment(!isEdit);
        } else if(this.mSFView != null) {
            mSFView = this.mSFView;
            mSFView.setCropMode(isEdit, false);
            mSFView.setScrollAdjustment(!isEdit);
        }

        LinearLayout normalControlLayout = (LinearLayout)findViewById(R.id.image_viewer_normal_control);
        LinearLayout cropControlLayout = (LinearLayout)findViewById(R.id.image_viewer_crop_control);

        closeOverlay();
        // In crop mode the normal bar becomes INVISIBLE and keeps its space in the layout, while
        // the crop bar is GONE whenever it is hidden.
        if(isEdit) {
            cropControlLayout.setVisibility(View.VISIBLE);
            normalControlLayout.setVisibility(View.INVISIBLE);
        }
        else {
            normalControlLayout.setVisibility(View.VISIBLE);
            cropControlLayout.setVisibility(View.GONE);
        }
    }

    /**
     * isForShare chooses share versus scrap, and isForCrop chooses the cropped region versus the
     * whole page: (false, false) whole-page scrap, (false, true) cropped scrap, (true, true)
     * cropped share, (true, false) whole-page share. The image is built off the main thread and
     * saved as a JPEG.
     */
    private void createCropImage(final boolean isForShare, final boolean isForCrop) {
        if(!isMainPageLoaded())
            return;

        // 진행 상태 표시
        GlobalVariables.createProgressView(this, R.string.crop_page_progress);

        // 비동기 방식으로 크롭 이미지 생성
        new PriorityAsyncTask<Boolean, Void, Boolean>() {
            // From BackGround
            boolean isForShare = false;
            // These task fields shadow the method's parameters; doInBackground sets them from
            // params and onPostExecute reads them back.
            boolean isForCrop = false;

            @Override
            protected Boolean doInBackground(Boolean... params) {
                isForShare = params[0];
                isForCrop = params[1];

                RenderView mGLView = null;
                PaperView mSFView = null;
                boolean isGLView = false;

                if(ImageViewer.this.mGLView != null) {
                    // 해상도가 4096 이상
                    mGLView = ImageViewer.this.mGLView;
                    isGLView = true;
                }
                else if(ImageViewer.this.mSFView != null) {
                    // 해상도가 4096 미만
                    mSFView = ImageViewer.this.mSFView;
                }
                else
                    return null;

                if(mPageList == null)
                    return null;

                // 현재 페이지 데이터 가져오기
                if(isGLView)
                    mCropData = mPageList.get(mGLView.getCurrentPage()).clone();
                else
                    mCropData = mPageList.get(mSFView.getCurrentPage()).clone();

                // 현재 페이지 이미지 Path 설정
                File cacheDir = getExternalCacheDir();
                if(cacheDir == null || !cacheDir.exists())
                    return null;

                // 크롭 이미지 저장 경로 설정
                StringBuilder mSavePath = new StringBuilder();
                mSavePath.append(cacheDir.getAbsolutePath());
                mSavePath.append("/temp/");

                IOUtils.getDirectory(mSavePath.toString());
                mSavePath.append(GlobalVariables.account().gcode);
                mSavePath.append(String.format(Locale.getDefault(), "_%x", System.currentTimeMillis()));
                mSavePath.append(".jpg");

                // 크롭 이미지에 넣을 요약 글 생성
                StringBuilder mShareText = new StringBuilder();
                if(mMediaName != null)
                    mShareText.append(mMediaName);

                String category = null;
                String page = null;

                if(getResources().getBoolean(R.bool.show_category) && mCropData.nctName != null)
                    category = mCropData.nctName;
                if(mCropData.pageName != null)
                    page = mCropData.pageName + getString(R.string.page_post);

                if(category != null || page != null) {
                    mShareText.append(" [");
                    if(category != null)
                        mShareText.append(category);

                    if(category != null && page != null)
                        mShareText.append(" ");

                    if(page != null)
                        mShareText.append(page);
                    mShareText.append("]");
                }

                if(mCropData.publishDate > 0) {
                    mShareText.append(" ");
                    mShareText.append(ConvertUtils.millisToDateString(mCropData.publishDate, ConvertUtils.TIME_YYYY_MM_DD));
                }

                // 크롭 이미지 저장
                String subText = mShareText.toString();
                // The footer is the share_from_contents string formatted with app_hint; it is
                // drawn only into images made for sharing.
                String footerText = String.format(Locale.getDefault(), getString(R.string.share_from_contents), getString(R.string.app_hint));

                int cropWidth;
                int cropHeight;
                // The crop path takes the viewer's cropped bitmap, adds header and footer at size
                // 32 only when sharing, recycling the original, and saves it as JPEG at quality
                // 80. Its width and height are read from the final bitmap, so they include any
                // added text.
                if(isForCrop) {
                    // 자르기 요청
                    Bitmap cropBitmap = null;
                    if(isGLView)
                        cropBitmap = mGLView.getCropImage(true);
                    else
                        cropBitmap = mSFView.getCropImage(true);

                    if(cropBitmap == null || cropBitmap.isRecycled())
                        return false;

                    if(isForShare) {
                        // 이미지 공유가 목적일 경우 머리말과 꼬리말을 삽입
                        Bitmap tempBitmap = MediaUtils.addHeaderAndTailTextToImage(cropBitmap, subText, footerText, 32);
                        cropBitmap.recycle();   // 기존 이미지는 날림

                        cropBitmap = tempBitmap;
                        tempBitmap = null;
                    }


                    if(cropBitmap == null || cropBitmap.isRecycled())
                        return false;

                    // 이미지 저장
                    if(!MediaUtils.saveBitmapToFile(cropBitmap, mSavePath.toString(), Bitmap.CompressFormat.JPEG, 80))
                        return false;

                    // 이미지 크기 얻음
                    cropWidth = cropBitmap.getWidth();
                    cropHeight = cropBitmap.getHeight();

                    cropBitmap.recycle();
                    cropBitmap = null;
                }
                else {
                    // 전체보기 요청
                    String mPath = isGLView ? mGLView.getMainPageImagePath() : mSFView.getMainPageImagePath();
                    if(mPath == null)
                        return false;

                    if(isForShare) {
                        // 이미지 공유가 목적일 경우 머리말과 꼬리말을 삽입
                        MediaUtils.createShareImage(mPath, mSavePath.toString(), subText, footerText, 32, 80);
                    }
                    else {
                        IOUtils.fileCopy(mPath, mSavePath.toString());
                    }

                    // 이미지 크기 얻음
                    BitmapFactory.Options mOption = MediaUtils.getImageOption(mPath);
                    if(mOption == null)
                        return false;

                    cropWidth = mOption.outWidth;
                    cropHeight = mOption.outHeight;
                }

                // 크롭이미지에 정보 입력
                mCropData.sctName = mMediaName;
                mCropData.imageWidth = cropWidth;
                mCropData.imageHeight = cropHeight;
                mCropData.imagePath = mSavePath.toString();
                mCropData.imageName = null;
                mCropData.poly = isGLView ? mGLView.getCropPoly() : mSFView.getCropPoly();
                return true;
            }

            @Override
            protected void onPostExecute(Boolean isOK) {
                if(isDestroyed)
                    return;

                // 진행 상태 끝냄
                GlobalVariables.removeProgressView();

                // A successful build is handed to sharing or to the scrap description dialog; a
                // false result shows a generic error toast.
                if(isOK) {
                    if (isForShare)
                        shareCropData();
                    else
                        scrapCropData(isForCrop);
                }
                else {
                    CommonUtils.centerToast(getBaseContext(), R.string.error, Toast.LENGTH_LONG);
                    return;
                }
            }
        }.execute(isForShare, isForCrop);
    }

    private void shareCropData() {
        // 공유할 이미지 데이터를 임시 기사로 설정
        GlobalVariables.tempArticle = mCropData;
        GlobalVariables.tempArticleList = null;

        // 크랍 이미지를 외부로 공유함
        Uri mUri = Build.VERSION.SDK_INT  < Build.VERSION_CODES.N ?
                Uri.fromFile(new File(mCropData.imagePath)) :
                FileProvider.getUriForFile(this, "com.calvovo.dss.firstkookje.provider", new File(mCropData.imagePath));
        String mShareText = String.format(Locale.getDefault(), getString(R.string.share_from_contents), getString(R.string.app_hint));

        Intent mIntent = new Intent(Intent.ACTION_SEND);
        mIntent.setType("image/jpeg");          // jpeg 형식 이미지

        // The subject is empty when the clone has none; the same text goes in EXTRA_TEXT and in
        // "sms_body", which some messaging apps read instead.
        mIntent.putExtra(Intent.EXTRA_SUBJECT, mCropData.subject == null ? "" : mCropData.subject);
        mIntent.putExtra(Intent.EXTRA_TEXT, mShareText);
        mIntent.putExtra("sms_body", mShareText);
        mIntent.putExtra(Intent.EXTRA_STREAM, mUri);            // 공유할 이미지
        mIntent.putExtra("com.calvovo.common.intent.saveFolderPath", getString(R.string.save_path));

        // The chooser goes through this class's startActivity, so it gets the duplicate-launch
        // guard and lowers download priority.
        startActivity(Intent.createChooser(mIntent, getString(R.string.share)));
    }

    private void scrapCropData(boolean isForCrop) {
        RenderView mGLView = null;
        PaperView mSFView = null;
        boolean isGLView = false;

        if(this.mGLView != null) {
            // 해상도가 4096 이상
            mGLView = this.mGLView;
            isGLView = true;
        }
        else if(this.mSFView != null) {
            // 해상도가 4096 미만
            mSFView = this.mSFView;
        }

        // The page is looked up again from the viewer's current index, and its CDN URL is kept on
        // mCropData for the whole-page scrap request.
        int pageIndex = isGLView ? mGLView.getCurrentPage() : mSFView.getCurrentPage();
        GlobalVariables.ArticleInfo data = mPageList.get(pageIndex);
        mCropData.url = NetworkConnection.cdn(data.imagePath, data.imageName);       // CDN 지면 URL 삽입

        // 스크랩 설명 기본 문구 생성
        StringBuilder mShareText = new StringBuilder();
        mShareText.append(mMediaName);
        mShareText.append(" ").append(data.pageName).append(getString(R.string.page_post));

        // 자른 영역과 지면 전체를 구분함
        if(isForCrop)
            mShareText.append(" (").append(getString(R.string.crop)).append(")");
        else
            mShareText.append(" (").append(getString(R.string.all)).append(")");

        // 크롭 이미지 스크랩 설명 물어보기
        new CustomDialog(this)
                .setTitle(R.string.scrap_desc)
                .setInput(null, mShareText.toString(), null)
                .setPositiveButton(R.string.yes, new CustomDialog.CustomDialogListener() {
                    @Override public void onClick(CustomDialog dialog) {
                        // An empty input falls back to the field's hint, so the scrap always gets
                        // a subject.
                        String subject = dialog.getInputView().getText().toString();
                        if(subject.length() < 1)
                            subject = dialog.getInputView().getHint().toString();

                        // 기사의 타이틀을 변경함
                        if(mCropData != null)
                            mCropData.subject = subject;

                        // 여기서 스크랩 Proc 수행
                        scrapFromCropImage((Boolean)dialog.getTag());

                        // 창 닫기
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.no, new CustomDialog.CustomDialogListener() {
                    @Override public void onClick(CustomDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .setTag(isForCrop)
                .show();
    }

    private void scrapFromCropImage(boolean isForCrop) {
        // 진행 상태 표시
        GlobalVariables.createProgressView(this, R.string.scrap_progress);

        // With no polygon, the whole image's corners are used clockwise from the origin: 800 by
        // 1200 gives [0, 0, 800, 0, 800, 1200, 0, 1200].
        if(mCropData.poly == null || mCropData.poly.size() < 1) {
            mCropData.poly = new ArrayList<>();
            mCropData.poly.add(0);
            mCropData.poly.add(0);
            mCropData.poly.add(mCropData.imageWidth);
            mCropData.poly.add(0);
            mCropData.poly.add(mCropData.imageWidth);
            mCropData.poly.add(mCropData.imageHeight);
            mCropData.poly.add(0);
            mCropData.poly.add(mCropData.imageHeight);
        }

        ArrayList<GlobalVariables.ArticleInfo> mScrapList = new ArrayList<>();
        // free_version stores the scrap on the device: the JPEG is copied into the external
        // "local" files folder, the entry is written to the database, and the scrap list is read
        // again. No server request is made.
        if(getResources().getBoolean(R.bool.free_version)) {
            // 스크랩보드
            File mLocalScrapPath = this.getExternalFilesDir("local");
            String filePath = mCropData.imagePath;
            IOUtils.fileCopy(filePath, mLocalScrapPath.getAbsolutePath() + File.separator + MediaUtils.getFileName(filePath));

            // 스크랩을 DB에저장
            DatabaseManager.scrapArticle(mCropData);

            // 스크랩 목록을 다시 받음
            DatabaseManager.getScrapList();
        }
        else if(isForCrop) {
            // 자른 이미지 파일을 업로드하여 스크랩
            File file = new File(mCropData.imagePath);

            // ArrayList.toString gives the polygon as "[0, 0, 800, 0, ...]", which is sent as the
            // position string.
            String position = mCropData.poly.toString();

            // A cropped scrap uploads the JPEG file together with its size, page number, polygon
            // string, keyword and subject; the last two numbers are the polygon's first x and y.
            retroClient.ScrapCropArticle("Y",
                    GlobalVariables.account().scrapFolderNo,
                    mGcc,
                    file,
                    "",
                    mCropData.imageWidth,
                    mCropData.imageHeight,
                    10,
                    mCropData.pageNo,
                    position,
                    mKeyword,
                    mCropData.subject,
                    "FD1",
                    mCropData.poly.get(0),
                    mCropData.poly.get(1),
                    new RetroCallback() {
                        @Override
                        public void onError(Throwable t) {
                            // 진행 상태 끝냄
                            GlobalVariables.removeProgressView();
                        }

                        @Override public void onSuccess(int code, Object receivedData) {
                            // 진행 상태 끝냄
                            GlobalVariables.removeProgressView();
                            // Only HTTP 200 counts as success; any other code in onSuccess shows
                            // the failure toast. Every path removes the progress view.
                            if(code == HttpURLConnection.HTTP_OK){
                                // 성공
                                CommonUtils.centerToast(getBaseContext(), R.string.scrap_success, Toast.LENGTH_SHORT);
                            }else{
                                // 실패
                                CommonUtils.centerToast(getBaseContext(), R.string.scrap_failed, Toast.LENGTH_SHORT);
                            }

                        }

                        @Override
                        public void onFailure(int code) {
                            // 진행 상태 끝냄
                            GlobalVariables.removeProgressView();
                        }
                    });
        }
        else {
            // 지면 전체를 URL로 스크랩
            retroClient.ScrapArticle("N",
                    GlobalVariables.account().scrapFolderNo,
                    mGcc,
                    null,
                    mCropData.url,
                    mCropData.imageWidth,
                    mCropData.imageHeight,
                    10,
                    mCropData.pageNo,
                    null,
                    mKeyword,
                    mCropData.subject,
                    "FD1",
                    0,
                    0,
                    new RetroCallback() {
                        @Override
                        public void onError(Throwable t) {
                            // 진행 상태 끝냄
                            GlobalVariables.removeProgressView();
                        }

                        @Override public void onSuccess(int code, Object receivedData) {
                            // 진행 상태 끝냄
                            GlobalVariables.removeProgressView();
                            if(code == HttpURLConnection.HTTP_OK){
                                // 성공
                                CommonUtils.centerToast(getBaseContext(), R.string.scrap_success, Toast.LENGTH_SHORT);
                            }else{
                                // 실패
                                CommonUtils.centerToast(getBaseContext(), R.string.scrap_failed, Toast.LENGTH_SHORT);
                            }

                        }

                        @Override
                        public void onFailure(int code) {
                            // 진행 상태 끝냄
                            GlobalVariables.removeProgressView();
                        }
                    });
        }
    }

    private void showNoArticleDialog() {
        // 기사가 없어요
        String dateStr = ConvertUtils.millisToDateString(mPublishDate, ConvertUtils.TIME_YYYY_MM_DD);
        String todayStr = ConvertUtils.millisToDateString(System.currentTimeMillis(), ConvertUtils.TIME_YYYY_MM_DD);
        if(todayStr.equals(dateStr))
            dateStr = getString(R.string.today);

        String yesterdayStr = ConvertUtils.millisToDateString(System.currentTimeMillis() - (1000 * 60 * 60 * 24), ConvertUtils.TIME_YYYY_MM_DD);
        if(yesterdayStr.equals(dateStr))
            dateStr = getString(R.string.yesterday);

        new CustomDialog(this)
                .setTitle(R.string.alert)
                .setMessage(String.format(Locale.getDefault(), getString(R.string.no_article_yet), dateStr))
                .setPositiveButton(R.string.ok, new CustomDialog.CustomDialogListener() {
                    @Override public void onClick(CustomDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .show();
    }

    private void showNetworkErrorArticleDialog() {
        // 기사를 가져오다가 오류
        new CustomDialog(this)
                .setTitle(R.string.alert)
                .setMessage(getString(R.string.network_error_occur))
                .setPositiveButton(R.string.ok, new CustomDialog.CustomDialogListener() {
                    @Override public void onClick(CustomDialog dialog) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .setCancelable(true)
                .show();
    }

    private void buttonEnabled(boolean enable) {
        // Toggles search, scrap, thumbnail and crop together; the calendar is left enabled so
        // another date can still be picked.
        ImageButton searchButton = (ImageButton)findViewById(R.id.image_viewer_control_search);
        ImageButton scrapButton = (ImageButton)findViewById(R.id.image_viewer_control_scrap);
        ImageButton thumbnailButton = (ImageButton)findViewById(R.id.image_viewer_control_thumbnail);
        ImageButton cropButton = (ImageButton)findViewById(R.id.image_viewer_control_crop);

        searchButton.setEnabled(enable);
        scrapButton.setEnabled(enable);
        thumbnailButton.setEnabled(enable);
        cropButton.setEnabled(enable);
    }

    private void showKeywordHighlight(final GlobalVariables.ArticleInfo data) {
        // Only pages carrying a non-empty keyword are highlighted; others leave the current
        // markers alone.
        if(data == null || data.keyword == null || data.keyword.length() < 1)
            return;

        // 백그라운드에서 수행, 높은 우선순위 사용
        new PriorityAsyncTask<GlobalVariables.ArticleInfo, Void, Void>(10) {
            @Override
            protected Void doInBackground(GlobalVariables.ArticleInfo... params) {
                GlobalVariables.ArticleInfo mData = params[0];
                if(mData == null)
                    return null;

                if(mGLView != null) {
                    RenderView mView = mGLView;
                    mView.clearMarkerData();
                    HighlightParser.downloadAndParseBin(getBaseContext(), mData.imagePath, mData.imageName, mData.keyword, mData.pageNo, mHighlight, mView);
                }
                else if(mSFView != null) {
                    PaperView mView = mSFView;
                    mView.clearMarkerData();
                    HighlightParser.downloadAndParseBin(getBaseContext(), mData.imagePath, mData.imageName, mData.keyword, mData.pageNo, mHighlight, mView);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                if(isDestroyed)
                    return;

                // After parsing, the marker lifetime is set to 0 on whichever viewer exists.
                if(mGLView != null)
                    mGLView.setMarkerLifeTime(0);
                else if(mSFView != null)
                    mSFView.setMarkerLifeTime(0);
            }
        }.execute(data);
    }

    private void updateDownloadPercentage() {
        ProgressBar mProgressBar = (ProgressBar)findViewById(R.id.image_viewer_progress);
        if(mDownloadGroup == null) {
            mProgressBar.setVisibility(View.GONE);
            return;
        }

        // 현재 상태만 확인 case : 하나도 다운로드 하지 않았을 경우 DownloadItem을 등록하기 전에 다운로드 한 것처럼 처리될 수 있음
        int totalCount = mDownloadGroup.getTotalCount();
        int doneCount = totalCount - mDownloadGroup.getDownloadCount();

        if(doneCount >= totalCount)
            mProgressBar.setVisibility(View.GONE);
        else {
            mProgressBar.setMax(totalCount);
            mProgressBar.setProgress(doneCount);
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private void updateDownloadingFlag() {
    }

    private void initSFViewer() {
        // PaperView is set up with smaller progress assets than RenderView; the listener below
        // keeps thumbnails, highlighting and the selection icon in step with the shown page.
        mSFView = new PaperView(getBaseContext());
        mSFView.setBackgroundColor(0xffe4e4e4);
        mSFView.setProgressResource(R.drawable.progress_64);
        mSFView.setNoImageResource(R.drawable.no_image);
        mSFView.setProgressTextResource(R.drawable.image_loading_text_120);
        mSFView.setCropLineColor(0xff, 0x00, 0x83, 0xff);
        mSFView.setScrollAdjustment(true);
        mSFView.setShowProgressText(true);

        mSFView.setOnPaperListener(new PaperView.OnPaperListener() {
            @Override
            public void onPageChanged(int pageKey) {
                // 이미지 변화에 따른 이벤트 처리
                if(mThumbView != null)
                    mThumbView.setCurrentPage(pageKey, false);

                // The value reported by PaperView is used as an index into mPageList, guarded only
                // by the list size.
                if(pageKey < mPageList.size()) {
                    GlobalVariables.ArticleInfo artInfo = mPageList.get(pageKey);
                    showKeywordHighlight(artInfo);
                }

                // 스크랩 선택 모드
                if(isSelectMode)
                    changeScrapSelectButton();
            }

            @Override
            public void onArticleClicked(float rawX, float rawY, @NonNull PaperView.MarkerData data) {
                if(data.tag == null)
                    return;

                // The tapped article's position is counted within the filtered list that
                // ArticleViewer receives; for cnos 11, 42 and 57 a tap on a marker tagged 42 sends
                // articleIndex 1. With no match the extra is omitted.
                int articleIndex = 0;
                GlobalVariables.tempArticle = null;
                GlobalVariables.tempArticleList = new ArrayList<>();

                Intent intent = new Intent(getBaseContext(), ArticleViewer.class);

                intent.putExtra(INTENT_SCT_NAME_STR, mMediaName);
                intent.putExtra(INTENT_GCC_STR, mGcc);

                intent.putExtra("fromViewer", true);

                for (GlobalVariables.ArticleInfo info : mArticleList) {
                    // Only articles with a negative totalCount and a cno of 0 or more are passed
                    // on; each gets the media name and its page's name and category from the first
                    // page with the same pageNo.
                    if(info.totalCount < 0 && info.cno > -1) {
                        // 지면 기관명 첨부
                        info.sctName = mMediaName;

                        // 지면 이름과 분야 명 첨부
                        for(GlobalVariables.ArticleInfo nct: mPageList) {
                            if(info.pageNo == nct.pageNo) {
                                info.pageName = nct.pageName;
                                info.nctName = nct.nctName;

                                break;
                            }
                        }

                        // 기사 정보를 싱글톤에 추가
                        GlobalVariables.tempArticleList.add(info);

                        if(info.cno == (long)data.tag)
                            intent.putExtra("articleIndex", articleIndex);
                        articleIndex++;
                    }
                }

                // Launched through the guarded startActivityForResult, so a second tap during the
                // launch is ignored.
                startActivityForResult(intent, REQUEST_ARTICLE_VIEW);
            }
        });
    }

    private void initGLViewer() {
        // RenderView gets the larger progress assets; otherwise its setup and listener mirror
        // initSFViewer.
        mGLView = new RenderView(getBaseContext());
        mGLView.setBackgroundColor(0xffe4e4e4);
        mGLView.setProgressResource(R.drawable.progress_108);
        mGLView.setNoImageResource(R.drawable.no_image);
        mGLView.setProgressTextResource(R.drawable.image_loading_text_200);
        mGLView.setCropLineColor(0xff, 0x00, 0x83, 0xff);
        mGLView.setScrollAdjustment(true);
        mGLView.setShowProgressText(true);

        mGLView.setOnRenderViewListener(new RenderView.OnRenderViewListener(ImageViewer.this) {
            @Override public void onPageChanged(int pageIndex) {
                // 이미지 변화에 따른 이벤트 처리
                if(mThumbView != null)
                    mThumbView.setCurrentPage(pageIndex, false);

                // The thumbnails follow every change, but highlighting and the selection icon are
                // updated only when the reported index is the page the viewer is actually on.
                if(pageIndex != mGLView.getCurrentPage())
                    return;

                if(pageIndex < mPageList.size()) {
                    GlobalVariables.ArticleInfo artInfo = mPageList.get(pageIndex);
                    showKeywordHighlight(artInfo);
                }

                // 스크랩 선택 모드
                if(isSelectMode)
                    changeScrapSelectButton();
            }

            // Same article list and index rules as PaperView's onArticleClicked, applied to
            // RenderView markers.
            @Override public void onArticleClicked(float rawX, float rawY, @NonNull RenderView.MarkerData data) {
                if(data.tag == null)
                    return;

                int articleIndex = 0;
                GlobalVariables.tempArticle = null;
                GlobalVariables.tempArticleList = new ArrayList<>();

                Intent intent = new Intent(getBaseContext(), ArticleViewer.class);

                intent.putExtra(INTENT_SCT_NAME_STR, mMediaName);
                intent.putExtra(INTENT_GCC_STR, mGcc);

                intent.putExtra("fromViewer", true);

                for (GlobalVariables.ArticleInfo info : mArticleList) {
                    if(info.totalCount < 0 && info.cno > -1) {
                        // 지면 기관명 첨부
                        info.sctName = mMediaName;

                        // 지면 이름과 분야 명 첨부
                        for(GlobalVariables.ArticleInfo nct: mPageList) {
                            if(info.pageNo == nct.pageNo) {
                                info.pageName = nct.pageName;
                                info.nctName = nct.nctName;

                                break;
                            }
                        }

                        // 기사 정보를 싱글톤에 추가
                        GlobalVariables.tempArticleList.add(info);

                        if(info.cno == (long)data.tag)
                            intent.putExtra("articleIndex", articleIndex);
                        articleIndex++;
                    }
                }

                startActivityForResult(intent, REQUEST_ARTICLE_VIEW);
            }
        });
    }

    private void startNetworkDelayedTimer() {
        // Removing any queued check before posting keeps at most one NETWORK_DELAYED pending;
        // after onDestroy mHandler is null and nothing is posted.
        stopNetworkDelayedTimer();

        if(mHandler != null)
            mHandler.sendEmptyMessageDelayed(NETWORK_DELAYED, NETWORK_DELAYED_TIME);
    }

    private void stopNetworkDelayedTimer() {
        if(mHandler != null)
            mHandler.removeMessages(NETWORK_DELAYED);
    }

    private void checkNetworkDelayedState() {
        // Shows a delay toast while the main page is not loaded, and re-arms itself every 60
        // seconds until the page is loaded and no download is pending, i.e. total minus pending is
        // at least total.
        if(isDestroyed)
            return;

        boolean isPageLoaded = false;
        if(mGLView != null)
            isPageLoaded = mGLView.isMainPageLoaded();
        else if(mSFView != null)
            isPageLoaded = mSFView.isMainPageLoaded();

        if(!isPageLoaded) {
            CommonUtils.centerToast(getBaseContext(), R.string.network_delayed, Toast.LENGTH_LONG);
        }

        // 다운로드 끝났는지 체크함
        if(mDownloadGroup != null && (mDownloadGroup.getTotalCount() - mDownloadGroup.getDownloadCount()) >= mDownloadGroup.getTotalCount() && isPageLoaded) {
            // 지면 다 보여줌
            stopNetworkDelayedTimer();
            return;
        }

        startNetworkDelayedTimer();
    }

    private boolean isMainPageLoaded() {
        // Used as a guard by setEditMode and createCropImage; a false result also shows a short
        // toast telling the user the image is still loading.
        boolean isPageLoaded = false;

        if(mGLView != null)
            isPageLoaded = mGLView.isMainPageLoaded();
        else if(mSFView != null)
            isPageLoaded = mSFView.isMainPageLoaded();

        if(!isPageLoaded) {
            CommonUtils.centerToast(getBaseContext(), R.string.load_image_progress, Toast.LENGTH_SHORT);
        }

        return isPageLoaded;
    }

    /**
     * Per-thumbnail record built by synchronizeThumbnailList; createThumbnail copies url, path,
     * pageName and category into gallery items.
     */
    static class ThumbInfo {
        int pageIndex;
        int pageNo;
        String pageName;
        String category;
        String nct;
        String path;
        String url;
    }

    /**
     * Created by NetworkState.prepare in onCreate and given mHandler; onDestroy removes the
     * handler again.
     */
    NetworkState networkState = null;
}
