/*
 * Shows a horizontal strip of cover images on a SurfaceView: the center cover is drawn flat, and
 * its neighbours are drawn turned about the vertical axis, each with a mirrored reflection below
 * it. A dedicated draw thread calls inertialScroll and then draw on every frame, and pauses itself
 * once every page is drawn settled; touches, page changes and finished loads wake it. Callers add
 * pages with obtain, then call setCurrentPage or updateImages. Pages within mMaxDrawCount +
 * mMaxLoadCount of the current index are activated and load their bitmap from a file, falling back
 * to a DownloadManager group whose handler messages trigger a reload. Pages that leave that window
 * have their bitmaps recycled. Surface callbacks create, start and stop the thread, and the host
 * must forward its onPause and onResume calls.
 */
package com.calvovo.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.calvovo.common.PriorityAsyncTask;
import com.calvovo.common.net.DownloadManager;
import com.calvovo.common.net.DownloadManager.DownloadItem;
import com.calvovo.common.utils.CommonUtils;
import com.calvovo.common.utils.DebugUtils;
import com.calvovo.common.utils.MediaUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * 회전 플립 뷰.
 * 자체 그리기 스레드를 생성하여 렌더링한다.
 *
 * XML 파일에서 속성 설정 예 (네임스페이스는 NAMESPACE 상수 값):
 *     ds:backgroundColor="@color/colorPrimary"
 *     ds:progressRes="@drawable/progress"
 *     ds:noImageRes="@drawable/no_image"
 *
 * 상수 참고:
 * @see MediaUtils
 * @see DownloadManager
 */
public class RotateFlipView extends SurfaceView implements SurfaceHolder.Callback {

//	----- Inner Classes -----

	/**
	 * 이미지 관리 데이터
	 */
	public class CoverData {

		//	변수 >>
		public String   imagePath   = null;
		/**
		 * Download source used when imagePath cannot be decoded; the download is written to
		 * imagePath, so both fields must be set or the page is marked as having no image.
		 */
		public String   imageUrl    = null;

		/**
		 * This view never reads it; callers get it back through getCoverImageData and the item
		 * listener callbacks.
		 */
		public Object   tag         = null;

		/**
		 * Decoded at cover size by loadImage and recycled on a background task by resetImage.
		 */
		Bitmap  image               = null;
		/**
		 * Reflection strip of height mCoverImageHeight / REFLECTION_SIZE, built by createShade
		 * once image is set.
		 */
		Bitmap  shade               = null;

		/**
		 * Handle from the download group, kept so resetImage can take it back out of the group.
		 */
		DownloadManager.DownloadItem    item        = null;

		int    width            = 0;
		int    height           = 0;

		/**
		 * Per-page offset added to where the page is drawn; imageDrag subtracts from it.
		 */
		float   x                = 0;
		float   y                = 0;
		//	<< 변수

		/**
		 * 이미지 유효성 검사한다.
		 * @return  유효하면 true.
		 */
		@CheckResult
		public boolean isLoaded() {
			// A recycled bitmap counts as not loaded, the same as a missing one.
			if (image == null) { return false; }
			if (image.isRecycled()) { return false; }
			return true;
		}

		//	변수 >>
		boolean         isActivePage     = false;
		/**
		 * isLoading, isLoadShade and isDownloading each stop a second background job of their kind
		 * for this page, and isNoImage makes drawing show the no-image picture instead of the
		 * spinner.
		 */
		boolean         isLoading        = false;
		boolean         isLoadShade      = false;
		boolean         isDownloading    = false;
		boolean         isNoImage        = false;
		//	<< 변수



		protected void resetImage() {
			// Removes this page's item from the download group and clears isDownloading so a later
			// loadImage may start a new download.
			if (mDownloadGroup != null) {
				mDownloadGroup.removeItem(item);
				isDownloading = false;
			}

			// The bitmaps are captured before the fields are nulled below, so the background task
			// recycles the old objects while this thread clears the page at once.
			final Bitmap releaseImage = image;
			final Bitmap releaseShade = shade;

			new PriorityAsyncTask<Bitmap, Void, Void>(10) {
				@Override
				protected Void doInBackground(Bitmap... params) {
					for (Bitmap bitmap : params) {
						if (bitmap == null) { continue; }
						if (bitmap.isRecycled()) { continue; }
						bitmap.recycle();
					}
					System.gc();
					return null;
				}
			}.execute(releaseImage, releaseShade);

			// Clearing isNoImage and the load flags returns the page to the state loadImage
			// expects when the page becomes active again.
			isNoImage = false;
			isLoading = false;
			isLoadShade = false;

			image = null;
			shade = null;
			width = 0;
			height = 0;
		}

		/**
		 * Decodes imagePath on a background task, stretched to the cover size. On success it
		 * stores the bitmap and builds the reflection through createShade; on a null result it
		 * falls back to loadImageFromUrl.
		 */
		protected void loadImage() {
			// Only pages in the active window load, and only one load or download runs per page at
			// a time. A missing or empty path marks the page as having no image.
			if (!isActivePage || isLoading || isDownloading) { return; }
			if (imagePath == null || imagePath.length() < 1) {
				isNoImage = true;
				return;
			}

			// Set before the task starts, because surfaceChanged and setPage can both call
			// loadImage on the same page.
			isLoading = true;
			new PriorityAsyncTask<Void, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(Void... params) {
					Bitmap result = null;
					final File file = new File(imagePath);

					// A missing file leaves the result null, which sends the page to
					// loadImageFromUrl in onPostExecute.
					if (file.exists()) {
						result = MediaUtils.loadBitmapFromFile(
							imagePath,
							mCoverImageWidth,
							mCoverImageHeight,
							MediaUtils.RESIZE_IMAGE_STRETCH
						);

						if (result == null) {
							final int errorCode = MediaUtils.getLastErrorCode();

							if (DebugUtils.isDebugMode) {
								Log.w(TAG, "Failed to load image: " + MediaUtils.getLastErrorCodeToString(errorCode));
							}

							// A file reported as broken is deleted; the null result then sends
							// this page to loadImageFromUrl, which targets the same path.
							if (errorCode == MediaUtils.LOAD_IMAGE_ERROR_BROKEN_FILE) {
								file.delete();
							}
						}
					}

					return result;
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					// Page state changes under the view's lock, as in setCurrentPage on the draw thread.
					synchronized (RotateFlipView.this) {
						// Runs on the thread that executed the task. With no draw thread the
						// surface is gone and nothing can show the bitmap, so it is recycled at
						// once; surfaceChanged calls loadImage on every page again later.
						if (result != null && !result.isRecycled()) {
							isNoImage = false;

							// A bitmap already held by the page is recycled before being replaced,
							// so a repeated load does not keep two images.
							if (image != null && !image.isRecycled()) {
								image.recycle();
							}

							image = result;

							if (RotateFlipView.this.mDrawThread != null) {
								mDrawThread.wakeUp();
							} else {
								image.recycle();
								image = null;
							}
						} else {
							// The download fallback is started only while a surface exists.
							if (mDrawThread != null) {
								loadImageFromUrl();
							}
						}

						// isLoading must be cleared before createShade, because createShade
						// returns early while a load is marked as running.
						isLoading = false;
						createShade();
					}
				}
			}.execute();

		}

