/*
 * Shows a paged sequence of images as OpenGL ES 2.0 textures, acting as both the GLSurfaceView and
 * its own renderer, with drag, pinch and double-tap zoom, page flipping, an optional two-page
 * layout in landscape, polygon overlays, icons and a crop editor. Callers add pages through
 * obtain() and pick one with setCurrentPage, which marks nearby pages active. Active pages are
 * decoded from file on a background HandlerThread, downloaded first if the file is missing, then
 * uploaded as textures on the GL thread through queueEvent. Touch handling writes velocities and
 * flags that onDrawFrame consumes each frame, and rendering returns to on-demand once nothing
 * moves.
 */
package com.calvovo.common.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;

import com.calvovo.common.R;
import com.calvovo.common.math.Triangulation;
import com.calvovo.common.math.Vec2f;
import com.calvovo.common.net.DownloadManager;
import com.calvovo.common.utils.CommonUtils;
import com.calvovo.common.utils.DebugUtils;
import com.calvovo.common.utils.MediaUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Fields here are shared by three threads: the UI thread (touches and public setters), the GL
 * thread (the Renderer callbacks and every queueEvent runnable) and the background HandlerThread
 * (file decoding and download messages). Any GL call must run on the GL thread, which is why
 * texture creation and deletion are handed over with queueEvent.
 */
public class RenderView extends GLSurfaceView implements GLSurfaceView.Renderer {

    /* Logger tag */
    static final String TAG = "DS_RenderView";

    /* message (common) */
    /** Load image from file in background thread */
    static final int BACKGROUND_IMAGE_LOAD = 35975168;

    /* const */
    /** Size of spot to edit crop boundaries */
    static final float EDIT_SPOT_RADIUS = CommonUtils.dp(10.f);
    /** Width of boundary lines */
    static final float EDIT_LINE_THICKNESS = CommonUtils.dp(2.f);
    /** Touch range of edit spot */
    static final float EDIT_SPOT_EFFECTIVE_RANGE = CommonUtils.dp(20.f);
    /** value to spare room for edit point */
    static final float EDIT_ADJUSTMENT = 0.80f;
    /** Size of number of vertices that defines edit spot */
    static final int EDIT_SPOT_VERTEX_COUNT = 20;
    /** value to define drag direction */
    static final float SCROLL_ADJUSTMENT = 2f;
    /** value to define flip direction */
    static final float FLIP_ADJUSTMENT = 3f;

    /** Spot selection */
    static final int EDIT_SPOT_TOP  = 0x00000001;
    /**
     * Corner spots are the sum of one vertical and one horizontal bit, e.g. LEFT + TOP = 0x05.
     * moveCropSpotLimit compares mCropSpot with such sums and moveCropSpotLimitBound tests single
     * bits with &, so the four values must stay distinct single bits.
     */
    static final int EDIT_SPOT_BOTTOM = 0x00000002;
    static final int EDIT_SPOT_LEFT = 0x00000004;
    static final int EDIT_SPOT_RIGHT  = 0x00000008;
    /** Scroll direction */
    static final int SCROLL_FREE = 33513472;
    /**
     * mScrollDirection holds 0 until onScroll decides the axis for the current gesture, and a
     * single-pointer ACTION_DOWN resets it to 0. Only SCROLL_HORIZONTAL and SCROLL_VERTICAL zero a
     * velocity component; SCROLL_FREE leaves both.
     */
    static final int SCROLL_VERTICAL = 33513473;
    static final int SCROLL_HORIZONTAL = 33513474;

    /** Vertex shader for image rendering */
    private static final String VERTEX_SHADER_FOR_IMAGE =
            "uniform mat4 uMVPMatrix;" +
                    "attribute vec4 vPosition;" +
                    "attribute vec2 a_texCoord;" +
                    "varying vec2 v_texCoord;" +
                    "void main() {" +
                    "    gl_Position = uMVPMatrix * vPosition;" +
                    "    v_texCoord = a_texCoord;" +
                    "}";
    /** Vertex shader for shape rendering */
    private static final String VERTEX_SHADER_FOR_SHAPE =
            "uniform mat4 uMVPMatrix;" +
                    "attribute vec4 vPosition;" +
                    "void main() {" +
                    "    gl_Position = uMVPMatrix * vPosition;" +
                    "}";
    /** Fragment shader for image rendering */
    private static final String FRAGMENT_SHADER_FOR_IMAGE =
            "precision mediump float;" +
                    "varying vec2 v_texCoord;" +
                    "uniform sampler2D s_texture;" +
                    "void main() {" +
                    "    gl_FragColor = texture2D(s_texture, v_texCoord);" +
                    "}";
    /** Fragment shader for shape rendering */
    private static final String FRAGMENT_SHADER_FOR_SHAPE =
            "precision mediump float;" +
                    "uniform vec4 vColor;" +
                    "void main() {" +
                    "    gl_FragColor = vColor;" +
                    "}";

    /** common data */
    public final float[] matProjection = new float[16];
    public final float[] matView = new float[16];
    /**
     * Projection times view, in that order. It is uploaded as uMVPMatrix by setShader whenever the
     * program changes, and by onSurfaceChanged for the program already in use; with the
     * orthographic setup it maps screen pixels, y downward, straight to clip space.
     */
    public final float[] matProjNView = new float[16];

    /**
     * Static counter appended to each HandlerThread name and incremented by createHandler, so
     * threads from successive handlers and views get different names.
     */
    static int VIEWER_THREAD_NO = 0;

    /**
     * One flag per texture image unit, sized from GL_MAX_TEXTURE_IMAGE_UNITS in onSurfaceCreated
     * and null before that. A loaded image claims a unit and its texture stays bound there,
     * because drawImage only points the sampler at the unit; the number of units therefore caps
     * how many images hold textures at once.
     */
    boolean[] mTextureUsage = null;
    /**
     * Replaced by GL_MAX_TEXTURE_SIZE once the surface exists; loadFromFile caps decoded widths
     * and heights to it.
     */
    int mTextureSizeLimit = 4096;

    /**
     * Program currently in use, -1 before the first draw. setShader returns early when asked for
     * the same program, so attribute locations and the matrix uniform are only fetched on a
     * switch.
     */
    int mCurrentShader = -1;
    int mImageShaderProgram = -1;
    int mShapeShaderProgram = -1;
    /**
     * Locations for whichever program setShader last activated: mUVHandler and mSamplerHandler
     * only have meaning for the image program, mColorHandler only for the shape program.
     */
    int mVertHandler = -1;
    int mUVHandler = -1;
    int mSamplerHandler = -1;
    int mColorHandler = -1;
    /**
     * RGB components in 0..1, written by setBackgroundColor and passed to glClearColor at the
     * start of every frame.
     */
    float[] mBackgroundColor = { 0f, 0f, 0f };

    /** Callback */
    OnPreviewListener mPreviewListener = null;
    OnRenderViewListener mListener = null;
    /** Handler */
    DownloadManager.DownloadGroup mDownloadGroup = null;
    /**
     * Handler on the background HandlerThread; it receives BACKGROUND_IMAGE_LOAD and the
     * DownloadManager messages. Created by initialize, ended in onDetachedFromWindow and recreated
     * by onAttachedToWindow.
     */
    Handler mHandler = null;
    /** Gesture detector object */
    GestureDetector mGestureDetector = null;
    /** Data */
    ArrayList<MarkerData> mArticleList = null;
    /**
     * Marker and article lists are created on the first add and set back to null by their clear
     * methods, so readers check for null. Marker list order gives the index stored in
     * mSelectedAnchor.
     */
    ArrayList<MarkerData> mMarkerList = null;
    ArrayList<IconData> mIconList = null;
    /**
     * Page list, created in initialize and afterwards only emptied, never nulled; its indices are
     * the page indices used by setCurrentPage and mCurrentIndex.
     */
    ArrayList<ImageData> mImageList = null;
    /** Display metric */
    public int mScreenWidth = 0;
    /**
     * Surface size in pixels from onSurfaceChanged; zero until then, and ImageData.loadImage does
     * nothing while either is below 1 because scale calculation needs them.
     */
    public int mScreenHeight = 0;
    /** Time values for animation */
    long mPreviousMillis = 0;
    /**
     * Milliseconds left before markers hide; counted down by hideAnchorTimer and refilled from
     * mMarkerLifeTime (1500 by default) whenever markers are shown or the page changes.
     */
    long mHideMarkerTimer = 0;
    int mMarkerLifeTime = 1500;

    /**
     * Negative values mean no page has been chosen: onTouchEvent passes touches on unhandled and
     * the page getters return null. -100 is the start value and what clear() restores;
     * setCurrentPage clamps any negative request to 0 when pages exist.
     */
    int mCurrentIndex = -100;
    /**
     * Index in mMarkerList of the marker under a long press, -1 when none. A release over the same
     * marker jumps to its linked page, and while a selection exists the marker hide timer pauses.
     */
    int mSelectedAnchor = -1;
    /**
     * Direction of the flip in progress: 1 while the page is displaced right (toward the previous
     * page), -1 toward the next one, 0 when undecided. checkFlipping refuses a fling flip that
     * contradicts it.
     */
    int mFlipDirection = 0;
    int mScrollDirection = 0;
    /** Crop configuration */
    int mCropSpot = 0;
    int mCropMarginColor = 0xffffffff;
    /** Error image resource */
    int mBlankResId = 0;
    int mProgressResId = R.drawable.progress_108;
    int mNoImageResId = R.drawable.no_image;
    int mProgressTextResId = R.drawable.image_loading_text_200;
    /**
     * Per-frame scroll amounts in pixels. Positive X moves the image left, because imageDrag
     * subtracts it from x; this matches GestureDetector's distanceX, which is positive when the
     * finger moves left.
     */
    float mVelocityX = 0.f;
    float mVelocityY = 0.f;
    /** Friction to make scroll effect */
    float mBrake = .95f;
    /**
     * Target set by moveToBound as the negated top-left of a region in source pixels;
     * inertialTransform multiplies it by the current scale to get the image.x and image.y it
     * steers toward.
     */
    float mMoveToX = -1.f;
    float mMoveToY = -1.f;
    /** Horizontal velocity used to flip pages */
    float mOverDrive = 0.f;
    /** Threshold of overDrive to flip between pages */
    float mOverDriveThreshold = 20.f;
    /** Horizontal position of page */
    float mPosition = 0.f;
    /** Flip speed */
    float mFlipSpeed = 40.f;
    /** offset value between Pages */
    float mPageOffset = 20.f;
    /** previous pinch distance when pinch-to-zoom */
    float mLength = 0.f;
    /** sensitivity of pinch-to-zoom */
    float mZoomThreshold = .1f;
    /** Anchor point of zoom */
    float mZoomAnchorX = 0.f;
    /**
     * Screen point kept fixed by scaleTo while smoothZoom animates toward mZoomTarget; set by
     * double tap, setCropMode and moveToBound.
     */
    float mZoomAnchorY = 0.f;
    /** Zoom target scale */
    float mZoomTarget = 1.f;
    /** Colors for crop line */
    float[] mCropColor = { 0.f, .5f, 1.f, 1.f };
    /** Colors for dimmed crop area */
    float[] mDimmedColor = { 0.f, 0.f, 0.f, .5f };
    /** Boolean values */
    boolean isDestroyed = false;
    /**
     * Set when the GL context is created and cleared on detach. Queued texture cleanup only runs
     * while it is true, and loadImage(Bitmap) refuses to upload without it.
     */
    boolean isGLPrepared = false;
    /**
     * Follows onResume and onPause of this view; texture uploads and the switch to continuous
     * rendering are skipped while it is false.
     */
    boolean isGLReady = false;
    /**
     * Both read from GL_EXTENSIONS. NPOT chooses between decoding at the page's own aspect and
     * stretching into a power-of-two square; mip-map decides the minifying filter and whether
     * glGenerateMipmap runs.
     */
    boolean isSupportNPOT = false;
    boolean isSupportMipMap = false;
    boolean isCropModeDetail = false;
    boolean isCropModeMove = false;
    boolean isDualPaging = false;
    /**
     * True from the moment a second pointer touches until the next single-pointer ACTION_DOWN, so
     * the finger left after a pinch neither scrolls nor flings.
     */
    boolean isDualTouched = false;
    /**
     * Raised by onFling and consumed by the next frame's smoothScroll, which runs checkFlipping
     * once.
     */
    boolean isFling = false;
    boolean isLandscape = false;
    /**
     * managed by gesture detector , "onLongPress" callback func
     * used by "OnTouch" handler
     */
    boolean isLongPressed = false;
    /**
     * Set by each frame that draws markers and cleared by hideAnchorTimer, so the hide countdown
     * only advances on frames where markers were actually drawn.
     */
    boolean isMarkerDrawn = false;
    /**
     * Reset at the start of each frame and set by drawProgress, so a visible spinner keeps the
     * view in continuous rendering.
     */
    boolean isProgressing = false;
    /**
     * managed by gesture detector , "onScroll" callback func
     * used by "OnTouch" handler
     */
    boolean isScroll = false;
    /**
     * When true, onScroll locks each gesture to one axis once one speed exceeds SCROLL_ADJUSTMENT
     * times the other.
     */
    boolean isScrollAdjust = false;
    boolean isShowMarker = false;
    boolean isSmoothScroll = false;
    boolean isSmoothZoom = false;
    /** To ignore the tap that stopped scrolling */
    boolean isStopTouch = false;
    /**
     * True while a two-finger pinch moves the main page; keeps frames coming and is cleared on
     * release.
     */
    boolean isZoom = false;
    boolean isShowProgressText = false;
    /** Crop draw setup */
    CropPoint mCropPoint = null;
    /**
     * Copy of mCropPoint refreshed at the start of drawCrop and used for the rest of that frame's
     * crop drawing, while touch handling keeps editing mCropPoint.
     */
    CropPoint mSyncPoint = null;
    /**
     * Last touch position in screen pixels while the whole crop box is dragged; moveCropBoundary
     * turns the difference into a move in source pixels.
     */
    Vec2f mCropMovePrev = new Vec2f();
    /** Error image data */
    ImageData mNoImage = null;
    ImageData mProgressImage = null;
    ImageData mBlankImage = null;
    ImageData mProgressTextImage = null;

    /**
     * Listener, receives touch events and page changes from RenderView
     */
    abstract static public class OnRenderViewListener {

        /**
         * Activity whose UI thread runs the callbacks; while null, nothing is posted.
         * onDetachedFromWindow nulls it.
         */
        Activity parent = null;

        public OnRenderViewListener(@Nullable final Activity activity) {
            parent = activity;
        }

        public void onClicked(final float x, final float y) { }
        /**
         * The private trampolines are called by the enclosing view from touch handling. Each
         * copies its arguments into a DataRunnable and posts the public hook to the Activity's UI
         * thread, so subclasses can update views there.
         */
        private void clicked(final float x, final float y) {
            if (parent != null) {
                parent.runOnUiThread(new DataRunnable<PointF>(new PointF(x, y)) {
                    @Override
                    public void run() {
                        onClicked(data.x, data.y);
                        // Drops the reference once the hook has run.
                        data = null;
                    }
                });
            }
        }

        public void onLongClicked(final float x, final float y) { }
        private void longClicked(final float x, final float y) {
            if (parent != null) {
                parent.runOnUiThread(new DataRunnable<PointF>(new PointF(x, y)) {
                    @Override
                    public void run() {
                        onLongClicked(data.x, data.y);
                        data = null;
                    }
                });
            }
        }

        public void onArticleClicked(final float x, final float y, @NonNull final MarkerData marker) { }
        private void articleClicked(final float x, final float y, @NonNull final MarkerData marker) {
            if (parent != null) {
                // The varargs form of DataRunnable carries mixed values: the float coordinates are
                // boxed to Float and cast back inside run().
                parent.runOnUiThread(new DataRunnable<Object>(x, y, marker) {
                    @Override
                    public void run() {
                        onArticleClicked((Float) datas[0], (Float) datas[1], (MarkerData) datas[2]);
                    }
                });
            }
        }

        public void onArticleLongClicked(final float x, final float y, @NonNull final MarkerData marker) { }
        private void articleLongClicked(final float x, final float y, @NonNull final MarkerData marker) {
            if (parent != null) {
                parent.runOnUiThread(new DataRunnable<Object>(x, y, marker) {
                    @Override
                    public void run() {
                        onArticleLongClicked((Float) datas[0], (Float) datas[1], (MarkerData) datas[2]);
                    }
                });
            }
        }

        public void onIconClicked(final float x, final float y, @NonNull final IconData icon) { }
        private void iconClicked(final float x, final float y, @NonNull final IconData icon) {
            if (parent != null) {
                parent.runOnUiThread(new DataRunnable<Object>(x, y, icon) {
                    @Override
                    public void run() {
                        onIconClicked((Float) datas[0], (Float) datas[1], (IconData) datas[2]);
                    }
                });
            }
        }

        public void onIconLongClicked(final float x, final float y, @NonNull final IconData icon) { }
        private void iconLongClicked(final float x, final float y, @NonNull final IconData icon) {
            if (parent != null) {
                parent.runOnUiThread(new DataRunnable<Object>(x, y, icon) {
                    @Override
                    public void run() {
                        onIconLongClicked((Float) datas[0], (Float) datas[1], (IconData) datas[2]);
                    }
                });
            }
        }

        public void onPageChanged(int index) { }
        private void pageChanged(final int index) {
            if (parent != null) {
                parent.runOnUiThread(new DataRunnable<Integer>(index) {
                    @Override
                    public void run() {
                        onPageChanged(data);
                        data = null;
                    }
                });
            }
        }

    }

    /**
     * Listener, called on zoom gestures while the view is in preview mode
     */
    public interface OnPreviewListener {
        /**
         * Called when a double tap or pinch happens while a preview listener is set; in that mode
         * pages are also fitted whole by calculateScale instead of being fitted to width.
         */
        void onPreviewAction();
    }

    /**
     * Class to keep image data.
     * These data will be sending to graphic processor,
     * and not be able to manage after sending(save as texture).
     */
    public class ImageData {

        /**
         * Local file decoded by loadFromFile and also the destination of a download; file loading
         * needs it non-null and non-empty.
         */
        public String imagePath = null;
        public String imageUrl = null;
        /**
         * When above 0 the page is decoded from this resource instead of a file, and no download
         * is tried.
         */
        public int imageResourceId = 0; // drawables(internal resource)
        public int pageKey = 0;
        /**
         * Expected byte length of imagePath. When above 0, a file of another length is treated as
         * missing and downloaded again, and the download item is flagged as an update; 0 accepts
         * any existing file.
         */
        public int fileSize = 0;
        /** Tag to keep data */
        @SuppressWarnings("unused") public Object tag = null;

        FloatBuffer vertex;
        /**
         * Texture coordinates, created by loadImage(Bitmap) only after a texture was made;
         * isLoaded() is simply uv != null.
         */
        FloatBuffer uv;

        DownloadManager.DownloadItem item = null;
        /**
         * Texture unit claimed from mTextureUsage, -1 when none; the same number is given to the
         * sampler when drawing.
         */
        int textureIndex = -1;
        int[] textures = null;
        /** Image original size */
        int width = 0;
        int height = 0;
        /** Position */
        float x = 0f;
        /**
         * Screen position of the page's top-left corner in pixels; checkTransformValidation keeps
         * it inside its limits.
         */
        float y = 0f;
        /**
         * Screen pixels per source pixel. It stays 0 until calculateScale runs, and drawPage shows
         * a placeholder while it is 0.
         */
        float scale = 0f;
        /**
         * Rotation in radians about the quad's centre; only the spinner changes it.
         */
        float rotate = 0f;
        /**
         * Bounds from calculateScale; scaleTo clamps into them, and double tap cycles between 1,
         * maxScale and minScale.
         */
        float minScale = 1f;
        float maxScale = 1f;
        boolean isFirstPage = false;
        boolean isLastPage = false;
        /**
         * Set by setCurrentPage for pages inside the preload window. File loading proceeds only
         * while true, a bitmap finishing after deactivation is recycled instead of uploaded, and
         * resetImage(false) keeps an active page's texture.
         */
        boolean isActivePage = false;
        boolean isDownloading = false;
        /**
         * Set only for the blank page: its quad is forced to half the screen width with the source
         * aspect and centred vertically, whatever scale says.
         */
        boolean isFixedScaled = false;
        boolean isLoading = false;
        /**
         * Set when the file is not a decodable image or the download failed or lost the network;
         * drawPage then shows the no-image placeholder and no longer calls loadImage for this
         * page.
         */
        boolean isNoImage = false;

        /**
         * Creates the vertex buffer at once from a zero-sized quad, so updateVertex only refills
         * it later.
         */
        public ImageData() {
            updateVertex(0f, 0f);
        }

