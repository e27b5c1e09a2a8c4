package com.calvovo.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import com.calvovo.common.net.DownloadManager;
import com.calvovo.common.utils.CommonUtils;
import com.calvovo.common.utils.CompatibleUtils;
import com.calvovo.common.utils.MediaUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Horizontal strip of page thumbnails. Each cover shows its page name in a coloured badge
 * (showIconText) and its category inside the cover (showInnerText); the current page is framed.
 * Built like RotateFlipView: items come from obtain(), their images are decoded from imagePath or
 * downloaded into it through DownloadManager, and a tap on a cover reports its index. It is a
 * plain View drawn on the UI thread, since it shows in an overlay above the page viewer's surface.
 */
public class GalleryView extends View {

    static final String TAG = "DS_GalleryView";

    static final int BACKGROUND_IMAGE_LOAD = 35975168;

    /** One thumbnail */
    public class ThumbData {

        public String imageUrl = null;
        public String imagePath = null;
        /** Page name, shown in the badge */
        public String iconText = null;
        /** Category, shown inside the cover */
        public String innerText = null;

        Bitmap image = null;
        boolean isLoading = false;
        boolean isDownloading = false;
        boolean isNoImage = false;

        @CheckResult
        boolean isLoaded() {
            Bitmap bitmap = image;
            return bitmap != null && !bitmap.isRecycled();
        }

        void loadImage() {
            // One load or download at a time; a missing path, or no image to be had, does nothing.
            if (isLoaded() || isLoading || isDownloading || isNoImage || imagePath == null || imagePath.isEmpty()) {
                return;
            }
            isLoading = true;
            mHandler.obtainMessage(BACKGROUND_IMAGE_LOAD, this).sendToTarget();
        }

        /** Runs on the background thread */
        void loadFromFile() {
            Bitmap result = null;
            File file = new File(imagePath);
            if (file.exists()) {
                result = MediaUtils.loadBitmapFromFile(imagePath, mCoverImageWidth, mCoverImageHeight, MediaUtils.RESIZE_IMAGE_STRETCH);
                if (result == null && MediaUtils.getLastErrorCode() == MediaUtils.LOAD_IMAGE_ERROR_BROKEN_FILE) {
                    file.delete();
                }
            }
            if (result != null) {
                image = result;
                postInvalidate();
            } else if (imageUrl == null) {
                isNoImage = true;
            } else if (!isDownloading) {
                // A missing or unreadable file falls back to downloading into imagePath; the
                // download-finished message loads it again.
                isDownloading = true;
                if (mDownloadGroup == null) {
                    mDownloadGroup = DownloadManager.newGroup(mHandler);
                }
                mDownloadGroup.addItem(imageUrl, imagePath, this);
            }
            isLoading = false;
        }

    }

    /**
     * Tap listener, called on the UI thread
     */
    public static abstract class OnGalleryListener {

        /** A cover was tapped; index is its position in obtain() order */
        public void onItemClicked(float rawX, float rawY, int index, ThumbData data) { }

    }

    OnGalleryListener mListener = null;
    DownloadManager.DownloadGroup mDownloadGroup = null;
    /** Background thread: decoding and download results */
    Handler mHandler = null;
    GestureDetector mGestureDetector = null;
    OverScroller mScroller = null;

    ArrayList<ThumbData> mImageList = new ArrayList<>();
    int mCurrentIndex = -100;

    int mCoverImageWidth = (int) CommonUtils.dp(100);
    int mCoverImageHeight = (int) CommonUtils.dp(133);
    int mGap = (int) CommonUtils.dp(12);
    int mIconColor = 0xff444444;
    boolean isShowIconText = false;
    boolean isShowInnerText = false;
    boolean isStopTouch = false;

    Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    RectF mRect = new RectF();