		/**
		 * Builds the reflection: the bottom strip of the image is flipped vertically and covered
		 * by a gradient from mGradientColor to mBackgroundColor. It is skipped while a load is
		 * running, while another shade build runs, or without a usable image.
		 */
		protected void createShade() {
			if (isLoading || isLoadShade || image == null || image.isRecycled()) { return; }
			isLoadShade = true;

			new PriorityAsyncTask<Bitmap, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(Bitmap... params) {
					final int shadowColors[] = {mGradientColor,  mBackgroundColor};
					// Integer division: a cover 133 px tall gives a 22-row strip.
					final int shadowHeight   = mCoverImageHeight / REFLECTION_SIZE;

					final Bitmap   mask      = params[0];
					final GradientDrawable gradientBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, shadowColors);

					// The result has no alpha channel, so it is first filled white. The gradient
					// is drawn through an ARGB bitmap, which keeps the partial alpha of
					// mGradientColor, so the flipped image shows through near the top and fades
					// into the background color below.
					Bitmap result     = Bitmap.createBitmap(mCoverImageWidth, shadowHeight, Bitmap.Config.RGB_565);
					Bitmap backBitmap = Bitmap.createBitmap(mCoverImageWidth, shadowHeight, Bitmap.Config.ARGB_8888);
					Canvas canvas     = new Canvas(result);
					Canvas bgCanvas   = new Canvas(backBitmap);

					Paint bgPaint     = new Paint();
					Paint fgPaint     = new Paint();

					// Takes the bottom shadowHeight rows of the source, assuming the image has the
					// cover size it was decoded at.
					Rect   maskRect   = new Rect(0, mCoverImageHeight - shadowHeight, mCoverImageWidth, mCoverImageHeight);
					RectF  resultRect = new RectF(0, 0, mCoverImageWidth, shadowHeight);

					gradientBg.setGradientType(GradientDrawable.LINEAR_GRADIENT);
					gradientBg.setBounds(0, 0, mCoverImageWidth, shadowHeight);
					gradientBg.draw(bgCanvas);

					fgPaint.setDither(true);
					fgPaint.setFilterBitmap(true);

					canvas.drawColor(Color.WHITE);

					// Translating by the strip height and then scaling y by -1 maps strip row r to
					// shadowHeight - r. The image's bottom row therefore lands at the top of the
					// strip, next to the cover's lower edge.
					canvas.save();
					canvas.translate(0, shadowHeight);
					canvas.scale(1f, -1f);

					// resetImage recycles the image on another thread; drawing it then throws.
					try {
						canvas.drawBitmap(mask, maskRect, resultRect, fgPaint);
					} catch (RuntimeException e) {
						return null;
					}

					canvas.restore();
					// Drawn after restore, so the gradient itself is not flipped.
					canvas.drawBitmap(backBitmap, 0, 0, bgPaint);

					return result;
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					// Same handling as the image: an older shade is recycled, and without a draw
					// thread the new one is dropped. A null result only clears isLoadShade, so a
					// later createShade call may try again.
					synchronized (RotateFlipView.this) {
						if (result != null && !result.isRecycled()) {
							if (shade != null && !shade.isRecycled()) {
								shade.recycle();
							}

							shade = result;

							if (RotateFlipView.this.mDrawThread != null) {
								mDrawThread.wakeUp();
							} else {
								shade.recycle();
								shade = null;
							}
						}

						isLoadShade = false;
					}
				}
			}.execute(image);
		}

		/**
		 * Queues a download of imageUrl into imagePath. The group is created lazily with mHandler,
		 * so completion and failure messages reach createHandler's callback, and this CoverData is
		 * attached to the item so that callback can find the page.
		 */
		protected void loadImageFromUrl() {
			if (imageUrl == null || imagePath == null) {
				String message = "Image data invalid: ";
				if (imageUrl == null) {
					message += "no url ";
				}
				if (imagePath == null) {
					message += "no path";
				}
				Log.w(TAG, message);
				isNoImage = true;
				return;
			}

			// A download already queued for this page is not queued twice.
			if (isDownloading) {
				return;
			}

			isDownloading = true;
			if (mDownloadGroup == null) {
				mDownloadGroup = DownloadManager.newGroup(mHandler);
			}

			item = mDownloadGroup.addItem(imageUrl, imagePath, this);
		}

		protected void imageDrag(float dx, float dy) {
			this.x -= dx;
			this.y -= dy;
		}

	}

	/**
	 * 이벤트 리스너
	 *
	 * WARNING 메인 스레드에서 호출된다. 오래 걸리는 처리는 백그라운드 스레드에서 시행해야 한다.
	 */
	public static abstract class OnRotateFlipListener {

		/**
		 * 화면을 탭했을 때 호출된다.
		 */
		public void onClicked(float x, float y) {}

		/**
		 * 가운데 커버를 탭했을 때 호출된다.
		 */
		public void onItemClicked(float x, float y, int index, CoverData data) {}

		/**
		 * 화면을 길게 눌렀을 때 호출된다.
		 */
		public void onLongClicked(float x, float y) {}

		/**
		 * 가운데 커버를 길게 눌렀을 때 호출된다.
		 */
		public void onItemLongClicked(float x, float y, int index, CoverData data) {}

		/**
		 * 페이지가 변경이 되면 호출된다.
		 */
		public void onPageChanged(int index) {}

	}

	/**
	 * 그리기 전용 스레드.
	 * FPS 제한을 두지 않고 가급적 빨리 그린다.
	 */
	class UpdateDrawThread extends Thread {

		//	변수 >>
		boolean isRun = false;
		/**
		 * While true, run blocks in wait() until wakeUp or setRunState interrupts it.
		 */
		boolean isPause = false;

		/**
		 * Shared with the view; draw runs while holding its lock.
		 */
		final SurfaceHolder mHolder;
		//	<< 변수

		/**
		 * 그리기 스레드 생성.
		 * @param   holder  서페이스 홀더. 공유되는 값이므로 동기화 할 것.
		 */
		public UpdateDrawThread(@NonNull SurfaceHolder holder) {
			mHolder = holder;
			isRun = false;
		}

		/**
		 * 스레드 동작 상태 지정.
		 * @param   state   true = 동작. false = 비동작(종료)
		 */
		public void setRunState(boolean state) {
			// The interrupt ends a pending wait() so the loop sees the new state; with false, run
			// leaves its loop.
			isRun = state;
			this.interrupt();
		}

		/**
		 * 스레드 동작을 일시 중지한다.
		 */
		public void setPause() {
			isPause = true;
		}

		/**
		 * 일시 중지된 스레드를 깨운다.
		 */
		public void wakeUp() {
			// Interrupts only when the pause flag was set. The wait() in run then throws
			// InterruptedException, and the loop continues with isPause false.
			if (isPause) {
				isPause = false;
				this.interrupt();
			}
		}

		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
			Canvas canvas = null;

			// Each pass checks isRun, waits while paused, then advances the scroll physics by one
			// step and draws one frame. No frame rate cap applies, so scroll speed per second
			// follows the frame rate.
			while (true) {
				if (!isRun) { break; }
				if (isPause) {
					try {
						// Nothing in this view calls notify; the wait ends only through the
						// interrupts from wakeUp or setRunState.
						synchronized (this) { wait(); }
					} catch (InterruptedException ignore) {}
					continue;
				}

				inertialScroll();

				try {
					canvas = mHolder.lockCanvas();

					if (canvas != null) {
						synchronized (mHolder) {
							draw(canvas);
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "Failed to draw: " + e);
					e.printStackTrace();
				} finally {
					// Posting in finally keeps the surface from staying locked after a draw
					// exception; an IllegalStateException from a surface that is already gone is
					// ignored.
					if (canvas != null) {
						try {
							mHolder.unlockCanvasAndPost(canvas);
						} catch (IllegalStateException ignore) {}
					}

					canvas = null;
				}

			}


		}

	}

	/**
	 * 드래그 이벤트 처리.
	 */
	class DragGestureListener implements GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// A touch that lands while the strip is still moving stops it and sets isStopTouch, so
			// the tap that follows is not reported as a click.
			if (mVelocityX != 0) {
				isStopTouch = true;
				mVelocityX = 0;
				mVelocityAuto = 0;
			} else {
				isStopTouch = false;
			}
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Fling speed in px/s is turned into pixels per frame and negated: a leftward fling of
			// -2000 px/s gives mVelocityX = 10, which inertialScroll subtracts from mPosition,
			// moving toward the next page.
			mVelocityX = -velocityX * 0.005f;
			isFling = true;
			isScroll = false;
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

			if (mListener != null) {
				mListener.onLongClicked(e.getX(), e.getY());

				// A long press inside the center cover is also reported as an item long click with
				// the current page.
				if (checkCoverSelected(e) == 0) {
					mListener.onItemLongClicked(e.getX(), e.getY(), mCurrentIndex, getCoverImageData());
				}

			}

			if (mDrawThread != null) {
				mDrawThread.wakeUp();
			}
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			isScroll = true;
			// Blends the old velocity with twice the drag step and scales by about a sixth. From
			// rest, a 6 px drag gives (0 + 12) * 0.166 ≈ 1.99; after the 0.9 brake this moves the
			// strip about 1.8 px, then falls below AUTO_SCROLL_VEL and is zeroed.
			mVelocityX = (mVelocityX + distanceX + distanceX) * 0.166f;
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

	}

	/**
	 * 탭 이벤트 처리
	 */
	class TapGestureListener implements GestureDetector.OnDoubleTapListener {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Taps are ignored when the same touch stopped a moving strip. The side result from
			// checkCoverSelected becomes mVelocityAuto: -1 or 1 starts an automatic move to that
			// neighbour in inertialScroll, and 0 reports an item click.
			if (mListener != null && !isStopTouch) {
				mListener.onClicked(e.getX(), e.getY());

				mVelocityAuto = checkCoverSelected(e);

				if (mVelocityAuto == 0) {
					mListener.onItemClicked(e.getX(), e.getY(), mCurrentIndex, getCoverImageData());
				} else {
					if (mDrawThread != null) {
						mDrawThread.wakeUp();
					}
				}
			}

			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) { return false; }

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) { return false; }

	}