        /**
         * Recomputes the four corners and writes them into the direct buffer GL reads from,
         * allocating it only the first time. Position is reset to 0 around put so the draw call
         * reads from the start.
         */
        protected void updateVertex(final float dx, final float dy) {
            float[] vert = getTransformedVertex(dx, dy);
            if (vertex == null) {
                ByteBuffer bb = ByteBuffer.allocateDirect(vert.length * 4);
                bb.order(ByteOrder.nativeOrder());
                vertex = bb.asFloatBuffer();
            }
            vertex.position(0);
            vertex.put(vert);
            vertex.position(0);
        }

        /**
         * Uploads a decoded bitmap as a texture. It issues GL calls, so it must run on the GL
         * thread; it does nothing while the surface is paused or gone, or when no texture unit is
         * free, and then the page stays unloaded.
         */
        protected void loadImage(@NonNull final Bitmap bitmap) {
            if (isGLPrepared && isGLReady) {
                isNoImage = false;
            } else {
                Log.w(TAG, "GLES may paused...");
                return;
            }

            textureIndex = useEmptyTextureIndex();
            if (textureIndex < 0) {
                Log.w(TAG, "No empty texture slot");
                return;
            }
            // Texture coordinates in the same order as the quad corners from getTransformedVertex
            // (left-top, left-bottom, right-top, right-bottom); v = 0 is the bitmap's top row,
            // which matches the y-down projection.
            float[] texture = { 0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f };
            ByteBuffer bb = ByteBuffer.allocateDirect(texture.length * 4);
            bb.order(ByteOrder.nativeOrder());
            uv = bb.asFloatBuffer();
            uv.put(texture);
            uv.position(0);

            int[] temp = new int[1];
            textures = temp;
            GLES20.glGenTextures(1, temp, 0);
            // Binding while this unit is active leaves the texture attached to the unit the page
            // claimed; drawImage never rebinds, it only selects the unit through the sampler
            // uniform.
            GLES20.glActiveTexture(getTextureSlotId(textureIndex)); /* use same slot with index */
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, temp[0]);
            // Trilinear minification only when mip-maps are generated below; otherwise plain
            // linear filtering.
            int type = isSupportMipMap ? GLES20.GL_LINEAR_MIPMAP_LINEAR : GLES20.GL_LINEAR;
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, type);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            if (isSupportMipMap) {
                GLES20.glHint(GLES20.GL_GENERATE_MIPMAP_HINT, GLES20.GL_NICEST);
                GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
            }
        }

        /**
         * Builds the quad in screen pixels: size is source size times scale, rotated about its
         * centre, then moved by x, y and the extra dx, dy. Example: a 100 x 50 source, scale 2, no
         * rotation, x = 10, y = 20, dx = 5 gives left-top (15, 20) and right-bottom (215, 120).
         */
        @CheckResult
        private float[] getTransformedVertex(final float dx, final float dy) {
            float width = this.width * scale;
            float height = this.height * scale;
            // Fixed-scale pages ignore scale: width becomes half the screen and height follows the
            // source aspect; y is overwritten here so the quad is centred vertically.
            if (isFixedScaled) {
                float ratio = height / width;
                width = mScreenWidth * .5f;
                height = width * ratio;
                y = (mScreenHeight - height) * .5f; // auto-align
            }
            float halfWidth = width * .5f;
            float halfHeight = height * .5f;
            /* Rotate */
            float cos = (float) Math.cos(rotate);
            float sin = (float) Math.sin(rotate);
            /* Vertex */
            PointF leftTop = new PointF(0f, 0f);
            PointF rightTop = new PointF(width, 0f);
            PointF rightBottom = new PointF(width, height);
            PointF leftBottom = new PointF(0f, height);
            rotateAndTranslate(leftTop, halfWidth, halfHeight, cos, sin, dx, dy);
            rotateAndTranslate(rightTop, halfWidth, halfHeight, cos, sin, dx, dy);
            rotateAndTranslate(rightBottom, halfWidth, halfHeight, cos, sin, dx, dy);
            rotateAndTranslate(leftBottom, halfWidth, halfHeight, cos, sin, dx, dy);
            // The corner order suits GL_TRIANGLE_STRIP: (LT, LB, RT) and (LB, RT, RB) form the two
            // triangles of the quad.
            return new float[] {
                    leftTop.x, leftTop.y, 0f,
                    leftBottom.x, leftBottom.y, 0f,
                    rightTop.x, rightTop.y, 0f,
                    rightBottom.x, rightBottom.y, 0f
            };
        }

        /**
         * Rotates a corner about the quad centre with the standard 2D rotation, then shifts it
         * back by the half size and onto the page position plus the draw offset.
         */
        private void rotateAndTranslate(@NonNull final PointF targetPoint,
                                        final float halfWidth, final float halfHeight,
                                        final float cos, final float sin,
                                        final float dx, final float dy) {
            float sx = targetPoint.x - halfWidth;
            float sy = targetPoint.y - halfHeight;
            targetPoint.x = sx * cos - sy * sin;
            targetPoint.y = sx * sin + sy * cos;
            targetPoint.x = targetPoint.x + x + halfWidth + dx;
            targetPoint.y = targetPoint.y + y + halfHeight + dy;
        }

        @CheckResult
        public boolean isLoaded() {
            return uv != null;
        }

        /**
         * Forgets the texture, size, scales and any pending download so the page can be loaded
         * afresh. With isReset false an active page is left untouched; only inactive pages or a
         * forced reset lose their texture.
         */
        protected void resetImage(final boolean isReset) {
            if (isActivePage && !isReset) { return; }
            if (mDownloadGroup != null) {
                mDownloadGroup.removeItem(item);
                isDownloading = false;
            }
            isNoImage = false;
            isLoading = false;
            item = null;
            width = 0;
            height = 0;
            scale = 0f;
            minScale = 1f;
            maxScale = 1f;
            // The GL texture name and unit are copied into a list so the fields can be cleared
            // now, while deletion and the release of the unit run later on the GL thread.
            // isLoaded() stays true until that runnable clears uv.
            if (textures != null) {
                final ArrayList<Integer> temp = new ArrayList<>();
                temp.add(textures[0]);
                temp.add(textureIndex);
                queueEvent(new DataRunnable<List<Integer>>(temp) {
                    @Override
                    public void run() {
                        int[] value = { data.get(0) };
                        if (uv != null) {
                            uv.clear();
                            uv = null;
                        }
                        if (vertex != null) {
                            vertex.clear();
                            vertex = null;
                        }
                        GLES20.glDeleteTextures(1, value, 0);
                        resetTextureIndex(data.get(1));
                    }
                });
            }
            textures = null;
            textureIndex = -1;
        }

        /**
         * Lazy-load entry point, called from drawPage on each frame a page lacks a texture, from
         * setCurrentPage, from onSurfaceChanged and after downloads. Resource pages load
         * synchronously; file pages post one BACKGROUND_IMAGE_LOAD, with isLoading, isDownloading
         * and isLoaded preventing a second post for the same page.
         */
        protected void loadImage() {
            if (mScreenWidth < 1 || mScreenHeight < 1) { return; }
            if (imageResourceId > 0) {
                loadImageFromResource();
            } else if (!isLoaded() && isActivePage && !isLoading && !isDownloading &&
                    imagePath != null && !imagePath.isEmpty()) {
                isLoading = true;
                if (mHandler != null) {
                    Message m = Message.obtain();
                    m.what = BACKGROUND_IMAGE_LOAD;
                    m.obj = this;
                    mHandler.sendMessage(m);
                }
            }
        }

        /**
         * Runs on the background thread: decodes the file at a size the GPU accepts and hands the
         * bitmap to the GL thread. When the file is missing or has the wrong length, a null bitmap
         * is handed over instead, and convertToTexture answers that by starting a download.
         */
        protected void loadFromFile() {
            File f = new File(imagePath);
            Bitmap buffer = null;
            isLoading = true;
            if (f.exists() && (fileSize < 1 || fileSize == f.length())) {
                int errCode = -1;
                BitmapFactory.Options info = MediaUtils.getImageOption(imagePath);
                // No option set means the header could not be read, so the page is marked no-image
                // and no download is tried.
                if (info == null) {
                    /* failed to decode, not an image */
                    isNoImage = true;
                    isLoading = false;
                    return;
                } else {
                    // The source size is recorded before any downscaling so layout keeps the true
                    // aspect.
                    width = info.outWidth;
                    height = info.outHeight;
                    int desiredWidth = width;
                    int desiredHeight = height;
                    // Caps each side at the texture limit while keeping the aspect, then rounds
                    // odd sizes up to even. Example with a limit of 4096: 6000 x 3000 becomes 4096
                    // x 2048; 3000 x 9000 becomes 1365 x 4096, then 1366 x 4096.
                    if (desiredWidth > mTextureSizeLimit) {
                        float ratio = desiredHeight / (float) desiredWidth;
                        desiredWidth = mTextureSizeLimit;
                        desiredHeight = (int) (desiredWidth * ratio);
                    }
                    if (desiredHeight > mTextureSizeLimit) {
                        float ratio = desiredWidth / (float) desiredHeight;
                        desiredHeight = mTextureSizeLimit;
                        desiredWidth = (int) (desiredHeight * ratio);
                    }
                    /* make sizes even */
                    if ((desiredWidth & 0x01) != 0) { desiredWidth++; }
                    if ((desiredHeight & 0x01) != 0) { desiredHeight++; }
                    // With NPOT support the bitmap is decoded at the capped size itself.
                    if (isSupportNPOT) {
                        buffer = MediaUtils.loadBitmapFromFile(imagePath, desiredWidth, desiredHeight,
                                MediaUtils.RESIZE_IMAGE_STRETCH);
                    } else {
                        /* power-of-two square texture */
                        int size = Math.max(width, height);
                        // Without NPOT the texture is a square whose side is the smallest power of
                        // two from 16 up covering the longer source side, capped at the limit.
                        // Example: 1000 x 600 gives 1024 x 1024; the picture is stretched into it
                        // and squeezed back by the quad's aspect.
                        int realSize = 16;
                        while (realSize < size) {
                            realSize <<= 1;
                        }
                        if (realSize > mTextureSizeLimit) {
                            realSize = mTextureSizeLimit;
                        }
                        buffer = MediaUtils.loadBitmapFromFile(imagePath, realSize, realSize,
                                MediaUtils.RESIZE_IMAGE_STRETCH);
                    }
                    // A failed decode leaves buffer null, which is still queued below and makes
                    // convertToTexture download the image.
                    if (buffer == null) {
                        errCode = MediaUtils.getLastErrorCode();
                        if (DebugUtils.isDebugMode) {
                            Log.w(TAG, "Failed to load image: " + MediaUtils.getLastErrorCodeToString(errCode));
                        }
                        if (errCode == MediaUtils.LOAD_IMAGE_ERROR_BROKEN_FILE) {
                            // Remove file to force re-download in next time
                            f.delete();
                        }
                    }
                }
            }
            /* Queue event */
            if (isDestroyed || !isActivePage) {
                // Decoded too late: the view is gone or the page left the preload window, so the
                // bitmap is recycled here and isLoading cleared so a later activation can try
                // again.
                isLoading = false;
                if (buffer != null) {
                    buffer.recycle();
                }
            } else {
                // Texture upload needs the GL thread; the bitmap travels there inside the
                // runnable.
                queueEvent(new DataRunnable<Bitmap>(buffer) {
                    @Override
                    public void run() {
                        convertToTexture(data);
                        data = null;
                    }
                });
            }
        }

        /**
         * GL-thread half of file loading. The page may have been deactivated while the runnable
         * waited, so that is checked again before uploading. The bitmap is recycled after upload
         * because GL holds its own copy.
         */
        protected void convertToTexture(@Nullable final Bitmap buffer) {
            if (!isActivePage) {
                if (buffer != null) {
                    buffer.recycle();
                }
                isLoading = false;
                return;
            }
            if (buffer != null && !buffer.isRecycled()) {
                loadImage(buffer);
                buffer.recycle();
                calculateScale();
                if (!isDestroyed && isGLReady) {
                    setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                }
            } else if (!isDestroyed) {
                // No usable bitmap: the file is fetched, and the download message calls loadImage
                // again.
                loadImageFromUrl();
            }
            isLoading = false;
        }

        /**
         * Adds the page to the download group, creating the group on first use with mHandler so
         * results come back to the background thread. Needs both a URL and a destination;
         * isDownloading keeps a page from being queued twice.
         */
        protected void loadImageFromUrl() {
            if (imageUrl == null || imagePath == null) {
                Log.w(TAG, "Image data invalid: " +
                        ((imageUrl == null) ? "no url " : "") +
                        ((imagePath == null) ? "no path" : ""));
                return;
            }
            if (isDownloading) { return; }
            isDownloading = true;
            if (mDownloadGroup == null) {
                mDownloadGroup = DownloadManager.newGroup(mHandler);
            }
            item = mDownloadGroup.addItem(imageUrl, imagePath, this);
            // The item carries this page as its object; the handler reads it back to know which
            // page finished.
            item.isUpdate = fileSize > 0;
        }

        /**
         * Decodes a resource and uploads it at once on the calling thread. The upload issues GL
         * calls, so the placeholder setters and setImageResource queue this on the GL thread.
         * Returns early when already loaded, already loading, or without a resource.
         */
        protected void loadImageFromResource() {
            if (isLoaded() || isLoading || imageResourceId < 1) { return; }
            isLoading = true;
            /* Get size */
            BitmapFactory.Options info = MediaUtils.getImageOption(imageResourceId);
            width = info.outWidth;
            height = info.outHeight;
            Bitmap buffer = BitmapFactory.decodeResource(getResources(), imageResourceId);
            if (buffer != null && !buffer.isRecycled()) {
                loadImage(buffer);
                buffer.recycle();
                calculateScale();
                if (!isDestroyed && isGLReady) {
                    setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                }
            }
            isLoading = false;
        }

        /**
         * Derives minScale and maxScale from screen and source sizes and brings scale into range.
         * Example: screen 1080 wide, source 2160 x 3000, normal mode: minScale = 0.5, and a page
         * not yet scaled (scale 0) starts at 0.5.
         */
        protected void calculateScale() {
            if (width <= 0 || height <= 0) { return; }
            // A page shown at its old minimum counts as fitted and snaps to the new minimum, so
            // rotation or resizing keeps it fitted.
            boolean isFitted = scale == minScale;
            float screenWidth = mScreenWidth;
            float screenHeight = mScreenHeight;
            // Crop mode leaves room for two spot radii on each side so the corner handles stay on
            // screen.
            if (isCropMode()) {
                screenWidth -= EDIT_SPOT_RADIUS * 4f;
                screenHeight -= EDIT_SPOT_RADIUS * 4f;
            }
            // Outside preview mode pages fit the width only, so tall pages scroll vertically.
            float widthRatio = screenWidth / width;
            float heightRatio = screenHeight / height;
            /* Reset scales */
            minScale = widthRatio;
            // In preview mode the whole page fits the screen; if that is wider than 600dp, the
            // width becomes the larger of 600dp and 70% of the short screen side, and the page
            // always counts as fitted.
            if (mPreviewListener != null) {
                minScale = Math.min(widthRatio, heightRatio);
                float desiredSize = CommonUtils.dp(600.f);
                float previewSize = CommonUtils.shortSide() * .7f;
                if (width * minScale > desiredSize) {
                    if (previewSize > desiredSize) {
                        minScale = previewSize / width;
                    } else {
                        minScale = desiredSize / width;
                    }
                }
                /* Allow to fit minScale */
                isFitted = true;
            }
            // Two pages share the screen in wide mode, so each gets half the scale.
            if (isWideMode()) {
                minScale *= .5f;
            }
            // Largest zoom is the display density rounded to the nearest whole number, never below
            // minScale. Example: density 2.625 gives 3.
            maxScale = (int) (CommonUtils.density() + .5f);
            if (maxScale < minScale) {
                maxScale = minScale;
            }
            // Fitted or too-small pages take minScale, too-large ones are cut to maxScale,
            // anything between is kept.
            if (scale < minScale || isFitted) {
                scale = minScale;
            } else if (scale > maxScale) {
                scale = maxScale;
            }
            checkTransformValidation();
        }

        /**
         * Moves the page opposite to the per-frame velocity and returns the horizontal overflow
         * from checkTransformValidation, which inertialScroll uses as the flip amount.
         */
        protected float imageDrag(final float dx, final float dy) {
            x -= dx;
            y -= dy;
            return checkTransformValidation();
        }

        /**
         * Pinch handling. Pointer distance is scaled by mZoomThreshold and compared with the
         * previous move; the ratio, held to 0.1..2, scales the page about the first pointer.
         * Example: 300 px then 330 px apart gives 30 and 33, so scale grows by 1.1. mLength is 0
         * on the first move of a pinch, so that move only records the distance.
         */
        protected void imageZoom(@NonNull final MotionEvent event) {
            /* Preview mode: fit to min scale and notify */
            if (mPreviewListener != null) {
                scale = minScale;
                checkTransformValidation();
                mPreviewListener.onPreviewAction();
                /* Reset all flags */
                isSmoothZoom = false;
                isZoom = false;
            } else {
                float dx = event.getX(0) - event.getX(1);
                float dy = event.getY(0) - event.getY(1);
                float length = (float) Math.sqrt(dx * dx + dy * dy) * mZoomThreshold;
                float pinchX = event.getX();
                float pinchY = event.getY();
                if (mLength != 0) {
                    float value = length / mLength;
                    if (value > 2.f) {
                        value = 2.f;
                    }
                    if (value < .1f) {
                        value = .1f;
                    }
                    scaleBy(value, pinchX, pinchY);
                }
                mLength = length;
            }
        }

        /**
         * Relative form of scaleTo: multiplies the current scale.
         */
        protected void scaleBy(final float scale, final float centerX, final float centerY) {
            scaleTo(this.scale * scale, centerX, centerY);
        }

        /**
         * Sets scale while keeping the screen point (centerX, centerY) over the same source pixel:
         * x' = centerX + (x - centerX) * newScale / oldScale. Example: x = -100, centre 500, scale
         * 1 to 2 gives x = -700, and source pixel 600 stays at screen 500. Does nothing while
         * either scale is 0.
         */
        protected void scaleTo(final float scale, final float centerX, final float centerY) {
            if (this.scale == 0f || scale == 0f) { return; }
            float clampedScale = scale;
            if (clampedScale < minScale) {
                clampedScale = minScale;
            }
            if (clampedScale > maxScale) {
                clampedScale = maxScale;
            }
            float dx = x - centerX;
            float dy = y - centerY;
            float ratio = clampedScale / this.scale;
            x = dx * ratio + centerX;
            y = dy * ratio + centerY;
            this.scale = clampedScale;
            checkTransformValidation();
        }

        /**
         * Keep the image inside the screen
         * @return horizontal overflow to flip pages, 0 if not dragged horizontally
         */
        protected float checkTransformValidation() {
            // An unloaded page is treated as exactly screen-sized, which pins it at the origin
            // outside crop mode.
            float width = this.width * scale;
            float height = this.height * scale;
            if (this.width == 0 || this.height == 0 || scale == 0) {
                width = mScreenWidth;
                height = mScreenHeight;
            }
            // Wide mode measures the whole spread: first and last pages add the blank half-screen,
            // middle pages double for their partner.
            if (isWideMode()) {
                if (isFirstPage || isLastPage) {
                    width += mScreenWidth * .5f;
                } else {
                    width *= 2f;
                }
            }
            // The allowed x range is minX..viewableX. Content wider than the screen may slide
            // until its right edge meets the screen's: 2000 px on a 1080 screen gives -920..0.
            // Narrower content is pinned centred: 800 px gives exactly 140.
            float minX = mScreenWidth - width;
            float minY = mScreenHeight - height;
            float viewableX = 0f;
            float viewableY = 0f;
            float speedX = mVelocityX < 0 ? -mVelocityX : mVelocityX;
            float speedY = mVelocityY < 0 ? -mVelocityY : mVelocityY;
            // Overflow only counts as a flip when horizontal speed exceeds three times the
            // vertical speed.
            boolean isHorizontal = speedX > speedY * FLIP_ADJUSTMENT;
            if (width < mScreenWidth) { /* screen is bigger */
                minX = (mScreenWidth - width) * .5f;
                viewableX = minX;
            }
            if (height < mScreenHeight) {
                minY = (mScreenHeight - height) * .5f;
                viewableY = minY;
            }
            // Crop mode lets the page move in by two spot radii beyond each edge so handles at the
            // border stay reachable; any centring gap already present counts toward that margin.
            if (isCropMode()) {
                float margin = EDIT_SPOT_RADIUS * 2f;
                float leftMargin = margin;
                float topMargin = margin;
                if (width < mScreenWidth) {
                    leftMargin -= viewableX;
                    if (leftMargin < 0f) { leftMargin = 0f; }
                }
                if (height < mScreenHeight) {
                    topMargin -= viewableY;
                    if (topMargin < 0f) { topMargin = 0f; }
                }
                viewableX += leftMargin;
                viewableY += topMargin;
                minX -= leftMargin;
                minY -= topMargin;
            }
            // Clamping stops inertia on that axis. The returned overflow is x itself (positive)
            // past the left limit and x - minX (negative) past the right limit.
            float flip = 0f;
            if (x > viewableX) {
                flip = x;
                mVelocityX = 0f;
                x = viewableX;
            } else if (x < minX) {
                flip = x - minX;
                mVelocityX = 0f;
                x = minX;
            }
            if (y > viewableY) {
                y = viewableY;
                mVelocityY = 0f;
            } else if (y < minY) {
                y = minY;
                mVelocityY = 0f;
            }
            if (!isHorizontal) { flip = 0f; }
            return flip;
        }

    }

    /**
     * Class to keep data of each marker (detected position).
     * This does NOT related to screen position or scale value.
     * Opengl geometry usage required
     */
    public static class MarkerData {

        /**
         * Links the shape to the page with the same pageKey; only shapes of a drawn page are drawn
         * and hit-tested.
         */
        public int pageKey = 0;
        /**
         * pageKey of the page a marker jumps to on release; markers whose target is not in the
         * page list are never selected.
         */
        public int linkTo = 0;
        @SuppressWarnings("unused") public Object tag = null;
        /**
         * RGBA in 0..1; a shape without the color needed for its state is not drawn.
         */
        float[] normalColor = null;
        float[] selectColor = null;
        /**
         * Direct buffer of screen-space triangles, allocated on the first updateVertex and reused
         * after that.
         */
        FloatBuffer vertexBuffer = null;
        /** "vertex" setted by outside, not change after update vertices. */
        float[] vertices = null;
        /** Position of boundary of marker */
        float[] linePos = null;
        /** "triangulated" calculated from "vertex". not change after update vertices. */
        float[] triangulated = null;
        /** transform from "original" triangulated geometry. */
        float[] transform = null;

        /**
         * Created only through addMarkerData and addArticleData, which also put it into their
         * lists.
         */
        MarkerData() { }

        public void clear() {
            if (vertexBuffer != null) {
                vertexBuffer.clear();
                vertexBuffer = null;
            }
            vertices = null;
            triangulated = null;
            transform = null;
            normalColor = null;
            selectColor = null;
        }

        /** Set vertices and triangulate them */
        public void setPositions(@Nullable List<Integer> vertexList) {
            // Takes a flat list x0, y0, x1, y1, ... in source pixels, stores xyz triples with z =
            // 0 and triangulates them for filling; a trailing odd value is ignored. Example: six
            // values give three vertices, a nine-float array. null empties the shape.
            if (vertexList == null) {
                vertices = null;
                triangulated = null;
                transform = null;
                return;
            }
            int length = vertexList.size();
            vertices = new float[(length >> 1) * 3];
            linePos = new float[vertices.length];
            int counter = 0;
            for (int i = 0; i < vertexList.size() - 1; i += 2) {
                vertices[counter++] = vertexList.get(i);
                vertices[counter++] = vertexList.get(i + 1);
                vertices[counter++] = 0.f;
            }
            triangulated = Triangulation.triangulate3f(vertices);
            transform = new float[triangulated.length];
        }

        /**
         * Stores a color as RGBA floats in 0..1, masking each channel to 8 bits first. Example:
         * alpha 128 becomes about 0.502.
         */
        public void setNormalColor(int alpha, int red, int green, int blue) {
            normalColor = new float[4];
            normalColor[3] = (alpha & 0xff) / 255.f;
            normalColor[0] = (red & 0xff) / 255.f;
            normalColor[1] = (green & 0xff) / 255.f;
            normalColor[2] = (blue & 0xff) / 255.f;
        }

        /**
         * Unpacks an ARGB int by shifting; the masking in the four-argument form drops the higher
         * bits. Example: 0x80FF0000 gives alpha 0x80 and red 0xFF.
         */
        public void setNormalColor(int color) {
            setNormalColor(color >> 24, color >> 16, color >> 8, color);
        }

        public void setSelectColor(int alpha, int red, int green, int blue) {
            selectColor = new float[4];
            selectColor[3] = (alpha & 0xff) / 255.f;
            selectColor[0] = (red & 0xff) / 255.f;
            selectColor[1] = (green & 0xff) / 255.f;
            selectColor[2] = (blue & 0xff) / 255.f;
        }

        public void setSelectColor(int color) {
            setSelectColor(color >> 24, color >> 16, color >> 8, color);
        }

        /**
         * Maps outline and triangles from source pixels to screen pixels: screen = source * scale
         * + offset, with the page position as offset. It runs on every draw, so the shape follows
         * scrolling and zoom; it does nothing until setPositions has filled the arrays.
         */
        protected void updateVertex(final float dx, final float dy, final float scale) {
            if (vertices == null || linePos == null || triangulated == null || transform == null) { return; }
            /* update vertex positions */
            for (int i = 0; i < vertices.length; i += 3) {
                linePos[i] = vertices[i] * scale + dx;
                linePos[i + 1] = vertices[i + 1] * scale + dy;
                linePos[i + 2] = vertices[i + 2];
            }
            /* update vertex buffer */
            for (int i = 0; i < triangulated.length; i += 3) {
                transform[i] = triangulated[i] * scale + dx;
                transform[i + 1] = triangulated[i + 1] * scale + dy;
                transform[i + 2] = triangulated[i + 2];
            }
            if (vertexBuffer == null) {
                ByteBuffer bb = ByteBuffer.allocateDirect(transform.length * 4);
                bb.order(ByteOrder.nativeOrder());
                vertexBuffer = bb.asFloatBuffer();
            }
            vertexBuffer.position(0);
            vertexBuffer.put(transform);
            vertexBuffer.position(0);
        }

    }

    /**
     * Class to keep icon data (detected position).
     * Separate custom logic for icon
     */
    public class IconData extends ImageData {

        /** Position relative to the marker */
        public static final int TOP_LEFT = 0x11;
        /**
         * Bit 0x10 means top and bit 0x01 means left, as tested in calculatePosition; BOTTOM_RIGHT
         * carries neither.
         */
        public static final int TOP_RIGHT = 0x12;
        public static final int BOTTOM_LEFT = 0x21;
        public static final int BOTTOM_RIGHT = 0x22;

        /**
         * Icon top-left in source pixels of its page; drawIcon scales and offsets it like the
         * page.
         */
        float offsetX = 0f;
        float offsetY = 0;
        /** Use this for lazy-loading position */
        boolean isLocated = false;
        /** Use this for lazy-loading vertex */
        int tempType = 0;
        /**
         * Placement arguments kept until the icon's size is known; calculateScale, which runs
         * after the resource loads, repeats the placement with them, after which they are cleared.
         */
        MarkerData tempMarker = null;
        public String url = null;

        IconData() {
            super();
        }

        /**
         * Queues the resource load on the GL thread and tries placement now; with width and height
         * still 0 the placement returns early and waits for calculateScale.
         */
        IconData(int resourceId, @Nullable MarkerData marker, int position) {
            super();
            setImageResource(resourceId);
            calculatePosition(marker, position);
        }

        /**
         * Places the icon near the requested corner of a marker polygon. Each vertex is shifted 10
         * px inward for that corner and kept only if the shifted point plus an icon-sized offset
         * still lies inside the polygon; the first survivor after the sorts below becomes the icon
         * corner. Without survivors the icon sits 10 px from the first vertex. Copying the
         * marker's pageKey makes the icon drawable.
         */
        public void calculatePosition(@Nullable final MarkerData marker, final int position) {
            tempType = position;
            tempMarker = marker;
            if (marker == null) { return; }
            // Returns while the size is unknown; the arguments stay stored for the next
            // calculateScale.
            if (width < 0 || height < 1) { return;}
            boolean isTop = (position & 0x10) != 0;
            boolean isLeft = (position & 0x01) != 0;

            float shiftTop = isTop ? 10f : -10f;
            float shiftLeft = isLeft ? 10f : -10f;
            float offsetIconX = isTop ? width + 10f : -10f - width;
            float offsetIconY = isLeft ? height + 10f : -10f - height;

            /* Get all positions of vertices that positioned inside */
            ArrayList<Vec2f> accentPoints = new ArrayList<>();
            for (int i = 0; i < marker.vertices.length - 2; i += 3) {
                float x = marker.vertices[i] + shiftLeft;
                float y = marker.vertices[i + 1] + shiftTop;
                accentPoints.add(new Vec2f(x, y));
            }
            // remove(i--) revisits the same index after a removal so no point is skipped.
            for (int i = 0; i < accentPoints.size(); i++) {
                if (!checkPolygonCollision(
                        accentPoints.get(i).x + offsetIconY,
                        accentPoints.get(i).y + offsetIconX,
                        marker.vertices,
                        null)) {
                    accentPoints.remove(i--);
                }
            }
            /* sort value by y */
            ArrayList<Vec2f> copy = new ArrayList<>();
            // Insertion sort by y, ascending for top corners and descending for bottom ones; equal
            // values keep their order.
            for (Vec2f v : accentPoints) {
                int j = 0;
                boolean isAdded = false;
                while (j < copy.size()) {
                    if ((isTop && v.y < copy.get(j).y) ||
                            (!isTop && v.y > copy.get(j).y)) {
                        copy.add(j, v);
                        isAdded = true;
                        break;
                    }
                    j++;
                }
                if (!isAdded) { copy.add(v); }
            }
            /* sort value by x */
            accentPoints.clear();
            // Second insertion sort by x, ascending for left and descending for right. Insertion
            // keeps ties in order, so the final list is ordered by x first and by the earlier y
            // order among equal x; the first element is the most extreme point toward the
            // requested side.
            for (Vec2f v : copy) {
                int j = 0;
                boolean isAdded = false;
                while (j < accentPoints.size()) {
                    if ((isLeft && v.x < accentPoints.get(j).x) ||
                            (!isLeft && v.x > accentPoints.get(j).x)) {
                        accentPoints.add(j, v);
                        isAdded = true;
                        break;
                    }
                    j++;
                }
                if (!isAdded) { accentPoints.add(v); }
            }
            /* Select first position */
            copy.clear();
            // The chosen point becomes the icon corner facing it: for right or bottom placement
            // the icon width or height is subtracted so the icon ends at the point.
            if (accentPoints.size() > 0) {
                offsetX = accentPoints.get(0).x - (isLeft ? 0 : width);
                offsetY = accentPoints.get(0).y - (isTop ? 0 : height);
            } else if (marker.vertices.length > 1) {
                offsetX = marker.vertices[0] + 10f;
                offsetY = marker.vertices[1] + 10f;
            }
            isLocated = true;
            /* Clear temp data */
            tempType = 0;
            tempMarker = null;
            // Icons are drawn and hit-tested only on the page whose key they carry.
            pageKey = marker.pageKey; // to enable drawing
        }

        /** Public method */
        @Override
        public void resetImage(boolean isReset) {
            // Also forgets the pending marker so a later calculateScale does not move the icon.
            super.resetImage(isReset);
            tempMarker = null;
        }

        /**
         * After sizing, places the icon with the stored marker; once placed, tempMarker is null
         * and the placement call returns at once.
         */
        @Override
        public void calculateScale() {
            super.calculateScale();
            calculatePosition(tempMarker, tempType);
        }

        /**
         * The upload needs the GL thread, so loading is queued there; the calculateScale that
         * follows the load then places the icon.
         */
        public void setImageResource(int id) {
            imageResourceId = id;
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    loadImageFromResource();
                }
            });
        }

    }

    /** Constructors */
    public RenderView(@NonNull Context context, @Nullable AttributeSet attrs) {
        // Inflation constructor; all setup happens in initialize.
        super(context, attrs);
        initialize();
    }
    public RenderView(@NonNull Context context) { this(context, null); }

    /** RenderView overridden methods */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs on the GL thread each time a context is created: reads texture limits, starts the
        // unit table all free, detects extensions, sets the clear color and builds both shader
        // programs.
        isGLPrepared = true;
        /* Load textures , check NPOT is supported and maxTextureSize */
        final int[] value = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, value, 0);
        mTextureSizeLimit = value[0];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_IMAGE_UNITS, value, 0);
        mTextureUsage = new boolean[value[0]];
        for (int i = 0; i < mTextureUsage.length; i++) {
            mTextureUsage[i] = false;
        }
        String extension = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        if (extension != null) {
            // Mip-maps are used when GL_OES_texture_3D is listed, or when NPOT is absent and
            // textures are therefore power-of-two squares.
            isSupportNPOT = extension.contains("GL_OES_texture_npot");
            isSupportMipMap = extension.contains("GL_OES_texture_3D") || !isSupportNPOT;
        }
        /* DEBUG: Get data from OpenGLES, print log message */
        if (mTextureSizeLimit < 1 || mTextureUsage.length < 1) {
            Log.e(TAG, "Unable to use GLES 2.0");
        } else {
            Log.i(TAG, "Use GLES 2.0");
            Log.v(TAG, "NPOT texture " + (isSupportNPOT ? "" : "not ") + "support (with" +
                    (isSupportMipMap ? "" : "out") + " mip-map)");
            Log.v(TAG, "Allow " + mTextureSizeLimit + " px, " + mTextureUsage.length + " textures");
        }
        /* Set the background frame color */
        GLES20.glClearColor(mBackgroundColor[0], mBackgroundColor[1], mBackgroundColor[2], 0f);
        /* Create image shaders */
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER_FOR_IMAGE);
        // Two programs: textured quads for pages, icons and placeholders, and flat color for
        // shapes, crop lines and handles.
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER_FOR_IMAGE);
        mImageShaderProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mImageShaderProgram, vertexShader);
        GLES20.glAttachShader(mImageShaderProgram, fragmentShader);
        GLES20.glLinkProgram(mImageShaderProgram);
        int vertexShader2 = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER_FOR_SHAPE);
        int fragmentShader2 = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER_FOR_SHAPE);
        mShapeShaderProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mShapeShaderProgram, vertexShader2);
        GLES20.glAttachShader(mShapeShaderProgram, fragmentShader2);
        GLES20.glLinkProgram(mShapeShaderProgram);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        /* set viewport */
        if (width < 1 || height < 1) { return; }
        // Zero sizes are ignored. The orthographic projection below spans 0..width and 0..height
        // with top at 0, so vertex coordinates are plain screen pixels with y growing down,
        // matching touch coordinates; the camera at z = 1 looking at the origin puts z = 0
        // geometry inside the 0..50 depth range.
        GLES20.glViewport(0, 0, width, height);
        /* Reset all matrices */
        for (int i = 0; i < 16; i++) {
            matProjection[i] = 0f;
            matProjNView[i] = 0f;
            matView[i] = 0f;
        }
        /* update matProjection */
        Matrix.orthoM(matProjection, 0, 0f, width, height, 0f, 0f, 50f);
        /* also update matView */
        Matrix.setLookAtM(matView, 0, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f);
        /* also update matProjNView */
        Matrix.multiplyMM(matProjNView, 0, matProjection, 0, matView, 0);
        /* Send(Update Uniform) */
        if (mCurrentShader != -1) {
            // setShader uploads the matrix only on a program switch, so the program already in use
            // gets the new matrix here.
            int handleMVP = GLES20.glGetUniformLocation(mCurrentShader, "uMVPMatrix");
            GLES20.glUniformMatrix4fv(handleMVP, 1, false, matProjNView, 0);
        }
        mScreenWidth = width;
        mScreenHeight = height;
        // Orientation feeds isWideMode, which changes page pairing and scales.
        isLandscape = mScreenWidth > mScreenHeight;
        /* Refresh e.g. resolution changed */
        setCurrentPage(mCurrentIndex, true);
        // After the current page is re-activated for the new size and mode, every page recomputes
        // its scale; loadImage only starts file loading for active pages.
        if (mImageList != null) {
            for (ImageData image : mImageList) {
                image.calculateScale();
                image.loadImage();
            }
        }
        // Placeholders are reloaded each time; their setters queue the work, so it runs on this GL
        // thread after the callback returns.
        if (mProgressResId > 0) { setProgressResource(mProgressResId); }
        if (mNoImageResId > 0) { setNoImageResource(mNoImageResId); }
        if (mBlankResId > 0) { setBlankResource(mBlankResId); }
        if (mProgressTextResId > 0) { setProgressTextResource(mProgressTextResId); }
    }

    /**
     * Frame order matters: animations move pages first, then pages are drawn. isProgressing is
     * cleared before drawing and set again by any spinner drawn, so the check at the end reflects
     * this frame; when nothing moves or loads, rendering drops back to on-demand.
     */
    @Override
    public void onDrawFrame(GL10 gl) {

        /* Smooth scroll */
        smoothScroll();

        /* Smooth zoom */
        smoothZoom();

        /* Timer for marker */
        hideAnchorTimer();

        /* Reset progress flag */
        isProgressing = false;

        /* Set the background frame color (change every frame) */
        GLES20.glClearColor(mBackgroundColor[0], mBackgroundColor[1], mBackgroundColor[2], 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        /* Draw pages (prev/current/next) */
        drawPrevPage();
        drawCurrentPage();
        drawNextPage();

        /* Set render mode to continue or stop */
        boolean isContinue = isProgressing || isScroll || isZoom || isSmoothScroll || isSmoothZoom ||
                mVelocityX != 0f || mVelocityY != 0f || mPosition != 0f || isShowMarker;
        // mPosition != 0 means a page is still displaced by a flip, and isShowMarker keeps frames
        // coming so the hide timer can run.
        if (!isContinue) {
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The looper is quit on detach, so reattaching needs a fresh background thread.
        if (mHandler == null) {
            createHandler();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Marks the view gone so late loads recycle their bitmaps and queued cleanup stops.
        // super.onPause() is called directly because this class's own onPause only changes flags,
        // visibility and downloads.
        isDestroyed = true;
        isGLPrepared = false;
        /* Release glSurfaceView */
        super.onPause();
        /* Release resources */
        if (mDownloadGroup != null) {
            mDownloadGroup.release();
            mDownloadGroup = null;
        }
        if (mHandler != null) {
            // Ends the background thread; onAttachedToWindow starts a new one.
            mHandler.getLooper().quit();
            mHandler = null;
        }
        // Clearing parent stops further callbacks from being posted.
        if (mListener != null) {
            mListener.parent = null;
            mListener = null;
        }
        mPreviewListener = null;
        mGestureDetector = null;
        mCropMovePrev = null;
        mNoImage = null;
        mProgressImage = null;
        mBlankImage = null;
        mProgressTextImage = null;
        if (mArticleList != null) {
            mArticleList.clear();
            mArticleList = null;
        }
        if (mMarkerList != null) {
            mMarkerList.clear();
            mMarkerList = null;
        }
        if (mIconList != null) {
            mIconList.clear();
            mIconList = null;
        }
        // The page list is emptied but kept non-null, since many methods index it without
        // checking.
        if (mImageList != null) {
            mImageList.clear();
        }
        mCropPoint = null;
        mSyncPoint = null;
    }

    /* RenderView overridden methods end */

    private void initialize() {
        // GLSurfaceView needs the context version and config chooser before setRenderer, and
        // setRenderMode only after it; false asks for a config without a depth buffer.
        setEGLContextClientVersion(2); /* Use only GLES2.0 */
        setEGLConfigChooser(false);

        // The background handler must exist before any page starts loading.
        createHandler();
        mImageList = new ArrayList<>();
        // Drag gestures and tap gestures use separate listeners on one detector.
        mGestureDetector = new GestureDetector(getContext(), new DragGestureListener());
        mGestureDetector.setOnDoubleTapListener(new TapGestureListener());

        setFocusable(false);
        setRenderer(this);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Empties pages, shapes, icons and crop state and stops inertia, keeping placeholders,
     * listeners and GL programs. The index returns to -100, so touches are ignored until
     * setCurrentPage is called.
     */
    public void clear() {
        if (mDownloadGroup != null) {
            mDownloadGroup.release();
            mDownloadGroup = null;
        }
        clearArticleData();
        clearMarkerData();
        clearIconData();
        clearImageData();
        mCropPoint = null;
        mSyncPoint = null;
        mCurrentIndex = -100;
        mVelocityX = 0f;
        mVelocityY = 0f;
        mOverDrive = 0f;
        mPosition = 0f;
        isDualTouched = false;
        isScroll = false;
        isSmoothZoom = false;
        isZoom = false;
    }

    private void createHandler() {
        // Each call starts a new background thread; its looper backs mHandler until
        // onDetachedFromWindow quits it.
        HandlerThread thread = new HandlerThread(TAG + VIEWER_THREAD_NO);
        VIEWER_THREAD_NO++;
        thread.start();
        // Downloads report here because the group was built with this handler, and
        // ImageData.loadImage posts file decoding here.
        mHandler = new Handler(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    // A finished download clears the download state and calls loadImage, which
                    // posts a decode back to this same thread if the page is still active.
                    case DownloadManager.DOWNLOAD_COMPLETE: { /* Download completed */
                        DownloadManager.DownloadItem item = (DownloadManager.DownloadItem) msg.obj;
                        if (item != null) {
                            ImageData image = (ImageData) item.getObject();
                            if (image != null) {
                                image.isDownloading = false;
                                image.isNoImage = false;
                                image.item = null;
                                image.loadImage();
                            }
                        }
                        break;
                    }
                    // Decoding runs here, off the UI and GL threads.
                    case BACKGROUND_IMAGE_LOAD: {
                        ImageData image = (ImageData) msg.obj;
                        if (image != null) {
                            image.loadFromFile();
                        }
                        break;
                    }
                    case DownloadManager.DOWNLOAD_NOT_ENOUGH_MEMORY: /* Not enough storage */
                        Log.w(TAG, "Not enough memory");
                        break;
                    // A failed download is retried once and the page switches to the no-image
                    // placeholder.
                    case DownloadManager.DOWNLOAD_FAILED: { /* Download failed */
                        Log.w(TAG, "Download failed");
                        DownloadManager.DownloadItem item = (DownloadManager.DownloadItem) msg.obj;
                        if (item != null) {
                            if (!item.isRetried()) {
                                item.retryDownload();
                            }
                            ImageData image = (ImageData) item.getObject();
                            if (image != null) {
                                image.isNoImage = true;
                            }
                        }
                        break;
                    }
                    // Losing the network also shows the no-image placeholder; no retry is made
                    // here.
                    case DownloadManager.DOWNLOAD_NETWORK_DISCONNECTED: { /* Network disconnected */
                        Log.i(TAG, "Network disconnected");
                        DownloadManager.DownloadItem item = (DownloadManager.DownloadItem) msg.obj;
                        if (item != null) {
                            ImageData image = (ImageData) item.getObject();
                            if (image != null) {
                                image.isNoImage = true;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                return isDestroyed;
            }
        });
    }

    /**
     * Turns drag and fling gestures into per-frame velocities that smoothScroll applies on the GL
     * thread; onLongPress handles marker selection and crop editing. Every callback returns false,
     * since onTouchEvent itself returns true for the whole stream.
     */
    class DragGestureListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // A touch during inertia stops it and flags the tap so onSingleTapConfirmed ignores
            // it.
            if (mVelocityX != 0f || mVelocityY != 0f) {
                isStopTouch = true;
                mVelocityX = 0f;
                mVelocityY = 0f;
            } else {
                isStopTouch = false;
            }
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) { return false; }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            /* Get total distance to adjust drag velocity (Floating average) */
            if (!isDualTouched && mCropSpot == 0) {
                // Velocity is a running blend, new = (old + 2 * distance) * 0.33, which settles
                // near 0.99 of the per-event distance. Example: distance 30 from rest gives 19.8,
                // then 26.3. Dragging is skipped during pinches and while a crop corner is held.
                isScroll = true;
                /* Per-frame */
                mVelocityX = (mVelocityX + distanceX + distanceX) * .33f;
                mVelocityY = (mVelocityY + distanceY + distanceY) * .33f;
                /* Decide scroll direction once per gesture */
                if (isScrollAdjust && mScrollDirection == 0) {
                    // Axis choice: horizontal if |vx| > 2 |vy|, vertical if the reverse, otherwise
                    // free.
                    float fx = (mVelocityX < 0) ? -mVelocityX : mVelocityX;
                    float fy = (mVelocityY < 0) ? -mVelocityY : mVelocityY;
                    if (fx > fy * SCROLL_ADJUSTMENT) {
                        mScrollDirection = SCROLL_HORIZONTAL;
                    } else if (fy > fx * SCROLL_ADJUSTMENT) {
                        mScrollDirection = SCROLL_VERTICAL;
                    } else {
                        mScrollDirection = SCROLL_FREE;
                    }
                }
                // The locked axis zeroes the other component on every scroll event of the gesture.
                if (mScrollDirection == SCROLL_HORIZONTAL) {
                    mVelocityY = 0;
                } else if (mScrollDirection == SCROLL_VERTICAL) {
                    mVelocityX = 0;
                }
            }
            return false;
        }

        /**
         * Notifies the listener, then either enters a crop editing mode or, outside crop mode,
         * shows markers, selects the one under the finger and reports an icon or, failing that, an
         * article; icons take precedence over articles.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            isLongPressed = true;
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            if (mListener != null) {
                mListener.longClicked(e.getX(), e.getY());
            }
            // Over a corner spot found at ACTION_DOWN the long press switches to detail mode;
            // inside the crop polygon it starts moving the whole box from this point.
            if (mCropPoint != null) {
                if (mCropSpot != 0) {
                    isCropModeDetail = true;
                } else if (mCropPoint.checkCropInbound(e)) {
                    isCropModeMove = true;
                    mCropMovePrev.x = e.getX();
                    mCropMovePrev.y = e.getY();
                }
            } else {
                // Restarts the marker timer so markers stay visible for their full life time.
                isShowMarker = true;
                checkMarkers(e, false);
                mHideMarkerTimer = mMarkerLifeTime;
                /* Check icon/article */
                IconData icon = checkIcon(e);
                if (icon != null) {
                    if (mListener != null) {
                        mListener.iconLongClicked(e.getX(), e.getY(), icon);
                    }
                } else {
                    MarkerData marker = checkArticle(e);
                    if (marker != null && mListener != null) {
                        mListener.articleLongClicked(e.getX(), e.getY(), marker);
                    }
                }
            }
            if (!isDestroyed && isGLReady) {
                setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            }
        }

        /**
         * Fling velocity in pixels per second becomes a per-frame amount: negated to match scroll
         * distances and scaled by 0.01. Example: a leftward fling of -3000 gives mVelocityX = 30.
         * The axis lock still applies, and checkFlipping runs on the next frame.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (!isDualTouched) {
                mVelocityX = -velocityX * .01f;
                mVelocityY = -velocityY * .01f;
            }
            if (mScrollDirection == SCROLL_HORIZONTAL) {
                mVelocityY = 0;
            } else if (mScrollDirection == SCROLL_VERTICAL) {
                mVelocityX = 0;
            }
            isFling = true;
            isScroll = false;
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) { }

    }

    /**
     * Single and double taps; a single tap is confirmed only after the double-tap window has
     * passed.
     */
    class TapGestureListener implements GestureDetector.OnDoubleTapListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Taps that stopped inertia, and all taps in crop mode, are ignored. onClicked always
            // fires first, then onIconClicked or, if no icon is hit, onArticleClicked.
            if (mListener != null && !isStopTouch && mCropPoint == null) {
                mListener.clicked(e.getX(), e.getY());
                /* Check icon/article */
                IconData icon = checkIcon(e);
                if (icon != null) {
                    mListener.iconClicked(e.getX(), e.getY(), icon);
                } else {
                    MarkerData marker = checkArticle(e);
                    if (marker != null) {
                        mListener.articleClicked(e.getX(), e.getY(), marker);
                    }
                }

            }
            return false;
        }

        /**
         * Double tap starts a smooth zoom about the tap point, cycling: below 1 it goes to 1 when
         * maxScale allows it, otherwise to maxScale, and from maxScale back to minScale. Example
         * with min 0.5 and max 3: 0.5, then 1, then 3, then 0.5. In preview mode it only notifies
         * the preview listener.
         */
        @Override
        public boolean onDoubleTap(final MotionEvent e) {
            if (mPreviewListener != null) {
                mPreviewListener.onPreviewAction();
                return false;
            }
            ImageData image = getMainPageImageData();
            if (image != null) {
                if (image.maxScale >= 1f && image.scale < 1f) {
                    mZoomAnchorX = e.getX();
                    mZoomAnchorY = e.getY();
                    mZoomTarget = 1f;
                } else if (image.scale != image.maxScale) {
                    mZoomAnchorX = e.getX();
                    mZoomAnchorY = e.getY();
                    mZoomTarget = image.maxScale;
                } else {
                    mZoomAnchorX = e.getX();
                    mZoomAnchorY = e.getY();
                    mZoomTarget = image.minScale;
                }
                isSmoothZoom = true;
            }
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) { return false; }

    }

    /** Crop boundary in image coordinates */
    public class CropPoint {

        /**
         * Outer crop rectangle in source pixels of the main page.
         */
        float top; // top of crop area
        float left;
        float right;
        float bottom;

        /**
         * Corner points, each either exactly on its rectangle corner or pulled inward; a pulled
         * corner cuts a rectangular notch out of that corner of the crop area.
         */
        Vec2f topLeft;
        Vec2f topRight;
        Vec2f bottomLeft;
        Vec2f bottomRight;

        /**
         * The no-argument form covers the whole main page, the margin form a centred fraction of
         * the visible area, and the copy form duplicates another box.
         */
        public CropPoint() { set(); }

        public CropPoint(float margin) { set(margin); }

        public CropPoint(@NonNull CropPoint from) { set(from); }

        @Override
        @NonNull
        @CheckResult
        public String toString() { return "(" + left + ", " + top + "), (" + right + ", " + bottom + ")"; }

        /* Set to cover whole image */
        protected void set() {
            // Does nothing when no page is current.
            ImageData image = getMainPageImageData();
            if (image == null) { return; }
            set(0f, 0f, image.width, image.height);
        }

        /**
         * Converts the visible screen to source pixels and insets it so the box covers the central
         * fraction margin. Example: screen 1000 x 2000, margin 0.8, scale 2, page x = -100:
         * margLeft = 50 and width = 500, so left = 100 and right = 500, which appear at screen x
         * 100 and 900.
         */
        protected void set(float margin) {
            ImageData image = getMainPageImageData();
            if (image == null) { return; }
            float margLeft = (mScreenWidth - (mScreenWidth * margin)) * .5f / image.scale;
            float margTop = (mScreenHeight - (mScreenHeight * margin)) * .5f / image.scale;
            float width = mScreenWidth / image.scale;
            float height = mScreenHeight / image.scale;
            float dX = -image.x / image.scale;
            float dY = -image.y / image.scale;
            top = dY + margTop;
            bottom = top + height - margTop - margTop;
            left = dX + margLeft;
            right = left + width - margLeft - margLeft;
            if (topLeft == null) {
                topLeft = new Vec2f(left, top);
                topRight = new Vec2f(right, top);
                bottomLeft = new Vec2f(left, bottom);
                bottomRight = new Vec2f(right, bottom);
            } else {
                topLeft.set(left, top);
                topRight.set(right, top);
                bottomLeft.set(left, bottom);
                bottomRight.set(right, bottom);
            }
        }

        /**
         * Copies into the existing vectors when present, avoiding allocation on each frame's
         * snapshot.
         */
        protected void set(@NonNull CropPoint from) {
            top = from.top;
            left = from.left;
            right = from.right;
            bottom = from.bottom;
            if (topLeft != null) {
                topLeft.set(from.topLeft);
                topRight.set(from.topRight);
                bottomLeft.set(from.bottomLeft);
                bottomRight.set(from.bottomRight);
            } else {
                topLeft = new Vec2f(from.topLeft);
                topRight = new Vec2f(from.topRight);
                bottomLeft = new Vec2f(from.bottomLeft);
                bottomRight = new Vec2f(from.bottomRight);
            }
        }

        /**
         * Sets a box without notches: every corner sits on its rectangle corner.
         */
        protected void set(float left, float top, float right, float bottom) {
            this.top = top;
            this.left = left;
            this.right = right;
            this.bottom = bottom;
            if (topLeft == null) {
                topLeft = new Vec2f(left, top);
                topRight = new Vec2f(right, top);
                bottomLeft = new Vec2f(left, bottom);
                bottomRight = new Vec2f(right, bottom);
            } else {
                topLeft.set(left, top);
                topRight.set(right, top);
                bottomLeft.set(left, bottom);
                bottomRight.set(right, bottom);
            }
        }

        /**
         * Moves the rectangle and all corners together.
         */
        protected void transform(float deltaX, float deltaY) {
            transform(new Vec2f(deltaX, deltaY));
        }

        protected void transform(@NonNull Vec2f drag) {
            top += drag.y;
            left += drag.x;
            right += drag.x;
            bottom += drag.y;
            topLeft.sum(drag);
            topRight.sum(drag);
            bottomLeft.sum(drag);
            bottomRight.sum(drag);
        }

        /**
         * Scales about the origin of source coordinates.
         */
        protected void scale(float value) {
            top *= value;
            left *= value;
            right *= value;
            bottom *= value;
            topLeft.scale(value);
            topRight.scale(value);
            bottomLeft.scale(value);
            bottomRight.scale(value);
        }

        /**
         * Returns path that defines the crop area
         * @param objScale scale based on real value (power of 1.0)
         * @return path of the crop boundary
         */
        @CheckResult
        protected Path getPath(float objScale) {
            // Closed path of the polygon at the given scale; the loop point from getBoundaries
            // closes it.
            List<Vec2f> boundaries = getBoundaries(objScale, true);
            Path path = new Path();
            path.moveTo(boundaries.get(0).x, boundaries.get(0).y);
            for (Vec2f point : boundaries) {
                path.lineTo(point.x, point.y);
            }
            return path;
        }

        /**
         * Flattens the polygon into xyz floats shifted by (dX, dY) for GL line drawing; drawCrop
         * passes false because GL_LINE_LOOP closes the shape itself.
         */
        @CheckResult
        protected float[] getPoints(float dX, float dY, float objScale, boolean isLooping) {
            List<Vec2f> boundaries = getBoundaries(objScale, isLooping);
            float[] points = new float[boundaries.size() * 3];
            int count = 0;
            for (Vec2f point : boundaries) {
                points[count++] = point.x + dX;
                points[count++] = point.y + dY;
                points[count++] = 0f;
            }
            return points;
        }

        /**
         * Walks the crop outline clockwise from the top-left, scaled by objScale. A corner pulled
         * off its edges adds a point on each neighbouring edge, forming an L-shaped notch.
         * Example: left = top = 0 with topLeft at (50, 40) yields (0, 40), (50, 40), (50, 0)
         * before the top-right part. isLooping repeats the first point at the end.
         */
        @CheckResult
        protected List<Vec2f> getBoundaries(float objScale, boolean isLooping) {
            List<Vec2f> boundaries = new ArrayList<>();
            /* Points are located "clock-wise" from top-left point in the screen */
            if (left != topLeft.x) {
                boundaries.add(new Vec2f(left * objScale, topLeft.y * objScale));
            }
            boundaries.add(new Vec2f(topLeft.x * objScale, topLeft.y * objScale)); // top-left
            if (top != topLeft.y) {
                boundaries.add(new Vec2f(topLeft.x * objScale, top * objScale));
            }
            if (top != topRight.y) {
                boundaries.add(new Vec2f(topRight.x * objScale, top * objScale));
            }
            boundaries.add(new Vec2f(topRight.x * objScale, topRight.y * objScale)); // top-right
            if (right != topRight.x) {
                boundaries.add(new Vec2f(right * objScale, topRight.y * objScale));
            }
            if (right != bottomRight.x) {
                boundaries.add(new Vec2f(right * objScale, bottomRight.y * objScale));
            }
            boundaries.add(new Vec2f(bottomRight.x * objScale, bottomRight.y * objScale)); // bottom-right
            if (bottom != bottomRight.y) {
                boundaries.add(new Vec2f(bottomRight.x * objScale, bottom * objScale));
            }
            if (bottom != bottomLeft.y) {
                boundaries.add(new Vec2f(bottomLeft.x * objScale, bottom * objScale));
            }
            boundaries.add(new Vec2f(bottomLeft.x * objScale, bottomLeft.y * objScale)); // bottom-left
            if (left != bottomLeft.x) {
                boundaries.add(new Vec2f(left * objScale, bottomLeft.y * objScale));
            }
            if (isLooping) {
                boundaries.add(boundaries.get(0)); // Close the loop
            }
            return boundaries;
        }

        /**
         * Drags the held corner. The touch is converted to source pixels and clamped to the page
         * (two page widths for a middle page in wide mode); both limit passes edit a copy, which
         * is then written back with one set call.
         */
        private void moveCropSpot(@NonNull final MotionEvent event) {
            if (mImageList != null && mCurrentIndex >= 0 && mCurrentIndex < mImageList.size()) {
                CropPoint copy = new CropPoint(this);
                ImageData image = getMainPageImageData();
                if (image == null) { return; }
                float deltaX = (event.getX() - image.x) / image.scale;
                float deltaY = (event.getY() - image.y) / image.scale;
                if (deltaX < 0f) { deltaX = 0f; }
                if (deltaY < 0f) { deltaY = 0f; }
                if (isWideMode() && !image.isFirstPage && !image.isLastPage) {
                    if (deltaX > image.width << 1) { deltaX = image.width << 1; }
                } else if (deltaX > image.width) { deltaX = image.width; }
                if (deltaY > image.height) { deltaY = image.height; }
                boolean isChanged = moveCropSpotLimit(copy, deltaX, deltaY);
                moveCropSpotLimitBound(copy, isChanged, deltaX, deltaY);
                set(copy);
            }
        }

        /**
         * Moves the held corner while keeping it one spot radius from its two neighbours; if it
         * would also pass the diagonal corner's inset on both axes, only the axis with the smaller
         * overshoot is clamped. Example, top-left held, neighbours far away, bottom-right at (300,
         * 400), radius 30: a touch at (290, 380) overshoots x by 20 and y by 10, so y becomes 370.
         * Returns whether the corner was already inside the rectangle before this move, or detail
         * mode is on.
         */
        @CheckResult
        private boolean moveCropSpotLimit(@NonNull final CropPoint point, float deltaX, float deltaY) {
            boolean isChanged = false;
            if (mCropSpot == EDIT_SPOT_LEFT + EDIT_SPOT_TOP) {
                isChanged = point.topLeft.x > point.left || point.topLeft.y > point.top;
                float value;
                value = point.topRight.x - EDIT_SPOT_RADIUS;
                if (deltaX > value) { deltaX = value; }
                value = point.bottomLeft.y - EDIT_SPOT_RADIUS;
                if (deltaY > value) { deltaY = value; }
                value = point.bottomRight.x - EDIT_SPOT_RADIUS;
                float anotherValue = point.bottomRight.y - EDIT_SPOT_RADIUS;
                if (deltaX > value && deltaY > anotherValue) {
                    float valueX = deltaX - value;
                    float valueY = deltaY - anotherValue;
                    if (valueX < valueY) { deltaX = value; }
                    else { deltaY = anotherValue; }
                }
                point.topLeft.x = deltaX;
                point.topLeft.y = deltaY;
            } else if (mCropSpot == EDIT_SPOT_RIGHT + EDIT_SPOT_TOP) {
                isChanged = point.topRight.x < point.right || point.topRight.y > point.top;
                float value;
                value = point.topLeft.x + EDIT_SPOT_RADIUS;
                if (deltaX < value) { deltaX = value; }
                value = point.bottomRight.y - EDIT_SPOT_RADIUS;
                if (deltaY > value) { deltaY = value; }
                value = point.bottomLeft.x + EDIT_SPOT_RADIUS;
                float anotherValue = point.bottomLeft.y - EDIT_SPOT_RADIUS;
                if (deltaX < value && deltaY > anotherValue) {
                    float valueX = value - deltaX;
                    float valueY = deltaY - anotherValue;
                    if (valueX < valueY) { deltaX = value; }
                    else { deltaY = anotherValue; }
                }
                point.topRight.x = deltaX;
                point.topRight.y = deltaY;
            } else if (mCropSpot == EDIT_SPOT_LEFT + EDIT_SPOT_BOTTOM) {
                isChanged = point.bottomLeft.x > point.left || point.bottomLeft.y < point.bottom;
                float value;
                value = point.bottomRight.x - EDIT_SPOT_RADIUS;
                if (deltaX > value) { deltaX = value; }
                value = point.topLeft.y + EDIT_SPOT_RADIUS;
                if (deltaY < value) { deltaY = value; }
                value = point.topRight.x - EDIT_SPOT_RADIUS;
                float anotherValue = point.topRight.y + EDIT_SPOT_RADIUS;
                if (deltaX > value && deltaY < anotherValue) {
                    float valueX = deltaX - value;
                    float valueY = anotherValue - deltaY;
                    if (valueX < valueY) { deltaX = value; }
                    else { deltaY = anotherValue; }
                }
                point.bottomLeft.x = deltaX;
                point.bottomLeft.y = deltaY;
            } else if (mCropSpot == EDIT_SPOT_RIGHT + EDIT_SPOT_BOTTOM) {
                isChanged = point.bottomRight.x < point.right || point.bottomRight.y < point.bottom;
                float value;
                value = point.bottomLeft.x + EDIT_SPOT_RADIUS;
                if (deltaX < value) { deltaX = value; }
                value = point.topRight.y + EDIT_SPOT_RADIUS;
                if (deltaY < value) { deltaY = value; }
                value = point.topLeft.x + EDIT_SPOT_RADIUS;
                float anotherValue = point.topLeft.y + EDIT_SPOT_RADIUS;
                if (deltaX < value && deltaY < anotherValue) {
                    float valueX = value - deltaX;
                    float valueY = anotherValue - deltaY;
                    if (valueX < valueY) { deltaX = value; }
                    else { deltaY = anotherValue; }
                }
                point.bottomRight.x = deltaX;
                point.bottomRight.y = deltaY;
            }
            // Detail mode always counts as detached.
            isChanged |= isCropModeDetail;
            return isChanged;
        }

        /**
         * Call after manipulate crop spots, to prevent points moving outside of the box
         * and to prevent making double-lined
         * @param point point object to check bound.
         * @param isChanged "true" if the corner is already detached from the boundary, or in detail mode
         * @param deltaX touched x position in image coordinates
         * @param deltaY touched y position in image coordinates
         */
        private void moveCropSpotLimitBound(@NonNull final CropPoint point, boolean isChanged, float deltaX, float deltaY) {
            // An edge follows the held corner when the corner was still on its edges or the touch
            // goes beyond the edge outward; the edge stays one spot radius from the opposite
            // corners, and corners lying on or outside the new edge are pulled onto it.
            if ((mCropSpot & EDIT_SPOT_TOP) != 0 && (!isChanged || point.top >= deltaY)) {
                float margin = point.bottomLeft.y - EDIT_SPOT_RADIUS;
                if (deltaY > margin) { deltaY = margin; }
                margin = point.bottomRight.y - EDIT_SPOT_RADIUS;
                if (deltaY > margin) { deltaY = margin; }
                point.top = deltaY;
                if (point.topLeft.y <= point.top) { point.topLeft.y = deltaY; }
                if (point.topRight.y <= point.top) { point.topRight.y = deltaY; }
            }
            if ((mCropSpot & EDIT_SPOT_LEFT) != 0 && (!isChanged || point.left >= deltaX)) {
                float margin = point.topRight.x - EDIT_SPOT_RADIUS;
                if (deltaX > margin) { deltaX = margin; }
                margin = point.bottomRight.x - EDIT_SPOT_RADIUS;
                if (deltaX > margin) { deltaX = margin; }
                point.left = deltaX;
                if (point.topLeft.x <= point.left) { point.topLeft.x = deltaX; }
                if (point.bottomLeft.x <= point.left) { point.bottomLeft.x = deltaX; }
            }
            if ((mCropSpot & EDIT_SPOT_RIGHT) != 0 && (!isChanged || point.right <= deltaX)) {
                float margin = point.topLeft.x + EDIT_SPOT_RADIUS;
                if (deltaX < margin) { deltaX = margin; }
                margin = point.bottomLeft.x + EDIT_SPOT_RADIUS;
                if (deltaX < margin) { deltaX = margin; }
                point.right = deltaX;
                if (point.topRight.x >= point.right) { point.topRight.x = deltaX; }
                if (point.bottomRight.x >= point.right) { point.bottomRight.x = deltaX; }
            }
            if ((mCropSpot & EDIT_SPOT_BOTTOM) != 0 && (!isChanged || point.bottom <= deltaY)) {
                float margin = point.topLeft.y + EDIT_SPOT_RADIUS;
                if (deltaY < margin) { deltaY = margin; }
                margin = point.topRight.y + EDIT_SPOT_RADIUS;
                if (deltaY < margin) { deltaY = margin; }
                point.bottom = deltaY;
                if (point.bottomLeft.y >= point.bottom) { point.bottomLeft.y = deltaY; }
                if (point.bottomRight.y >= point.bottom) { point.bottomRight.y = deltaY; }
            }
            if (point.topLeft.x == point.right || point.topLeft.y == point.top) {
                /* Align topLeft */
                point.topLeft.x = point.left;
                point.topLeft.y = point.top;
            }
            if (point.topRight.x == point.right || point.topRight.y == point.top) {
                point.topRight.x = point.right;
                point.topRight.y = point.top;
            }
            if (point.bottomLeft.x == point.left || point.bottomLeft.y == point.bottom) {
                point.bottomLeft.x = point.left;
                point.bottomLeft.y = point.bottom;
            }
            if (point.bottomRight.x == point.right || point.bottomRight.y == point.bottom) {
                point.bottomRight.x = point.right;
                point.bottomRight.y = point.bottom;
            }
            // A corner touching either of its edges is snapped to the rectangle corner, so a
            // corner is either exactly on it or strictly inside.
            if (point.topLeft.x == point.left || point.topLeft.y == point.top) {
                point.topLeft.x = point.left;
                point.topLeft.y = point.top;
            }
            if (point.topRight.x == point.right || point.topRight.y == point.top) {
                point.topRight.x = point.right;
                point.topRight.y = point.top;
            }
            if (point.bottomLeft.x == point.left || point.bottomLeft.y == point.bottom) {
                point.bottomLeft.x = point.left;
                point.bottomLeft.y = point.bottom;
            }
            if (point.bottomRight.x == point.right || point.bottomRight.y == point.bottom) {
                point.bottomRight.x = point.right;
                point.bottomRight.y = point.bottom;
            }
        }

        /**
         * Drags the whole box by the finger's movement in source pixels, then pushes it back
         * inside the page (two page widths for a middle page in wide mode). Example: scale 2 and a
         * 40 px move right shift the box by 20; if right then reaches 1010 on a 1000-wide page, a
         * second shift of -10 follows.
         */
        private void moveCropBoundary(@NonNull final MotionEvent event) {
            if (mCropPoint == null || mImageList == null || mCurrentIndex < 0 ||
                    mCurrentIndex >= mImageList.size()) { return; }
            ImageData image = getMainPageImageData();
            if (image == null) { return; }
            Vec2f now = new Vec2f(event.getX(), event.getY());
            Vec2f drag = Vec2f.subtract(now, mCropMovePrev);
            drag.x /= image.scale;
            drag.y /= image.scale;
            mCropPoint.transform(drag);
            /* Check Y bound */
            if (mCropPoint.top < 0) {
                // drag is reused to hold the correction; only one correction per axis is applied.
                drag.y = -mCropPoint.top;
            } else if (mCropPoint.bottom > image.height) {
                drag.y = image.height - mCropPoint.bottom;
            } else {
                drag.y = 0f;
            }
            /* Check X bound */
            if (mCropPoint.left < 0) {
                drag.x = -mCropPoint.left;
            } else if (isWideMode() && !image.isFirstPage && !image.isLastPage) {
                if (mCropPoint.right > image.width << 1) {
                    drag.x = (image.width << 1) - mCropPoint.right;
                }
            } else if (mCropPoint.right > image.width) {
                drag.x = image.width - mCropPoint.right;
            } else {
                drag.x = 0f;
            }
            if (drag.x != 0f || drag.y != 0f) {
                mCropPoint.transform(drag);
            }
            // The reference point is updated on each move so the next drag is incremental.
            mCropMovePrev = now;
        }

        /**
         * Whether the touch, converted to source pixels, lies inside the notched crop polygon.
         */
        @CheckResult
        private boolean checkCropInbound(@NonNull final MotionEvent event) {
            if (mImageList != null && mCurrentIndex >= 0 && mCurrentIndex < mImageList.size()) {
                ImageData image = getMainPageImageData();
                if (image == null) { return false; }
                return checkPolygonCollision(
                        (event.getX() - image.x) / image.scale,
                        (event.getY() - image.y) / image.scale,
                        null,
                        getBoundaries(1f, false)
                );
            }
            return false;
        }

        /**
         * Returns the spot code of the first corner, in the order top-left, top-right,
         * bottom-left, bottom-right, within EDIT_SPOT_EFFECTIVE_RANGE screen pixels of the touch,
         * or 0. The range is divided by scale so the comparison happens in source pixels.
         */
        @CheckResult
        private int checkCropSpot(@NonNull final MotionEvent event) {
            if (mImageList != null && mCurrentIndex >= 0 && mCurrentIndex < mImageList.size()) {
                ImageData image = getMainPageImageData();
                if (image == null) { return 0; }
                float deltaX = (event.getX() - image.x) / image.scale;
                float deltaY = (event.getY() - image.y) / image.scale;
                float margin = EDIT_SPOT_EFFECTIVE_RANGE / image.scale;
                Vec2f now = new Vec2f(deltaX, deltaY);
                float value = Vec2f.subtract(now, topLeft).getMagnitude();
                if (value < margin) { return EDIT_SPOT_LEFT + EDIT_SPOT_TOP; }
                value = Vec2f.subtract(now, topRight).getMagnitude();
                if (value < margin) { return EDIT_SPOT_RIGHT + EDIT_SPOT_TOP; }
                value = Vec2f.subtract(now, bottomLeft).getMagnitude();
                if (value < margin) { return EDIT_SPOT_LEFT + EDIT_SPOT_BOTTOM; }
                value = Vec2f.subtract(now, bottomRight).getMagnitude();
                if (value < margin) { return EDIT_SPOT_RIGHT + EDIT_SPOT_BOTTOM; }
            }
            return 0;
        }

    }

    /**
     * Runnable carrying values to another thread: the single-value constructor fills data, the
     * varargs one fills datas, and runners null them afterwards to drop references.
     */
    abstract static public class DataRunnable<T> implements Runnable {

        public T data = null;
        public T[] datas = null;

        public DataRunnable(final T data) {
            this.data = data;
        }

        @SafeVarargs
        public DataRunnable(final T... datas) {
            this.datas = datas;
        }

    }

    /** **************************************************** ***
     ***             Low-Level DrawArray methods              ***
     *** **************************************************** **/

    private int loadShader(int type, @NonNull String shaderCode) {
        // Returns the shader name after compiling the source; callers attach it to a program.
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * Claims the first free texture unit and returns its index, or -1 when all are taken; used
     * during uploads on the GL thread and released through resetTextureIndex.
     */
    public int useEmptyTextureIndex() {
        for (int i = 0; i < mTextureUsage.length; i++) {
            if (!mTextureUsage[i]) {
                mTextureUsage[i] = true;
                return i;
            }
        }
        return -1;
    }

    /**
     * Ignores indices outside the table, including -1.
     */
    private void resetTextureIndex(int index) {
        if (-1 < index && index < mTextureUsage.length) {
            mTextureUsage[index] = false;
        }
    }

    /**
     * Activates a program and refreshes the per-program state: disables the previous vertex
     * arrays, uploads uMVPMatrix, fetches attribute locations and enables them. Repeated calls for
     * the same program return at once, keeping the per-draw cost low.
     */
    private void setShader(int shaderId) {
        if (mCurrentShader == shaderId) { return; }
        if (mCurrentShader != -1) {
            GLES20.glDisableVertexAttribArray(mVertHandler);
            GLES20.glDisableVertexAttribArray(mUVHandler);
        }
        GLES20.glUseProgram(shaderId);
        mCurrentShader = shaderId;
        int handleMVP = GLES20.glGetUniformLocation(shaderId, "uMVPMatrix");
        GLES20.glUniformMatrix4fv(handleMVP, 1, false, matProjNView, 0);
        mVertHandler = GLES20.glGetAttribLocation(shaderId, "vPosition");
        GLES20.glEnableVertexAttribArray(mVertHandler);
        if (shaderId == mImageShaderProgram) {
            mUVHandler = GLES20.glGetAttribLocation(shaderId, "a_texCoord");
            GLES20.glEnableVertexAttribArray(mUVHandler);
            mSamplerHandler = GLES20.glGetUniformLocation(shaderId, "s_texture");
        } else if (shaderId == mShapeShaderProgram) {
            mColorHandler = GLES20.glGetUniformLocation(mShapeShaderProgram, "vColor");
        }
    }

    /**
     * Maps a unit index to GL_TEXTURE0..GL_TEXTURE31; anything outside 0..31 gives -1.
     */
    @CheckResult
    static public int getTextureSlotId(int index) {
        switch (index) {
            case 0: return GLES20.GL_TEXTURE0;
            case 1: return GLES20.GL_TEXTURE1;
            case 2: return GLES20.GL_TEXTURE2;
            case 3: return GLES20.GL_TEXTURE3;
            case 4: return GLES20.GL_TEXTURE4;
            case 5: return GLES20.GL_TEXTURE5;
            case 6: return GLES20.GL_TEXTURE6;
            case 7: return GLES20.GL_TEXTURE7;
            case 8: return GLES20.GL_TEXTURE8;
            case 9: return GLES20.GL_TEXTURE9;
            case 10: return GLES20.GL_TEXTURE10;
            case 11: return GLES20.GL_TEXTURE11;
            case 12: return GLES20.GL_TEXTURE12;
            case 13: return GLES20.GL_TEXTURE13;
            case 14: return GLES20.GL_TEXTURE14;
            case 15: return GLES20.GL_TEXTURE15;
            case 16: return GLES20.GL_TEXTURE16;
            case 17: return GLES20.GL_TEXTURE17;
            case 18: return GLES20.GL_TEXTURE18;
            case 19: return GLES20.GL_TEXTURE19;
            case 20: return GLES20.GL_TEXTURE20;
            case 21: return GLES20.GL_TEXTURE21;
            case 22: return GLES20.GL_TEXTURE22;
            case 23: return GLES20.GL_TEXTURE23;
            case 24: return GLES20.GL_TEXTURE24;
            case 25: return GLES20.GL_TEXTURE25;
            case 26: return GLES20.GL_TEXTURE26;
            case 27: return GLES20.GL_TEXTURE27;
            case 28: return GLES20.GL_TEXTURE28;
            case 29: return GLES20.GL_TEXTURE29;
            case 30: return GLES20.GL_TEXTURE30;
            case 31: return GLES20.GL_TEXTURE31;
            default: return -1;
        }
    }

    /**
     * Draws one textured quad at its page position plus dx, skipping pages without a texture. The
     * quad is rebuilt on every draw, so scrolling, zoom and flipping need no other update.
     */
    private void drawImage(@NonNull ImageData object, float dx) {
        if (object.uv == null) {
            return;
        }
        object.updateVertex(dx, 0f);

        setShader(mImageShaderProgram);
        /* for tansparency of PNG images */
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // Alpha blending for images with transparency, disabled again after the draw.
        GLES20.glEnable(GLES20.GL_BLEND);
        /* Send current data */
        GLES20.glVertexAttribPointer(mVertHandler, 3, GLES20.GL_FLOAT, false, 0, object.vertex);
        GLES20.glVertexAttribPointer(mUVHandler, 2, GLES20.GL_FLOAT, false, 0, object.uv);
        // The sampler takes the unit index the texture was bound to at upload.
        GLES20.glUniform1i(mSamplerHandler, object.textureIndex);
        // limit() / 3 vertices, four for a quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, object.vertex.limit() / 3);

        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Fills a shape's triangles with a flat color. Blending uses the constant color 1 - alpha for
     * the destination, so result = alpha * src + (1 - alpha) * dst per channel; example: alpha
     * 0.25 gives 0.25 src + 0.75 dst.
     */
    private void drawShape(@Nullable MarkerData object, @Nullable float[] color) {
        if (object == null || object.vertexBuffer == null || color == null) { return; }
        /* draw background (rect) */
        float value = 1f - color[3];
        /* modify program if required */
        setShader(mShapeShaderProgram);
        GLES20.glBlendColor(value, value, value, 1f);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_CONSTANT_COLOR);
        GLES20.glEnable(GLES20.GL_BLEND);
        /* Send current data */
        GLES20.glVertexAttribPointer(mVertHandler, 3, GLES20.GL_FLOAT, false, 0, object.vertexBuffer);
        GLES20.glUniform4fv(mColorHandler, 1, color, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, object.transform.length / 3);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Fills an axis-aligned rectangle given as left, top, right, bottom in screen pixels, with the
     * same blending as drawShape; a new buffer is made on each call.
     */
    private void drawRect(@Nullable float[] color, @Nullable float... positions) {
        if (color == null || positions == null) { return; }
        float[] vertices = {
                positions[0], positions[1], 0f,
                positions[2], positions[1], 0f,
                positions[0], positions[3], 0f,
                positions[2], positions[3], 0f
        };
        float value = 1f - color[3];
        ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);
        /* modify program if required */
        setShader(mShapeShaderProgram);
        GLES20.glBlendColor(value, value, value, 1f);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_CONSTANT_COLOR);
        GLES20.glEnable(GLES20.GL_BLEND);
        /* Send current data */
        GLES20.glVertexAttribPointer(mVertHandler, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glUniform4fv(mColorHandler, 1, color, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertices.length / 3);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Draws a closed outline in the color's RGB at full opacity, so a translucent fill still gets
     * a solid edge; blending is not enabled here. GL_LINE_LOOP joins the last point back to the
     * first.
     */
    private void drawLine(@Nullable float[] color, float thickness, @Nullable float... lines) {
        if (color == null || lines == null) { return; }
        float[] colorCopy = { color[0], color[1], color[2], 1f }; // opaque line
        ByteBuffer bb = ByteBuffer.allocateDirect(lines.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(lines);
        vertexBuffer.position(0);
        /* draw lines (closed polyline) */
        setShader(mShapeShaderProgram);
        /* Send current data */
        GLES20.glVertexAttribPointer(mVertHandler, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glUniform4fv(mColorHandler, 1, colorCopy, 0);
        GLES20.glLineWidth(thickness);
        GLES20.glDrawArrays(GLES20.GL_LINE_LOOP, 0, lines.length / 3);
    }

    /**
     * glDrawArrays can draw only triangle / gl_triangle_strip / gl_triangle_fan / line / point.
     * so convert to drawing with 3-points polygon
     * @param color color to paint
     * @param x x value of center point
     * @param y y value of center point
     * @param radius radius of circle to be drawn
     */
    private void drawCircle(@Nullable float[] color, float x, float y, float radius) {
        // A triangle fan: the centre plus 19 rim points, starting from (0, radius) rotated 20
        // degrees and advancing 20 degrees each step, so the last rim point repeats the first (380
        // = 20 degrees) and closes the disc.
        if (color == null) { return; }
        float[] colorCopy = { color[0], color[1], color[2], color[3] };
        Vec2f rimOffset = new Vec2f(0f, radius);
        float[] vertices = new float[EDIT_SPOT_VERTEX_COUNT * 3]; // 20 degree per step
        vertices[0] = x;
        vertices[1] = y;
        vertices[2] = 0f;
        for (int i = 3; i < vertices.length; i += 3) {
            rimOffset.rotateFast(0.34906584f); // 20 degrees in radian
            vertices[i] = rimOffset.x + x;
            vertices[i + 1] = rimOffset.y + y;
            vertices[i + 2] = 0f;
        }
        ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);
        /* modify program if required */
        setShader(mShapeShaderProgram);
        /* Send current data */
        GLES20.glVertexAttribPointer(mVertHandler, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glUniform4fv(mColorHandler, 1, colorCopy, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, vertices.length / 3);
    }

    /** **************************************************** ***
     ***             High-Level DrawArray methods             ***
     *** **************************************************** **/

    private void drawProgress(float dx) {
        // Spinner for pages still loading: centred on the screen, or on its left half in wide
        // mode, at scale 1, turning 5 degrees per frame and wrapped at 2π. Setting isProgressing
        // keeps frames coming so it keeps turning.
        if (mProgressImage == null || !mProgressImage.isLoaded()) { return; }
        /* setup progress object */
        isProgressing = true;
        float screenWidth = mScreenWidth;
        if (isWideMode()) { screenWidth *= .5f; }
        mProgressImage.x = (screenWidth - mProgressImage.width) * .5f;
        mProgressImage.y = (mScreenHeight - mProgressImage.height) * .5f;
        mProgressImage.rotate += 0.08726646f; // 5 degrees 0.087266463
        mProgressImage.scale = 1f;
        if (mProgressImage.rotate > 6.2831855f) { mProgressImage.rotate -= 6.2831855f; }
        /* draw progress background */
        drawImage(mProgressImage, dx);
    }

    /**
     * Same centring as the spinner, without rotation, for pages that cannot be shown.
     */
    private void drawNoImage(float dx) {
        if (mNoImage == null || !mNoImage.isLoaded()) { return; }
        float screenWidth = mScreenWidth;
        if (isWideMode()) { screenWidth *= .5f; }
        mNoImage.x = (screenWidth - mNoImage.width) * .5f;
        mNoImage.y = (mScreenHeight - mNoImage.height) * .5f;
        mNoImage.scale = 1f;
        drawImage(mNoImage, dx);
    }

    /**
     * Loading text drawn below the spinner, offset by the spinner's height; needs both images
     * loaded and the option switched on.
     */
    private void drawProgressText(float dx) {
        if (!isShowProgressText) { return; }
        if (mProgressImage == null || !mProgressImage.isLoaded()) { return; }
        if (mProgressTextImage == null || !mProgressTextImage.isLoaded()) { return; }
        /* setup progress text object (relative position) */
        float screenWidth = mScreenWidth;
        if (isWideMode()) { screenWidth *= .5f; }
        mProgressTextImage.x = (screenWidth - mProgressTextImage.width) * .5f;
        mProgressTextImage.y = (mScreenHeight - mProgressTextImage.height) * .5f + mProgressImage.height; // height of image
        mProgressTextImage.scale = 1f;
        drawImage(mProgressTextImage, dx);
    }

    /** Draw the page left of the current one while flipping */
    private void drawPrevPage() {
        // The previous page appears only once the current page is pushed right by at least the
        // page gap, and it sits one screen width plus the gap to the left. Example: a 1080 screen,
        // gap 20 and mPosition 300 give dx = -800.
        if (mPosition < mPageOffset) { return; }
        int index = mCurrentIndex - 1;
        // In wide mode spreads pair an odd page on the left with the following even page on the
        // right, and page 0 stands alone after a blank; the previous spread's right page is the
        // even index below.
        if (isWideMode() && (index & 0x01) != 0) { index--; }
        if (index < 0) { return; }
        float dx = mPosition - mScreenWidth - mPageOffset;
        ImageData image = mImageList.get(index);
        if (isWideMode()) {
            if (index > 0) {
                ImageData another = mImageList.get(index - 1);
                // The left page takes the right page's position and scale so both halves line up;
                // if it cannot be drawn, half a screen is skipped instead of its width.
                another.x = image.x;
                another.y = image.y;
                another.scale = image.scale;
                if (drawPage(dx, another)) {
                    dx += another.width * another.scale;
                } else {
                    dx += mScreenWidth * .5f;
                }
            } else {
                if (mBlankImage != null) {
                    mBlankImage.x = image.x;
                    drawPage(dx, mBlankImage);
                }
                dx += mScreenWidth * .5f;
            }
        }
        drawPage(dx, image);
    }

    /**
     * Draws the current page or spread with its overlays, or with the crop UI in crop mode. In
     * wide mode the first page gets a blank on the left half, the last page a blank to its right,
     * and a middle spread draws the left page with its own overlays before shifting dx by its
     * width for the right page.
     */
    private void drawCurrentPage() {
        ImageData image = getMainPageImageData();
        if (image == null) { return; }
        float dx = mPosition;
        if (isWideMode()) {
            if (isFirstPage()) {
                if (mBlankImage != null) {
                    mBlankImage.x = image.x;
                    drawPage(dx, mBlankImage);
                }
                dx += mScreenWidth * .5f;
            } else if (isLastPage()) {
                if (mBlankImage != null) {
                    mBlankImage.x = image.x + image.width * image.scale;
                    drawPage(dx, mBlankImage);
                }
            } else {
                ImageData subImage = getSubPageImageData();
                if (subImage != null) {
                    subImage.x = image.x;
                    subImage.y = image.y;
                    subImage.scale = image.scale;
                    if (drawPage(dx, subImage)) {
                        drawArticle(dx, subImage);
                        drawMarker(dx, subImage);
                        drawIcon(dx, subImage);
                        dx += subImage.width * subImage.scale;
                    } else {
                        dx += mScreenWidth * .5f;
                    }
                }
            }
        }
        // Without the main texture there is nothing to place overlays on.
        if (!drawPage(dx, image)) { return; }
        if (mCropPoint != null) {
            drawCrop(image);
        } else {
            drawArticle(dx, image);
            drawMarker(dx, image);
            drawIcon(dx, image);
        }
    }

    /** Draw the page right of the current one while flipping */
    private void drawNextPage() {
        // Mirror of drawPrevPage for a page pushed left past the gap, placed one screen width plus
        // the gap to the right.
        if (mPosition > -mPageOffset) { return; }
        int index = mCurrentIndex + 1;
        // Wide mode skips to the next spread's right page, index + 2; when that lies just past the
        // end, the spread's left page is the last page and is drawn alone with a blank on its
        // right.
        if (isWideMode()) { index++; }
        float dx = mPosition + mScreenWidth + mPageOffset;
        if (isWideMode()) {
            if (index < mImageList.size()) {
                ImageData image = mImageList.get(index);
                if (index > 0) {
                    ImageData another = mImageList.get(index - 1);
                    if (another != null) {
                        another.x = image.x;
                        another.y = image.y;
                        another.scale = image.scale;
                        if (drawPage(dx, another)) {
                            dx += another.width * another.scale;
                        } else {
                            dx += mScreenWidth * .5f;
                        }
                    }
                }
                drawPage(dx, image);
            } else if (index <= mImageList.size()) {
                /* last page alone with blank */
                ImageData image = mImageList.get(index - 1);
                drawPage(dx, image);
                if (mBlankImage != null) {
                    mBlankImage.x = image.x;
                    drawPage(dx + image.width * image.scale, mBlankImage);
                }
            }
        } else if (index < mImageList.size()) {
            drawPage(dx, mImageList.get(index));
        }
    }

    /**
     * Articles are drawn for the page whenever they exist, unlike markers, which also need
     * isShowMarker.
     */
    private void drawArticle(float dx, @NonNull ImageData image) {
        if (mArticleList == null || mArticleList.size() < 1) { return; }
        try {
            for (MarkerData article : mArticleList) {
                if (article.pageKey == image.pageKey) {
                    drawArticleBoundary(image, article, dx, true);
                }
            }
        } catch (ConcurrentModificationException | NullPointerException e) {
            /* list changed during drawing, skip this frame */
        }
    }

    private void drawMarker(float dx, @NonNull ImageData image) {
        if (!isShowMarker || mMarkerList == null) { return; }
        // Tells hideAnchorTimer that markers were on screen this frame.
        isMarkerDrawn = true;
        try {
            for (int i = 0; i < mMarkerList.size(); i++) {
                MarkerData marker = mMarkerList.get(i);
                if (marker.pageKey == image.pageKey) {
                    // Selection compares with the index in the whole marker list, the same index
                    // checkMarkers stores.
                    drawMarker(image, marker, dx, mSelectedAnchor == i, true);
                }
            }
        } catch (ConcurrentModificationException | NullPointerException e) {
            /* list changed during drawing, skip this frame */
        }
    }

    private void drawIcon(float dx, @NonNull ImageData image) {
        if (mIconList == null) { return; }
        try {
            for (IconData icon : mIconList) {
                if (icon.pageKey == image.pageKey) {
                    drawIcon(image, icon, dx, true);
                }
            }
        } catch (ConcurrentModificationException | NullPointerException e) {
            /* list changed during drawing, skip this frame */
        }
    }

    /**
     * Draw page image, or progress / no-image placeholder
     * @return true if the page image itself was drawn
     */
    private boolean drawPage(float dx, @Nullable ImageData image) {
        // A page counts as drawable only with a texture and a computed scale; otherwise the
        // no-image or loading placeholder appears at the same dx.
        if (image != null && image.scale != 0f && image.isLoaded()) {
            drawImage(image, dx);
            return true;
        }
        if (image != null) {
            if (image.isNoImage) {
                drawNoImage(dx);
            } else {
                drawProgress(dx);
                drawProgressText(dx);
                // On each frame the spinner shows, loading is tried again; the guards in loadImage
                // stop duplicate work.
                image.loadImage();
            }
        }
        return false;
    }

    private void drawArticleBoundary(@NonNull ImageData image, @NonNull MarkerData article, float dx, boolean isVisible) {
        if (image.scale == 0f || article.vertices == null) { return; }
        if (article.normalColor == null) { return; }
        // Fill and outline follow the page's position, offset and scale every frame; the outline
        // uses the fill color at full opacity.
        article.updateVertex(image.x + dx, image.y, image.scale);
        drawShape(article, article.normalColor);
        drawLine(article.normalColor, 1f, article.linePos);
    }

    private void drawIcon(@NonNull ImageData image, @NonNull IconData icon, float dx, boolean isVisible) {
        if (image.scale == 0f) { return; }
        if (!icon.isLoaded()) { return; }
        float x = image.x;
        float y = image.y;
        float scale = image.scale;
        // Icon offsets are in source pixels, so they scale with the page, and the icon takes the
        // page scale too.
        icon.x = x + icon.offsetX * scale;
        icon.y = y + icon.offsetY * scale;
        icon.scale = scale;
        icon.updateVertex(dx, 0f);
        drawImage(icon, dx);
    }

    private void drawMarker(@NonNull ImageData image, @NonNull MarkerData marker, float dx,
                            boolean isSelected, boolean isVisible) {
        if (image.scale == 0f || marker.vertices == null) { return; }
        // The selected marker uses its select color; without a color for its state it is skipped.
        float[] color = isSelected ? marker.selectColor : marker.normalColor;
        if (color == null) { return; }
        marker.updateVertex(image.x + dx, image.y, image.scale);
        drawShape(marker, color);
        drawLine(color, 1f, marker.linePos);
    }

    private void drawCrop(@NonNull ImageData image) {
        // Snapshots the box for this frame, then dims outside it, outlines it and marks the four
        // corners with handles.
        if (mSyncPoint == null) {
            mSyncPoint = new CropPoint(mCropPoint);
        } else {
            mSyncPoint.set(mCropPoint);
        }
        float x = image.x;
        float y = image.y;
        float scale = image.scale;
        drawDimmed(x, y, scale, image.width, image.height);
        drawLine(mCropColor, EDIT_LINE_THICKNESS, mSyncPoint.getPoints(x, y, scale, false));
        drawCircle(mCropColor, mSyncPoint.topLeft.x * scale + x, mSyncPoint.topLeft.y * scale + y,
                EDIT_SPOT_RADIUS);
        drawCircle(mCropColor, mSyncPoint.topRight.x * scale + x, mSyncPoint.topRight.y * scale + y,
                EDIT_SPOT_RADIUS);
        drawCircle(mCropColor, mSyncPoint.bottomLeft.x * scale + x, mSyncPoint.bottomLeft.y * scale + y,
                EDIT_SPOT_RADIUS);
        drawCircle(mCropColor, x + mSyncPoint.bottomRight.x * scale, y + mSyncPoint.bottomRight.y * scale,
                EDIT_SPOT_RADIUS);
    }

    /** Dim the area outside of the crop boundary */
    private void drawDimmed(float x, float y, float scale, int width, int height) {
        // Dims everything outside the crop polygon with eight rectangles: four strips beside the
        // edges and four corner blocks that also cover any notches. Outer sides reach the screen
        // edge, and each rectangle is drawn only if it is non-empty after clamping. The offset
        // includes mPosition so the dimming moves with a flipping page.
        Vec2f from = new Vec2f();
        Vec2f to = new Vec2f();
        Vec2f offset = new Vec2f(mPosition + x, y);
        float imageWidth = width;
        float imageHeight = height;
        /* left */
        from.x = 0f;
        from.y = mSyncPoint.topLeft.y;
        to.x = mSyncPoint.left;
        to.y = mSyncPoint.bottomLeft.y;
        scaleAndTransform(from, to, offset, scale);
        if (0f < to.x && from.y < to.y) {
            drawRect(mDimmedColor, 0f, from.y, to.x, to.y);
        }
        /* right */
        from.x = mSyncPoint.right;
        from.y = mSyncPoint.topRight.y;
        to.x = imageWidth;
        to.y = mSyncPoint.bottomRight.y;
        scaleAndTransform(from, to, offset, scale);
        if (from.x < mScreenWidth && from.y < to.y) {
            drawRect(mDimmedColor, from.x, from.y, mScreenWidth, to.y);
        }
        /* top */
        from.x = mSyncPoint.topLeft.x;
        from.y = 0f;
        to.x = mSyncPoint.topRight.x;
        to.y = mSyncPoint.top;
        scaleAndTransform(from, to, offset, scale);
        if (from.x < to.x && 0f < to.y) {
            drawRect(mDimmedColor, from.x, 0f, to.x, to.y);
        }
        /* bottom */
        from.x = mSyncPoint.bottomLeft.x;
        from.y = mSyncPoint.bottom;
        to.x = mSyncPoint.bottomRight.x;
        to.y = imageHeight;
        scaleAndTransform(from, to, offset, scale);
        if (from.x < to.x && from.y < mScreenHeight) {
            drawRect(mDimmedColor, from.x, from.y, to.x, mScreenHeight);
        }
        /* top-left */
        from.x = 0f;
        from.y = 0f;
        to.x = mSyncPoint.topLeft.x;
        to.y = mSyncPoint.topLeft.y;
        scaleAndTransform(from, to, offset, scale);
        if (0f < to.x && 0f < to.y) {
            drawRect(mDimmedColor, 0f, 0f, to.x, to.y);
        }
        /* top-right */
        from.x = mSyncPoint.topRight.x;
        from.y = 0f;
        to.x = imageWidth;
        to.y = mSyncPoint.topRight.y;
        scaleAndTransform(from, to, offset, scale);
        if (from.x < mScreenWidth && 0f < to.y) {
            drawRect(mDimmedColor, from.x, 0f, mScreenWidth, to.y);
        }
        /* bottom-left */
        from.x = 0f;
        from.y = mSyncPoint.bottomLeft.y;
        to.x = mSyncPoint.bottomLeft.x;
        to.y = imageHeight;
        scaleAndTransform(from, to, offset, scale);
        if (0f < to.x && from.y < mScreenHeight) {
            drawRect(mDimmedColor, 0f, from.y, to.x, mScreenHeight);
        }
        /* bottom-right */
        from.x = mSyncPoint.bottomRight.x;
        from.y = mSyncPoint.bottomRight.y;
        to.x = imageWidth;
        to.y = imageHeight;
        scaleAndTransform(from, to, offset, scale);
        if (from.x < mScreenWidth && from.y < mScreenHeight) {
            drawRect(mDimmedColor, from.x, from.y, mScreenWidth, mScreenHeight);
        }
    }

    /** Convert image coordinates to screen coordinates and clamp them to the screen */
    private void scaleAndTransform(@NonNull Vec2f from, @NonNull Vec2f to, @NonNull Vec2f offset, float scale) {
        // Source pixels to screen pixels; then only the outer sides are clamped: from to at least
        // 0, to at most the screen size.
        from.scale(scale);
        to.scale(scale);
        from.sum(offset);
        to.sum(offset);
        if (from.x < 0f) { from.x = 0f; }
        if (from.y < 0f) { from.y = 0f; }
        if (to.x > mScreenWidth) { to.x = mScreenWidth; }
        if (to.y > mScreenHeight) { to.y = mScreenHeight; }
    }

    /** **************************************************** ***
     ***             Gesture handler methods                  ***
     *** **************************************************** **/

    /** Handling touch event */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // No page yet: touches fall through to the default handling.
        if (mCurrentIndex < 0) {
            Log.i(TAG, "No index");
            return super.onTouchEvent(event);
        }
        // Any touch restarts continuous rendering so flags set below take effect on the following
        // frames.
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        switch(event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger starts a pinch; mLength 0 makes imageZoom's first move only
                // record the distance.
                if (event.getPointerCount() > 1) {
                    isDualTouched = true; // multi touch gesture start
                    isSmoothZoom = false;
                    mLength = 0f;
                } else {
                    // A fresh single touch clears the axis lock and, in crop mode, records which
                    // corner handle it is on.
                    isDualTouched = false;
                    mScrollDirection = 0;
                    if (mCropPoint != null) {
                        mCropSpot = mCropPoint.checkCropSpot(event);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL:
                // Release ends a pinch or, with a marker selected, lets checkMarkers jump to its
                // linked page; all per-gesture modes are reset afterwards.
                if (isDualTouched) {
                    mLength = 0f;
                    isZoom = false;
                    isSmoothZoom = false;
                } else if (mSelectedAnchor > -1) {
                    checkMarkers(event, true);
                }
                /* Reset all event */
                isCropModeDetail = false;
                isCropModeMove = false;
                mCropSpot = 0;
                isLongPressed = false;
                mSelectedAnchor = -1;
                /* Indicate that gesture stopped */
                isScroll = false;
                break;
            case MotionEvent.ACTION_MOVE:
                /* multi touch gesture progressing */
                if (mPosition == 0f && event.getPointerCount() > 1) {
                    // Pinching works only while no page is displaced by a flip.
                    isDualTouched = true;
                    isZoom = true;
                    isSmoothZoom = false;
                    ImageData image = getMainPageImageData();
                    if (image != null) {
                        image.imageZoom(event);
                    }
                }
                /* Check marker to select */
                if (isLongPressed) {
                    // While the long press is held, moving re-selects the marker under the finger.
                    checkMarkers(event, false);
                }
                /* Check crop mode touch event */
                if (mCropPoint != null) {
                    // A held corner drags that corner; otherwise a long press inside the box drags
                    // the whole box.
                    if (mCropSpot != 0) {
                        mCropPoint.moveCropSpot(event);
                    } else if (isCropModeMove) {
                        mCropPoint.moveCropBoundary(event);
                    }
                }
                break;
        }
        // The detector sees the event after the flags above were updated, so onScroll and onFling
        // read the current pinch and crop state.
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    /** Hide markers when their life time passed */
    private void hideAnchorTimer() {
        // Counts down only on frames after markers were drawn, and pauses while a marker is
        // selected or a long press is held; the first counted frame only records the time.
        // Example: 1500 ms at 16 ms per frame hides markers after about 94 frames.
        if (!isMarkerDrawn || mHideMarkerTimer <= 0 || mSelectedAnchor >= 0 || isLongPressed) { return; }
        long now = System.currentTimeMillis();
        long elapsed = now - mPreviousMillis;
        if (mPreviousMillis == 0) {
            mPreviousMillis = now;
            return;
        }
        mPreviousMillis = now;
        mHideMarkerTimer -= elapsed;
        // Hiding resets the clock so the next showing starts counting afresh.
        if (mHideMarkerTimer < 1) {
            isShowMarker = false;
            mPreviousMillis = 0;
        }
        isMarkerDrawn = false;
    }

    /** Zoom step by step toward the target scale */
    private void smoothZoom() {
        // Animates the main page toward mZoomTarget about the anchor. Zooming in multiplies by 1 -
        // diff * 0.25, fast when far: from 1 toward 3, diff -2 gives 1.5, then 2.06. Zooming out
        // shrinks by 15% per frame. Within 0.001 it snaps to the target and stops; scaleTo's
        // clamping limits every step.
        if (!isSmoothZoom) { return; }
        if (mPosition == 0f && mPreviewListener == null) {
            ImageData image = getMainPageImageData();
            if (image != null && image.scale != 0f) {
                float diff = image.scale - mZoomTarget;
                if (diff < -0.001f) {
                    image.scaleTo(image.scale * (1f - diff * .25f), mZoomAnchorX, mZoomAnchorY);
                } else if (diff > 0.001f) {
                    image.scaleTo(image.scale * .85f, mZoomAnchorX, mZoomAnchorY);
                } else {
                    image.scaleTo(mZoomTarget, mZoomAnchorX, mZoomAnchorY);
                    isSmoothZoom = false;
                }
            }
            return;
        }
        // During a flip or in preview mode a pending smooth zoom is dropped.
        isSmoothZoom = false;
        isZoom = false;
    }

    /** Update scroll animation per frame */
    private void smoothScroll() {
        // One animation per frame, in priority order: a pending fling decides a flip; a displaced
        // page without a finger down slides back; remaining velocity scrolls; otherwise a moveTo
        // target is approached.
        if (isFling) {
            /* stop scrolling and snap to the image */
            checkFlipping();
            isSmoothScroll = false;
        } else if (mPosition != 0f && !isScroll) {
            /* scroll positions to "0" */
            inertialFlip();
        } else if (mVelocityX != 0f || mVelocityY != 0f) {
            /* "scroll" image during high speed "drag" */
            inertialScroll();
        } else if (isSmoothScroll) {
            /* move image toward the target position */
            inertialTransform();
        }
    }

    private void inertialFlip() {
        // Slides mPosition toward 0 by the larger of |mOverDrive| and mFlipSpeed per frame.
        // Example with speed 40 from 300: 260, 220 and so on down to 20, then 0.
        float diff = mOverDrive > 0 ? mOverDrive : -mOverDrive;
        if (diff < mFlipSpeed) { diff = mFlipSpeed; }
        if (mPosition > diff) {
            mPosition -= diff;
        } else if (mPosition < -diff) {
            mPosition += diff;
        } else {
            mPosition = 0f;
            mOverDrive = 0f;
        }
        mVelocityX = 0f;
        mVelocityY = 0f;
        isSmoothScroll = false;
    }

    private void inertialScroll() {
        // Friction of 0.95 per frame: a velocity of 30 falls below 1 after about 66 frames.
        mVelocityX *= mBrake;
        mVelocityY *= mBrake;
        // The last horizontal velocity doubles as the flip speed for inertialFlip and the fling
        // test in checkFlipping.
        mOverDrive = mVelocityX;

        // Scroll image and move to adjesent page if possible
        float flip = 0f;
        // With a page already displaced, the negated velocity moves the flip directly; otherwise
        // it drags the image, only the overflow past its edge flips, and mOverDrive is cleared.
        if (mPosition != 0f) {
            flip = -mOverDrive;
        } else {
            ImageData image = getMainPageImageData();
            if (image != null) {
                /* Pass all velocity to prev/next page */
                flip = image.imageDrag(mVelocityX, mVelocityY);
            }
            mFlipDirection = 0;
            mOverDrive = 0f;
        }
        /* Stop when velocity is small */
        if (mVelocityX < 1f && mVelocityX > -1f &&
                mVelocityY < 1f && mVelocityY > -1f) {
            mVelocityX = 0f;
            mVelocityY = 0f;
        }
        /* if one page and flip, do not flip */
        if (mImageList.size() < 2) { flip = 0f; }
        /* check pane dividing */
        if (flip != 0f && isScroll && mCropPoint == null) {
            // Flipping needs at least two pages, a finger still on the screen and crop mode off.
            // If mPosition crosses zero it stops at 0, so a drag never carries the page past its
            // resting place into the other side.
            boolean isRight = mPosition > 0f;
            boolean isLeft = mPosition < 0f;
            mPosition += flip;
            if (isRight != mPosition > 0f && isLeft != mPosition < 0f) {
                mPosition = 0f;
                mFlipDirection = 0;
                return;
            }
            if (mFlipDirection == 0) { mFlipDirection = (mPosition > 0f) ? 1 : -1; }
            // Beyond half the screen plus the gap the page flips, and setCurrentPage shifts
            // mPosition by one page so the movement continues smoothly. Example on 1080 px: the
            // threshold is 560.
            if (mPosition < -((mScreenWidth >> 1) + mPageOffset)) {
                /* flip to next page */
                mFlipDirection = -1;
                setCurrentPage(mCurrentIndex + 1, false);
            } else if (mPosition > (mScreenWidth >> 1) + mPageOffset) {
                /* flip to previous page */
                mFlipDirection = 1;
                // Wide mode steps back a whole spread.
                setCurrentPage(mCurrentIndex - (isWideMode() ? 2 : 1), false);
            }
        }
        /* Reset state */
        isSmoothScroll = false;
    }

    /** Move the image step by step toward the moveTo position */
    private void inertialTransform() {
        // Halves the gap to the target each frame per axis until within 1 px, e.g. 100, 50, 25,
        // 12.5. Being clamped by checkTransformValidation also counts as arriving, and the
        // animation continues while a smooth zoom runs.
        float dX = 0f;
        float dY = 0f;
        ImageData image = getMainPageImageData();
        /* Calculate delta between image position and MoveTo position */
        float adjustX = mMoveToX;
        float adjustY = mMoveToY;
        if (image != null) {
            adjustX *= image.scale;
            adjustY *= image.scale;
            dX = adjustX - image.x;
            dY = adjustY - image.y;
            boolean isXClose = false;
            boolean isYClose = false;
            if (dX < 1f && dX > -1f) {
                isXClose = true;
            } else {
                dX *= .5f;
            }
            if (dY < 1f && dY > -1f) {
                isYClose = true;
            } else {
                dY *= .5f;
            }
            /* Translate image data */
            image.x += dX;
            image.y += dY;
            /* stop when position was clamped by the bounds, or is close enough on both axises */
            float compareX = image.x;
            float compareY = image.y;
            image.checkTransformValidation();
            isXClose = (image.x != compareX) || isXClose;
            isYClose = (image.y != compareY) || isYClose;
            isSmoothScroll = !isXClose || !isYClose || isSmoothZoom;
            /* if image is wide-mode, move another side of image too */
            image = getSubPageImageData();
            if (image != null) {
                // In wide mode the left page follows by the same amount, since imageDrag subtracts
                // the negated step.
                image.imageDrag(-dX, -dY);
            }
        }
    }

    /** Flip page after fling */
    private void checkFlipping() {
        // Runs once per fling: flips forward when the page was pushed left and the last velocity
        // exceeded the threshold, backward in the mirrored case, unless the flip direction already
        // points the other way; otherwise the page slides back.
        isFling = false;
        if (mPosition < 0f && mOverDrive > mOverDriveThreshold && mFlipDirection <= 0) {
            if (isWideMode()) {
                setCurrentPage(mCurrentIndex + 2, false);
            } else {
                setCurrentPage(mCurrentIndex + 1, false);
            }
        } else if (mPosition > 0f && mOverDrive < -mOverDriveThreshold && mFlipDirection >= 0) {
            if (isWideMode()) {
                setCurrentPage(mCurrentIndex - 2, false);
            } else {
                setCurrentPage(mCurrentIndex - 1, false);
            }
        }
    }

    /**
     * Check markers to select it or moveTo!(when click)
     * @param touch info about touch event
     * @param isRelease true if the finger was released from the screen
     */
    private void checkMarkers(@NonNull final MotionEvent touch, boolean isRelease) {
        // Maps the touch to source pixels of the main page and tests its markers, then those of
        // the left page in wide mode. The main page is the right half of a spread, so the left
        // half is subtracted: half the screen for the first page, the page width otherwise.
        if (mMarkerList == null) { return; }
        boolean isContain = false;
        ImageData image = getMainPageImageData();
        if (image != null && image.scale != 0f) {
            float dx = (touch.getX() - image.x) / image.scale; // do not subtract screen center
            float dy = (touch.getY() - image.y) / image.scale; // do not subtract screen center
            /* Subtract anther page width */
            if (isWideMode()) {
                if (image.isFirstPage) {
                    dx -= mScreenWidth * .5f / image.scale;
                } else {
                    dx -= image.width;
                }
            }
            isContain |= checkMarkers(image, dx, dy, isRelease);
        }
        if (!isContain && isWideMode()) {
            image = getSubPageImageData();
            if (image != null && image.scale != 0f) {
                float dx = (touch.getX() - image.x) / image.scale; // do not subtract screen center
                float dy = (touch.getY() - image.y) / image.scale; // do not subtract screen center
                isContain |= checkMarkers(image, dx, dy, isRelease);
            }
        }
        // A release, or a move off every marker, clears the selection.
        if (isRelease || !isContain) {
            mSelectedAnchor = -1;
        }
    }

    /**
     * Check markers to select it or moveTo!(when click or hold)
     * Do not check touch state(pageLoaded/fileExist/repeated) in this method
     * @param imageData image data to compare with
     * @param deltaX relative position value (based on image data)
     * @param deltaY relative position value (based on image data)
     * @param isRelease execute data clicked
     * @return do contain marker
     */
    private boolean checkMarkers(@NonNull final ImageData imageData, float deltaX, float deltaY, boolean isRelease) {
        // A press selects the first hit marker whose target page exists; a release jumps only when
        // it hits the marker selected at press time.
        if (mMarkerList == null) { return true; } // do contain
        for (int i = 0; i < mMarkerList.size(); i++) {
            MarkerData marker = mMarkerList.get(i);
            if (imageData.pageKey != marker.pageKey) { continue; }
            if (checkPolygonCollision(deltaX, deltaY, marker.vertices, null)) {
                /* Select marker and change state */
                for (int j = 0; j < mImageList.size(); j++) {
                    if (mImageList.get(j).pageKey == marker.linkTo) {
                        if (!isRelease) {
                            mSelectedAnchor = i;
                            return true; // do not check more marker
                        } else if (mSelectedAnchor == i) {
                            // isImmediate true places the target page without flip animation.
                            setCurrentPage(j, true);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Check current index, recognize clicked article
     * @param event location info that touched(to check position of click)
     * @return clicked article data
     */
    @Nullable
    private MarkerData checkArticle(@NonNull final MotionEvent event) {
        // Same coordinate mapping as checkMarkers: main page first, left page of a spread second.
        if (mImageList != null && mCurrentIndex >= 0 && mCurrentIndex < mImageList.size()) {
            ImageData image = getMainPageImageData();
            MarkerData marker = null;
            if (image != null && image.scale != 0f) {
                float deltaX = (event.getX() - image.x) / image.scale; // do not subtract screen center
                float deltaY = (event.getY() - image.y) / image.scale; // do not subtract screen center
                /* Subtract anther page width */
                if (isWideMode()) {
                    if (image.isFirstPage) {
                        deltaX -= mScreenWidth * .5f / image.scale;
                    } else {
                        deltaX -= image.width;
                    }
                }
                marker = checkArticle(image, deltaX, deltaY);
            }
            if (marker == null && isWideMode()) {
                image = getSubPageImageData();
                if (image != null && image.scale != 0f) {
                    float dx = (event.getX() - image.x) / image.scale; // do not subtract screen center
                    float dy = (event.getY() - image.y) / image.scale; // do not subtract screen center
                    marker = checkArticle(image, dx, dy);
                }
            }
            return marker;
        }
        return null;
    }

    @Nullable
    private MarkerData checkArticle(@Nullable final ImageData image, float deltaX, float deltaY) {
        if (mImageList == null || image == null || mArticleList == null) { return null; }
        // First article in list order whose polygon contains the point.
        for (MarkerData marker : mArticleList) {
            if (image.pageKey != marker.pageKey) { continue; }
            if (checkPolygonCollision(deltaX, deltaY, marker.vertices, null)) {
                return marker;
            }
        }
        return null;
    }

    @Nullable
    private IconData checkIcon(@NonNull final MotionEvent event) {
        if (mImageList != null && mCurrentIndex >= 0 && mCurrentIndex < mImageList.size()) {
            ImageData image = getMainPageImageData();
            IconData icon = null;
            if (image != null && image.scale != 0f) {
                float deltaX = (event.getX() - image.x) / image.scale; // do not subtract screen center
                float deltaY = (event.getY() - image.y) / image.scale; // do not subtract screen center
                /* Subtract anther page width */
                if (isWideMode()) {
                    if (image.isFirstPage) {
                        deltaX -= mScreenWidth * .5f / image.scale;
                    } else {
                        deltaX -= image.width;
                    }
                }
                icon = checkIcon(image, deltaX, deltaY);
            }
            if (icon == null && isWideMode()) {
                image = getSubPageImageData();
                if (image != null && image.scale != 0f) {
                    float dx = (event.getX() - image.x) / image.scale; // do not subtract screen center
                    float dy = (event.getY() - image.y) / image.scale; // do not subtract screen center
                    icon = checkIcon(image, dx, dy);
                }
            }
            return icon;
        }
        return null;
    }

    @Nullable
    private IconData checkIcon(@Nullable final ImageData image, float deltaX, float deltaY) {
        if (mImageList == null || image == null || mIconList == null) { return null; }
        for (IconData icon : mIconList) {
            if (image.pageKey != icon.pageKey) { continue; }
            // The hit box is the icon rectangle in source pixels, using its unscaled size because
            // the icon is drawn at page scale.
            if (icon.offsetX < deltaX && deltaX < icon.offsetX + icon.width &&
                    icon.offsetY < deltaY && deltaY < icon.offsetY + icon.height) {
                return icon;
            }
        }
        return null;
    }

    /**
     * Check polygon is contain touched point and so on
     * @param deltaX touched x value
     * @param deltaY touched y value
     * @param vertices markerData vertex (positions)
     * @param boundaries polygon points, used instead of vertices if not null
     * @return touched point is inner polygon
     */
    private static boolean checkPolygonCollision(float deltaX, float deltaY,
                                                 @Nullable float[] vertices,
                                                 @Nullable List<Vec2f> boundaries) {
        // Point-in-polygon by winding: the signed angles between successive vertex directions,
        // seen from the point, add up to a full turn inside and to about zero outside. Example:
        // the centre of a square gives four quarter turns. vertices are read as xyz triples when
        // no boundary list is given; with neither, the point counts as outside.
        Vec2f now = new Vec2f(deltaX, deltaY);
        Vec2f prev;
        float angleSum = 0f;
        float nextAngle;
        if (boundaries == null && vertices != null) {
            boundaries = new ArrayList<>();
            for (int i = 0; i < vertices.length - 2; i += 3) {
                boundaries.add(new Vec2f(vertices[i], vertices[i + 1]));
            }
        }
        if (boundaries == null) { return false; }
        prev = Vec2f.subtract(boundaries.get(boundaries.size() - 1), now);
        prev.normalize();
        /* Sum of signed angles is 360 degrees when the point is inside */
        for (Vec2f value : boundaries) {
            Vec2f vector = Vec2f.subtract(value, now);
            vector.normalize();
            nextAngle = prev.getSignedAngle(vector);
            angleSum += nextAngle;
            prev = vector;
        }
        if (angleSum < 0f) { angleSum = -angleSum; }
        // A tolerance of 0.1 absorbs rounding.
        return 359.9f < angleSum && angleSum < 360.1f;
    }

    /** **************************************************** ***
     ***            High-Level Interface methods              ***
     *** **************************************************** **/

    /** update textures immediately */
    public void updateImages() {
        // Forces every page, active ones included, to drop its texture, then reloads around the
        // current page.
        for (ImageData data : mImageList) {
            data.resetImage(true);
        }
        setCurrentPage(mCurrentIndex, true);
    }

    /** Set crop mode(e.g. "Edit while zoom", "Before send", "After response" */
    public void setCropMode(boolean isCropMode, boolean withAnimation) {
        // Animated entry covers the whole page and zooms out to fit about the screen centre,
        // because the 0.01 target is clamped by scaleTo to minScale. Without animation the box
        // covers 80% of the visible area. Leaving crop mode just drops the box.
        if (isCropMode) {
            if (mCropPoint != null) {
                if (withAnimation) {
                    mCropPoint.set();
                    isSmoothZoom = true;
                    mZoomTarget = 0.01f;
                    mZoomAnchorX = mScreenWidth >> 1;
                    mZoomAnchorY = mScreenHeight >> 1;
                } else {
                    mCropPoint.set(EDIT_ADJUSTMENT);
                }
            } else {
                if (withAnimation) {
                    mCropPoint = new CropPoint();
                    isSmoothZoom = true;
                    mZoomTarget = 0.01f;
                    mZoomAnchorX = mScreenWidth >> 1;
                    mZoomAnchorY = mScreenHeight >> 1;
                } else {
                    mCropPoint = new CropPoint(EDIT_ADJUSTMENT);
                }
            }
        } else {
            mCropPoint = null;
        }
        // Crop mode changes the margins used by calculateScale, so the current page is rescaled
        // either way.
        ImageData image = getMainPageImageData();
        if (image != null) {
            image.calculateScale();
        }
        if (!isDestroyed && isGLReady) {
            setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }
    }

    /**
     * Show markers
     * Also can used when changing marker data
     */
    public void showMarker() {
        // Restarts the full life time.
        isShowMarker = true;
        mHideMarkerTimer = mMarkerLifeTime;
        if (!isDestroyed && isGLReady) {
            setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }
    }

    /** Move image to the given position */
    public void moveToPosition(float scaledX, float scaledY, boolean isFade) {
        // Puts the source point (scaledX, scaledY) at the screen's top-left, subject to the usual
        // clamping.
        ImageData image = getMainPageImageData();
        if (image != null) {
            image.x = -scaledX * image.scale;
            image.y = -scaledY * image.scale;
            image.checkTransformValidation();
        }
    }

    public void moveToBound(@NonNull final List<Integer> bounds, boolean isFade) {
        // Bounding box of the points in bounds, read as x, y pairs; the first pair seeds the
        // minimum and the second the maximum.
        int x1 = bounds.get(0);
        int y1 = bounds.get(1);
        int x2 = bounds.get(2);
        int y2 = bounds.get(3);
        for (int i = 4; i < bounds.size() - 1; i += 2) {
            if (x1 > bounds.get(i)) { x1 = bounds.get(i); }
            if (y1 > bounds.get(i + 1)) { y1 = bounds.get(i + 1); }
            if (x2 < bounds.get(i)) { x2 = bounds.get(i); }
            if (y2 < bounds.get(i + 1)) { y2 = bounds.get(i + 1); }
        }
        int boundWidth = x2 - x1;
        int boundHeight = y2 - y1;
        ImageData image = getMainPageImageData();
        if (image != null) {
            // Scale fitting the box on screen: the smaller of the two ratios, held to the page's
            // range. Example: a 400 x 200 box on 1080 x 1920 gives 2.7 and 9.6, so 2.7 before
            // clamping.
            float hScale = (float) mScreenWidth / (float) (boundWidth);
            float vScale = (float) mScreenHeight / (float) (boundHeight);
            vScale = hScale < vScale ? hScale : vScale;
            if (vScale < image.minScale) {
                vScale = image.minScale;
            } else if (vScale > image.maxScale) {
                vScale = image.maxScale;
            }
            // Starts a combined smooth scroll and zoom toward the box's top-left.
            mMoveToX = -x1;
            mMoveToY = -y1;
            isSmoothScroll = true;
            mZoomAnchorX = x1;
            mZoomAnchorY = y1;
            mZoomTarget = vScale;
            isSmoothZoom = true;
        }
    }

    /** Pause rendering and downloads */
    @Override
    public void onPause() {
        // Blocks texture uploads, stops continuous frames, hides the view and suspends downloads;
        // onResume reverses each step.
        isGLReady = false;
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        setVisibility(GONE);
        if (mDownloadGroup != null) {
            mDownloadGroup.suspendDownload();
        }
    }

    @Override
    public void onResume() {
        isGLReady = true;
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        setVisibility(VISIBLE);
        if (mDownloadGroup != null) {
            mDownloadGroup.resumeDownload();
        }
        /* Reset all flags */
        isScroll = false;
        // Gesture flags left over from before the pause are cleared so rendering can settle.
        isZoom = false;
    }

    public void setCurrentPage(int index, boolean isImmediate) {
        // Switches pages and manages the preload window. The index is clamped to the list and made
        // even in wide mode; mPosition shifts by one page so a flip carries on visually; pages
        // leaving the window are deactivated and lose their textures; pages inside it are
        // activated and loaded. Jumps over more than one page or spread, and immediate requests,
        // end at rest.
        int step = mCurrentIndex - index;
        if (step < 0) { step = -step; }
        // The window runs from index - size to index + preload - 1: one page either side in single
        // mode (index 5 keeps 4, 5, 6), three either side in wide mode (index 6 keeps 3 to 9).
        int size = 1, preload = 2;
        if (isWideMode()) {
            // Right pages of spreads have even indices, so an odd request moves to its spread's
            // right page.
            if ((index & 0x01) != 0) { ++index; } // image index 0 is first
            size = 3;
            preload = 4;
            step = step >> 1;
        }
        // Out-of-range requests clamp to the nearest page; with no pages nothing changes.
        if (index < 0) {
            if (mImageList.size() > 0) {
                index = 0;
            } else {
                return;
            }
        } else if (index >= mImageList.size()) {
            if (mImageList.size() > 0) {
                index = mImageList.size() - 1;
            } else {
                return;
            }
        }
        /* Shift position by one page */
        if (mCurrentIndex < index) {
            mPosition += mScreenWidth + mPageOffset;
        } else if (mCurrentIndex > index) {
            mPosition -= mScreenWidth + mPageOffset;
        }
        /* Update pictures to show (pre-load previous pictures and next pictures) */
        for (int i = mCurrentIndex - size; i < mCurrentIndex + preload; i++) {
            if (-1 < i && i < mImageList.size() && (i < index - size || index + size < i)) {
                /* hide&destroy image if necessary */
                mImageList.get(i).isActivePage = false;
                // Deactivated first so resetImage really frees the texture; only pages of the old
                // window that fall outside the new one are touched.
                mImageList.get(i).resetImage(false);
            }
        }
        for (int i = index - size; i < index + preload; i++) {
            if (-1 < i && i < mImageList.size() && (index - preload < i && i < index + preload)) {
                /* Activate and load image */
                mImageList.get(i).isActivePage = true;
                mImageList.get(i).loadImage();
                /* Set isFirst/LastPage flag */
                mImageList.get(i).isFirstPage = i == 0;
                // First and last flags drive the blank page and the wide-mode width rules.
                mImageList.get(i).isLastPage = i == mImageList.size() - 1;
            }
        }
        /* Reset offset value when jumping immediately or over several pages */
        if (isImmediate || step > 1) {
            // Immediate or long jumps skip the flip animation.
            mPosition = 0f;
            mOverDrive = 0;
        }
        /* Re-set current index */
        mCurrentIndex = index;
        // The listener is told even when the index did not change.
        if (mListener != null) {
            mListener.pageChanged(mCurrentIndex);
        }
        // Markers are shown afresh on every page change.
        isShowMarker = true;
        mHideMarkerTimer = mMarkerLifeTime;
        /* Request GL engine to draw every-pixels and refresh screen */
        if (!isDestroyed && isGLReady) {
            setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }
    }

    /** Call setCurrentPage method with page key */
    public void setCurrentPageByPageKey(int pageKey, boolean isImmediate) {
        // Jumps to the first page with that key; an unknown key changes nothing.
        for (int i = 0; i < mImageList.size(); i++) {
            if (mImageList.get(i).pageKey == pageKey) {
                setCurrentPage(i, isImmediate);
                return;
            }
        }
    }

    /** Add object to image objects */
    @CheckResult
    @NonNull
    public ImageData obtain() {
        // New pages are appended and stay unloaded until they fall inside the preload window.
        ImageData object = new ImageData();
        mImageList.add(object);
        return object;
    }

    /**
     * Remove current object data and update data
     * @return index of deleted image
     */
    public int removeImageData() {
        // Removes the current page; returns its index, or -1 when there was none.
        int removedIndex = mCurrentIndex;
        if (removeImageData(removedIndex)) {
            return removedIndex;
        }
        return -1;
    }

    /** Remove object data and update current page, return true if removed */
    public boolean removeImageData(int index) {
        if (-1 < index && index < mImageList.size()) {
            final ImageData removed = mImageList.remove(index);
            // The same index now names the following page, so setCurrentPage re-activates around
            // it; the removed page's texture is freed afterwards on the GL thread.
            setCurrentPage(mCurrentIndex, true);
            if (isGLPrepared) {
                queueEvent(new DataRunnable<ImageData>(removed) {
                    @Override
                    public void run() {
                        // A removed page may still be flagged active; cleared so its texture is freed.
                        data.isActivePage = false;
                        data.resetImage(false);
                        data = null;
                    }
                });
            }
            return true;
        }
        return false;
    }

    public boolean removeImageData(@Nullable final ImageData image) {
        if (image == null) { return false; }
        // Identity comparison; the page's texture is freed on the GL thread.
        for (int i = 0; i < mImageList.size(); i++) {
            if (mImageList.get(i) == image) {
                mImageList.remove(i);
                setCurrentPage(mCurrentIndex, true);
                queueEvent(new DataRunnable<ImageData>(image) {
                    @Override
                    public void run() {
                        data.isActivePage = false;
                        data.resetImage(false);
                        data = null;
                    }
                });
                return true;
            }
        }
        return false;
    }

    /** Release all image data */
    public void clearImageData() {
        // Snapshots the pages and empties the list at once; textures are freed on the GL thread,
        // stopping early if the context goes away in the meantime.
        final List<ImageData> temp = new ArrayList<>();
        temp.addAll(mImageList);
        mImageList.clear();
        if (isGLPrepared) {
            queueEvent(new DataRunnable<List<ImageData>>(temp) {
                @Override
                public void run() {
                    for (ImageData object : data) {
                        if (!isGLPrepared) { break; }
                        object.isActivePage = false;
                        object.resetImage(false);
                    }
                    data.clear();
                    data = null;
                }
            });
        }
    }

    public void setProgressResource(final int resourceId) {
        // Placeholder images are never active, so resetImage(false) always frees their texture
        // before the new resource loads. The id is kept so onSurfaceChanged can reload it in a new
        // context.
        if (mProgressImage == null) {
            mProgressImage = new ImageData();
        }
        mProgressImage.imageResourceId = resourceId;
        mProgressResId = resourceId;
        if (isGLPrepared) {
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    mProgressImage.resetImage(false);
                    mProgressImage.loadImageFromResource();
                }
            });
        }
    }

    public void setNoImageResource(final int resourceId) {
        if (mNoImage == null) {
            mNoImage = new ImageData();
        }
        mNoImage.imageResourceId = resourceId;
        mNoImageResId = resourceId;
        if (isGLPrepared) {
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    mNoImage.resetImage(false);
                    mNoImage.loadImageFromResource();
                }
            });
        }
    }

    public void setProgressTextResource(final int resourceId) {
        if (mProgressTextImage == null) {
            mProgressTextImage = new ImageData();
        }
        mProgressTextImage.imageResourceId = resourceId;
        mProgressTextResId = resourceId;
        if (isGLPrepared) {
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    mProgressTextImage.resetImage(false);
                    mProgressTextImage.loadImageFromResource();
                }
            });
        }
    }

    public void setBlankResource(final int resourceId) {
        // The blank page fills half the screen regardless of its pixel size.
        if (mBlankImage == null) {
            mBlankImage = new ImageData();
            mBlankImage.isFixedScaled = true;
        }
        mBlankImage.imageResourceId = resourceId;
        mBlankResId = resourceId;
        if (isGLPrepared) {
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    mBlankImage.resetImage(false);
                    mBlankImage.loadImageFromResource();
                }
            });
        }
    }

    public void setOnPreviewListener(@Nullable OnPreviewListener listener) {
        // Setting or removing a preview listener changes how pages fit, so all scales are
        // recomputed.
        if (mPreviewListener == listener) { return; }
        mPreviewListener = listener;
        /* Re-calculate scales of images */
        if (mImageList != null) {
            for (ImageData image : mImageList) {
                image.calculateScale();
            }
        }
    }

    public void setOnRenderViewListener(@Nullable OnRenderViewListener listener) {
        mListener = listener;
    }

    public void setDualPaging(boolean value) {
        isDualPaging = value;
    }

    public void setScrollAdjustment(boolean value) {
        isScrollAdjust = value;
    }

    public void setShowProgressText(boolean value) {
        isShowProgressText = value;
    }

    @Override
    public void setBackgroundColor(int color) {
        // Overrides the View method to set the GL clear color instead; the alpha byte is ignored,
        // and the change shows on the next frame drawn.
        setBackgroundColor(color >> 16, color >> 8, color);
    }

    public void setBackgroundColor(int red, int green, int blue) {
        mBackgroundColor[0] = (red & 0xff) / 255f;
        mBackgroundColor[1] = (green & 0xff) / 255f;
        mBackgroundColor[2] = (blue & 0xff) / 255f;
    }

    public void setCropMarginColor(int color) {
        mCropMarginColor = color;
    }

    public void setCropMarginColor(int alpha, int red, int green, int blue) {
        // Packs the four channels into one ARGB int, each masked to 8 bits.
        mCropMarginColor = ((alpha & 0xff) << 24) | ((red & 0xff) << 16) |
                ((green & 0xff) << 8) | (blue & 0xff);
    }

    public void setCropLineColor(int color) {
        // Stores RGBA floats used by drawLine and drawCircle; drawLine ignores the alpha.
        setCropLineColor(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));
    }

    public void setCropLineColor(int alpha, int red, int green, int blue) {
        mCropColor[0] = (red & 0xff) / 255f;
        mCropColor[1] = (green & 0xff) / 255f;
        mCropColor[2] = (blue & 0xff) / 255f;
        mCropColor[3] = (alpha & 0xff) / 255f;
    }

    /** Add article object */
    @CheckResult
    @NonNull
    public MarkerData addArticleData() {
        // The list is created on first use; the caller fills the returned shape with setPositions
        // and colors.
        if (mArticleList == null) {
            mArticleList = new ArrayList<>();
        }
        MarkerData article = new MarkerData();
        mArticleList.add(article);
        return article;
    }

    /** Clear article data */
    public void clearArticleData() {
        // Frees each shape's buffers and drops the list, so shapes still held elsewhere become
        // empty.
        if (mArticleList != null) {
            for (MarkerData article : mArticleList) {
                article.clear();
            }
            mArticleList.clear();
        }
        mArticleList = null;
    }

    /** Add icon object */
    @CheckResult
    @NonNull
    public IconData addIconData() {
        if (mIconList == null) {
            mIconList = new ArrayList<>();
        }
        // An icon without resource or placement; the caller sets both.
        IconData object = new IconData();
        mIconList.add(object);
        return object;
    }

    public IconData addIconData(final int resourceId, @NonNull final MarkerData article, final int position) {
        if (mIconList == null) {
            mIconList = new ArrayList<>();
        }
        // Starts the resource load and places the icon beside the marker once its size is known.
        IconData object = new IconData(resourceId, article, position);
        mIconList.add(object);
        return object;
    }

    /** Clear icon data */
    public void clearIconData() {
        if (mIconList == null) { return; }
        // Snapshots and nulls the list at once so drawing stops; textures are freed on the GL
        // thread.
        final ArrayList<IconData> temp = new ArrayList<>();
        temp.addAll(mIconList);
        mIconList.clear();
        mIconList = null;
        if (isGLPrepared) {
            queueEvent(new DataRunnable<List<IconData>>(temp) {
                @Override
                public void run() {
                    for (IconData object : data) {
                        if (!isGLPrepared) { break; }
                        object.resetImage(false);
                    }
                    data.clear();
                    data = null;
                }
            });
        }
    }

    /** Add marker object */
    @CheckResult
    @NonNull
    public MarkerData addMarkerData() {
        if (mMarkerList == null) {
            mMarkerList = new ArrayList<>();
        }
        MarkerData marker = new MarkerData();
        mMarkerList.add(marker);
        return marker;
    }

    /** Clear marker data */
    public void clearMarkerData() {
        if (mMarkerList != null) {
            for (MarkerData marker : mMarkerList) {
                marker.clear();
            }
            mMarkerList.clear();
        }
        mMarkerList = null;
    }

    public void setMarkerLifeTime(int millis) {
        // The new life time applies at once because markers are shown again.
        mMarkerLifeTime = millis;
        showMarker();
    }

    @CheckResult
    @Nullable
    public ImageData getImageData(int index) {
        if (-1 < index && index < mImageList.size()) {
            return mImageList.get(index);
        }
        return null;
    }

    @CheckResult
    @Nullable
    public ImageData getMainPageImageData() {
        // In wide mode an index equal to the list size falls back to the last page.
        if (-1 < mCurrentIndex && mCurrentIndex < mImageList.size()) {
            return mImageList.get(mCurrentIndex);
        } else if (isWideMode() && mCurrentIndex == mImageList.size()) {
            return mImageList.get(mCurrentIndex - 1);
        }
        return null;
    }

    /** Get left image on wide mode */
    @CheckResult
    @Nullable
    public ImageData getSubPageImageData() {
        // The left page of a spread: only in wide mode, for an even index above 0.
        if (isWideMode() && mCurrentIndex > 0 && mCurrentIndex < mImageList.size() &&
                (mCurrentIndex & 0x01) == 0) {
            return mImageList.get(mCurrentIndex - 1);
        }
        return null;
    }

    @CheckResult
    @Nullable
    public String getMainPageImagePath() {
        ImageData image = getMainPageImageData();
        if (image != null) {
            return image.imagePath;
        }
        return null;
    }

    @CheckResult
    @Nullable
    public String getSubPageImagePath() {
        ImageData image = getSubPageImageData();
        if (image != null) {
            return image.imagePath;
        }
        return null;
    }

    @CheckResult
    public boolean isAllowDualPaging() {
        return isDualPaging;
    }

    @CheckResult
    public boolean isWideMode() {
        // Two-page spreads need both the dual-paging option and a landscape surface.
        return isDualPaging && isLandscape;
    }

    @CheckResult
    public boolean isMinScale() {
        ImageData image = getMainPageImageData();
        return image == null || image.scale <= image.minScale;
    }

    @CheckResult
    public boolean isMaxScale() {
        ImageData image = getMainPageImageData();
        return image == null || image.scale >= image.maxScale;
    }

    @CheckResult
    public boolean isLeftSide() {
        // Whether the page's left edge is at or right of the screen's left edge; true without a
        // page.
        ImageData image = getMainPageImageData();
        return image == null || image.x >= 0;
    }

    @CheckResult
    public boolean isRightSide() {
        ImageData image = getMainPageImageData();
        if (image != null) {
            float width = image.width * image.scale;
            // The right-edge test uses the single page width against the unclamped minimum.
            float minX = mScreenWidth - width;
            return image.x <= minX;
        } else {
            return true;
        }
    }

    @CheckResult
    public boolean isCropMode() {
        return mCropPoint != null;
    }

    @CheckResult
    public boolean isMainPageLoaded() {
        ImageData image = getMainPageImageData();
        return image != null && image.isLoaded();
    }

    @CheckResult
    public boolean isSubPageLoaded() {
        ImageData image = getSubPageImageData();
        return image != null && image.isLoaded();
    }

    /** Crop polygon scaled by the current image scale */
    @CheckResult
    @Nullable
    public List<Integer> getCropPoly() {
        // Crop polygon in source pixels times the current scale, truncated to ints and not closed;
        // null outside crop mode or without a page.
        if (mCropPoint == null) { return null; }
        ImageData image = getMainPageImageData();
        if (image == null) { return null; }
        List<Vec2f> boundaries = mCropPoint.getBoundaries(image.scale, false);
        ArrayList<Integer> poly = new ArrayList<>();
        for (Vec2f point : boundaries) {
            poly.add((int) point.x);
            poly.add((int) point.y);
        }
        return poly;
    }

    /** return cropped bitmap */
    @CheckResult
    @Nullable
    public Bitmap getCropImage(boolean isDrawn) {
        // Builds the cropped picture in memory from the page files, not from textures. In wide
        // mode the left page is drawn first and the main page to its right, offset by the left
        // bitmap's width; the crop rectangle decides the output size and origin.
        if (mCropPoint == null) { return null; }
        ImageData data1 = getMainPageImageData();
        ImageData data2 = getSubPageImageData();
        if (data1 == null) { return null; }
        CropPoint point = new CropPoint(mCropPoint);
        RectF rect = new RectF();
        Bitmap buffer1 = MediaUtils.loadBitmapFromFile(data1.imagePath);
        if (buffer1 == null) { return null; }
        Bitmap buffer2 = null;
        if (data2 != null) {
            buffer2 = MediaUtils.loadBitmapFromFile(data2.imagePath);
        }
        int width = (int) (point.right - point.left);
        int height = (int) (point.bottom - point.top);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(0);
        // RGB_565 has no alpha channel.
        Bitmap graphics = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(graphics);
        if (buffer2 == null || buffer2.isRecycled()) {
            canvas.drawBitmap(buffer1, -point.left, -point.top, paint);
        } else { // draw with two images
            canvas.drawBitmap(buffer2, -point.left, -point.top, paint);
            canvas.drawBitmap(buffer1, -point.left + buffer2.getWidth(), -point.top, paint);
        }
        // Optionally paints the page's marker polygons, then fills the four corner notches with
        // the margin color; a corner without a notch gives an empty rectangle.
        if (isDrawn) {
            data1 = getMainPageImageData();
            if (data1 != null && mMarkerList != null) {
                drawHighlight(canvas, data1, paint);
            }
        }
        /* paint out margin(outside of crop box) */
        paint.setColor(mCropMarginColor);
        paint.setStyle(Paint.Style.FILL);
        rect.set(0f, 0f, point.topLeft.x - point.left, point.topLeft.y - point.top);
        canvas.drawRect(rect, paint);
        rect.set(point.topRight.x - point.left, 0f, width, point.topRight.y - point.top);
        canvas.drawRect(rect, paint);
        rect.set(0f, point.bottomLeft.y - point.top, point.bottomLeft.x - point.left, height);
        canvas.drawRect(rect, paint);
        rect.set(point.bottomRight.x - point.left, point.bottomRight.y - point.top, width, height);
        canvas.drawRect(rect, paint);
        return graphics;
    }

    /** return bitmap drawn highlighted marker area */
    @CheckResult
    @Nullable
    public Bitmap getHighlightImage(boolean isDrawn) {
        // Same construction as getCropImage, with a box covering the whole main page and markers
        // drawn at their source coordinates.
        CropPoint point = new CropPoint();
        ImageData data1 = getMainPageImageData();
        ImageData data2 = getSubPageImageData();
        if (data1 == null) { return null; }
        point = new CropPoint(point);
        RectF rect = new RectF();
        Bitmap buffer1 = MediaUtils.loadBitmapFromFile(data1.imagePath);
        if (buffer1 == null) { return null; }
        Bitmap buffer2 = null;
        if (data2 != null) {
            buffer2 = MediaUtils.loadBitmapFromFile(data2.imagePath);
        }
        int width = (int) (point.right - point.left);
        int height = (int) (point.bottom - point.top);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(0);
        Bitmap graphics = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(graphics);
        if (buffer2 == null || buffer2.isRecycled()) {
            canvas.drawBitmap(buffer1, -point.left, -point.top, paint);
        } else { // draw with two images
            canvas.drawBitmap(buffer2, -point.left, -point.top, paint);
            canvas.drawBitmap(buffer1, -point.left + buffer2.getWidth(), -point.top, paint);
        }
        canvas.drawBitmap(buffer1, -point.left, -point.top, paint);
        if (isDrawn) {
            data1 = getMainPageImageData();
            if (data1 != null && mMarkerList != null) {
                drawHighlightNoCropMode(canvas, data1, paint);
            }
        }
        /* paint out margin(outside of crop box) */
        paint.setColor(mCropMarginColor);
        paint.setStyle(Paint.Style.FILL);
        rect.set(0f, 0f, point.topLeft.x - point.left, point.topLeft.y - point.top);
        canvas.drawRect(rect, paint);
        rect.set(point.topRight.x - point.left, 0f, width, point.topRight.y - point.top);
        canvas.drawRect(rect, paint);
        rect.set(0f, point.bottomLeft.y - point.top, point.bottomLeft.x - point.left, height);
        canvas.drawRect(rect, paint);
        rect.set(point.bottomRight.x - point.left, point.bottomRight.y - point.top, width, height);
        canvas.drawRect(rect, paint);
        return graphics;
    }

    @CheckResult
    public boolean isHighlightImg() {
        // True when the main page has a computed scale and at least one marker of its own with two
        // or more vertices.
        ImageData data1 = getMainPageImageData();
        if (data1 != null && mMarkerList != null) {
            for (MarkerData data : mMarkerList) {
                if (data1.pageKey == data.pageKey && data1.scale != 0f &&
                        data.vertices != null && data.vertices.length >= 6) {
                    return true;
                }
            }
        }
        return false;
    }

    private void drawHighlight(@NonNull final Canvas canvas, @NonNull final ImageData image, @NonNull final Paint paint) {
        // Paints each marker polygon of the page onto the cropped canvas, translated by the crop
        // origin; the color packs normalColor back into an ARGB int.
        for (MarkerData data : mMarkerList) {
            if (image.pageKey == data.pageKey && image.scale != 0f &&
                    data.vertices != null && data.vertices.length >= 6) {
                float dx = -mCropPoint.left;
                float dy = -mCropPoint.top;
                paint.setColor(((int) (data.normalColor[3] * 0xff) << 24) |
                        ((int) (data.normalColor[0] * 0xff) << 16) |
                        ((int) (data.normalColor[1] * 0xff) << 8) |
                        ((int) (data.normalColor[2] * 0xff)));
                Path path = new Path();
                path.moveTo(data.vertices[0], data.vertices[1]);
                for (int i = 3; i < data.vertices.length; i += 3) {
                    path.lineTo(data.vertices[i], data.vertices[i + 1]);
                }
                path.lineTo(data.vertices[0], data.vertices[1]);
                canvas.save();
                canvas.translate(dx, dy);
                canvas.drawPath(path, paint);
                // With the default fill-and-stroke style, a second full-opacity stroke pass
                // outlines the translucent fill, and style and alpha are restored for the next
                // polygon.
                if (paint.getStyle() == Paint.Style.FILL_AND_STROKE) {
                    int alpha = paint.getAlpha();
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setAlpha(0xff);
                    canvas.drawPath(path, paint);
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    paint.setAlpha(alpha);
                }
                canvas.restore();
            }
        }
    }

    private void drawHighlightNoCropMode(@NonNull final Canvas canvas, @NonNull final ImageData image, @NonNull final Paint paint) {
        // Same painting as drawHighlight without the crop translation.
        for (MarkerData data : mMarkerList) {
            if (image.pageKey == data.pageKey && image.scale != 0f &&
                    data.vertices != null && data.vertices.length >= 6) {
                float dx = 0;
                float dy = 0;
                paint.setColor(((int) (data.normalColor[3] * 0xff) << 24) |
                        ((int) (data.normalColor[0] * 0xff) << 16) |
                        ((int) (data.normalColor[1] * 0xff) << 8) |
                        ((int) (data.normalColor[2] * 0xff)));
                Path path = new Path();
                path.moveTo(data.vertices[0], data.vertices[1]);
                for (int i = 3; i < data.vertices.length; i += 3) {
                    path.lineTo(data.vertices[i], data.vertices[i + 1]);
                }
                path.lineTo(data.vertices[0], data.vertices[1]);
                canvas.save();
                canvas.translate(dx, dy);
                canvas.drawPath(path, paint);
                if (paint.getStyle() == Paint.Style.FILL_AND_STROKE) {
                    int alpha = paint.getAlpha();
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setAlpha(0xff);
                    canvas.drawPath(path, paint);
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    paint.setAlpha(alpha);
                }
                canvas.restore();
            }
        }
    }

    @CheckResult
    public int getCurrentPage() {
        return mCurrentIndex;
    }

    @CheckResult
    public int getTotalPageCount() {
        // 0 when the list is absent.
        return mImageList == null ? 0 : mImageList.size();
    }

    @CheckResult
    public boolean isFirstPage() {
        return mCurrentIndex == 0;
    }

    @CheckResult
    public boolean isLastPage() {
        return mCurrentIndex == mImageList.size() - 1;
    }

    @CheckResult
    public boolean isMiddlePage() {
        return mCurrentIndex != 0 && mCurrentIndex != mImageList.size() - 1;
    }

}