    public GalleryView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        mHandler = new Handler(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == BACKGROUND_IMAGE_LOAD) {
                    ((ThumbData) msg.obj).loadFromFile();
                    return true;
                }
                DownloadManager.DownloadItem item = (DownloadManager.DownloadItem) msg.obj;
                ThumbData data = (item != null) ? (ThumbData) item.getObject() : null;
                if (data == null) { return false; }
                switch (msg.what) {
                    case DownloadManager.DOWNLOAD_COMPLETE:
                        data.isDownloading = false;
                        data.isNoImage = false;
                        data.loadImage();
                        break;
                    case DownloadManager.DOWNLOAD_FAILED:
                        // Retried once; the cover shows as having no image meanwhile.
                        if (!item.isRetried()) {
                            item.retryDownload();
                        }
                        data.isNoImage = true;
                        postInvalidate();
                        break;
                    case DownloadManager.DOWNLOAD_NETWORK_DISCONNECTED:
                        data.isNoImage = true;
                        postInvalidate();
                        break;
                }
                return true;
            }
        });
        mScroller = new OverScroller(context);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A touch that stops the strip is not a tap.
                isStopTouch = !mScroller.isFinished();
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                scrollTo(clampScroll(getScrollX() + (int) distanceX), 0);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                mScroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, clampScroll(Integer.MAX_VALUE), 0, 0);
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int index = checkCoverSelected(e);
                if (mListener != null && !isStopTouch && index >= 0) {
                    mListener.onItemClicked(e.getRawX(), e.getRawY(), index, mImageList.get(index));
                }
                return true;
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        clear();
        mListener = null;
        mHandler.getLooper().quit();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(mCoverImageHeight + mGap * 2, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The current page chosen before layout is brought into view now.
        setCurrentPage(mCurrentIndex, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int cell = mCoverImageWidth + mGap;
        float top = (getHeight() - mCoverImageHeight) * .5f;
        int first = Math.max(0, (getScrollX() - mGap) / cell);
        int last = Math.min(mImageList.size() - 1, (getScrollX() + getWidth()) / cell);
        for (int i = first; i <= last; i++) {
            ThumbData data = mImageList.get(i);
            float left = mGap + i * cell;
            mRect.set(left, top, left + mCoverImageWidth, top + mCoverImageHeight);
            canvas.save();
            canvas.clipRect(mRect);
            Bitmap image = data.image;
            if (image != null && !image.isRecycled()) {
                canvas.drawBitmap(image, null, mRect, mPaint);
            } else {
                // Plain placeholder, darker when there is no image to be had.
                mPaint.setColor(data.isNoImage ? 0xffbdbdbd : 0xffe0e0e0);
                canvas.drawRect(mRect, mPaint);
                data.loadImage();
            }
            if (isShowInnerText && data.innerText != null && !data.innerText.isEmpty()) {
                float textSize = CommonUtils.dp(11);
                mPaint.setTextSize(textSize);
                mPaint.setColor(0x99000000);
                canvas.drawRect(left, mRect.bottom - textSize * 2, mRect.right, mRect.bottom, mPaint);
                mPaint.setColor(0xffffffff);
                mPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(data.innerText, mRect.centerX(), mRect.bottom - textSize * .7f, mPaint);
            }
            if (isShowIconText && data.iconText != null && !data.iconText.isEmpty()) {
                float textSize = CommonUtils.dp(12);
                mPaint.setTextSize(textSize);
                float width = mPaint.measureText(data.iconText) + textSize;
                mPaint.setColor(mIconColor);
                canvas.drawRect(left, top, left + width, top + textSize * 1.6f, mPaint);
                mPaint.setColor(0xffffffff);
                mPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(data.iconText, left + width * .5f, top + textSize * 1.2f, mPaint);
            }
            canvas.restore();
            if (i == mCurrentIndex) {
                mPaint.setColor(mIconColor);
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(CommonUtils.dp(3));
                canvas.drawRect(mRect, mPaint);
                mPaint.setStyle(Paint.Style.FILL);
            }
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The event is always consumed so the detector sees the whole gesture.
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    /** Scroll position kept between the first and the last cover */
    private int clampScroll(int x) {
        int max = mGap + mImageList.size() * (mCoverImageWidth + mGap) - getWidth();
        return Math.max(0, Math.min(x, max));
    }

    /** Index of the cover under the touch, or -1 */
    private int checkCoverSelected(@NonNull MotionEvent e) {
        int cell = mCoverImageWidth + mGap;
        int x = (int) e.getX() + getScrollX() - mGap;
        float top = (getHeight() - mCoverImageHeight) * .5f;
        if (x < 0 || x % cell >= mCoverImageWidth || e.getY() < top || e.getY() > top + mCoverImageHeight) {
            return -1;
        }
        return (x / cell < mImageList.size()) ? x / cell : -1;
    }

    /** Remove all thumbnails */
    public void clear() {
        if (mDownloadGroup != null) {
            mDownloadGroup.release();
            mDownloadGroup = null;
        }
        mImageList.clear();
        mCurrentIndex = -100;
        mScroller.forceFinished(true);
        scrollTo(0, 0);
        invalidate();
    }

    /** Add a thumbnail; its image loads when it comes into view */
    @CheckResult
    @NonNull
    public ThumbData obtain() {
        ThumbData data = new ThumbData();
        mImageList.add(data);
        return data;
    }

    /** Show the thumbnails from the first page */
    public void updateImages() {
        setCurrentPage(0, true);
    }

    /**
     * Frame the cover at this index and bring it into view; the listener is not called
     */
    public void setCurrentPage(int index, boolean isImmediately) {
        if (mImageList.size() < 1) { return; }
        if (index < 0) {
            index = 0;
        } else if (index >= mImageList.size()) {
            index = mImageList.size() - 1;
        }
        mCurrentIndex = index;
        // Centres the cover, within the strip's ends.
        int target = clampScroll(mGap + index * (mCoverImageWidth + mGap) - (getWidth() - mCoverImageWidth) / 2);
        mScroller.forceFinished(true);
        if (isImmediately) {
            scrollTo(target, 0);
        } else {
            mScroller.startScroll(getScrollX(), 0, target - getScrollX(), 0);
            postInvalidateOnAnimation();
        }
        invalidate();
    }

    public void onPause() {
        if (mDownloadGroup != null) { mDownloadGroup.suspendDownload(); }
    }

    public void onResume() {
        if (mDownloadGroup != null) { mDownloadGroup.resumeDownload(); }
    }

    public void setOnGalleryListener(@Nullable OnGalleryListener listener) {
        mListener = listener;
    }

    public void setCoverImageSize(int width, int height) {
        mCoverImageWidth = width;
        mCoverImageHeight = height;
        requestLayout();
    }

    /** Show each page name in a badge of this colour (a colour resource id) */
    public void showIconText(int colorResId) {
        mIconColor = CompatibleUtils.getColor(getContext(), colorResId);
        isShowIconText = true;
        invalidate();
    }

    /** Show each category inside its cover */
    public void showInnerText(boolean value) {
        isShowInnerText = value;
        invalidate();
    }

}