//  ----- Constants -----
	static final String TAG = "DS_RotateFlipView";
	/**
	 * XML namespace that parseAttributes reads the custom attributes from.
	 */
	static final String NAMESPACE = "http://calvovo.com";

	/**
	 * Message code for mHandler; it shares one switch with the DownloadManager codes, so it must
	 * not equal any of them.
	 */
	static final int    PAGE_CHANGE_EVENT   = 0x1FE9800;

	/**
	 * Angle in degrees for side pages, and the largest angle the center page reaches while moving.
	 */
	static final float  MAX_ROTATE_DEG     = 60.0f;
	/**
	 * Used three ways: degrees the spinner turns per frame, the speed below which scrolling snaps
	 * to a stop, and the pixels per frame by which mPosition settles back to 0.
	 */
	static final float  AUTO_SCROLL_VEL     = 5.0f;
	/**
	 * Spacing between neighbouring pages as a share of cover width: a 100 px cover gives 20 px.
	 */
	static final float  PAGE_OFFSET_RATE    = 0.2f;
	/**
	 * The reflection is cover height divided by this, so a cover 133 px tall gets a 22 px
	 * reflection.
	 */
	static final int    REFLECTION_SIZE     = 6;
//	------ Fields --------------

	// 핸들러 >>
	OnRotateFlipListener mListener = null;
	DownloadManager.DownloadGroup mDownloadGroup = null;  /** 다운로드 큐 */
	/**
	 * Built on the thread that builds or attaches the view; download results and page-change
	 * notices are handled on it.
	 */
	Handler                 mHandler = null;
	/**
	 * Null while no surface exists; many calls test it before waking the thread.
	 */
	UpdateDrawThread        mDrawThread = null;
	GestureDetector         mGestureDetector = null;
	// << 핸들러

	// 이미지 관리 >>
	ArrayList<CoverData>    mImageList = null;
	int                     mMaxDrawCount = 5;  /** 좌우 양쪽에 추가로 렌더링 할 꺼 */
	int                     mMaxLoadCount = 5;  /** 좌우 양쪽에 기본 로드 해 둘 꺼 */

	/**
	 * A negative value means no page is chosen yet, and onTouchEvent ignores touches. From -100,
	 * setCurrentPage's cleanup loop only sees out-of-range indices and skips them all.
	 */
	int                     mCurrentIndex = -100; /** 중앙 위치 인덱스 번호 */
	// << 이미지 관리

	// 디자인 >>
	int                     mBackgroundColor = 0xFF000000;
	/**
	 * Start color of the reflection gradient; mBackgroundColor is its end.
	 */
	int                     mGradientColor   = 0x44888888;

	int                     mProgressResId =    0;
	int                     mNoImageResId =     android.R.drawable.ic_menu_report_image;

	/**
	 * mScreenMargin is the top of the cover, chosen so that cover plus reflection sit vertically
	 * centered: height 400 with a cover of 133 and a reflection of 22 gives (400 - 155) >> 1 =
	 * 122.
	 */
	int                     mScreenWidth = 0;
	int                     mScreenHeight = 0;
	int                     mScreenMargin = 0;

	int                     mCoverImageWidth  = (int)CommonUtils.dp(100);
	int                     mCoverImageHeight = (int)CommonUtils.dp(133);

	/**
	 * Spinner angle; draw adds AUTO_SCROLL_VEL each frame.
	 */
	float                   mProgressRot = 0;
	float                   mProgressX = 0;
	float                   mProgressY = 0;

	/**
	 * Half the no-image bitmap's size, used to center it on the placeholder.
	 */
	float                   mNoImageX = 0;
	float                   mNoImageY = 0;

	// 회전 계산 >>
	float                   mVelocityX = 0, mVelocityAuto = 0, mBrake = 0.9f;
	/**
	 * Shift of the whole strip from rest. Once it passes half of mPageOffset, the current page
	 * changes and it is corrected by one page offset.
	 */
	float                   mPosition = 0;
	/**
	 * Computed from the default cover width when the field is set; setCoverImageSize recomputes
	 * it.
	 */
	float                   mPageOffset = mCoverImageWidth * PAGE_OFFSET_RATE; /** 간격 픽셀 */

	/**
	 * isCircular makes indices wrap, isScroll marks a finger drag in progress and holds the
	 * settling step back, and isStopTouch suppresses the click after a touch that stopped motion.
	 */
	boolean                 isCircular   = false;
	boolean                 isFling      = false;
	boolean                 isScroll     = false;
	boolean                 isStopTouch  = false;
	// << 회전 계산

	// 렌더링 도구 >>
	Paint     mRoughPaint    = null;
	Paint     mQualityPaint  = null;
	Bitmap    mNoImage       = null;
	Bitmap    mProgressImage = null;
	/**
	 * A black fill drawn under the spinner or the no-image picture; mDefaultShadow is the
	 * reflection shown until a page's own shade exists.
	 */
	Bitmap    mDefaultImage  = null;
	Bitmap    mDefaultShadow = null;
	/**
	 * Reused by every page draw on the draw thread; each page resets them before use.
	 */
	Matrix    mMatrix        = new Matrix();
	Camera    mCamera        = new Camera();
	// << 렌더링 도구

