package com.calvovo.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.calvovo.common.math.Vec2f;
import com.calvovo.common.net.DownloadManager;
import com.calvovo.common.utils.CommonUtils;
import com.calvovo.common.utils.DebugUtils;
import com.calvovo.common.utils.MediaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Page viewer for devices whose GL texture size is too small for RenderView. Paging, zoom, crop
 * and marker logic follow RenderView; the pages are drawn with a Canvas by the view's own drawing
 * thread, as in RotateFlipView. Pages and markers may be set before the surface exists; they are
 * laid out once surfaceChanged gives the size. Listener calls arrive on the UI thread.
 */
public class PaperView extends SurfaceView implements SurfaceHolder.Callback {

    static final String TAG = "DS_PaperView";

    /** Load image from file in background thread */
    static final int BACKGROUND_IMAGE_LOAD = 35975168;
    static final int PAGE_CHANGE_EVENT = 0x1FE9800;

    /** Longest side a page bitmap is decoded to; layout keeps using the file's own size */
    static final int IMAGE_SIZE_LIMIT = 2048;
    /** Pause between two frames while something moves */
    static final long FRAME_MILLIS = 16;

    static final float EDIT_SPOT_RADIUS = CommonUtils.dp(10.f);
    static final float EDIT_LINE_THICKNESS = CommonUtils.dp(2.f);
    static final float EDIT_SPOT_EFFECTIVE_RANGE = CommonUtils.dp(20.f);
    static final float EDIT_ADJUSTMENT = 0.80f;
    static final float SCROLL_ADJUSTMENT = 2f;
    static final float FLIP_ADJUSTMENT = 3f;

    /** Each spot is a distinct bit, so a corner is the sum of two sides */
    static final int EDIT_SPOT_TOP = 0x00000001;
    static final int EDIT_SPOT_BOTTOM = 0x00000002;
    static final int EDIT_SPOT_LEFT = 0x00000004;
    static final int EDIT_SPOT_RIGHT = 0x00000008;
    static final int SCROLL_FREE = 33513472;
    static final int SCROLL_VERTICAL = 33513473;
    static final int SCROLL_HORIZONTAL = 33513474;

    /**
     * Listener for page changes and article taps. Both are called on the UI thread.
     */
    public static abstract class OnPaperListener {

        /** The page at this index of the obtain() list is now shown */
        public void onPageChanged(int index) { }

        public void onArticleClicked(float rawX, float rawY, @NonNull MarkerData marker) { }

    }

    /** One page: where its image comes from, and its bitmap and position on screen */
    public class ImageData {

        public String imagePath = null;
        public String imageUrl = null;
        public int pageKey = 0;
        public int fileSize = 0;

        DownloadManager.DownloadItem item = null;
        Bitmap bitmap = null;
        /** Image file size; the bitmap may be decoded smaller */
        int width = 0;
        int height = 0;
        float x = 0f;
        float y = 0f;
        /** Stays 0 until calculateScale runs with a known size */
        float scale = 0f;
        float minScale = 1f;
        float maxScale = 1f;
        boolean isActivePage = false;
        boolean isDownloading = false;
        boolean isLoading = false;
        boolean isNoImage = false;

        @CheckResult
        boolean isLoaded() {
            Bitmap image = bitmap;
            return image != null && !image.isRecycled();
        }