// ----- Methods -----
	public RotateFlipView(@NonNull Context context) {
		// Without attributes the XML defaults are kept.
		super(context);
		initialize();
	}

	public RotateFlipView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		// Attributes are read before initialize, so the sizes, colors and resources they set are
		// used when the default images and resource bitmaps are built.
		parseAttributes(attrs);
		initialize();
	}

	public RotateFlipView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		parseAttributes(attrs);
		initialize();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Attached again after onDetachedFromWindow: what it released is made again.
		if (mGestureDetector == null) {
			createHandler();
			mGestureDetector = new GestureDetector(getContext(), new DragGestureListener());
			mGestureDetector.setOnDoubleTapListener(new TapGestureListener());
			setProgressResource(mProgressResId);
			setNoImageResource(mNoImageResId);
			setPaints();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the thread and drops the handler, listener, paints and resource bitmaps, then
		// empties the page list through clear. mDefaultImage and mDefaultShadow are kept, because
		// onAttachedToWindow does not rebuild them.
		super.onDetachedFromWindow();

		mHandler = null;
		mListener = null;
		mGestureDetector = null;

		if (mDrawThread != null) {
			mDrawThread.setRunState(false);
			mDrawThread = null;
		}

		mRoughPaint = null;
		mQualityPaint = null;

		if (mNoImage != null) {
			mNoImage.recycle();
			mNoImage = null;
		}

		if (mProgressImage != null) {
			mProgressImage.recycle();
			mProgressImage = null;
		}

		clear();
	}

	/**
	 * SurfaceView - Callback.
	 * 그리기 스레드를 생성한다.
	 *
	 * @see onDetachedFromWindow()
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The thread is only created here; surfaceChanged starts it once the surface size is
		// known.
		if (mDrawThread == null) {
			mDrawThread = new UpdateDrawThread(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mScreenWidth  = width;
		mScreenHeight = height;
		// The same centering formula as setCoverImageSize, now with the real height.
		mScreenMargin = (height - (mCoverImageHeight + mCoverImageHeight / REFLECTION_SIZE)) >> 1;

		// On first show mCurrentIndex is -100, so this clamps to page 0 when pages exist, loads
		// its window and resets any scroll.
		setCurrentPage(mCurrentIndex, true);

		if (mImageList != null) {
			synchronized (this) {
				// Inactive pages return from loadImage at once; active pages reload bitmaps that
				// were dropped while no surface existed.
				for (CoverData data : mImageList) {
					data.loadImage();
				}
			}
		}

		if (mDrawThread != null) {
			// A Thread can be started only once; after surfaceDestroyed this field is a new thread
			// from surfaceCreated, so isAlive decides whether to start it.
			mDrawThread.setRunState(true);
			mDrawThread.wakeUp();
			if (!mDrawThread.isAlive()) {
				mDrawThread.start();
			}
		} else {
			new Exception("Draw thread not found.").printStackTrace();
		}

	}

	/**
	 * SurfaceView - Callback.
	 * 그리기 스레드를 중지하고 파기한다.
	 *
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mDrawThread != null) {
			mDrawThread.setRunState(false);
			mDrawThread = null;
		}

		if (mDownloadGroup != null) {
			mDownloadGroup.release();
			mDownloadGroup = null;
			// The released group reports nothing more, so its pages may download again once the
			// surface is back.
			synchronized (this) {
				// Releasing the group drops queued downloads, so the flags are cleared to let
				// loadImageFromUrl queue them again.
				for (CoverData data : mImageList) {
					data.isDownloading = false;
				}
			}
		}
	}

	/** 변수 초기화 >> */
	private void initialize() {
		// 객체 생성.
		createHandler();

		// 리스너 초기화
		setFocusable(false);
		// Registers for the surface callbacks that create, start and stop the draw thread.
		getHolder().addCallback(this);
		mGestureDetector = new GestureDetector(getContext(), new DragGestureListener());
		mGestureDetector.setOnDoubleTapListener(new TapGestureListener());

		// 디자인
		setProgressResource(mProgressResId);
		setNoImageResource(mNoImageResId);

		// 변수 설정
		mImageList = new ArrayList<>();

		createDefaultImages();
		setPaints();
	}

	/** XML 속성 분석 */
	private void parseAttributes(@Nullable AttributeSet attrs) {
		// Customized Attributes
		if (attrs == null) { return; }

		int value;

		// 디자인
		value = attrs.getAttributeResourceValue(NAMESPACE, "progressRes", 0x0);
		// A default of 0 means the attribute is absent, so only positive resource ids replace the
		// defaults.
		if (value > 0) {
			mProgressResId = value;
		}

		value = attrs.getAttributeResourceValue(NAMESPACE, "noImageRes", 0x0);
		if (value > 0) {
			mNoImageResId = value;
		}

		value = attrs.getAttributeResourceValue(NAMESPACE, "backgroundColor", 0x0);
		if (value > 0) {
			mBackgroundColor = getResources().getColor(value);
		}

		value = attrs.getAttributeResourceValue(NAMESPACE, "coverWidth", 0x0);
		if (value > 0) { mCoverImageWidth = value; }

		value = attrs.getAttributeResourceValue(NAMESPACE, "coverHeight", 0x0);
		if (value > 0) { mCoverImageHeight = value; }

		value = attrs.getAttributeResourceValue(NAMESPACE, "maxDrawCount", 0x0);
		if (value > 0) {
			mMaxDrawCount = value;
		}

		// The default of -1 lets a present value of 0 be told apart from a missing attribute.
		value = attrs.getAttributeResourceValue(NAMESPACE, "maxLoadCount", -1);
		// A load count of 0 is accepted, unlike the other attributes; a missing one keeps 5.
		if (value > -1) {
			mMaxLoadCount = value;
		}

	}

	private void createHandler() {
		// The callback returns false for every message code.
		mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				//	변수 >>
				DownloadItem item;
				CoverData data;
				//	<< 변수

				switch (msg.what) {
				case PAGE_CHANGE_EVENT:
					if (mListener != null) {
						// mCurrentIndex is read when the message is handled, so rapid page changes
						// report the latest page.
						mListener.onPageChanged(mCurrentIndex);
					}
					break;

				case DownloadManager.DOWNLOAD_COMPLETE: // 다운로드 및 이미지 처리 완료 이벤트
					item = (DownloadItem)msg.obj;
					if (item == null) { break; }

					// The object is the CoverData passed to addItem in loadImageFromUrl.
					data = (CoverData)item.getObject();
					if (data == null) { break; }

					// The flags are cleared before loadImage, since it returns at once while
					// isDownloading is set; it then decodes the downloaded file, provided the page
					// is still active.
					synchronized (RotateFlipView.this) {
						data.isDownloading = false;
						data.isNoImage      = false;

						data.loadImage();
					}
					break;

				case DownloadManager.DOWNLOAD_NOT_ENOUGH_MEMORY: // 메모리 부족
					Log.w(TAG, "Not enough memory");
					break;

				case DownloadManager.DOWNLOAD_NETWORK_DISCONNECTED: // 네트워크 연결 끊김
					Log.i(TAG, "Network disconnected");

					item = (DownloadItem)msg.obj;
					if (item == null) { break; }

					data = (CoverData)item.getObject();
					if (data == null) { break; }

					// With no network the page shows the no-image picture instead of the spinner.
					data.isNoImage = true;
					break;

				case DownloadManager.DOWNLOAD_FAILED: // 다운로드 실패
					Log.w(TAG, "Download failed");

					item = (DownloadItem)msg.obj;

					// Each item is retried at most once; meanwhile the page shows the no-image
					// picture.
					if (!item.isRetried()) {
						item.retryDownload();
					}

					data = (CoverData)item.getObject();
					if (data == null) { break; }

					data.isNoImage = true;
					break;

				}

				return false;
			}
		});
	}

	/** 뷰 기본 도구 렌더링 >> */
	private void createDefaultImages() {
		// Previous placeholders are recycled, so setCoverImageSize can rebuild them at a new size.
		if (mDefaultImage != null && !mDefaultImage.isRecycled()) {
			mDefaultImage.recycle();
		}

		if (mDefaultShadow != null && !mDefaultShadow.isRecycled()) {
			mDefaultShadow.recycle();
		}

		mDefaultImage = Bitmap.createBitmap(mCoverImageWidth, mCoverImageHeight, Bitmap.Config.RGB_565);
		new Canvas(mDefaultImage).drawColor(Color.BLACK);

		final int[] colors = {mGradientColor, mBackgroundColor};
		// A gradient strip the height of a reflection, drawn under pages whose own shade is not
		// built yet.
		mDefaultShadow = Bitmap.createBitmap(mCoverImageWidth, mCoverImageHeight / REFLECTION_SIZE, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(mDefaultShadow);

		GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		gradientDrawable.setBounds(0, 0, mCoverImageWidth, mCoverImageHeight / REFLECTION_SIZE);
		gradientDrawable.draw(canvas);
	}
	/** << 뷰 기본 도구 렌더링 */

	/** 그림 도구 설정 >> */
	private void setPaints() {
		mRoughPaint   = new Paint();
		mQualityPaint = new Paint();

		mRoughPaint.setAntiAlias(false);
		mRoughPaint.setDither(false);
		mRoughPaint.setFilterBitmap(false);

		mQualityPaint.setAntiAlias(true);
		mQualityPaint.setDither(true);
		mQualityPaint.setFilterBitmap(true);
	}

	/** << 그림 도구 설정 */

	/** 데이터 초기화 */
	public void clear() {
		// Drops queued downloads and all pages, and returns the index to -100 so the next
		// setCurrentPage starts from scratch.
		if (mDownloadGroup != null) {
			mDownloadGroup.release();
			mDownloadGroup = null;
		}

		if (mImageList != null) {
			mImageList.clear();
		}


		mCurrentIndex = -100;
		mVelocityX = 0;
		mPosition  = 0;
		isScroll   = false;
	}

	/**
	 * 실제 그리기.
	 * WARNING 렌더링 실행: 계산시간 취하지 말 것.
	 * @param   canvas  캔버스
	 */
	@Override
	public void draw(Canvas canvas) {
		// Pages are drawn in pairs from the outermost inward, so nearer pages cover farther ones,
		// and the center page is drawn last on top. With mMaxDrawCount 5 and index 7, the order is
		// 2 and 12, 3 and 11, down to 6 and 8, then 7.
		super.draw(canvas);
		canvas.drawColor(mBackgroundColor);
		mProgressRot += AUTO_SCROLL_VEL;

		//	변수 >>
		boolean result = true;
		int offset = mMaxDrawCount;
		//	<< 변수

		// 바깥쪽 페이지부터 중앙 쪽으로 그리고, 중앙 페이지는 마지막에 그린다.
		while (offset > 0) {
			if (!drawPrevPage(canvas, mCurrentIndex - offset, offset)) {
				result = false;
			}

			if (!drawNextPage(canvas, mCurrentIndex + offset, offset)) {
				result = false;
			}

			--offset;
		}

		// 모든 페이지 그리기가 끝났으면 스레드를 쉬게 하고, 아니면 다시 렌더링한다.
		if (!drawCurrentPage(canvas, mCurrentIndex)) {
			result = false;
		}

		// Pauses the thread only when every page reported it is settled; a spinner or motion keeps
		// it drawing.
		if (mDrawThread != null && result) {
			mDrawThread.setPause();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		// Touches are passed to the base class until a page has been chosen.
		if (mCurrentIndex < 0) {
			Log.i(TAG, "No index");
			return super.onTouchEvent(ev);
		}

		if (mDrawThread != null) {
			mDrawThread.wakeUp();

			switch (ev.getAction()) {
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_OUTSIDE:
				// Lifting the finger clears isScroll, so inertialScroll can settle mPosition back
				// to 0.
				isScroll = false;
				break;
			}

			// Returning true keeps the rest of the gesture coming to this view.
			mGestureDetector.onTouchEvent(ev);
			return true;

		} else {
			return super.onTouchEvent(ev);
		}

	}

	private boolean drawPrevPage(@NonNull Canvas canvas, int index, int count) {

		index = getCircularIndex(index);

		if (index >= 0 && index < mImageList.size()) {
			final CoverData data = mImageList.get(index);
			// The left edge of a centered cover, moved left by (count + 1) page offsets plus the
			// scroll shift. With a screen 480 wide, a cover 100 wide and an offset of 20, count 1
			// gives 190 - 40 = 150. Out-of-range indices count as settled, so missing pages never
			// keep the thread awake.
			return drawSidePage(canvas, ((mScreenWidth - mCoverImageWidth) >> 1) - mPageOffset * (count + 1) + mPosition, true, data);
		}

		return true;
	}

	private boolean drawCurrentPage(@NonNull Canvas canvas, int index) {
		index = getCircularIndex(index);

		if (index >= 0 && index < mImageList.size()) {
			return drawPage(canvas, ((mScreenWidth - mCoverImageWidth) >> 1) + mPosition, mImageList.get(index));
		}

		return true;
	}

	private boolean drawNextPage(@NonNull Canvas canvas, int index, int count) {
		index = getCircularIndex(index);

		if (index >= 0 && index < mImageList.size()) {
			final CoverData data = mImageList.get(index);
			return drawSidePage(canvas, ((mScreenWidth - mCoverImageWidth) >> 1) + mPageOffset * (count + 1) + mPosition, false, data);
		}

		return true;
	}

	private boolean drawPage(@NonNull Canvas canvas, float mainX, @Nullable CoverData data) {
		if (data == null) { return true; }
		//	변수 >>
		boolean result     = false;
		// mPosition stays within half an offset before the page changes, so this ratio runs from
		// -1 to 1.
		float   yRateValue = (mPosition / mPageOffset) * 2.0f;
		float x = data.x + mainX + mPageOffset * yRateValue;
		float y = data.y + mScreenMargin;

		//	<< 변수

		float yAngle = 0.0f;
		// The page starts turning only past a ratio of 0.5. With mPosition 7.5 and offset 20, the
		// ratio is 0.75, so the angle is (0.25 * -60) * 2 = -30 and x gains a further 15 px; at a
		// ratio of 1 it reaches -60, the angle of the right-hand side pages.
		if (yRateValue > 0.5f) {
			yAngle = ((yRateValue - 0.5f) * -MAX_ROTATE_DEG) * 2;
		} else if (yRateValue < -0.5f) {
			yAngle = ((yRateValue + 0.5f) * -MAX_ROTATE_DEG) * 2;
		}

		boolean isLeftSide = yAngle > 0;
		// While moving, the page uses the rough paint and never reports itself settled.
		boolean isScrolling = mVelocityX != 0 || mPosition != 0;

		Paint paint = isScrolling ? mRoughPaint : mQualityPaint;

		mCamera.save();
		mCamera.rotateX(0);
		mCamera.rotateY(yAngle);
		mCamera.rotateZ(0);
		mCamera.getMatrix(mMatrix);
		mCamera.restore();

		// Pre- and post-translating sets the rotation pivot. Left turns hinge on x = 0 and right
		// turns on x = cover width; the y pivot is half a cover above the reflection's origin,
		// which is the cover's center.
		if (isLeftSide) {
			mMatrix.preTranslate(0, mCoverImageHeight * 0.5f);
			mMatrix.postTranslate(0, -mCoverImageHeight * 0.5f);
		} else {
			mMatrix.preTranslate(-mCoverImageWidth, mCoverImageHeight * 0.5f);
			mMatrix.postTranslate(mCoverImageWidth, -mCoverImageHeight * 0.5f);
		}

		// 그림자 (Reflection) 그리기
		canvas.save();
		// The reflection starts 1 px below the cover's bottom edge.
		canvas.translate(x, mCoverImageHeight + y + 1);
		canvas.concat(mMatrix);

		if (data.shade != null && !data.shade.isRecycled()) {
			canvas.drawBitmap(data.shade, 0, 0, paint);
		} else if (mDefaultShadow != null && !mDefaultShadow.isRecycled()) {
			canvas.drawBitmap(mDefaultShadow, 0, 0, paint);
		}

		canvas.restore();

		// Shifting by a further cover height moves the y pivot to half the cover height from the
		// cover's own top, for the cover drawn next.
		if (isLeftSide) {
			mMatrix.preTranslate(0, - mCoverImageHeight);
			mMatrix.postTranslate(0, mCoverImageHeight);
		} else {
			mMatrix.preTranslate(0, - mCoverImageHeight);
			mMatrix.postTranslate(0, mCoverImageHeight);
		}

		// 그림 (Coverpage; 새 이미지 / 로딩 이미지) 그리기
		canvas.save();
		canvas.translate(x, y);

		// The image appears only once its shade is ready too, so cover and reflection show
		// together; until then the spinner is drawn.
		if (data.shade != null && !data.shade.isRecycled() &&
			data.image != null && !data.image.isRecycled()) {

			canvas.concat(mMatrix);
			canvas.drawBitmap(data.image, 0, 0, paint);
			result = !isScrolling;
		} else {
			//	변수 >>
			boolean isLackOfProgressImage = (mProgressImage == null || mProgressImage.isRecycled());
			boolean isLackOfDefaultImage  = (mDefaultImage == null || mDefaultImage.isRecycled());

			// 이미지 없을 때
			if (isLackOfProgressImage) {
				result = !isScrolling;
			} else if (isLackOfDefaultImage) {
				result = !isScrolling;
			} else if (data.isNoImage) {
				// A page without an image shows the no-image picture and needs no spinner.
				canvas.concat(mMatrix);
				canvas.drawBitmap(mDefaultImage, 0, 0, paint);
				if (mNoImage != null && !mNoImage.isRecycled()) {
					canvas.translate((mCoverImageWidth * 0.5f) - mNoImageX, (mCoverImageHeight * 0.5f) - mNoImageY);
					canvas.drawBitmap(mNoImage, 0, 0, paint);
				}
				result = !isScrolling;
			} else {
				// The spinner is centered on the cover, turned by mProgressRot about its own
				// center, and result stays false so the thread keeps animating it.
				int intProgressX = (mProgressImage.getWidth() >> 1);
				int intProgressY = (mProgressImage.getHeight() >> 1);

				canvas.concat(mMatrix);
				canvas.drawBitmap(mDefaultImage, 0, 0, paint);
				canvas.translate((mCoverImageWidth * 0.5f) - intProgressX, (mCoverImageHeight * 0.5f) - intProgressY);
				canvas.rotate(mProgressRot, intProgressX, intProgressY);
				canvas.drawBitmap(mProgressImage, 0, 0, paint);
			}

		}

		canvas.restore();

		return result;
	}

	private boolean drawSidePage(@NonNull Canvas canvas, float mainX, boolean isLeftSide, @Nullable CoverData data) {
		if (data == null) { return false; }

		float x = data.x + mainX;
		float y = data.y + mScreenMargin;

		// Left pages turn +60 degrees and right pages -60 degrees, matching the end angles of the
		// center page.
		float yAngle = isLeftSide ? MAX_ROTATE_DEG : -MAX_ROTATE_DEG;

		mCamera.save();
		mCamera.rotateX(0);
		mCamera.rotateY(yAngle);
		mCamera.rotateZ(0);
		mCamera.getMatrix(mMatrix);
		mCamera.restore();

		if (isLeftSide) {
			mMatrix.preTranslate(0, mCoverImageHeight * 0.5f);
			mMatrix.postTranslate(0, -mCoverImageHeight * 0.5f);
		} else {
			mMatrix.preTranslate(-mCoverImageWidth, mCoverImageHeight * 0.5f);
			mMatrix.postTranslate(mCoverImageWidth, -mCoverImageHeight * 0.5f);
		}

		// 그림자 (Reflection) 그리기
		canvas.save();
		canvas.translate(x, mCoverImageHeight + y + 1);
		canvas.concat(mMatrix);

		if (data.shade != null && !data.shade.isRecycled()) {
			canvas.drawBitmap(data.shade, 0, 0, mRoughPaint);
		} else if (mDefaultShadow != null && !mDefaultShadow.isRecycled()) {
			canvas.drawBitmap(mDefaultShadow, 0, 0, mRoughPaint);
		}

		canvas.restore();

		if (isLeftSide) {
			mMatrix.preTranslate(0, - mCoverImageHeight);
			mMatrix.postTranslate(0, mCoverImageHeight);
		} else {
			mMatrix.preTranslate(0, - mCoverImageHeight);
			mMatrix.postTranslate(0, mCoverImageHeight);
		}

		// 그림 (Coverpage; 새 이미지 / 로딩 이미지) 그리기
		boolean result = true;
		canvas.save();
		canvas.translate(x, y);

		if (data.shade != null && !data.shade.isRecycled() &&
			data.image != null && !data.image.isRecycled()) {

			canvas.concat(mMatrix);
			canvas.drawBitmap(data.image, 0, 0, mRoughPaint);
		} else {
			//	변수 >>
			boolean isLackOfProgressImage = (mProgressImage == null || mProgressImage.isRecycled());
			boolean isLackOfDefaultImage  = (mDefaultImage == null || mDefaultImage.isRecycled());

			// 이미지 없을 때
			if (isLackOfProgressImage) {
				result = true;
			} else if (isLackOfDefaultImage) {
				result = true;
			} else if (data.isNoImage) {
				// A page without an image shows the no-image picture and counts as settled.
				canvas.concat(mMatrix);
				canvas.drawBitmap(mDefaultImage, 0, 0, mRoughPaint);
				if (mNoImage != null && !mNoImage.isRecycled()) {
					canvas.translate((mCoverImageWidth * 0.5f) - mNoImageX, (mCoverImageHeight * 0.5f) - mNoImageY);
					canvas.drawBitmap(mNoImage, 0, 0, mRoughPaint);
				}
			} else {
				int intProgressX = (mProgressImage.getWidth() >> 1);
				int intProgressY = (mProgressImage.getHeight() >> 1);

				canvas.concat(mMatrix);
				canvas.drawBitmap(mDefaultImage, 0, 0, mRoughPaint);
				canvas.translate((mCoverImageWidth * 0.5f) - intProgressX, (mCoverImageHeight * 0.5f) - intProgressY);
				canvas.rotate(mProgressRot, intProgressX, intProgressY);
				canvas.drawBitmap(mProgressImage, 0, 0, mRoughPaint);
				// Only a spinner keeps a side page unsettled; motion does not, because side pages
				// never turn.
				result = false;
			}

		}
		canvas.restore();

		return result;
	}

	private void inertialScroll() {

		// A tap keeps velocity at 10 px per frame toward its side until setCurrentPage clears
		// mVelocityAuto; at a list end without wrapping, the request is dropped.
		if (mVelocityAuto != 0) {
			if (mVelocityAuto < 0 && (isCircular || mCurrentIndex > 0)) {
				mVelocityX = -10.0f;
			} else if (mVelocityAuto > 0 && (isCircular || mCurrentIndex < mImageList.size() - 1)) {
				mVelocityX = 10.0f;
			} else {
				mVelocityAuto = 0;
			}
		}

		if (mVelocityX != 0) {

			// Velocity decays by the brake each frame: 10, 9, 8.1, 7.29, 6.56, 5.9, 5.31, then
			// 4.78, which falls below AUTO_SCROLL_VEL and is zeroed.
			mVelocityX *= mBrake;
			mPosition -= mVelocityX;

			if (mVelocityX < AUTO_SCROLL_VEL && mVelocityX > -AUTO_SCROLL_VEL) { mVelocityX = 0; }

			// 좌측 페이지로
			while (mPosition > mPageOffset * 0.5f) {
				if (mCurrentIndex > 0 || isCircular) {
					setCurrentPage(mCurrentIndex - 1, false);
				} else {
					mPosition = mPageOffset * 0.5f;
					mVelocityX = 0;
					break;
				}
			}

			// 우측 페이지로
			while (mPosition < -mPageOffset * 0.5f) {
				if (mCurrentIndex < mImageList.size() - 1 || isCircular) {
					setCurrentPage(mCurrentIndex + 1, false);
				} else {
					mPosition = - mPageOffset * 0.5f;
					mVelocityX = 0;
					break;
				}
			}

		} else if (mPosition != 0) {

			// Without a drag, the strip returns toward rest 5 px per frame: 12, 7, 2, 0.
			if (!isScroll) {

				if (mPosition > AUTO_SCROLL_VEL) {
					mPosition -= AUTO_SCROLL_VEL;
				} else if (mPosition < -AUTO_SCROLL_VEL) {
					mPosition += AUTO_SCROLL_VEL;
				} else {
					mPosition = 0;
				}

			}

		}

	}

	/**
	 * 이벤트 X 위치를 분석해서, 커버이미지가 선택되었는 지 검사한다.
	 * @param   e   이벤트
	 * @return  0 = 정중앙 위치 / 음수 = 좌측(이전) 페이지 / 양수 = 우측(다음) 페이지
	 */
	private int checkCoverSelected(@NonNull MotionEvent e) {
		// Only the center cover's horizontal extent after scrolling is tested; its own x offset
		// and rotation are not.
		int left    = (int)(((mScreenWidth - mCoverImageWidth) >> 1) + mPosition);
		int right   = mCoverImageWidth + left;

		if (e.getX() < left) { return -1; }
		if (right < e.getX()) { return 1; }
		return 0;
	}

	private int getCircularIndex(int index) {
		// Wraps only in circular mode with a non-empty list: with 10 pages, -3 becomes 7 and 12
		// becomes 2. Otherwise out-of-range indices are returned unchanged for callers to reject.
		if (isCircular && mImageList != null && mImageList.size() >= 1) {
			while (index < 0) {
				index += mImageList.size();
			}

			while (index > mImageList.size() - 1) {
				index -= mImageList.size();
			}
		}

		return index;
	}

	/** Circular 변수 = false 처리 시사용한다. */
	private void setPage(int currentIndex, boolean isImmediately) {
		// The window spans this many pages on each side. mCurrentIndex still holds the old page
		// here, because setCurrentPage updates it only afterwards. With the defaults of 10, moving
		// from 20 to 21 resets page 10 and activates page 31.
		int offset = mMaxDrawCount + mMaxLoadCount;

		// 리소스 정리
		for (int i = mCurrentIndex - offset; i < (mCurrentIndex + offset + 1); i++) {
			if (0 > i || i >= mImageList.size()) { continue; }
			if (i >= currentIndex - offset && i <= currentIndex + offset) { continue; }
			mImageList.get(i).isActivePage = false;
			mImageList.get(i).resetImage();
		}

		for (int i = currentIndex - offset; i < (currentIndex + offset + 1); i++) {
			if (0 > i || i >= mImageList.size()) { continue; }
            if (i <= currentIndex - (offset + 1) || currentIndex + (offset + 1) <= i) { continue; }
			mImageList.get(i).isActivePage = true;
			mImageList.get(i).loadImage();
		}

	}

	/** Circular 변수 = true 처리 시 사용한다. */
	private void setPageCircular(int currentIndex, boolean isImmediately) {
		// Same window as setPage, with indices wrapped. An index that differs from i came from
		// wrapping, and the extra comparisons decide whether that wrapped page also lies in the
		// new window.
		int offset = mMaxDrawCount + mMaxLoadCount;
		int index = 0;

		// 리소스 정리
		for (int i = mCurrentIndex - offset; i < (mCurrentIndex + offset + 1); i++) {
			index = getCircularIndex(i);

			if (0 > index || index >= mImageList.size()) { continue; }
			if (index >= currentIndex - offset && index <= currentIndex + offset) { continue; }

			if (index != i && (index > (currentIndex - offset) + mImageList.size() ||
				 index < currentIndex + offset - mImageList.size())) { continue; }

			mImageList.get(index).isActivePage = false;
			mImageList.get(index).resetImage();
		}

		for (int i = currentIndex - offset; i < (currentIndex + offset + 1); i++) {
			index = getCircularIndex(i);

			if (0 > index || index >= mImageList.size()) { continue; }
			if (
					(index > currentIndex - (offset + 1) && currentIndex + (offset + 1) > index) ||
					(index != i && mImageList.size() - 1 - offset - 1 > index) ||
					(index < currentIndex - mImageList.size() + offset + 1)
				) {

				mImageList.get(index).isActivePage = true;
				mImageList.get(index).loadImage();
			}


		}

		if (isImmediately) {
			mPosition = 0;
			mVelocityX = 0;
		}

		mCurrentIndex = currentIndex;
		mVelocityAuto = 0;

		if (mListener != null) { mHandler.sendEmptyMessage(PAGE_CHANGE_EVENT); }
		if (mDrawThread != null) { mDrawThread.wakeUp(); }
	}

// ----- Interfaces -----
	/**
	 * 이미지 업데이트. 첫 페이지로 이동하여 처리한다.
	 */
	public void updateImages() {
		// Jumps to the first page at once and loads its window.
		setCurrentPage(0, true);
	}

	/**
	 * 액티비티/프래그먼트 onPause() 메소드에서 호출이 필요한 메소드로서
	 * 스레드 중지를 요청한다.
	 */
	public void onPause() {
		// Pauses drawing and suspends queued downloads until onResume.
		if (mDrawThread != null) { mDrawThread.setPause(); }
		if (mDownloadGroup != null) { mDownloadGroup.suspendDownload(); }
	}

	/**
	 * 액티비티/프래그먼트 onResume() 메소드에서 호출이 필요한 메소드로서
	 * 스레드 재시작을 요청한다.
	 */
	public void onResume() {
		if (mDrawThread != null) { mDrawThread.wakeUp(); }
		if (mDownloadGroup != null) { mDownloadGroup.resumeDownload(); }
		// Clears isScroll so the strip can settle after resuming.
		isScroll = false;
	}

	/**
	 * Synchronized with the CoverData completion callbacks that lock this view.
	 */
	public synchronized void setCurrentPage(int index, boolean isImmediately) {
		int circularIndex = getCircularIndex(index);

		// Out-of-range indices, reachable only without wrapping or with an empty list, are clamped
		// to the first or last page and applied immediately; an empty list changes nothing.
		if (circularIndex < 0) {
			if (mImageList.size() <= 0) { return; }
			circularIndex = 0;
			index = 0;
			isImmediately = true;
		} else if (circularIndex >= mImageList.size()) {
			if (mImageList.size() <= 0) { return; }
			circularIndex = mImageList.size() - 1;
			index = circularIndex;
			isImmediately = true;
		}

		// 순환으로 인덱스가 넘어간 경우에는 반대 방향으로 위치를 보정한다.
		if (mCurrentIndex < circularIndex) {
			if (circularIndex != index) {
				mPosition -= mPageOffset;
			} else {
				mPosition += mPageOffset;
			}
		} else if (mCurrentIndex > circularIndex) {
			if (circularIndex != index) {
				mPosition += mPageOffset;
			} else {
				mPosition -= mPageOffset;
			}
		}

		// Must run before mCurrentIndex is updated below, because both helpers use it as the old
		// page to clean up.
		if (isCircular) {
			setPageCircular(circularIndex, isImmediately);
		} else {
			setPage(circularIndex, isImmediately);
		}

		if (isImmediately) {
			mPosition = 0;
			mVelocityX = 0;
		}

		mCurrentIndex = circularIndex;
		mVelocityAuto = 0;

		if (mListener != null) { mHandler.sendEmptyMessage(PAGE_CHANGE_EVENT); }
		if (mDrawThread != null) { mDrawThread.wakeUp(); }
	}

	/**
	 * 이미지 데이터를 추가하고 반환한다.
	 * @return  이미지 데이터
	 */
	@CheckResult
	@NonNull
	public CoverData obtain() {
		// The new page loads only once setCurrentPage, updateImages or surfaceChanged puts it
		// inside the active window.
		CoverData data = new CoverData();
		mImageList.add(data);
		return data;
	}

	/** Setting >> */
	public void setProgressResource(int resId) {
		mProgressResId = resId;
		Resources resources = getResources();

		// 이미지 로딩.
		new PriorityAsyncTask<Resources, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Resources... params) {
				// The id is read from the field when the task runs, after it was set above.
				return BitmapFactory.decodeResource(params[0], mProgressResId);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {

				if (bitmap != null && !bitmap.isRecycled()) {
					// The spinner appears once decoded; until then pages without images draw
					// nothing.
					mProgressImage = bitmap;
					mProgressX = mProgressImage.getWidth() >> 1;
					mProgressY = mProgressImage.getHeight() >> 1;
				}

			}
		}.execute(resources);

	}

	public void setNoImageResource(int resId) {
		mNoImageResId = resId;
		final Resources resources = getResources();

		// 이미지 로딩.
		new PriorityAsyncTask<Resources, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Resources... params) {
				return BitmapFactory.decodeResource(params[0], mNoImageResId);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {

				if (bitmap != null && !bitmap.isRecycled()) {
					mNoImage = bitmap;
					mNoImageX = mNoImage.getWidth() >> 1;
					mNoImageY = mNoImage.getHeight() >> 1;
				}

			}
		}.execute(resources);

	}

	public void setOnRotateFlipListener(@Nullable OnRotateFlipListener listener) {mListener = listener; }

	@Override public void setBackgroundColor(int color) {
		// Replaces View's background handling and only stores the color; draw and new shades use
		// it, while the existing default shadow keeps the old color until setCoverImageSize
		// rebuilds it.
		mBackgroundColor = color;
	}

	public void setCoverImageSize(int width, int height) {
		mCoverImageWidth  = width;
		mCoverImageHeight = height;
		// Recomputes the vertical centering, page spacing and placeholders; bitmaps already loaded
		// keep the size they were decoded at.
		mScreenMargin     = (mScreenHeight - (mCoverImageHeight + mCoverImageHeight / REFLECTION_SIZE)) >> 1;
		mPageOffset       = mCoverImageWidth * PAGE_OFFSET_RATE; /** 간격 픽셀 */
		createDefaultImages();
	}

	/**
	 * 좌우 양쪽에 추가로 렌더링 할 꺼를 지정한다.
	 * @param value 양수
	 */
	public void setMaxDrawCount(int value) { if (value > 0) { mMaxDrawCount = value; } }

	public void setMaxDrawCount(int value, int maxLoadCount) {
		setMaxDrawCount(value);
		setMaxLoadCount(maxLoadCount);
	}

	/**
	 * 좌우 양쪽에 기본으로 로딩 할 꺼를 지정한다.
	 * @param value 양수 또는 0
	 */
	public void setMaxLoadCount(int value) { if (value > -1) { mMaxLoadCount = value; } }

	public void setCircular(boolean value) {
		// Affects the next index wrap and the next window update in setCurrentPage.
		isCircular = value;
	}

	/**
	 * 현재 페이지(이미지) 데이터를 얻는다.
	 * @return  이미지 데이터
	 */
	@CheckResult
	@Nullable
	public CoverData getCoverImageData() {
		// Null while no page is chosen (index -100) or after clear.
		if (0 <= mCurrentIndex && mCurrentIndex < mImageList.size()) {
			return mImageList.get(mCurrentIndex);
		}

		return null;
	}

	/**
	 * 현재 페이지 이미지를 얻는다.
	 * @return  1. 안드로이드 Bitmap 타입 / 2. 현재 인덱스가 유효하지 않으면 null
	 */
	@CheckResult
	@Nullable
	public Bitmap getCoverImage() {
		CoverData data = getCoverImageData();
		// Null while the page's image is not yet loaded.
		return (data != null) ? data.image : null;
	}

	/**
	 * 현재 페이지 파일 경로를 얻는다.
	 * @return  1. String 타입 / 2. 현재 인덱스가 유효하지 않거나 Path가 없으면 null
	 */
	@CheckResult
	@Nullable
	public String getCoverImagePath() {
		CoverData data = getCoverImageData();
		return (data != null) ? data.imagePath : null;
	}

	/**
	 * 현재 페이지의 이미지가 로딩되었는 지 검사한다.
	 * 로딩 중(AsyncTask), null 상태를 false로 구분한다.
	 * @return  로딩된 상태면 true.
	 */
	@CheckResult
	public boolean isCurrentPageLoaded() {
		CoverData data = getCoverImageData();
		return (data != null) && data.isLoaded();
	}

	/** 현재 페이지 번호를 얻는다 */
	@CheckResult
	public int getCurrentPage() { return mCurrentIndex; }

	/** 현재 페이지가 첫 번째 페이지인 지 확인한다 */
	@CheckResult
	public boolean isFirstPage() { return mCurrentIndex == 0; }

	/** 현재 페이지가 마지막 페이지인 지 확인한다 */
	@CheckResult
	public boolean isLastPage() { return mCurrentIndex == mImageList.size() - 1; }

	/** 현재 페이지가 중간 페이지인 지 확인한다 */
	@CheckResult
	public boolean isMiddlePage() {
		return mCurrentIndex != 0 && mCurrentIndex != (mImageList.size() - 1);
	}


}