        void resetImage(boolean isReset) {
            // Active pages keep their image unless forced.
            if (isActivePage && !isReset) { return; }
            if (mDownloadGroup != null && item != null) {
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
            Bitmap image = bitmap;
            bitmap = null;
            if (image != null) {
                // The drawing thread draws under the holder lock, so the bitmap is not in use here.
                synchronized (getHolder()) {
                    image.recycle();
                }
            }
        }

        void loadImage() {
            // Needs a screen size to scale; surfaceChanged calls this again for every page.
            if (mScreenWidth < 1 || mScreenHeight < 1) { return; }
            if (!isLoaded() && isActivePage && !isLoading && !isDownloading &&
                    imagePath != null && !imagePath.isEmpty()) {
                isLoading = true;
                mHandler.obtainMessage(BACKGROUND_IMAGE_LOAD, this).sendToTarget();
            }
        }

        /** Runs on the background thread */
        void loadFromFile() {
            File f = new File(imagePath);
            Bitmap buffer = null;
            isLoading = true;
            // fileSize < 1 means the size is unknown; a length mismatch leads to a download.
            if (f.exists() && (fileSize < 1 || fileSize == f.length())) {
                BitmapFactory.Options info = MediaUtils.getImageOption(imagePath);
                if (info != null) {
                    width = info.outWidth;
                    height = info.outHeight;
                    int desiredWidth = width;
                    int desiredHeight = height;
                    if (desiredWidth > IMAGE_SIZE_LIMIT) {
                        desiredHeight = (int) (desiredHeight * (IMAGE_SIZE_LIMIT / (float) desiredWidth));
                        desiredWidth = IMAGE_SIZE_LIMIT;
                    }
                    if (desiredHeight > IMAGE_SIZE_LIMIT) {
                        desiredWidth = (int) (desiredWidth * (IMAGE_SIZE_LIMIT / (float) desiredHeight));
                        desiredHeight = IMAGE_SIZE_LIMIT;
                    }
                    buffer = MediaUtils.loadBitmapFromFile(imagePath, desiredWidth, desiredHeight, MediaUtils.RESIZE_IMAGE_STRETCH);
                    if (buffer == null) {
                        int errCode = MediaUtils.getLastErrorCode();
                        if (DebugUtils.isDebugMode) {
                            Log.w(TAG, "Failed to load image: " + MediaUtils.getLastErrorCodeToString(errCode));
                        }
                        if (errCode == MediaUtils.LOAD_IMAGE_ERROR_BROKEN_FILE) {
                            // Remove file to force re-download
                            f.delete();
                        }
                    }
                }
            }
            // The page may have been deactivated while this was queued.
            if (isDestroyed || !isActivePage) {
                if (buffer != null) { buffer.recycle(); }
            } else if (buffer != null) {
                bitmap = buffer;
                isNoImage = false;
                calculateScale();
                requestRender();
            } else {
                loadImageFromUrl();
            }
            isLoading = false;
        }

        void loadImageFromUrl() {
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
            // isUpdate is set when a file size is known.
            item.isUpdate = fileSize > 0;
        }

        void calculateScale() {
            if (width <= 0 || height <= 0) { return; }
            // An image still at its fitted scale stays fitted after a resize or mode change.
            boolean isFitted = scale == minScale;
            float screenWidth = mScreenWidth;
            if (isCropMode()) {
                // Room for the crop handles, matching the margin in checkTransformValidation.
                screenWidth -= EDIT_SPOT_RADIUS * 4f;
            }
            // The minimum fits the image width to the screen.
            minScale = screenWidth / width;
            // The display density rounded to the nearest integer, never below minScale.
            maxScale = (int) (CommonUtils.density() + .5f);
            if (maxScale < minScale) {
                maxScale = minScale;
            }
            if (scale < minScale || isFitted) {
                scale = minScale;
            } else if (scale > maxScale) {
                scale = maxScale;
            }
            checkTransformValidation();
        }

        float imageDrag(final float dx, final float dy) {
            x -= dx;
            y -= dy;
            return checkTransformValidation();
        }

        void imageZoom(@NonNull final MotionEvent event) {
            float dx = event.getX(0) - event.getX(1);
            float dy = event.getY(0) - event.getY(1);
            float length = (float) Math.sqrt(dx * dx + dy * dy) * mZoomThreshold;
            // mLength is reset at the start of each two-finger gesture, so the first move only
            // records the distance. One event may zoom by 0.1 to 2 times.
            if (mLength != 0) {
                float value = length / mLength;
                if (value > 2.f) { value = 2.f; }
                if (value < .1f) { value = .1f; }
                scaleTo(scale * value, event.getX(), event.getY());
            }
            mLength = length;
        }

        void scaleTo(final float scale, final float centerX, final float centerY) {
            if (this.scale == 0f || scale == 0f) { return; }
            float clampedScale = scale;
            if (clampedScale < minScale) { clampedScale = minScale; }
            if (clampedScale > maxScale) { clampedScale = maxScale; }
            // Scales about (centerX, centerY) so the image point under it stays put.
            float ratio = clampedScale / this.scale;
            x = (x - centerX) * ratio + centerX;
            y = (y - centerY) * ratio + centerY;
            this.scale = clampedScale;
            checkTransformValidation();
        }

        /**
         * Keep the image inside the screen
         * @return horizontal overflow to flip pages, 0 if not dragged horizontally
         */
        float checkTransformValidation() {
            float width = this.width * scale;
            float height = this.height * scale;
            if (this.width == 0 || this.height == 0 || scale == 0) {
                width = mScreenWidth;
                height = mScreenHeight;
            }
            float minX = mScreenWidth - width;
            float minY = mScreenHeight - height;
            float viewableX = 0f;
            float viewableY = 0f;
            float speedX = mVelocityX < 0 ? -mVelocityX : mVelocityX;
            float speedY = mVelocityY < 0 ? -mVelocityY : mVelocityY;
            // Overflow is reported only when horizontal speed exceeds three times vertical speed.
            boolean isHorizontal = speedX > speedY * FLIP_ADJUSTMENT;
            if (width < mScreenWidth) {
                // An image narrower than the screen is pinned to the center.
                minX = (mScreenWidth - width) * .5f;
                viewableX = minX;
            }
            if (height < mScreenHeight) {
                minY = (mScreenHeight - height) * .5f;
                viewableY = minY;
            }
            if (isCropMode()) {
                // Two spot radii of room on each side keep the crop handles on screen.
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
     * An article area or a keyword mark on a page, as a polygon of x,y pairs in the page image's
     * pixels.
     */
    public static class MarkerData {

        public int pageKey = 0;
        public int linkTo = 0;
        public Object tag = null;
        public List<Integer> positions = null;
        int normalColor = 0;
        int selectColor = 0;

        MarkerData() { }

        public void setPositions(@Nullable List<Integer> vertexList) {
            positions = vertexList;
        }

        public void setNormalColor(int color) {
            normalColor = color;
        }

        public void setSelectColor(int color) {
            selectColor = color;
        }

        /** Polygon points, or null when positions hold fewer than three points */
        @CheckResult
        @Nullable
        List<Vec2f> getBoundaries() {
            List<Integer> list = positions;
            if (list == null || list.size() < 6) { return null; }
            List<Vec2f> boundaries = new ArrayList<>();
            for (int i = 0; i < list.size() - 1; i += 2) {
                boundaries.add(new Vec2f(list.get(i), list.get(i + 1)));
            }
            return boundaries;
        }

    }

    /** Crop boundary in image coordinates */
    class CropPoint {

        /**
         * Edges are in image pixels. The crop is this rectangle with each corner possibly pulled
         * inward to its corner point, which leaves an L-shaped notch.
         */
        float top;
        float left;
        float right;
        float bottom;
        Vec2f topLeft;
        Vec2f topRight;
        Vec2f bottomLeft;
        Vec2f bottomRight;

        CropPoint() {
            ImageData image = getMainPageImageData();
            if (image == null || image.scale == 0f) { return; }
            set(0f, 0f, image.width, image.height);
        }

        CropPoint(float margin) {
            ImageData image = getMainPageImageData();
            if (image == null || image.scale == 0f) { return; }
            // A margin of 0.8 insets 10% of the screen per side.
            float margLeft = (mScreenWidth - (mScreenWidth * margin)) * .5f / image.scale;
            float margTop = (mScreenHeight - (mScreenHeight * margin)) * .5f / image.scale;
            float dX = -image.x / image.scale;
            float dY = -image.y / image.scale;
            set(dX + margLeft, dY + margTop, dX + mScreenWidth / image.scale - margLeft,
                    dY + mScreenHeight / image.scale - margTop);
        }

        CropPoint(@NonNull CropPoint from) { set(from); }

        void set(@NonNull CropPoint from) {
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

        void set(float left, float top, float right, float bottom) {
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

        void transform(@NonNull Vec2f drag) {
            top += drag.y;
            left += drag.x;
            right += drag.x;
            bottom += drag.y;
            topLeft.sum(drag);
            topRight.sum(drag);
            bottomLeft.sum(drag);
            bottomRight.sum(drag);
        }

        /** Boundary on screen, closed, for an image drawn at (dX, dY) with this scale */
        @CheckResult
        @NonNull
        Path getPath(float dX, float dY, float objScale) {
            List<Vec2f> boundaries = getBoundaries(objScale);
            Path path = new Path();
            path.moveTo(boundaries.get(0).x + dX, boundaries.get(0).y + dY);
            for (Vec2f point : boundaries) {
                path.lineTo(point.x + dX, point.y + dY);
            }
            path.close();
            return path;
        }

        @CheckResult
        @NonNull
        List<Vec2f> getBoundaries(float objScale) {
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
            return boundaries;
        }

        void moveCropSpot(@NonNull final MotionEvent event) {
            // Works on a copy and writes back, so every limit check reads the corners as they
            // were before this move.
            ImageData image = getMainPageImageData();
            if (image == null) { return; }
            CropPoint copy = new CropPoint(this);
            // The touch is converted to image pixels and clamped to the page.
            float deltaX = (event.getX() - image.x) / image.scale;
            float deltaY = (event.getY() - image.y) / image.scale;
            if (deltaX < 0f) { deltaX = 0f; }
            if (deltaY < 0f) { deltaY = 0f; }
            if (deltaX > image.width) { deltaX = image.width; }
            if (deltaY > image.height) { deltaY = image.height; }
            boolean isChanged = moveCropSpotLimit(copy, deltaX, deltaY);
            moveCropSpotLimitBound(copy, isChanged, deltaX, deltaY);
            set(copy);
        }

        @CheckResult
        private boolean moveCropSpotLimit(@NonNull final CropPoint point, float deltaX, float deltaY) {
            boolean isChanged = false;
            // Keeps the corner at least one spot radius from the neighbours it faces. If it
            // overlaps the opposite corner on both axes, it is pulled back along the axis with
            // less overshoot.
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
                    if (deltaX - value < deltaY - anotherValue) { deltaX = value; }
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
                    if (value - deltaX < deltaY - anotherValue) { deltaX = value; }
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
                    if (deltaX - value < anotherValue - deltaY) { deltaX = value; }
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
                    if (value - deltaX < anotherValue - deltaY) { deltaX = value; }
                    else { deltaY = anotherValue; }
                }
                point.bottomRight.x = deltaX;
                point.bottomRight.y = deltaY;
            }
            // After a long press (detail mode) the corner counts as detached and moves alone.
            isChanged |= isCropModeDetail;
            return isChanged;
        }

        /**
         * Moves the edges with the grabbed corner and keeps points inside the box
         * @param isChanged "true" if the corner is already detached from the boundary, or in detail mode
         */
        private void moveCropSpotLimitBound(@NonNull final CropPoint point, boolean isChanged, float deltaX, float deltaY) {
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
            // A corner touching an edge on either axis is resnapped to the rectangle corner, so no
            // zero-width notch is left.
            if (point.topLeft.x == point.left || point.topLeft.y == point.top) {
                point.topLeft.set(point.left, point.top);
            }
            if (point.topRight.x == point.right || point.topRight.y == point.top) {
                point.topRight.set(point.right, point.top);
            }
            if (point.bottomLeft.x == point.left || point.bottomLeft.y == point.bottom) {
                point.bottomLeft.set(point.left, point.bottom);
            }
            if (point.bottomRight.x == point.right || point.bottomRight.y == point.bottom) {
                point.bottomRight.set(point.right, point.bottom);
            }
        }

        void moveCropBoundary(@NonNull final MotionEvent event) {
            ImageData image = getMainPageImageData();
            if (image == null) { return; }
            Vec2f now = new Vec2f(event.getX(), event.getY());
            Vec2f drag = Vec2f.subtract(now, mCropMovePrev);
            drag.x /= image.scale;
            drag.y /= image.scale;
            transform(drag);
            // Pushes a boundary that left the image back inside, in one corrective transform.
            if (top < 0) {
                drag.y = -top;
            } else if (bottom > image.height) {
                drag.y = image.height - bottom;
            } else {
                drag.y = 0f;
            }
            if (left < 0) {
                drag.x = -left;
            } else if (right > image.width) {
                drag.x = image.width - right;
            } else {
                drag.x = 0f;
            }
            if (drag.x != 0f || drag.y != 0f) {
                transform(drag);
            }
            mCropMovePrev = now;
        }

        @CheckResult
        boolean checkCropInbound(@NonNull final MotionEvent event) {
            ImageData image = getMainPageImageData();
            if (image == null) { return false; }
            return checkPolygonCollision((event.getX() - image.x) / image.scale,
                    (event.getY() - image.y) / image.scale, getBoundaries(1f));
        }

        @CheckResult
        int checkCropSpot(@NonNull final MotionEvent event) {
            ImageData image = getMainPageImageData();
            if (image == null) { return 0; }
            Vec2f now = new Vec2f((event.getX() - image.x) / image.scale, (event.getY() - image.y) / image.scale);
            // The touch radius is fixed on screen. When ranges overlap, the first corner wins.
            float margin = EDIT_SPOT_EFFECTIVE_RANGE / image.scale;
            if (Vec2f.subtract(now, topLeft).getMagnitude() < margin) { return EDIT_SPOT_LEFT + EDIT_SPOT_TOP; }
            if (Vec2f.subtract(now, topRight).getMagnitude() < margin) { return EDIT_SPOT_RIGHT + EDIT_SPOT_TOP; }
            if (Vec2f.subtract(now, bottomLeft).getMagnitude() < margin) { return EDIT_SPOT_LEFT + EDIT_SPOT_BOTTOM; }
            if (Vec2f.subtract(now, bottomRight).getMagnitude() < margin) { return EDIT_SPOT_RIGHT + EDIT_SPOT_BOTTOM; }
            return 0;
        }

    }

    /**
     * Drawing thread. It steps the animations and draws one frame whenever it is woken, and keeps
     * going frame after frame while something moves. A null canvas (no surface yet) skips the draw.
     */
    class DrawThread extends Thread {

        final SurfaceHolder mHolder;
        boolean isRun = true;
        boolean isDirty = true;

        DrawThread(@NonNull SurfaceHolder holder) {
            super(TAG);
            mHolder = holder;
        }

        synchronized void wakeUp() {
            isDirty = true;
            notify();
        }

        synchronized void quit() {
            isRun = false;
            notify();
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
            while (true) {
                synchronized (this) {
                    while (isRun && !isDirty) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    if (!isRun) { return; }
                    isDirty = false;
                }
                boolean isContinue = false;
                Canvas canvas = null;
                try {
                    isContinue = updateFrame();
                    canvas = mHolder.lockCanvas();
                    if (canvas != null) {
                        synchronized (mHolder) {
                            drawFrame(canvas);
                        }
                    }
                    isContinue |= isProgressing || (isMarkerDrawn && mHideMarkerTimer > 0);
                } catch (Exception e) {
                    // Lists changed by another thread during this frame; the next frame redraws.
                    Log.e(TAG, "Failed to draw: " + e);
                } finally {
                    if (canvas != null) {
                        try {
                            mHolder.unlockCanvasAndPost(canvas);
                        } catch (IllegalStateException ignore) { }
                    }
                }
                if (isContinue) {
                    synchronized (this) { isDirty = true; }
                    try {
                        sleep(FRAME_MILLIS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }

    }

    class DragGestureListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // A touch that stops a moving image is not reported as a tap.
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
            if (!isDualTouched && mCropSpot == 0) {
                isScroll = true;
                /* Per-frame, floating average */
                mVelocityX = (mVelocityX + distanceX + distanceX) * .33f;
                mVelocityY = (mVelocityY + distanceY + distanceY) * .33f;
                /* Decide scroll direction once per gesture */
                if (isScrollAdjust && mScrollDirection == 0) {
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
                if (mScrollDirection == SCROLL_HORIZONTAL) {
                    mVelocityY = 0;
                } else if (mScrollDirection == SCROLL_VERTICAL) {
                    mVelocityX = 0;
                }
            }
            requestRender();
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            isLongPressed = true;
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            // In crop mode, a long press on a corner enables detail mode; a long press inside the
            // box starts moving the whole box.
            if (mCropPoint != null) {
                if (mCropSpot != 0) {
                    isCropModeDetail = true;
                } else if (mCropPoint.checkCropInbound(e)) {
                    isCropModeMove = true;
                    mCropMovePrev.x = e.getX();
                    mCropMovePrev.y = e.getY();
                }
            } else {
                // Shows the markers and selects the one under the finger. Releasing over it turns
                // to its linked page.
                isShowMarker = true;
                checkMarkers(e, false);
                mHideMarkerTimer = mMarkerLifeTime;
            }
            requestRender();
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (!isDualTouched) {
                // px/s to px per frame, with the sign of onScroll distances.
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
            requestRender();
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) { }

    }

    class TapGestureListener implements GestureDetector.OnDoubleTapListener {

        @Override
        public boolean onSingleTapConfirmed(final MotionEvent e) {
            // Taps that stopped scrolling, and taps in crop mode, are not reported.
            if (mListener != null && !isStopTouch && mCropPoint == null) {
                final MarkerData marker = checkArticle(e);
                if (marker != null) {
                    final float rawX = e.getRawX();
                    final float rawY = e.getRawY();
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mListener != null) {
                                mListener.onArticleClicked(rawX, rawY, marker);
                            }
                        }
                    });
                }
            }
            return false;
        }

        @Override
        public boolean onDoubleTap(final MotionEvent e) {
            ImageData image = getMainPageImageData();
            if (image != null) {
                // Double taps cycle the zoom: below 1 it goes to 1 when allowed, otherwise to
                // maxScale, and from maxScale back to minScale.
                if (image.maxScale >= 1f && image.scale < 1f) {
                    mZoomTarget = 1f;
                } else if (image.scale != image.maxScale) {
                    mZoomTarget = image.maxScale;
                } else {
                    mZoomTarget = image.minScale;
                }
                mZoomAnchorX = e.getX();
                mZoomAnchorY = e.getY();
                isSmoothZoom = true;
                requestRender();
            }
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) { return false; }

    }

    /** Callback */
    OnPaperListener mListener = null;
    /** Handlers: background decoding and download results, and the UI thread */
    DownloadManager.DownloadGroup mDownloadGroup = null;
    Handler mHandler = null;
    Handler mMainHandler = null;
    DrawThread mDrawThread = null;
    GestureDetector mGestureDetector = null;
    /** Data */
    ArrayList<MarkerData> mArticleList = null;
    ArrayList<MarkerData> mMarkerList = null;
    ArrayList<ImageData> mImageList = new ArrayList<>();
    /** Display metric, from surfaceChanged */
    int mScreenWidth = 0;
    int mScreenHeight = 0;
    /** Time values for marker display */
    long mPreviousMillis = 0;
    long mHideMarkerTimer = 0;
    int mMarkerLifeTime = 1500;
    /** -100 means no page is shown; touches are ignored while the index is negative */
    int mCurrentIndex = -100;
    int mSelectedAnchor = -1;
    /** +1 while dragging toward the previous page, -1 toward the next, 0 when undecided */
    int mFlipDirection = 0;
    int mScrollDirection = 0;
    int mCropSpot = 0;
    int mCropMarginColor = 0xffffffff;
    int mCropColor = 0xff0080ff;
    int mDimmedColor = 0x80000000;
    int mBackgroundColor = 0xff000000;
    float mVelocityX = 0.f;
    float mVelocityY = 0.f;
    /** Friction to make scroll effect */
    float mBrake = .95f;
    /** Horizontal velocity used to flip pages */
    float mOverDrive = 0.f;
    float mOverDriveThreshold = 20.f;
    /** Horizontal position of the page strip */
    float mPosition = 0.f;
    float mFlipSpeed = 40.f;
    float mPageOffset = 20.f;
    /** previous pinch distance */
    float mLength = 0.f;
    float mZoomThreshold = .1f;
    float mZoomAnchorX = 0.f;
    float mZoomAnchorY = 0.f;
    float mZoomTarget = 1.f;
    float mProgressRotate = 0.f;
    boolean isDestroyed = false;
    boolean isCropModeDetail = false;
    boolean isCropModeMove = false;
    boolean isDualTouched = false;
    boolean isFling = false;
    boolean isLongPressed = false;
    boolean isMarkerDrawn = false;
    boolean isProgressing = false;
    boolean isScroll = false;
    boolean isScrollAdjust = false;
    boolean isShowMarker = false;
    boolean isSmoothZoom = false;
    boolean isStopTouch = false;
    boolean isZoom = false;
    boolean isShowProgressText = false;
    CropPoint mCropPoint = null;
    Vec2f mCropMovePrev = new Vec2f();
    /** Placeholder images */
    Bitmap mNoImage = null;
    Bitmap mProgressImage = null;
    Bitmap mProgressTextImage = null;
    /** Drawing tools, used by the drawing thread only */
    Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    RectF mRect = new RectF();

    public PaperView(@NonNull Context context) {
        super(context);
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        mHandler = new Handler(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == BACKGROUND_IMAGE_LOAD) {
                    ((ImageData) msg.obj).loadFromFile();
                    return true;
                }
                DownloadManager.DownloadItem item = (DownloadManager.DownloadItem) msg.obj;
                ImageData image = (item != null) ? (ImageData) item.getObject() : null;
                if (image == null) { return false; }
                switch (msg.what) {
                    case DownloadManager.DOWNLOAD_COMPLETE:
                        image.isDownloading = false;
                        image.isNoImage = false;
                        image.item = null;
                        image.loadImage();
                        break;
                    case DownloadManager.DOWNLOAD_FAILED:
                        // One automatic retry; the page shows the no-image placeholder meanwhile.
                        if (!item.isRetried()) {
                            item.retryDownload();
                        }
                        image.isNoImage = true;
                        break;
                    case DownloadManager.DOWNLOAD_NETWORK_DISCONNECTED:
                        image.isNoImage = true;
                        break;
                }
                requestRender();
                return true;
            }
        });
        mMainHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Reads the index when delivered, so only the current, valid page is reported.
                if (msg.what == PAGE_CHANGE_EVENT && mListener != null &&
                        -1 < mCurrentIndex && mCurrentIndex < mImageList.size()) {
                    mListener.onPageChanged(mCurrentIndex);
                }
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new DragGestureListener());
        mGestureDetector.setOnDoubleTapListener(new TapGestureListener());
        setFocusable(false);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mDrawThread == null) {
            mDrawThread = new DrawThread(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (width < 1 || height < 1) { return; }
        mScreenWidth = width;
        mScreenHeight = height;
        // Pages added and chosen before the surface existed are laid out and loaded now.
        setCurrentPage(mCurrentIndex, true);
        for (ImageData image : mImageList) {
            image.calculateScale();
            image.loadImage();
        }
        if (mDrawThread != null) {
            if (!mDrawThread.isAlive()) {
                mDrawThread.start();
            }
            mDrawThread.wakeUp();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The thread must be gone before the surface is.
        DrawThread thread = mDrawThread;
        mDrawThread = null;
        if (thread != null) {
            thread.quit();
            try {
                thread.join();
            } catch (InterruptedException ignore) { }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isDestroyed = true;
        clear();
        mListener = null;
        mHandler.getLooper().quit();
    }

    /** Steps the animations of one frame; returns true while something still moves */
    boolean updateFrame() {
        isProgressing = false;
        mProgressRotate += 5f;
        smoothScroll();
        smoothZoom();
        hideAnchorTimer();
        return isScroll || isZoom || isSmoothZoom || mVelocityX != 0f || mVelocityY != 0f || mPosition != 0f;
    }

    void drawFrame(@NonNull Canvas canvas) {
        canvas.drawColor(mBackgroundColor);
        // The previous page shows once the strip has moved right past the gap, the next one
        // once it has moved left past it.
        if (mPosition >= mPageOffset && mCurrentIndex > 0) {
            drawPage(canvas, mPosition - mScreenWidth - mPageOffset, mImageList.get(mCurrentIndex - 1));
        }
        ImageData image = getMainPageImageData();
        if (image != null && drawPage(canvas, mPosition, image)) {
            // Crop mode hides articles and markers.
            if (mCropPoint != null) {
                drawCrop(canvas, image);
            } else {
                drawMarkers(canvas, image, mArticleList, false);
                if (isShowMarker && mMarkerList != null) {
                    isMarkerDrawn = true;
                    drawMarkers(canvas, image, mMarkerList, true);
                }
            }
        }
        if (mPosition <= -mPageOffset && mCurrentIndex + 1 < mImageList.size()) {
            drawPage(canvas, mPosition + mScreenWidth + mPageOffset, mImageList.get(mCurrentIndex + 1));
        }
    }

    /**
     * Draw page image, or progress / no-image placeholder
     * @return true if the page image itself was drawn
     */
    private boolean drawPage(@NonNull Canvas canvas, float dx, @NonNull ImageData image) {
        Bitmap bitmap = image.bitmap;
        if (image.scale != 0f && bitmap != null && !bitmap.isRecycled()) {
            mRect.set(image.x + dx, image.y, image.x + dx + image.width * image.scale,
                    image.y + image.height * image.scale);
            canvas.drawBitmap(bitmap, null, mRect, mPaint);
            return true;
        }
        if (image.isNoImage) {
            drawCentered(canvas, mNoImage, dx, 0f, 0f);
        } else {
            // Turns 5 degrees per frame and keeps frames coming while shown.
            if (mProgressImage != null) { isProgressing = true; }
            drawCentered(canvas, mProgressImage, dx, 0f, mProgressRotate);
            if (isShowProgressText && mProgressImage != null) {
                drawCentered(canvas, mProgressTextImage, dx, mProgressImage.getHeight(), 0f);
            }
            image.loadImage();
        }
        return false;
    }

    private void drawCentered(@NonNull Canvas canvas, @Nullable Bitmap bitmap, float dx, float dy, float rotate) {
        if (bitmap == null || bitmap.isRecycled()) { return; }
        canvas.save();
        canvas.translate(mScreenWidth * .5f + dx, mScreenHeight * .5f + dy);
        canvas.rotate(rotate);
        canvas.drawBitmap(bitmap, -bitmap.getWidth() * .5f, -bitmap.getHeight() * .5f, mPaint);
        canvas.restore();
    }

    private void drawMarkers(@NonNull Canvas canvas, @NonNull ImageData image,
                             @Nullable List<MarkerData> list, boolean isMarker) {
        if (list == null) { return; }
        for (int i = 0; i < list.size(); i++) {
            MarkerData marker = list.get(i);
            if (marker.pageKey != image.pageKey) { continue; }
            int color = (isMarker && mSelectedAnchor == i) ? marker.selectColor : marker.normalColor;
            drawShape(canvas, marker.getBoundaries(), image.x + mPosition, image.y, image.scale, color, mPaint);
        }
    }

    /** Fills a polygon given in image pixels and outlines it with the same colour, opaque */
    static void drawShape(@NonNull Canvas canvas, @Nullable List<Vec2f> boundaries,
                          float dx, float dy, float scale, int color, @NonNull Paint paint) {
        if (boundaries == null || color == 0) { return; }
        Path path = new Path();
        path.moveTo(boundaries.get(0).x * scale + dx, boundaries.get(0).y * scale + dy);
        for (Vec2f point : boundaries) {
            path.lineTo(point.x * scale + dx, point.y * scale + dy);
        }
        path.close();
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
        paint.setColor(color | 0xff000000);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        canvas.drawPath(path, paint);
    }

    private void drawCrop(@NonNull Canvas canvas, @NonNull ImageData image) {
        // A snapshot, so a change from the UI thread mid-frame cannot split this frame.
        CropPoint point = new CropPoint(mCropPoint);
        float x = image.x + mPosition;
        float y = image.y;
        float scale = image.scale;
        Path crop = point.getPath(x, y, scale);
        // Dims the screen outside the crop boundary.
        Path dimmed = new Path(crop);
        dimmed.setFillType(Path.FillType.EVEN_ODD);
        dimmed.addRect(0f, 0f, mScreenWidth, mScreenHeight, Path.Direction.CW);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mDimmedColor);
        canvas.drawPath(dimmed, mPaint);
        mPaint.setColor(mCropColor | 0xff000000);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(EDIT_LINE_THICKNESS);
        canvas.drawPath(crop, mPaint);
        mPaint.setColor(mCropColor);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(point.topLeft.x * scale + x, point.topLeft.y * scale + y, EDIT_SPOT_RADIUS, mPaint);
        canvas.drawCircle(point.topRight.x * scale + x, point.topRight.y * scale + y, EDIT_SPOT_RADIUS, mPaint);
        canvas.drawCircle(point.bottomLeft.x * scale + x, point.bottomLeft.y * scale + y, EDIT_SPOT_RADIUS, mPaint);
        canvas.drawCircle(point.bottomRight.x * scale + x, point.bottomRight.y * scale + y, EDIT_SPOT_RADIUS, mPaint);
    }

    void requestRender() {
        DrawThread thread = mDrawThread;
        if (thread != null) {
            thread.wakeUp();
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (mCurrentIndex < 0) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() > 1) {
                    // A second finger turns off drag velocity and restarts pinch measurement.
                    isDualTouched = true;
                    isSmoothZoom = false;
                    mLength = 0f;
                } else {
                    isDualTouched = false;
                    mScrollDirection = 0;
                    if (mCropPoint != null) {
                        // 0 means the touch moves the box or pans.
                        mCropSpot = mCropPoint.checkCropSpot(event);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL:
                if (isDualTouched) {
                    mLength = 0f;
                    isZoom = false;
                    isSmoothZoom = false;
                } else if (mSelectedAnchor > -1) {
                    checkMarkers(event, true);
                }
                isCropModeDetail = false;
                isCropModeMove = false;
                mCropSpot = 0;
                isLongPressed = false;
                mSelectedAnchor = -1;
                isScroll = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Pinch zoom works only while no page turn is in progress.
                if (mPosition == 0f && event.getPointerCount() > 1) {
                    isDualTouched = true;
                    isZoom = true;
                    isSmoothZoom = false;
                    ImageData image = getMainPageImageData();
                    if (image != null) {
                        image.imageZoom(event);
                    }
                }
                if (isLongPressed) {
                    checkMarkers(event, false);
                }
                if (mCropPoint != null) {
                    if (mCropSpot != 0) {
                        mCropPoint.moveCropSpot(event);
                    } else if (isCropModeMove) {
                        mCropPoint.moveCropBoundary(event);
                    }
                }
                break;
        }
        mGestureDetector.onTouchEvent(event);
        requestRender();
        return true;
    }

    /** Hide markers when their life time passed; a life time of 0 keeps them */
    private void hideAnchorTimer() {
        if (!isMarkerDrawn || mHideMarkerTimer <= 0 || mSelectedAnchor >= 0 || isLongPressed) { return; }
        long now = System.currentTimeMillis();
        // The first counted frame only records the time.
        if (mPreviousMillis == 0) {
            mPreviousMillis = now;
            return;
        }
        mHideMarkerTimer -= now - mPreviousMillis;
        mPreviousMillis = now;
        if (mHideMarkerTimer < 1) {
            isShowMarker = false;
            mPreviousMillis = 0;
        }
        isMarkerDrawn = false;
    }

    /** Zoom step by step toward the target scale */
    private void smoothZoom() {
        if (!isSmoothZoom) { return; }
        if (mPosition == 0f) {
            ImageData image = getMainPageImageData();
            if (image != null && image.scale != 0f) {
                float diff = image.scale - mZoomTarget;
                // In by a quarter of the gap per frame, out by 15% per frame, then snap.
                if (diff < -0.001f) {
                    image.scaleTo(image.scale * (1f - diff * .25f), mZoomAnchorX, mZoomAnchorY);
                } else if (diff > 0.001f) {
                    image.scaleTo(image.scale * .85f, mZoomAnchorX, mZoomAnchorY);
                } else {
                    image.scaleTo(mZoomTarget, mZoomAnchorX, mZoomAnchorY);
                    isSmoothZoom = false;
                }
                // scaleTo clamps, so a target outside min/max stops at the bound.
                if (image.scale == image.minScale && mZoomTarget < image.minScale) {
                    isSmoothZoom = false;
                }
            }
            return;
        }
        isSmoothZoom = false;
        isZoom = false;
    }

    /** Update scroll animation per frame; a fling resolves a page turn first */
    private void smoothScroll() {
        if (isFling) {
            checkFlipping();
        } else if (mPosition != 0f && !isScroll) {
            inertialFlip();
        } else if (mVelocityX != 0f || mVelocityY != 0f) {
            inertialScroll();
        }
    }

    private void inertialFlip() {
        float diff = mOverDrive > 0 ? mOverDrive : -mOverDrive;
        // Slides back at least mFlipSpeed px per frame.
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
    }

    private void inertialScroll() {
        mVelocityX *= mBrake;
        mVelocityY *= mBrake;
        mOverDrive = mVelocityX;
        float flip = 0f;
        if (mPosition != 0f) {
            // While a page is offset, horizontal velocity moves the page strip, not the image.
            flip = -mOverDrive;
        } else {
            ImageData image = getMainPageImageData();
            if (image != null) {
                // The overflow past the page edge starts a page drag.
                flip = image.imageDrag(mVelocityX, mVelocityY);
            }
            mFlipDirection = 0;
            mOverDrive = 0f;
        }
        if (mVelocityX < 1f && mVelocityX > -1f && mVelocityY < 1f && mVelocityY > -1f) {
            mVelocityX = 0f;
            mVelocityY = 0f;
        }
        if (mImageList.size() < 2) { flip = 0f; }
        // A page drag runs only while the finger is down and crop mode is off.
        if (flip != 0f && isScroll && mCropPoint == null) {
            boolean isRight = mPosition > 0f;
            boolean isLeft = mPosition < 0f;
            mPosition += flip;
            // Crossing zero falls back to panning the image.
            if (isRight != mPosition > 0f && isLeft != mPosition < 0f) {
                mPosition = 0f;
                mFlipDirection = 0;
                return;
            }
            if (mFlipDirection == 0) { mFlipDirection = (mPosition > 0f) ? 1 : -1; }
            // The page turns once the drag passes half a screen plus the gap.
            if (mPosition < -((mScreenWidth >> 1) + mPageOffset)) {
                mFlipDirection = -1;
                setCurrentPage(mCurrentIndex + 1, false);
            } else if (mPosition > (mScreenWidth >> 1) + mPageOffset) {
                mFlipDirection = 1;
                setCurrentPage(mCurrentIndex - 1, false);
            }
        }
    }

    /** Flip page after fling */
    private void checkFlipping() {
        isFling = false;
        // The page must be offset toward that side, the last velocity over the threshold in the
        // same direction, and the drag not started toward the other side.
        if (mPosition < 0f && mOverDrive > mOverDriveThreshold && mFlipDirection <= 0) {
            setCurrentPage(mCurrentIndex + 1, false);
        } else if (mPosition > 0f && mOverDrive < -mOverDriveThreshold && mFlipDirection >= 0) {
            setCurrentPage(mCurrentIndex - 1, false);
        }
    }

    /**
     * Select the marker under the touch, or turn to its linked page on release over it
     */
    private void checkMarkers(@NonNull final MotionEvent touch, boolean isRelease) {
        List<MarkerData> list = mMarkerList;
        ImageData image = getMainPageImageData();
        boolean isContain = false;
        if (list != null && image != null && image.scale != 0f) {
            float dx = (touch.getX() - image.x) / image.scale;
            float dy = (touch.getY() - image.y) / image.scale;
            for (int i = 0; i < list.size() && !isContain; i++) {
                MarkerData marker = list.get(i);
                if (image.pageKey != marker.pageKey ||
                        !checkPolygonCollision(dx, dy, marker.getBoundaries())) { continue; }
                // Markers whose linkTo matches no page are never selected.
                for (int j = 0; j < mImageList.size(); j++) {
                    if (mImageList.get(j).pageKey != marker.linkTo) { continue; }
                    if (!isRelease) {
                        mSelectedAnchor = i;
                        isContain = true;
                    } else if (mSelectedAnchor == i) {
                        setCurrentPage(j, true);
                        isContain = true;
                    }
                    break;
                }
            }
        }
        // A selection survives only while the finger stays on a marker.
        if (isRelease || !isContain) {
            mSelectedAnchor = -1;
        }
    }

    /** The article under the touch on the current page, or null */
    @Nullable
    private MarkerData checkArticle(@NonNull final MotionEvent event) {
        List<MarkerData> list = mArticleList;
        ImageData image = getMainPageImageData();
        if (list == null || image == null || image.scale == 0f) { return null; }
        float deltaX = (event.getX() - image.x) / image.scale;
        float deltaY = (event.getY() - image.y) / image.scale;
        for (MarkerData marker : list) {
            if (image.pageKey == marker.pageKey &&
                    checkPolygonCollision(deltaX, deltaY, marker.getBoundaries())) {
                return marker;
            }
        }
        return null;
    }

    /**
     * Winding test: from a point inside, the edges sweep a full turn, in either point order.
     */
    private static boolean checkPolygonCollision(float deltaX, float deltaY, @Nullable List<Vec2f> boundaries) {
        if (boundaries == null) { return false; }
        Vec2f now = new Vec2f(deltaX, deltaY);
        Vec2f prev = Vec2f.subtract(boundaries.get(boundaries.size() - 1), now);
        prev.normalize();
        float angleSum = 0f;
        for (Vec2f value : boundaries) {
            Vec2f vector = Vec2f.subtract(value, now);
            vector.normalize();
            angleSum += prev.getSignedAngle(vector);
            prev = vector;
        }
        if (angleSum < 0f) { angleSum = -angleSum; }
        return 359.9f < angleSum && angleSum < 360.1f;
    }

    /** Reload the images of the pages around the current one */
    public void updateImages() {
        for (ImageData data : mImageList) {
            data.resetImage(true);
        }
        setCurrentPage(mCurrentIndex, true);
    }

    /** Set crop mode, the boundary at 80% of the screen (or the whole page with animation) */
    public void setCropMode(boolean isCropMode, boolean withAnimation) {
        if (isCropMode) {
            if (withAnimation) {
                mCropPoint = new CropPoint();
                isSmoothZoom = true;
                mZoomTarget = 0.01f;
                mZoomAnchorX = mScreenWidth >> 1;
                mZoomAnchorY = mScreenHeight >> 1;
            } else {
                mCropPoint = new CropPoint(EDIT_ADJUSTMENT);
            }
            // Without a sized page there is no boundary.
            if (mCropPoint.topLeft == null) { mCropPoint = null; }
        } else {
            mCropPoint = null;
        }
        ImageData image = getMainPageImageData();
        if (image != null) {
            image.calculateScale();
        }
        requestRender();
    }

    /** Pause downloads; the surface goes with the visibility */
    public void onPause() {
        setVisibility(GONE);
        if (mDownloadGroup != null) {
            mDownloadGroup.suspendDownload();
        }
    }

    public void onResume() {
        setVisibility(VISIBLE);
        if (mDownloadGroup != null) {
            mDownloadGroup.resumeDownload();
        }
        isScroll = false;
        isZoom = false;
    }

    public void clear() {
        if (mDownloadGroup != null) {
            mDownloadGroup.release();
            mDownloadGroup = null;
        }
        mArticleList = null;
        clearMarkerData();
        // A snapshot, so the list empties at once while the images are released.
        List<ImageData> temp = new ArrayList<>(mImageList);
        mImageList.clear();
        for (ImageData image : temp) {
            image.isActivePage = false;
            image.resetImage(false);
        }
        mCropPoint = null;
        mCurrentIndex = -100;
        mVelocityX = 0f;
        mVelocityY = 0f;
        mOverDrive = 0f;
        mPosition = 0f;
        isDualTouched = false;
        isScroll = false;
        isSmoothZoom = false;
        isZoom = false;
        requestRender();
    }

    public void setCurrentPage(int index, boolean isImmediate) {
        // step is taken from the index as requested; it only decides whether mPosition is reset.
        int step = mCurrentIndex - index;
        if (step < 0) { step = -step; }
        int size = 1, preload = 2;
        if (mImageList.size() < 1) { return; }
        if (index < 0) {
            index = 0;
        } else if (index >= mImageList.size()) {
            index = mImageList.size() - 1;
        }
        // mPosition shifts by one page plus the gap, so the old page stays where it was on
        // screen; inertialFlip then slides it back to 0, which animates the turn.
        if (mCurrentIndex < index) {
            mPosition += mScreenWidth + mPageOffset;
        } else if (mCurrentIndex > index) {
            mPosition -= mScreenWidth + mPageOffset;
        }
        // The unload window is taken around the old index, the load window around the new one.
        for (int i = mCurrentIndex - size; i < mCurrentIndex + preload; i++) {
            if (-1 < i && i < mImageList.size() && (i < index - size || index + size < i)) {
                mImageList.get(i).isActivePage = false;
                mImageList.get(i).resetImage(false);
            }
        }
        for (int i = index - size; i < index + preload; i++) {
            if (-1 < i && i < mImageList.size()) {
                mImageList.get(i).isActivePage = true;
                mImageList.get(i).loadImage();
            }
        }
        if (isImmediate || step > 1) {
            mPosition = 0f;
            mOverDrive = 0;
        }
        mCurrentIndex = index;
        if (mListener != null) {
            mMainHandler.removeMessages(PAGE_CHANGE_EVENT);
            mMainHandler.sendEmptyMessage(PAGE_CHANGE_EVENT);
        }
        isShowMarker = true;
        mHideMarkerTimer = mMarkerLifeTime;
        requestRender();
    }

    /** Add a page; its image loads once it is near the current page */
    @CheckResult
    @NonNull
    public ImageData obtain() {
        ImageData object = new ImageData();
        mImageList.add(object);
        return object;
    }

    /**
     * Remove current page
     * @return index of deleted page, -1 if none
     */
    public int removeImageData() {
        int removedIndex = mCurrentIndex;
        if (-1 < removedIndex && removedIndex < mImageList.size()) {
            ImageData removed = mImageList.remove(removedIndex);
            removed.isActivePage = false;
            removed.resetImage(false);
            // Later pages shift down, so the same index now shows the next page.
            setCurrentPage(mCurrentIndex, true);
            return removedIndex;
        }
        return -1;
    }

    public void setProgressResource(int resourceId) {
        mProgressImage = BitmapFactory.decodeResource(getResources(), resourceId);
    }

    public void setNoImageResource(int resourceId) {
        mNoImage = BitmapFactory.decodeResource(getResources(), resourceId);
    }

    public void setProgressTextResource(int resourceId) {
        mProgressTextImage = BitmapFactory.decodeResource(getResources(), resourceId);
    }

    public void setOnPaperListener(@Nullable OnPaperListener listener) {
        mListener = listener;
    }

    public void setScrollAdjustment(boolean value) {
        isScrollAdjust = value;
    }

    public void setShowProgressText(boolean value) {
        isShowProgressText = value;
    }

    /** Colour the drawing thread clears each frame with; a SurfaceView's own background would cover the pages */
    @Override
    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public void setCropLineColor(int alpha, int red, int green, int blue) {
        mCropColor = Color.argb(alpha, red, green, blue);
    }

    /** Add a clickable article area */
    @CheckResult
    @NonNull
    public MarkerData addArticleData() {
        if (mArticleList == null) {
            mArticleList = new ArrayList<>();
        }
        MarkerData article = new MarkerData();
        mArticleList.add(article);
        return article;
    }

    /** Add a mark, shown for the marker life time after a page change */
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

    /** Clear the marks; article areas stay */
    public void clearMarkerData() {
        mMarkerList = null;
    }

    /** Set how long marks stay, 0 = always, and show them */
    public void setMarkerLifeTime(int millis) {
        mMarkerLifeTime = millis;
        isShowMarker = true;
        mHideMarkerTimer = mMarkerLifeTime;
        requestRender();
    }

    @CheckResult
    @Nullable
    ImageData getMainPageImageData() {
        int index = mCurrentIndex;
        List<ImageData> list = mImageList;
        if (-1 < index && index < list.size()) {
            return list.get(index);
        }
        return null;
    }

    @CheckResult
    @Nullable
    public String getMainPageImagePath() {
        ImageData image = getMainPageImageData();
        return (image != null) ? image.imagePath : null;
    }

    @CheckResult
    boolean isCropMode() {
        return mCropPoint != null;
    }

    @CheckResult
    public boolean isMainPageLoaded() {
        ImageData image = getMainPageImageData();
        return image != null && image.isLoaded();
    }

    @CheckResult
    public int getCurrentPage() {
        return mCurrentIndex;
    }

    /** Crop polygon as x,y pairs, scaled by the current image scale; null outside crop mode */
    @CheckResult
    @Nullable
    public List<Integer> getCropPoly() {
        CropPoint point = mCropPoint;
        ImageData image = getMainPageImageData();
        if (point == null || image == null) { return null; }
        ArrayList<Integer> poly = new ArrayList<>();
        for (Vec2f vertex : point.getBoundaries(image.scale)) {
            poly.add((int) vertex.x);
            poly.add((int) vertex.y);
        }
        return poly;
    }

    /**
     * The crop area of the current page file, in the file's pixels; outside the boundary it is
     * filled with the margin colour
     * @param isDrawn draw the keyword marks on it
     */
    @CheckResult
    @Nullable
    public Bitmap getCropImage(boolean isDrawn) {
        ImageData image = getMainPageImageData();
        if (mCropPoint == null || image == null) { return null; }
        CropPoint point = new CropPoint(mCropPoint);
        Bitmap buffer = MediaUtils.loadBitmapFromFile(image.imagePath);
        if (buffer == null) { return null; }
        int width = (int) (point.right - point.left);
        int height = (int) (point.bottom - point.top);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
        // RGB_565 has no alpha, so cut corners get the RGB of mCropMarginColor.
        Bitmap graphics = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(graphics);
        canvas.drawBitmap(buffer, -point.left, -point.top, paint);
        buffer.recycle();
        List<MarkerData> markers = mMarkerList;
        if (isDrawn && markers != null) {
            for (MarkerData marker : markers) {
                if (marker.pageKey == image.pageKey) {
                    drawShape(canvas, marker.getBoundaries(), -point.left, -point.top, 1f, marker.normalColor, paint);
                }
            }
        }
        // Paint out the notch between each detached corner and the box corner.
        paint.setColor(mCropMarginColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0f, 0f, point.topLeft.x - point.left, point.topLeft.y - point.top, paint);
        canvas.drawRect(point.topRight.x - point.left, 0f, width, point.topRight.y - point.top, paint);
        canvas.drawRect(0f, point.bottomLeft.y - point.top, point.bottomLeft.x - point.left, height, paint);
        canvas.drawRect(point.bottomRight.x - point.left, point.bottomRight.y - point.top, width, height, paint);
        return graphics;
    }

}
