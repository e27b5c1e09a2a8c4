package com.calvovo.common.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 *
 * 미디어 파일을 다루기 위한 함수를 모아놓은 class.
 *
 */

public class MediaUtils
{

    private static final String TAG = "DS_Media";

    // Error Code
    // 이미지 로딩 시에 오류가 발생할 경우의 에러 코드 값
    public static final int LOAD_IMAGE_ERROR_OUT_OF_MEMORY = 0x01FF59E0;
    public static final int LOAD_IMAGE_ERROR_FILE_NOT_FOUND = 0x01FF59E1;
    public static final int LOAD_IMAGE_ERROR_BROKEN_FILE = 0x01FF59E2;
    public static final int LOAD_IMAGE_ERROR_BROKEN_STREAM = 0x01FF59E3;
    public static final int LOAD_IMAGE_ERROR_NO_STREAM = 0x01FF59E4;
    public static final int LOAD_IMAGE_ERROR_UNKNOWN_ERROR = 0x01FF59EE;

    // Resize Mode
    // 이미지를 로드할 때 Resize 관련 옵션
    public static final int RESIZE_IMAGE_FILL = 0x02234600;
    public static final int RESIZE_IMAGE_INSIDE = 0x02234601;
    public static final int RESIZE_IMAGE_CROP = 0x02234602;
    public static final int RESIZE_IMAGE_STRETCH = 0x02234603;

    // 원본 크기의 이미지로 로드하도록
    public static final int ORIGINAL_SIZE = 0;

    // LoadImage 함수에서 마지막으로 발생한 에러
    private static int loadImageLastErrorCode = 0;

    /**
     * Horizontal placement of the logo in addHeaderTextAndTailLogoImgToImage.
     */
    public enum LowerLogoPosition {
        Left,
        Middle,
        Right
    }

    //묶음 텍스트 폰트 사이즈 변수
    public static int textSize = -1;

    /**
     * Bitmap 이미지 파일을 로드할 때 시스템 상황에 따라 메모리 부족이 예상되면 이미지 사이즈를
     * 줄여서 로딩하기 위해 비율 값을 계산해준다.
     *
     * inSampleSize 값은 1 : 원본, 2 : 가로, 세로 1/2씩, 4 : 가로, 세로 1/4씩
     * 1/4*1/4 = 원본 이미지의 1/16 크기가 된다.
     *
     * @param option Bitmap 이미지파일의 정보를 담은 option
     * @param bytesPerPixel 픽셀당 바이트 수.
     *                      (ARGB_8888 = 4, RGB_565 = 2, ARGB_4444 = 2, A_8 = 1)
     *                      알파값이 필요없는 경우 RGB_565를 기본적으로 Bytes per pixel를 2로 지정해서 사용한다.
     *
     * @return inSampleSize 값 (%로 환산 시 1/1(100%) = 1, 1/2(50%) = 2, 1/4(25%) = 4, 1/8(12.5%) = 8 등)
     */
    @CheckResult
    public static int getSampleScale(@NonNull BitmapFactory.Options option, int bytesPerPixel)
    {
        // Without a context there are no heap figures, so no reduction is applied.
        Context context = CommonUtils.context();
        if (context == null)
        {
            return 1;
        }

        int scale = 1;

        //Bitmap 크기가 여유 Heap 메모리보다 작아질 때까지 scale을 키운다. (최대 8)
        int bitmapSizeKB = (option.outWidth * option.outHeight * bytesPerPixel) >> 10;

        HeapUsage heapUsage = new HeapUsage();
        heapUsage.calculate(context, CommonUtils.pid());

        // 전체 Heap의 1% 또는 4096KB 중 큰 값을 예비 메모리로 남긴다.
        int reservedKB = Math.max(heapUsage.totalKb / 100, 4096);
        // Example: totalKb 262144 makes 1% equal to 2621, so 4096 KB is held back. With freeKb
        // 20000 the budget is then 15904 KB. freeKB can go negative on a nearly full heap, which
        // drives the scale to its cap of 8.
        int freeKB = heapUsage.freeKb - reservedKB;

        // The loop stops at 8 even if the estimate is still above freeKB, so the result is always
        // between 1 and 8. Example: 4000x3000 at 2 bytes per pixel needs 23437 KB. With 15904 KB
        // free, scale 2 gives 11718 KB and the loop ends.
        while (bitmapSizeKB > freeKB && scale < 8)
        {
            scale++;
            bitmapSizeKB = (option.outWidth * option.outHeight * bytesPerPixel / scale) >> 10;
            Log.v(TAG, freeKB + " KB allowed, " + bitmapSizeKB + " KB required. Sample scale is " + scale);
        }

        return scale;
    }

    /**
     * 위 getSampleScale()함수에서 비트맵 사이즈가 충분한 경우에 원하는 크기로 리사이징하기 위한 sample scale 계산.
     * @param option Bitmap 이미지의 정보를 가져온 BitmapFactory.Options option
     * @param maxWidth 리사이징 하고자 하는 가로 사이즈
     * @param maxHeight 리사이징 하고자하는 세로사이즈
     * @param resizeMode 리사이징 시의 옵션 (RESIZE_IMAGE_FILL, RESIZE_IMAGE_INSIDE, RESIZE_IMAGE_CROP, RESIZE_IMAGE_STRETCH)
     * @return inSampleSize 값 (%로 환산 시 1/1(100%) = 1, 1/2(50%) = 2, 1/4(25%) = 4, 1/8(12.5%) = 8 등)
     */
    @CheckResult
    public static int getSampleScaleBySize(@NonNull BitmapFactory.Options option, int maxWidth, int maxHeight, int resizeMode)
    {

        // With no target size the current inSampleSize is returned unchanged, so a memory-based
        // value set earlier survives.
        if (maxWidth < 1 || maxHeight < 1)
        {
            return option.inSampleSize;
        }

        // scale에 값이 크면 더 큰 영역을 줄여야한다.
        int scale = 1;
        // Integer division floors here. For example, 4000x3000 into 1000x1000 gives scaleX 4 and
        // scaleY 3.
        int scaleX = option.outWidth / maxWidth;
        int scaleY = option.outHeight / maxHeight;

        // INSIDE takes the larger factor so both sides end at or below the target: 4 gives
        // 1000x750. The other modes take the smaller factor so the decoded image still covers the
        // target: 3 gives 1333x1000. The later resize then only shrinks.
        if (resizeMode == RESIZE_IMAGE_INSIDE)
        {
            if (scaleX > scaleY)
            {
                scale = scaleX;
            }
            else
            {
                scale = scaleY;
            }
        }
        else
        {
            if (scaleX < scaleY)
            {
                scale = scaleX;
            }
            else
            {
                scale = scaleY;
            }
        }

        // A source smaller than the target gives 0 here. A value of 1 means decode at full size.
        if (scale < 1)
        {
            scale = 1;
        }

        // The inSampleSize already in option acts as a floor, so a memory-based scale from
        // getSampleScale is never undone. Callers must set it before calling this, which is why
        // the loaders call getSampleScale first.
        if (scale < option.inSampleSize)
        {
            scale = option.inSampleSize;
        }

        return scale;
    }

    /**
     * Bitmap 객체의 이미지 사이즈를 원하는 크기로 변경시킨다.
     * @param sourceBitmap 이미지를 변경할 대상 이미지
     * @param maxWidth 리사이징 하고자 하는 가로 사이즈
     * @param maxHeight 리사이징 하고자하는 세로사이즈
     * @param resizeMode 리사이징 시의 옵션 (RESIZE_IMAGE_FILL, RESIZE_IMAGE_INSIDE, RESIZE_IMAGE_CROP, RESIZE_IMAGE_STRETCH)
     * @return sourceBitmap 이미지를 maxWidth, maxHeight 크기로 resizeMode에 의해 변경한 이미지
     * @throws OutOfMemoryError - 메모리가 부족할 경우 예외가 발생하므로 적절히 예외 처리가 필요.
     */
    @CheckResult
    @Nullable
    public static Bitmap getScaledImage(@NonNull Bitmap sourceBitmap, int maxWidth, int maxHeight, int resizeMode) throws OutOfMemoryError
    {
        if (sourceBitmap.isRecycled()) {
            Log.w(TAG, "Failed to create scaled image: no source image");
            loadImageLastErrorCode = LOAD_IMAGE_ERROR_FILE_NOT_FOUND;
            return null;
        }

        // Resize하고자 하는 사이즈가 이상한 경우는 원본 이미지를 보존하도록한다.
        if ((maxWidth < 1 || maxHeight < 1) && (resizeMode == RESIZE_IMAGE_CROP || resizeMode == RESIZE_IMAGE_STRETCH))
        {
            // CROP and STRETCH need both target sides. With one side missing they fall back to
            // FILL, which keeps the aspect ratio.
            resizeMode = RESIZE_IMAGE_FILL;
        }

        // 비율을 계산하기 위해서 float값으로.
        float imgWidth = sourceBitmap.getWidth();
        float imgHeight = sourceBitmap.getHeight();

        int outWidth, outHeight;
        float widthRatio = 1.0f;
        float heightRatio = 1.0f;

        // 출력 이미지의 크기가 1보다 작은 경우에는 최대치로 지정한다.
        if (maxWidth < 1)
        {
            // A missing width is derived from the height, keeping the aspect ratio. Example:
            // 400x200 with maxHeight 100 gives outWidth 200. With both sides missing, the original
            // size is used.
            if (maxHeight > 0)
            {
                outWidth = (int) (maxHeight / imgHeight * imgWidth);
            }
            else
            {
                outWidth = (int) imgWidth;
            }
        }
        else
        {
            outWidth = maxWidth;
        }

        // 말도 안돼는 상황이지만.
        if (maxHeight < 1)
        {
            // A missing height follows the same ratio as the chosen width. With both sides
            // missing, this yields the original height.
            if (outWidth > 0)
            {
                outHeight = (int) (outWidth / imgWidth * imgHeight);
            }
            else
            {
                outHeight = (int) imgHeight;
            }
        }
        else
        {
            outHeight = maxHeight;
        }

        // 비율을 계산한다.
        widthRatio = outWidth / imgWidth;
        heightRatio = outHeight / imgHeight;

        //사이즈 보정처리.
        switch (resizeMode)
        {
            case RESIZE_IMAGE_CROP :
            // FILL and CROP scale by the larger ratio so the result covers the target box.
            // Example: 400x200 into 100x100 has ratios 0.25 and 0.5, giving 200x100. CROP then
            // trims the excess.
            case RESIZE_IMAGE_FILL :
                //큰 비율인 쪽으로 한다.
                widthRatio = widthRatio > heightRatio ? widthRatio : heightRatio;
                //정해진 사이즈로 다시 계산한다.
                outWidth = (int) (imgWidth * widthRatio);
                outHeight = (int) (imgHeight * widthRatio);
                break;
            // INSIDE scales by the smaller ratio so the result fits inside the box. The same
            // 400x200 into 100x100 gives 100x50.
            case RESIZE_IMAGE_INSIDE :
                //작은 비율인 쪽으로 한다.
                heightRatio = widthRatio < heightRatio ? widthRatio : heightRatio;
                //정해진 사이즈로 다시 계산한다.
                outWidth = (int) (imgWidth * heightRatio);
                outHeight = (int) (imgHeight * heightRatio);
                break;
            // STRETCH and any unknown mode keep outWidth and outHeight as computed, ignoring the
            // aspect ratio.
            default :
            case RESIZE_IMAGE_STRETCH:
                break;
        }

        boolean ninePatch = false;
        byte[] ninePatchChunk;
        ninePatchChunk = sourceBitmap.getNinePatchChunk();
        // A nine-patch chunk means the bitmap must be redrawn through NinePatchDrawable so its
        // stretch areas are honoured. For that reason the same-size shortcut below is skipped.
        ninePatch = NinePatch.isNinePatchChunk(ninePatchChunk);

        // 이미지와 출력크기가 같은 경우에는 보정없이 원본을 바로 돌려준다.
        // 단 9-patch인 경우는 이미지 변경이 필요하므로 패스한다.
        if (!ninePatch)
        {
            // CROP and STRETCH always end at exactly maxWidth x maxHeight, so they compare against
            // the target. FILL and INSIDE compare against the computed size. Returning the same
            // instance means nothing is recycled.
            if(resizeMode == RESIZE_IMAGE_CROP || resizeMode == RESIZE_IMAGE_STRETCH)
            {
                // Crop과 Stretch는 최대 사이즈가 이미지와 같으면 이미지 사이즈를 그대로 쓴다.
                if(maxWidth == sourceBitmap.getWidth() && maxHeight == sourceBitmap.getHeight())
                {
                    return sourceBitmap;
                }
            } else {
                if(outWidth == sourceBitmap.getWidth() && outHeight == sourceBitmap.getHeight())
                {
                    return sourceBitmap;
                }
            }
        }

        //Subsample처리를 가정해서 4Bytes per pixel를 기준으로 우선 계산한다.
        //ARGB_8888 = 4, RGB_565 = 2, ARGB_4444 = 2, A_8 = 1.
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.outWidth = outWidth;
        option.outHeight = outHeight;
        // This is measured at 4 bytes per pixel because the nine-patch output is ARGB_8888. A
        // scale above 1 divides both output sides, and the crop size, by that value.
        int scale = getSampleScale(option, 4);

        //실제 리사이징 값을 보정한다. ARGB_8888 형식으로의 보정.
        if (scale > 1)
        {
            outWidth /= scale;
            outHeight /= scale;
            maxWidth /= scale;
            maxHeight /= scale;
        }

        //실제 리사이즈된 Bitmap 객체가 생성된 Bitmap
        Bitmap scaledBitmap = null;

        //9-Pathced Imgae이면 새로운 bitmap이미지로 만든다.
        if (ninePatch)
        {
            Context context = CommonUtils.context();
            if (context == null)
            {
                // Returns null without recycling the source, so the caller still owns sourceBitmap
                // on this path.
                return null;
            }

            scaledBitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(scaledBitmap);
            NinePatchDrawable patch = new NinePatchDrawable(context.getResources(), sourceBitmap, ninePatchChunk, new Rect(), null);
            patch.setBounds(0, 0, outWidth, outHeight);
            patch.draw(canvas);
        }
        else
        {
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(sourceBitmap, outWidth, outHeight, true);
            if(resizedBitmap != null && resizeMode == RESIZE_IMAGE_CROP)
            {
                // 포커스를 출력 사이즈의 가운데로 한다.
                int xPos = (outWidth - maxWidth)>>1;
                int yPos = (outHeight - maxHeight)>>1;
                // 정해진 사이즈로 가운데가 포커스 되도록 자른다.
                scaledBitmap = Bitmap.createBitmap(resizedBitmap, xPos < 0 ? 0 : xPos, yPos < 0 ? 0 : yPos, maxWidth, maxHeight);
                // 자르기 전의 중간 이미지는 해제한다.
                resizedBitmap.recycle();
            }
            else
            {
                scaledBitmap = resizedBitmap;
            }
        }

        // On failure the unscaled source comes back, so a non-null result does not prove the image
        // was resized.
        if (scaledBitmap == null || scaledBitmap.isRecycled())
        {
            Log.w(TAG, "Failed to scale image");
            return sourceBitmap;
        }

        // 원본 bitmap과 객체가 다르면 원본은 해제한다.
        if (sourceBitmap != scaledBitmap)
        {
            // Whenever a different bitmap is returned, the source is recycled here. Callers must
            // treat sourceBitmap as consumed and use only the returned bitmap.
            sourceBitmap.recycle();
            System.gc();
        }
        return scaledBitmap;
    }

    /**
     * 이미지 파일 로딩 시 마지막으로 발생한 에러 코드를 돌려준다.
     * 이미지 로딩 함수가 null을 돌려줄 때 원인을 확인하기 위해 호출한다.
     *
     * @return 이미지 로딩 시 오류 에러 코드 (LOAD_IMAGE_ERROR_ 로 시작하는 에러에 관한 값 지정)
     */
    public static int getLastErrorCode()
    {
        // This field is never cleared on success and is shared by all callers. It reports the most
        // recent failure, which may come from an earlier call.
        return loadImageLastErrorCode;
    }

    /**
     * 안드로이드 res폴더에 저장된 이미지 파일을 선택된 사이즈로 변경하여 Bitmap 객체로 반환한다.
     *
     * @param  imageID         비트맵 객체를 가져오고자하는 이미지의 Resource ID
     * @param  maxWidth        출력 가로 사이즈
     * @param  maxHeight       출력 세로 사이즈
     * @param  resizeMode      사이즈 변경 시의 옵션
     * @return Loaded Bitmap   이미지 파일의 Bitmap 리턴값 (에러 시에는 null)
     */

    @CheckResult
    @Nullable
    public static Bitmap loadBitmapFromResource(int imageID, int maxWidth, int maxHeight, int resizeMode)
    {
        Context context = CommonUtils.context();
        // Without a context nothing is decoded, and the error code is left as it was.
        if (context == null)
        {
            return null;
        }

        // Requests a collection before a possibly large allocation; the runtime may ignore the
        // request.
        System.gc();

        BitmapFactory.Options option = new BitmapFactory.Options();
        // First pass: with inJustDecodeBounds set, only outWidth and outHeight are filled and no
        // pixels are allocated.
        option.inJustDecodeBounds = true;

        //사이즈 처리 전 이미지 파일의 상태를 가져옴
        BitmapFactory.decodeResource(context.getResources(), imageID, option);

        //이미지 크기 정보를 읽지 못한 경우
        if (option.outWidth < 1 || option.outHeight < 1)
        {
            // A zero size means the resource could not be read as an image.
            loadImageLastErrorCode = LOAD_IMAGE_ERROR_UNKNOWN_ERROR;
            return null;
        }

        // 저버전에서는 픽셀앨리어싱 방지를 위해 inDither 설정.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            // inDither is only honoured before API 24; later versions ignore it.
            option.inDither = true;
        }

        // The second pass decodes pixels, so this flag must be cleared first.
        option.inJustDecodeBounds = false;
        // RGB_565 uses 2 bytes per pixel and has no alpha, which is why the scale below is
        // computed with 2.
        option.inPreferredConfig = Bitmap.Config.RGB_565;
        // Order matters here. The memory-based scale is stored first, and getSampleScaleBySize on
        // the next line keeps it as its minimum.
        option.inSampleSize = getSampleScale(option, 2);
        option.inSampleSize = getSampleScaleBySize(option, maxWidth, maxHeight, resizeMode);
        // This stops decodeResource from applying density scaling, so the decoded size follows
        // outWidth / inSampleSize.
        option.inScaled = false;

        try
        {
            Bitmap sourceBitmap = BitmapFactory.decodeResource(context.getResources(), imageID, option);

            if (sourceBitmap != null && !sourceBitmap.isRecycled())
            {
                // getScaledImage may recycle sourceBitmap and return a new bitmap, or it may
                // return sourceBitmap itself.
                return getScaledImage(sourceBitmap, maxWidth, maxHeight, resizeMode);
            }
            else
            {
                Log.w(TAG, "Failed to load bitmap from resource: " + imageID);
                loadImageLastErrorCode = LOAD_IMAGE_ERROR_UNKNOWN_ERROR;
                return null;
            }
        }
        catch (OutOfMemoryError error)
        {
            loadImageLastErrorCode = LOAD_IMAGE_ERROR_OUT_OF_MEMORY;
            Log.e(TAG, "Out of memory! Failed to load bitmap image.");
            error.printStackTrace();
        }
        return null;
    }

    /**
     * 기기내 지정된 위치에 있는 이미지 파일을 선택된 사이즈로 변경하여 Bitmap 객체로 반환한다.
     *
     * @param  filePath        비트맵 객체를 가져오고자하는 이미지의 전체 경로
     * @param  maxWidth        출력 가로 사이즈
     * @param  maxHeight       출력 세로 사이즈
     * @param  resizeMode      사이즈 변경 시의 옵션
     * @return Loaded Bitmap   이미지 파일의 Bitmap 리턴값 (에러 시에는 null)
     */
    @CheckResult
    @Nullable
    public static Bitmap loadBitmapFromFile(@NonNull String filePath, int maxWidth, int maxHeight, int resizeMode) {
        System.gc();

        File file = new File(filePath);
        // A missing file is reported as FILE_NOT_FOUND, while an unreadable one is reported as
        // BROKEN_FILE below.
        if (!file.exists()) {
            loadImageLastErrorCode = LOAD_IMAGE_ERROR_FILE_NOT_FOUND;
            Log.w(TAG, "Failed to load bitmap from file: file not found");
            Log.w(TAG, filePath);
            return null;
        }

        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;

        //사이즈 처리 전 이미지 파일의 상태를 가져옴
        BitmapFactory.decodeFile(filePath, option);

        if (option.outWidth < 1 || option.outHeight < 1)
        {
            loadImageLastErrorCode = LOAD_IMAGE_ERROR_BROKEN_FILE;
            return null;
        }

        // 저버전에서는 픽셀앨리어싱 방지를 위해 inDither 설정.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            option.inDither = true;
        }

        option.inJustDecodeBounds = false;
        option.inPreferredConfig = Bitmap.Config.RGB_565;
        option.inSampleSize = getSampleScale(option, 2);
        option.inSampleSize = getSampleScaleBySize(option, maxWidth, maxHeight, resizeMode);
        option.inScaled = false;

        try
        {
            Bitmap sourceBitmap = BitmapFactory.decodeFile(filePath, option);
            if (sourceBitmap != null && !sourceBitmap.isRecycled())
            {
                return getScaledImage(sourceBitmap, maxWidth, maxHeight, resizeMode);
            } else {
                Log.w(TAG, "Failed to load bitmap from file: " + filePath + " (" + file.length() + " bytes)");
                loadImageLastErrorCode = LOAD_IMAGE_ERROR_BROKEN_FILE;
                return null;
            }
        }
        catch (OutOfMemoryError error)
        {
            loadImageLastErrorCode = LOAD_IMAGE_ERROR_OUT_OF_MEMORY;
            Log.e(TAG, "Out of memory! Failed to load bitmap image.");
            error.printStackTrace();
        }
        return null;
    }

    /**
     * stream을 시작 부분(head)으로 reset 할 수 있는 경우에만 사용한다.
     * 이미지 파일을 stream을 받아서 선택된 사이즈로 변경하여 Bitmap 객체로 반환한다.
     *
     * @param  	inputStream         비트맵 객체를 가져오고자 하는 stream
     * @param  	maxWidth            출력 가로 사이즈
     * @param  	maxHeight           출력 세로 사이즈
     * @param  	resizeMode          이미지 사이즈 변화 시에 비율 유지 등 처리 조건 지정 (RESIZE_IMAGE_FILL, RESIZE_IMAGE_CROP 등)
     * @return 	Loaded Bitmap       주어진 옵션에 의해 크기가 계산이 완료된 비트맵 객체
     */
    @CheckResult
    @Nullable
    public static Bitmap loadBitmapFromStream(@NonNull InputStream inputStream, int maxWidth, int maxHeight, int resizeMode)
    {
        System.gc();

        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;

        //사이즈 처리 전 이미지 파일의 상태를 가져옴
        BitmapFactory.decodeStream(inputStream, null, option);

        // A zero size means no image header was found in the stream.
        if (option.outWidth < 1 || option.outHeight < 1)
        {
            loadImageLastErrorCode = LOAD_IMAGE_ERROR_BROKEN_STREAM;
            return null;
        }

        // 저버전에서는 픽셀앨리어싱 방지를 위해 inDither 설정.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            option.inDither = true;
        }

        option.inJustDecodeBounds = false;
        option.inPreferredConfig = Bitmap.Config.RGB_565;
        option.inSampleSize = getSampleScale(option, 2);
        option.inSampleSize = getSampleScaleBySize(option, maxWidth, maxHeight, resizeMode);
        option.inScaled = false;

        try
        {
            // The bounds pass moved the stream forward, so the stream must support reset() and be
            // marked at the start of the image. If reset() throws IOException, the call fails with
            // BROKEN_STREAM.
            inputStream.reset();
            Bitmap sourceBitmap = BitmapFactory.decodeStream(inputStream, null, option);
            if (sourceBitmap != null && !sourceBitmap.isRecycled())
            {
                return getScaledImage(sourceBitmap, maxWidth, maxHeight, resizeMode);
            }
            else {
                loadImageLastErrorCode = LOAD_IMAGE_ERROR_BROKEN_STREAM;
                Log.w(TAG, "Failed to load bitmap from stream");
                return null;
            }
        }
        catch (OutOfMemoryError error)
        {
            loadImageLastErrorCode = LOAD_IMAGE_ERROR_OUT_OF_MEMORY;
            Log.e(TAG, "Out of memory! Failed to load bitmap image.");
            error.printStackTrace();
        }
        catch (IOException error) {
            loadImageLastErrorCode = LOAD_IMAGE_ERROR_BROKEN_STREAM;
            Log.e(TAG, "IO exception! Failed to load bitmap image.");
            error.printStackTrace();
        }
        return null;
    }

    /**
     * stream을 reset 하지 않고, 미리 구해놓은 BitmapFactory.Options를 공용으로 사용해서
     * 이미지 파일을 stream을 받아서 선택된 사이즈로 변경하여 Bitmap 객체로 반환한다.
     *
     * @param  	inputStream         비트맵 객체를 가져오고자 하는 stream
     * @param   option              decodeStream()에서 파일의 가로사이즈와 세로사이즈를 판단하여 InSampleSize를 지정하는 옵션값
     * @param  	maxWidth            출력 가로 사이즈
     * @param  	maxHeight           출력 세로 사이즈
     * @param  	resizeMode          이미지 사이즈 변화 시에 비율 유지 등 처리 조건 지정 (RESIZE_IMAGE_FILL, RESIZE_IMAGE_CROP 등)
     * @return 	Loaded Bitmap       주어진 옵션에 의해 크기가 계산이 완료된 비트맵 객체
     */
    @CheckResult
    @Nullable
    public static Bitmap loadBitmapFromStream(@NonNull InputStream inputStream, @NonNull BitmapFactory.Options option,
                                              int maxWidth, int maxHeight, int resizeMode)
    {
        System.gc();

        // 저버전에서는 픽셀앨리어싱 방지를 위해 inDither 설정.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            option.inDither = true;
        }

        // option must already carry outWidth and outHeight, for example from
        // getImageOption(InputStream), because this method has no bounds pass of its own.
        option.inJustDecodeBounds = false;
        option.inPreferredConfig = Bitmap.Config.RGB_565;
        // Any inSampleSize already in option is overwritten by the memory-based scale. option is
        // changed in place, so reusing it for another call carries this inSampleSize forward as a
        // floor.
        option.inSampleSize = getSampleScale(option, 2);
        option.inSampleSize = getSampleScaleBySize(option, maxWidth, maxHeight, resizeMode);
        option.inScaled = false;

        try
        {
            // There is no reset here, so the stream must already be positioned at the start of the
            // image.
            Bitmap sourceBitmap = BitmapFactory.decodeStream(inputStream, null, option);
            if (sourceBitmap != null && !sourceBitmap.isRecycled())
            {
                return getScaledImage(sourceBitmap, maxWidth, maxHeight, resizeMode);
            }
            else {
                loadImageLastErrorCode = LOAD_IMAGE_ERROR_BROKEN_STREAM;
                Log.w(TAG, "Failed to load bitmap from stream");
                return null;
            }
        }
        catch (OutOfMemoryError error)
        {
            loadImageLastErrorCode = LOAD_IMAGE_ERROR_OUT_OF_MEMORY;
            Log.e(TAG, "Out of memory! Failed to load bitmap image.");
            error.printStackTrace();
        }
        return null;
    }

    /**
     * 이미지 파일을 변경하지 않고, 이미지 파일의 상태를 가져온다.
     *
     * @param  	imageID         비트맵 객체를 가져오고자 하는 이미지 파일이 있는 resource Id
     * @return 	option 이미지 파일의 상태를 나타내는 값
     */
    @CheckResult
    @NonNull
    public static BitmapFactory.Options getImageOption(int imageID) {
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;

        Context context = CommonUtils.context();
        if (context == null)
        {
            // Without a context, outWidth and outHeight stay 0, so callers must check them before
            // use.
            return option;
        }

        //사이즈 처리 전 이미지 파일의 상태를 가져옴
        BitmapFactory.decodeResource(context.getResources(), imageID, option);
        return option;
    }

    /**
     * 이미지 파일을 변경하지 않고, 이미지 파일의 상태를 가져온다.
     *
     * @param  	imagePath			이미지 파일의 상태를 파악하고자 하는 경로
     * @return 	option 이미지 파일의 상태를 나타내는 값
     */
    @CheckResult
    @Nullable
    public static BitmapFactory.Options getImageOption(@NonNull String imagePath)
    {
        // A missing file gives null with FILE_NOT_FOUND set. An existing but unreadable file gives
        // options with zero sizes.
        if (!new File(imagePath).exists())
        {
            loadImageLastErrorCode = LOAD_IMAGE_ERROR_FILE_NOT_FOUND;
            Log.w(TAG, "Failed to load bitmap from file: file not found");
            Log.w(TAG, imagePath);
            return null;
        }

        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;

        //사이즈 처리 전 이미지 파일의 상태를 가져옴
        BitmapFactory.decodeFile(imagePath, option);
        return option;
    }

    /**
     * 이미지 파일을 변경하지 않고, 이미지 파일의 상태를 가져온다.
     *
     * @param  	inputStream			이미지 파일의 상태를 파악하고자 하는 스트림
     * @return 	option 이미지 파일의 상태를 나타내는 값
     */
    @CheckResult
    @NonNull
    public static BitmapFactory.Options getImageOption(@NonNull InputStream inputStream)
    {
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;

        //사이즈 처리 전 이미지 파일의 상태를 가져옴
        BitmapFactory.decodeStream(inputStream, null, option);
        // The stream has been read past the header, so reset or reopen it before decoding pixels.
        return option;
    }

    /**
     * 안드로이드 res폴더에 저장된 이미지 파일을 Bitmap 객체로 반환한다.
     *
     * @param  imgId 비트맵 객체를 가져오고자하는 이미지의 Resource ID
     * @return Loaded Bitmap 이미지 파일의 Bitmap 리턴값 (에러 시에는 null)
     */
    @CheckResult
    @Nullable
    public static Bitmap loadBitmapFromResource(int imgId) {
        // ORIGINAL_SIZE (0) on both sides keeps the decoded size; only the memory-based sample
        // scale can still shrink it.
        return loadBitmapFromResource(imgId, ORIGINAL_SIZE, ORIGINAL_SIZE, RESIZE_IMAGE_FILL);
    }

    /**
     * 기기내 지정된 위치에 있는 이미지 파일을 Bitmap 객체로 반환한다.
     *
     * @param  imagePath 비트맵 객체를 가져오고자하는 이미지의 전체 경로
     * @return Loaded Bitmap 이미지 파일의 Bitmap 리턴값 (에러 시에는 null)
     */
    @CheckResult
    @Nullable
    public static Bitmap loadBitmapFromFile(@NonNull String imagePath) {
        return loadBitmapFromFile(imagePath, ORIGINAL_SIZE, ORIGINAL_SIZE, RESIZE_IMAGE_FILL);
    }

    /**
     * inputStream을 이미지로 bitmap 객체로 반환한다.
     *
     * @param inputStream 비트맵 객체를 가져오고자하는 스트림 객체
     * @return Loaded Bitmap 이미지 파일의 Bitmap 리턴값 (에러 시에는 null)
     */
    @CheckResult
    @Nullable
    public static Bitmap loadBitmapFromStream(@NonNull InputStream inputStream) {
        return loadBitmapFromStream(inputStream, ORIGINAL_SIZE, ORIGINAL_SIZE, RESIZE_IMAGE_FILL);
    }

    /**
     * inputStream을 이미지화 시키면서 리사즈 옵션없이 bitmap 객체로 반환한다.
     *
     * @param inputStream 비트맵 객체를 가져오고자하는 스트림 객체
     * @param option 이미지 사이징을 체크하기 위해서 사전에 미리 구해놓은 사이징 정보
     * @return Loaded Bitmap 이미지 파일의 Bitmap 리턴값 (에러 시에는 null)
     */
    @CheckResult
    @Nullable
    public static Bitmap loadBitmapFromStream(@NonNull InputStream inputStream, @NonNull BitmapFactory.Options option) {
        return loadBitmapFromStream(inputStream, option, ORIGINAL_SIZE, ORIGINAL_SIZE, RESIZE_IMAGE_FILL);
    }

    /**
     * 이미지 파일을 지정한 경로에 지정된 파일 포맷과 화질로 저장한다.
     *
     * @param  	bitmap              저장할 이미지 파일의 Bitmap 객체
     * @param  	filePath            이미지 파일을 저장할 경로 (확장자 포함하여 전체 경로)
     * @return 	성공 여부 (true = 성공, false = 실패)
     */
    public static boolean saveBitmapToFile(@NonNull Bitmap bitmap, @NonNull String filePath)
    {
        // Defaults to JPEG at quality 100.
        return saveBitmapToFile(bitmap, filePath, Bitmap.CompressFormat.JPEG, 100);
    }

    /**
     * 이미지 파일을 지정한 경로에 지정된 파일 포맷과 화질로 저장한다.
     *
     * @param  	bitmap              저장할 이미지 파일의 Bitmap 객체
     * @param  	filePath            이미지 파일을 저장할 경로 (확장자 포함하여 전체 경로)
     * @param  	format              저장할 이미지 파일의 형식 (Bitmap.CompressFormat.JPEG 등)
     * @param  	quality             이미지 품질 (0 ~ 100)
     * @return 	성공 여부 (true = 성공, false = 실패)
     */
    public static boolean saveBitmapToFile(@NonNull Bitmap bitmap,
                                           @NonNull String filePath,
                                           @Nullable Bitmap.CompressFormat format, int quality)
    {
        if (bitmap.isRecycled()) {
            Log.w(TAG, "Failed to save bitmap image: no bitmap data");
            return false;
        }

        if(format == null) {
            format = Bitmap.CompressFormat.JPEG;
        }

        // The parent directory is rebuilt from every component except the last. Example:
        // "/a/b/c.jpg" splits into "", "a", "b", "c.jpg" and yields "/a/b/".
        String[] filePathSplit = filePath.split(File.separator);
        StringBuilder dirPath = new StringBuilder();
        for(int i=0; i<filePathSplit.length-1; i++)
        {
            dirPath.append(filePathSplit[i]);
            dirPath.append(File.separator);
        }

        File directory = new File(dirPath.toString());
        if(directory.exists() == false)
        {
            // The result of mkdirs() is not checked, so a failure here shows up as
            // FileNotFoundException below.
            directory.mkdirs();
        }

        Bitmap bitAlphaEraseBG = null;
        try
        {
            // The pixels are copied onto a new ARGB_8888 bitmap, and that copy is what gets
            // compressed. If the copy cannot be allocated, the original bitmap is compressed
            // instead.
            bitAlphaEraseBG = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitAlphaEraseBG);
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
        catch (OutOfMemoryError e)
        {
            e.printStackTrace();
        }

        try
        {
            File file = new File(filePath);
            FileOutputStream fos = new FileOutputStream(file);

            if (bitAlphaEraseBG != null && !bitAlphaEraseBG.isRecycled())
            {
                bitAlphaEraseBG.compress(format, quality, fos);
            }
            else
            {
                bitmap.compress(format, quality, fos);
            }
            fos.close();
            // true means the file was written and closed; the boolean returned by compress() is not
            // consulted.
            return true;
        }
        catch (IOException e)
        {
            Log.e(TAG, "Failed to save bitmap image");
            e.printStackTrace();
            if(bitAlphaEraseBG != null && !bitAlphaEraseBG.isRecycled())
            {
                bitAlphaEraseBG.recycle();
                System.gc();
            }
        }

        return false;
    }


    /**
     * content://로 시작하는 Uri를 실제 파일 경로로 변경한다.
     *
     * @param  	context      Context로 사용할 Activity 객체
     * @param  	uri          파일 경로를 요청할 Uri
     * @return 	file path    Uri 정보로부터 얻어진 파일 경로 (error 발생 시 null 리턴)
     */
    @CheckResult
    @Nullable
    public static String parseFileUriFromIntent(@NonNull Context context, @NonNull Uri uri) {
        String filePath = null;

        // These checks look for the scheme text anywhere in the uri string, not only at its start.
        if (uri.toString().contains("file://")) {
            filePath = uri.toString().replace("file://", "");
        }
        else if(uri.toString().contains("content://") && uri.getPath().startsWith("/external_files"))
        {
            // The app's own file provider uris are not queried: their "/external_files" is replaced
            // with the external storage root.
            filePath = uri.getPath().replace("/external_files", Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        else
        {
            // Any other uri, such as a media picker's content uri, is queried for the "_data"
            // column of the first row.
            String[] projection = {
                    "_data"
            };

            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor == null || cursor.getCount() <= 0)
            {
                Log.w(TAG, "No media info");
                return null;
            }

            cursor.moveToFirst();
            filePath = cursor.getString(0);
            cursor.close();
        }

        if (filePath == null || filePath.isEmpty())
        {
            Log.w(TAG, "No path data");
            return null;
        }

        // If the path as given does not exist, the percent-decoded form is returned without
        // checking it either. Example: "a%20b.jpg" becomes "a b.jpg".
        if(new File(filePath).exists())
        {
            return filePath;
        }
        else
        {
            return Uri.decode(filePath);
        }
    }

    /**
     * 파일경로 명에서 파일명을 분리한다.
     *
     * @param  filePath 파일명을 가져올 전체 파일 경로
     * @return 파일에 대한 이름만 리턴 (Ex. /folder/test.png -> test.png)
     */
    @CheckResult
    @NonNull
    public static String getFileName(@NonNull String filePath)
    {
        // split drops trailing empty strings, so "/a/b/" gives "b". A path with no separator is
        // returned whole.
        String[] spliter = filePath.split(File.separator);
        return spliter[spliter.length - 1];
    }

    /**
     * 파일명에서 확장자를 분리한다.
     *
     * @param  filePath 확장자를 가져올 전체 파일 경로
     * @return 확장자 (Ex. 파일명.jpg -> jpg)
     */
    @CheckResult
    @NonNull
    public static String getFileExtension(@NonNull String filePath)
    {
        // Only the text after the last dot is kept, so "a.tar.gz" gives "gz". Without a dot the
        // whole path comes back.
        String[] spliter = filePath.split("\\.");
        return spliter[spliter.length - 1];
    }

    /**
     * 파일명에서 MimeType String 값을 가져온다.
     *
     * @param  filePath 확인할 전체 파일 경로
     * @return MimeType 값 (Ex. 파일명.jpg -> image/jpeg)
     */
    @CheckResult
    @NonNull
    public static String getMimeType(@NonNull String filePath)
    {
        String fileExt = getFileExtension(filePath);
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        // getMimeTypeFromExtension returns null for an extension it does not know.
        return mimeTypeMap.getMimeTypeFromExtension(fileExt);
    }

    /**
     * 파일명에서 MimeType의 prefix String을 가져온다.
     *
     * @param  filePath 확인할 전체 파일 경로
     * @return MimeType 값 (Ex. 파일명.jpg -> image)
     */
    @CheckResult
    @NonNull
    public static String getMimeTypePrefix(@NonNull String filePath)
    {
        String mimeType = getMimeType(filePath);
        if (mimeType == null)
        {
            return "";
        }
        String[] spliter = mimeType.split("/");
        if (spliter.length > 0)
        {
            return spliter[0];
        }

        return mimeType;
    }


    /**
     * 공유용 이미지에 text 정보를 추가한 이미지를 생성한다.
     * 글씨 간의 영역 차이 없이 리사이징 하게 만듬 연한회색 바탕 제거, 글씨사이즈를 제한된 값으로 정해놓고 가변경 조절
     *
     * @param  sourceFilePath       텍스트 정보를 삽입할 이미지의 절대 경로
     * @param  shareFilePath        텍스트 정보가 삽입된 이미지를 저장할 경로
     * @param  Header               이미지파일에 삽입할 Text1 (null 가능)
     * @param  Footer               이미지파일에 삽입할 Text2 (null 가능)
     * @param  limitSize            텍스트 폰트 최대 크기 값
     * @param  compQuality          저장할 이미지 품질 (0 ~ 100)
     * @return 성공여부
     */
    public static boolean createShareImage(@NonNull String sourceFilePath, @NonNull String shareFilePath, @Nullable String Header, @Nullable String Footer, int limitSize, int compQuality)
    {
        boolean bSuccess = false;
        Bitmap bitSrcImg = loadBitmapFromFile(sourceFilePath);
        if(bitSrcImg != null && !bitSrcImg.isRecycled())
        {
            bSuccess = createShareImage(bitSrcImg, shareFilePath, Header, Footer, limitSize, compQuality);
        }
        else
        {
            new Exception("Failed to create share image").printStackTrace();
        }
        return bSuccess;
    }

    /**
     * 공유용 이미지에 상단 text 정보와 하단 로고 이미지를 추가한 이미지를 생성한다.
     *
     * @param  sourceFilePath       텍스트 정보를 삽입할 이미지의 절대 경로
     * @param  shareFilePath        텍스트 정보가 삽입된 이미지를 저장할 경로
     * @param  Header               이미지파일에 삽입할 Text1 (null 가능)
     * @param  resImage             하단에 삽입할 로고 이미지의 Resource ID
     * @param  logoPosition         로고 이미지의 위치
     * @param  limitSize            텍스트 폰트 최대 크기 값
     * @param  compQuality          저장할 이미지 품질 (0 ~ 100)
     * @return 성공여부
     */
    public static boolean createShareImage(@NonNull String sourceFilePath, @NonNull String shareFilePath, @Nullable String Header, int resImage, @NonNull LowerLogoPosition logoPosition, int limitSize, int compQuality)
    {
        boolean bSuccess = false;
        Bitmap bitSrcImg = loadBitmapFromFile(sourceFilePath);
        if(bitSrcImg != null && !bitSrcImg.isRecycled())
        {
            bSuccess = createShareImage(bitSrcImg, shareFilePath, Header, resImage, logoPosition, limitSize, compQuality);
        }
        else
        {
            new Exception("Failed to create share image").printStackTrace();
        }
        return bSuccess;
    }

    /**
     * 공유용 이미지에 text 정보를 추가한 이미지를 생성한다.
     * 글씨 간의 영역 차이 없이 리사이징 하게 만듬 연한회색 바탕 제거, 글씨사이즈를 제한된 값으로 정해놓고 가변경 조절
     *
     * @param  sourceFilePath       텍스트 정보를 삽입할 이미지의 절대 경로
     * @param  shareFilePath        텍스트 정보가 삽입된 이미지를 저장할 경로
     * @param  Header               이미지파일에 삽입할 Text1 (null 가능)
     * @param  Footer               이미지파일에 삽입할 Text2 (null 가능)
     * @param  limitSize            텍스트 폰트 최대 크기 값
     * @param  compQuality          저장할 이미지 품질 (0 ~ 100)
     * @param  bHighlight           true인 경우 highlightRegions값에 따른 영역을 그림
     * @param  highlightColor       하이라이트 색상을 넣음
     * @param  highlightRegions     하이라이트 적용할 영역의 좌표값들을 영역별로 가짐
     * @return 성공여부
     */
    public static boolean createShareImage(@NonNull String sourceFilePath,
                                           @NonNull String shareFilePath,
                                           @Nullable String Header,
                                           @Nullable String Footer,
                                           int limitSize,
                                           int compQuality,
                                           boolean bHighlight,
                                           int highlightColor,
                                           @NonNull List<List<Integer>> highlightRegions)
    {
        boolean bSuccess = false;
        Bitmap bitSrcImg = loadBitmapFromFile(sourceFilePath);
        if(bitSrcImg != null && !bitSrcImg.isRecycled())
        {
            Bitmap bitHighlightSrcImg = null;
            if(bHighlight)
            {
                // The highlight goes onto a copy with a white background, so transparent source
                // pixels become white. The loaded image itself stays untouched.
                bitHighlightSrcImg = Bitmap.createBitmap(bitSrcImg.getWidth(), bitSrcImg.getHeight(), Bitmap.Config.RGB_565);
                Canvas tempCanvas = new Canvas(bitHighlightSrcImg);

                tempCanvas.drawColor(Color.WHITE);
                tempCanvas.drawBitmap(bitSrcImg, 0, 0, null);

                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setDither(true);
                paint.setFilterBitmap(true);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                // A stroke width of 0 draws a one-pixel hairline outline.
                paint.setStrokeWidth(0);
                paint.setColor(highlightColor);

                MediaUtils.createShareImageHighlight(tempCanvas, highlightRegions, paint);
            }

            if (bitHighlightSrcImg != null && !bitHighlightSrcImg.isRecycled())
            {
                bSuccess = createShareImage(bitHighlightSrcImg, shareFilePath, Header, Footer, limitSize, compQuality);
                // Both the highlighted copy and the loaded source are recycled after saving. The
                // Bitmap overload does not recycle its input.
                bitHighlightSrcImg.recycle();
            }
            else
            {
                bSuccess = createShareImage(bitSrcImg, shareFilePath, Header, Footer, limitSize, compQuality);
            }
            bitSrcImg.recycle();
        }
        else
        {
            new Exception("Failed to load image").printStackTrace();
        }
        return bSuccess;
    }

    /**
     * 공유용 이미지에 상단 text 정보와 하단 로고 이미지를 추가한 이미지를 생성한다.
     *
     * @param  sourceFilePath       텍스트 정보를 삽입할 이미지의 절대 경로
     * @param  shareFilePath        텍스트 정보가 삽입된 이미지를 저장할 경로
     * @param  Header               이미지파일에 삽입할 Text1 (null 가능)
     * @param  resImage             하단에 삽입할 로고 이미지의 Resource ID
     * @param  logoPosition         로고 이미지의 위치
     * @param  limitSize            텍스트 폰트 최대 크기 값
     * @param  compQuality          저장할 이미지 품질 (0 ~ 100)
     * @param  bHighlight           true인 경우 highlightRegions값에 따른 영역을 그림
     * @param  highlightColor       하이라이트 색상을 넣음
     * @param  highlightRegions     하이라이트 적용할 영역의 좌표값들을 영역별로 가짐
     * @return 성공여부
     */
    public static boolean createShareImage(@NonNull String sourceFilePath,
                                           @NonNull String shareFilePath,
                                           @Nullable String Header, int resImage,
                                           @NonNull LowerLogoPosition logoPosition,
                                           int limitSize,
                                           int compQuality,
                                           boolean bHighlight,
                                           int highlightColor,
                                           @NonNull List<List<Integer>> highlightRegions)
    {
        boolean bSuccess = false;
        Bitmap bitSrcImg = loadBitmapFromFile(sourceFilePath);
        if(bitSrcImg != null && !bitSrcImg.isRecycled())
        {
            Bitmap bitHighlightSrcImg = null;
            if(bHighlight)
            {
                bitHighlightSrcImg = Bitmap.createBitmap(bitSrcImg.getWidth(), bitSrcImg.getHeight(), Bitmap.Config.RGB_565);
                Canvas tempCanvas = new Canvas(bitHighlightSrcImg);

                tempCanvas.drawColor(Color.WHITE);
                tempCanvas.drawBitmap(bitSrcImg, 0, 0, null);

                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setDither(true);
                paint.setFilterBitmap(true);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setStrokeWidth(0);
                paint.setColor(highlightColor);

                MediaUtils.createShareImageHighlight(tempCanvas, highlightRegions, paint);
            }

            if (bitHighlightSrcImg != null && !bitHighlightSrcImg.isRecycled())
            {
                bSuccess = createShareImage(bitHighlightSrcImg, shareFilePath, Header, resImage, logoPosition, limitSize, compQuality);
                bitHighlightSrcImg.recycle();
            }
            else
            {
                bSuccess = createShareImage(bitSrcImg, shareFilePath, Header, resImage, logoPosition, limitSize, compQuality);
            }
            bitSrcImg.recycle();
        }
        else
        {
            new Exception("Failed to load image").printStackTrace();
        }
        return bSuccess;
    }

    /**
     * 이미지 위에 지정된 좌표 영역을 반투명 색상으로 하이라이트 처리한 새 이미지를 만든다.
     *
     * @param  sourceImg            하이라이트를 적용할 원본 이미지
     * @param  highlightRegions     하이라이트 적용할 영역의 좌표값들 (x, y 순서)
     * @return 하이라이트가 적용된 이미지 (원본이 해제된 경우 null)
     */
    @CheckResult
    @Nullable
    public static Bitmap createShareImageHighlight(@NonNull Bitmap sourceImg, @NonNull List<Integer> highlightRegions)
    {
        if(sourceImg.isRecycled())
        {
            return null;
        }

        int nWidth = sourceImg.getWidth();
        int nHeight = sourceImg.getHeight();

        // 좌표값으로 Path 값 생성
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(0);
        // Alpha 0x34 gives a translucent fill. The outline below reuses the same colour at full
        // alpha.
        paint.setColor(0x3414FA14);
        Path path = new Path();
        // highlightRegions is a flat list of x, y pairs: x0, y0, x1, y1, and so on. It needs at
        // least two entries and an even count, or get() throws IndexOutOfBoundsException.
        path.moveTo(highlightRegions.get(0), highlightRegions.get(1));
        for (int i = 2; i < highlightRegions.size(); i = i+2) {
            path.lineTo(highlightRegions.get(i), highlightRegions.get(i+1));
        }
        // The final lineTo returns to the first point, which closes the polygon.
        path.lineTo(highlightRegions.get(0), highlightRegions.get(1));

        // RGB_565 has no alpha, so the white fill shows wherever the source is transparent.
        Bitmap bitResultImg = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.RGB_565);

        Canvas resultCanvas = new Canvas(bitResultImg);

        resultCanvas.drawColor(Color.WHITE);
        resultCanvas.drawBitmap(sourceImg, 0, 0, null);
        resultCanvas.save();
        resultCanvas.translate(0, 0);
        resultCanvas.drawPath(path, paint);
        // After the translucent fill, the same path is stroked opaque as a border. The paint's
        // style and alpha are then put back.
        if (paint.getStyle() == Paint.Style.FILL_AND_STROKE) {
            int originalAlpha = paint.getAlpha();
            paint.setStyle(Paint.Style.STROKE);
            paint.setAlpha(0xFF);

            resultCanvas.drawPath(path,paint);

            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setAlpha(originalAlpha);
        }
        resultCanvas.restore();

        // sourceImg is not recycled here, so the caller owns both bitmaps.
        return bitResultImg;
    }

    /**
     * Canvas 위에 지정된 좌표 영역들을 주어진 Paint로 하이라이트 처리한다.
     *
     * @param  canvasImg            하이라이트를 그릴 Canvas
     * @param  highlightRegions     하이라이트 적용할 영역의 좌표값들을 영역별로 가짐
     * @param  paint                하이라이트에 사용할 Paint
     */
    public static void createShareImageHighlight(@NonNull Canvas canvasImg, @NonNull List<List<Integer>> highlightRegions, @NonNull Paint paint)
    {
        Path path = null;
        // Each inner list is one polygon in the same flat x, y form.
        for(List<Integer> x : highlightRegions)
        {
            // 좌표값으로 Path 값 생성
            path = new Path();
            path.moveTo(x.get(0), x.get(1));
            for (int i = 2; i < x.size(); i = i+2) {
                path.lineTo(x.get(i), x.get(i+1));
            }
            path.lineTo(x.get(0), x.get(1));

            canvasImg.save();
            canvasImg.translate(0, 0);
            canvasImg.drawPath(path, paint);
            // The caller's paint gets its original style and alpha back after each region, so it
            // can be reused.
            if (paint.getStyle() == Paint.Style.FILL_AND_STROKE) {
                int originalAlpha = paint.getAlpha();
                paint.setStyle(Paint.Style.STROKE);
                paint.setAlpha(0xFF);

                canvasImg.drawPath(path,paint);

                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setAlpha(originalAlpha);
            }
            canvasImg.restore();
        }
    }

    /**
     * 공유용 이미지에 text 정보를 추가한 이미지를 생성한다.
     * 글씨 간의 영역 차이 없이 리사이징 하게 만듬 연한회색 바탕 제거, 글씨사이즈를 제한된 값으로 정해놓고 가변경 조절
     *
     * @param  sourceImg            텍스트 정보를 삽입할 이미지
     * @param  savePath             텍스트 정보가 삽입된 이미지를 저장할 경로
     * @param  Header               이미지파일에 삽입할 Text1 (null 가능)
     * @param  Footer               이미지파일에 삽입할 Text2 (null 가능)
     * @param  limitSize            텍스트 폰트 최대 크기 값
     * @param  compQuality          저장할 이미지 품질 (0 ~ 100)
     * @return 성공여부
     */
    public static boolean createShareImage(@NonNull Bitmap sourceImg, @NonNull String savePath, @Nullable String Header, @Nullable String Footer, int limitSize, int compQuality)
    {
        boolean isSuccess = false;
        // sourceImg is neither recycled nor replaced; only the composed bitmap is freed after
        // saving.
        Bitmap bitShareImg = addHeaderAndTailTextToImage(sourceImg, Header, Footer, limitSize);
        if(bitShareImg != null && !bitShareImg.isRecycled())
        {
            // The image is always saved as JPEG, whatever the extension of savePath.
            isSuccess = saveBitmapToFile(bitShareImg, savePath, Bitmap.CompressFormat.JPEG, compQuality);
            bitShareImg.recycle();
        }
        return isSuccess;
    }

    /**
     * 공유용 이미지에 상단 text 정보와 하단 로고 이미지를 추가한 이미지를 생성한다.
     *
     * @param  sourceImg            텍스트 정보를 삽입할 이미지
     * @param  savePath             텍스트 정보가 삽입된 이미지를 저장할 경로
     * @param  Header               이미지파일에 삽입할 Text1 (null 가능)
     * @param  resImage             하단에 삽입할 로고 이미지의 Resource ID
     * @param  logoPosition         로고 이미지의 위치
     * @param  limitSize            텍스트 폰트 최대 크기 값
     * @param  compQuality          저장할 이미지 품질 (0 ~ 100)
     * @return 성공여부
     */
    public static boolean createShareImage(@NonNull Bitmap sourceImg, @NonNull String savePath, @Nullable String Header, int resImage, @NonNull LowerLogoPosition logoPosition, int limitSize, int compQuality)
    {
        boolean isSuccess = false;
        Bitmap bitShareImg = addHeaderTextAndTailLogoImgToImage(sourceImg, Header, resImage, logoPosition, limitSize);
        if(bitShareImg != null && !bitShareImg.isRecycled())
        {
            isSuccess = saveBitmapToFile(bitShareImg, savePath, Bitmap.CompressFormat.JPEG, compQuality);
            bitShareImg.recycle();
        }
        return isSuccess;
    }

    /**
     * 이미지 파일경로에 텍스트 정보를 삽입한 Bitmap을 반환한다.
     *
     * @param  sourceFilePath       텍스트 정보를 삽입할 이미지의 절대 경로
     * @param  Header               이미지파일에 삽입할 Text1 (null 가능)
     * @param  Footer               이미지파일에 삽입할 Text2 (null 가능)
     * @param  limitSize            텍스트 폰트 최대 크기 값
     * @return 변경된 이미지 결과
     */
    @CheckResult
    @Nullable
    public static Bitmap addHeaderAndTailTextToImage(@NonNull String sourceFilePath, @Nullable String Header, @Nullable String Footer, int limitSize) {
        Bitmap bitResultImg = null;
        Bitmap bitSrcImg = loadBitmapFromFile(sourceFilePath);
        if(bitSrcImg != null && !bitSrcImg.isRecycled())
        {
            bitResultImg = addHeaderAndTailTextToImage(bitSrcImg, Header, Footer, limitSize);
        }
        else
        {
            new Exception("Failed to load image").printStackTrace();
        }

        return bitResultImg;
    }


    /**
     * 이미지 파일경로에 상단 텍스트 정보와 하단 로고 이미지를 삽입한 Bitmap을 반환한다.
     *
     * @param  sourceFilePath       텍스트 정보를 삽입할 이미지의 절대 경로
     * @param  Header               이미지파일에 삽입할 Text1 (null 가능)
     * @param  resImage             하단에 삽입할 로고 이미지의 Resource ID
     * @param  logoPosition         로고 이미지의 위치
     * @param  limitSize            텍스트 폰트 최대 크기 값
     * @return 변경된 이미지 결과
     */
    @CheckResult
    @Nullable
    public static Bitmap addHeaderTextAndTailLogoImgToImage(@NonNull String sourceFilePath, @Nullable String Header, int resImage, @NonNull LowerLogoPosition logoPosition, int limitSize) {
        Bitmap bitResultImg = null;
        Bitmap bitSrcImg = loadBitmapFromFile(sourceFilePath);
        if(bitSrcImg != null && !bitSrcImg.isRecycled())
        {
            bitResultImg = addHeaderTextAndTailLogoImgToImage(bitSrcImg, Header, resImage, logoPosition, limitSize);
        }
        else
        {
            new Exception("Failed to create share image").printStackTrace();
        }

        return bitResultImg;
    }

    /**
     * 이미지의 Bitmap 정보에 텍스트 정보를 삽입한 Bitmap을 반환한다.
     * 글씨 간의 영역 차이 없이 리사이징 하게 만듬 연한회색 바탕 제거, 글씨사이즈를 제한된 값으로 정해놓고 가변경 조절
     *
     * @param  bitSrcImg            텍스트 정보를 삽입할 이미지의 Bitmap
     * @param  Header               이미지파일에 삽입할 Text1 (null 가능)
     * @param  Footer               이미지파일에 삽입할 Text2 (null 가능)
     * @param  limitSize            텍스트 폰트 최대 크기 값
     * @return 변경된 이미지 결과
     */
    @CheckResult
    @Nullable
    public static Bitmap addHeaderAndTailTextToImage(@NonNull Bitmap bitSrcImg, @Nullable String Header, @Nullable String Footer, int limitSize)
    {
        if(bitSrcImg.isRecycled())
        {
            new Exception("Failed to create share image").printStackTrace();
            return null;
        }

        int nWidth = bitSrcImg.getWidth();
        int nHeight = bitSrcImg.getHeight();

        TextPaint txtPaint = new TextPaint();
        txtPaint.setAntiAlias(true);
        txtPaint.setDither(true);
        txtPaint.setFilterBitmap(true);
        txtPaint.setColor(Color.BLACK);

        float txtHeaderFontSize = 0.0f;
        float txtFooterFontSize = 0.0f;
        int nBlankHeader = 0;
        int nBlankFooter = 0;
        float bHeader = 0.0f;
        float bFoot = 0.0f;

        if (Header != null) {
            // Fits the header into the image width minus 10 px on each side. The paint is left at
            // that size, so the ascent and descent read next belong to it.
            txtHeaderFontSize = measureFontSize(Header, nWidth - 20, txtPaint);
            // Half of ascent minus descent is a negative offset used to centre the text vertically
            // in its band.
            bHeader = (txtPaint.ascent() - txtPaint.descent()) * 0.5f;
        }

        if (Footer != null) {
            txtFooterFontSize = measureFontSize(Footer, nWidth - 20, txtPaint);
            bFoot = (txtPaint.ascent() - txtPaint.descent()) * 0.5f;
        }

        // A fitted size below limitSize is raised to limitSize, and the canvas width is set to the
        // text width plus 20.
        if (Header != null && txtHeaderFontSize < limitSize) {
            txtHeaderFontSize = limitSize;
            txtPaint.setTextSize(txtHeaderFontSize);
            bHeader = (txtPaint.ascent() - txtPaint.descent()) * 0.5f;

            nBlankHeader = (int) txtPaint.measureText(Header) + 20;
            nWidth = nBlankHeader;
        }

        if (Footer != null && txtFooterFontSize < limitSize) {
            txtFooterFontSize = limitSize;
            txtPaint.setTextSize(txtFooterFontSize);
            bFoot = (txtPaint.ascent() - txtPaint.descent()) * 0.5f;

            nBlankFooter = (int) txtPaint.measureText(Footer) + 20;
            // The footer can only widen the canvas further, never narrow it.
            nWidth = nBlankFooter > nWidth ? nBlankFooter : nWidth;
        }

        int startX = 0;
        int startY = 0;
        Bitmap bitResultImg = null;
        int originWidth = bitSrcImg.getWidth();
        if (originWidth < nWidth)
        {
            // When the canvas is wider, the image is centred horizontally.
            startX = (nWidth - originWidth) >> 1;
        }

        // Each band is twice its font size tall. Example: a 600x400 image with header 30 and
        // footer 24 puts the image at y 60 and starts the footer band at y 460, for a total height
        // of 508.
        startY = (int) (txtHeaderFontSize * 2);
        int footerHeight = (int) (txtFooterFontSize * 2);
        int footerY = nHeight + startY;
        nHeight = footerY + footerHeight;

        try
        {
            bitResultImg = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
            Canvas resultCanvas = new Canvas(bitResultImg);

            resultCanvas.drawColor(Color.WHITE);
            resultCanvas.drawBitmap(bitSrcImg, startX, startY, txtPaint);

            if (Header != null) {
                // The size is set again before each draw, because measuring the footer left the
                // paint at the footer size.
                txtPaint.setTextSize(txtHeaderFontSize);
                // Baseline = band centre + bHeader + font size.
                resultCanvas.drawText(Header, 10, (startY >> 1) + bHeader + txtHeaderFontSize, txtPaint);
            }

            if (Footer != null) {
                txtPaint.setTextSize(txtFooterFontSize);
                resultCanvas.drawText(Footer, 10, footerY + (footerHeight >> 1) + bFoot + txtFooterFontSize, txtPaint);
            }
        }
        catch (OutOfMemoryError e)
        {
            e.printStackTrace();
        }

        return bitResultImg;
    }


    /**
     * 이미지의 Bitmap 정보에 상단 텍스트 정보와 하단 로고 이미지를 삽입한 Bitmap을 반환한다.
     * 텍스트에 ':'가 있으면 앞부분은 왼쪽, 뒷부분은 오른쪽에 정렬해서 그린다.
     *
     * @param  bitSrcImg            텍스트 정보를 삽입할 이미지의 Bitmap
     * @param  Header               이미지파일에 삽입할 Text1 (null 가능)
     * @param  resImage             하단에 삽입할 로고 이미지의 Resource ID
     * @param  logoPosition         로고 이미지의 위치
     * @param  limitSize            텍스트 폰트 최대 크기 값
     * @return 변경된 이미지 결과
     */
    @CheckResult
    @Nullable
    public static Bitmap addHeaderTextAndTailLogoImgToImage(@NonNull Bitmap bitSrcImg, @Nullable String Header, int resImage, @NonNull LowerLogoPosition logoPosition, int limitSize)
    {
        if(bitSrcImg.isRecycled())
        {
            new Exception("Failed to create share image").printStackTrace();
            return null;
        }

        int nWidth = bitSrcImg.getWidth();
        int nHeight = bitSrcImg.getHeight();

        TextPaint txtPaint = new TextPaint();
        txtPaint.setAntiAlias(true);
        txtPaint.setDither(true);
        txtPaint.setFilterBitmap(true);
        txtPaint.setColor(Color.BLACK);

        float txtHeaderFontSize = 0.0f;
        float bHeader = 0.0f;
        float bFoot = 0.0f;

        //로고 추가한 버전
        Context curContext = CommonUtils.context();
        if (curContext == null)
        {
            new Exception("Failed to create share image").printStackTrace();
            return null;
        }

        Bitmap bitLogoImg = BitmapFactory.decodeResource(curContext.getResources(), resImage);
        if(bitLogoImg != null && !bitLogoImg.isRecycled())
        {
            float fLogoWidth = 0.0f;
            float fLogoHeight = 0.0f;
            //이미지의 가로가 로고의 원본 가로보다 작다면 이미지 가로에 맞춘다.
            if(nWidth < bitLogoImg.getWidth())
            {
                Bitmap bitOrgLogoImg = bitLogoImg;
                // A height of 0 lets getScaledImage derive the height from the logo's aspect ratio
                // at the image width.
                bitLogoImg = getScaledImage(bitOrgLogoImg, nWidth, 0, RESIZE_IMAGE_FILL);
                bitOrgLogoImg.recycle();
                if(bitLogoImg == null || bitLogoImg.isRecycled())
                {
                    new Exception("Failed to create share image").printStackTrace();
                    return null;
                }
                fLogoWidth = bitLogoImg.getWidth();
                fLogoHeight = bitLogoImg.getHeight();
            }
            else
            {
                //가로가 세로보다 길 때는 가로 기준으로 계산한다. (103 ~ 322)
                if(nWidth > nHeight)
                {
                    // In landscape, the logo width is (nWidth/3) * (nHeight/nWidth), roughly
                    // nHeight/3, clamped to 103..322. Example: 1200x600 gives 400 * 0.5 = 200.
                    // Note that nWidth/3 uses integer division.
                    fLogoWidth = (float)(nWidth/3)*((float)nHeight/nWidth);
                    fLogoWidth = fLogoWidth > 322 ? 322 : fLogoWidth;
                    fLogoWidth = fLogoWidth < 103 ? 103 : fLogoWidth;

                }
                else
                { //가로보다 작다면 세로기준으로 계산한다. (30 ~ 82)
                    // In portrait or square, the logo height is roughly nWidth/12, clamped to
                    // 30..82. Example: 600x1200 gives 100 * 0.5 = 50.
                    fLogoHeight = (float)(nHeight/12)*((float)nWidth/nHeight);
                    fLogoHeight = fLogoHeight > 82 ? 82 : fLogoHeight;
                    fLogoHeight = fLogoHeight < 30 ? 30 : fLogoHeight;
                }

                //결정된 최대사이즈로 이미지를 리사이징 한다.
                bitLogoImg = getScaledImage(bitLogoImg, (int)fLogoWidth, (int)fLogoHeight, RESIZE_IMAGE_FILL);
                if(bitLogoImg == null || bitLogoImg.isRecycled())
                {
                    return null;
                }
                fLogoWidth = bitLogoImg.getWidth();
                fLogoHeight = bitLogoImg.getHeight();
            }

            // A negative static textSize means unset, and 40 is used instead.
            int givenTextSize = textSize;
            int defaultTextSize = textSize >= 0 ? textSize : 40;
            float txtHeaderFontSize_2 = 0.0f;
            String Subject_1 = "";
            String Subject_2 = "";

            float defaultHeadFootFontSize = defaultTextSize;
            float defaultSubFootFontSize = defaultHeadFootFontSize - 10.0f;

            String txtHeader = Header;

            if (Header != null && Header.length() > 0)
            {
                // Only the first two ':'-separated pieces are kept. They are measured joined
                // without the separator, and they are what gets drawn. Without a ':' the whole
                // header is drawn on the left.
                String[] splitSubject = Header.split(":");
                if(splitSubject.length > 1)
                {
                    Subject_1 = splitSubject[0];
                    Subject_2 =  splitSubject[1];
                    txtHeader = Subject_1 + Subject_2; // 폰트 사이즈 계산은 구분자를 뺀 전체 문자열로 한다.
                }
                else
                {
                    Subject_1 = Header;
                }
            }

            // 폼태그 같이 각 문자열 영역별 폰트사이즈를 통일화 처리가 필요해서 처리됨.
            textSize = (int) defaultHeadFootFontSize;
            if (txtHeader != null)
            {
                //위쪽 PADDING영역 폰트설정값
                txtHeaderFontSize = measureFontSize(txtHeader, nWidth - 20, txtPaint);
                bHeader = (txtPaint.ascent() - txtPaint.descent()) * 0.5f;
            }

            // 아래 PADDING영역에서 로고영역값을 읽음
            fLogoHeight = bitLogoImg.getHeight();
            //위쪽 PADDING영역 폰트설정값 타겟사이즈 설정.
            if (txtHeader != null && txtHeaderFontSize < limitSize) {
                txtHeaderFontSize = limitSize;
                txtPaint.setTextSize(txtHeaderFontSize);
                bHeader = (txtPaint.ascent() - txtPaint.descent()) * 0.5f;

                // As in addHeaderAndTailTextToImage, a fitted size below limitSize is raised, and
                // the canvas width follows the text width plus 20.
                nWidth = (int) txtPaint.measureText(txtHeader) + 20; // padding 고려해서 10:10으로
            }

            int startX = 0;
            int startY = 0;
            Bitmap bitResultImg;
            Canvas resultCanvas;
            int originWidth = bitSrcImg.getWidth();
            if (originWidth < nWidth)
            {
                startX = (nWidth - originWidth) >> 1;
            }

            startY = (int) (txtHeaderFontSize * 2);
            // The logo band is twice the logo height, and logoY puts the logo a quarter of the way
            // in. Example: a 50 px logo sits at 25..75 inside a 100 px band.
            int logoAreaHeight = (int) (fLogoHeight * 2);
            int logoAreaY = nHeight + startY;
            nHeight = logoAreaY + logoAreaHeight;

            try
            {
                bitResultImg = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
                resultCanvas = new Canvas(bitResultImg);

                resultCanvas.drawColor(Color.WHITE);
                resultCanvas.drawBitmap(bitSrcImg, startX, startY, txtPaint);

            }
            catch (OutOfMemoryError e)
            {
                e.printStackTrace();
                return null;
            }

            Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
            // The metrics are read at the header size, so the grey box spans one header line plus
            // 5 px above and below.
            txtPaint.getFontMetrics(fontMetrics);

            float headerY = bHeader + (startY >> 1) + txtHeaderFontSize;

            //간이로 연한회색 색상을 배경으로 채운다.
            txtPaint.setColor(Color.parseColor("#f2f2f2"));
            resultCanvas.drawRect(5, fontMetrics.top + headerY - 5, nWidth - 5, fontMetrics.bottom + headerY + 5, txtPaint);

            //문자들을 위에 올린다.
            txtPaint.setColor(Color.BLACK);
            txtPaint.setTextSize(txtHeaderFontSize);
            resultCanvas.drawText(Subject_1, 10, headerY, txtPaint);

            // The right-hand piece starts from the default size minus 10, or from the header size
            // if that is smaller. The static textSize is given back its value once measured.
            textSize = (int)defaultSubFootFontSize;
            //사이즈 보정
            if(txtHeaderFontSize <= textSize)
            {
                textSize = (int)txtHeaderFontSize;
            }

            //오른쪽 정렬을 하기 위해서 좌우 폭을 보정한다.
            txtHeaderFontSize_2 = measureFontSize(Subject_2, nWidth - 20, txtPaint);
            bFoot = (txtPaint.ascent() - txtPaint.descent()) * 0.5f;
            textSize = givenTextSize;

            // Right alignment is done by hand: x = nWidth - text width - 10.
            resultCanvas.drawText(Subject_2, nWidth - (int)txtPaint.measureText(Subject_2) - 10, (startY >> 1) + bFoot + txtHeaderFontSize_2, txtPaint);

            int logoY = logoAreaY + (logoAreaHeight >> 2);
            //로고 영역의 배경을 파란색으로 채운다.
            txtPaint.setColor(Color.parseColor("#0054a8"));
            // The blue box extends 5 px beyond the logo at top and bottom, and spans the width
            // minus 5 px margins.
            resultCanvas.drawRect(5, logoY - 5, nWidth - 5,
                    logoY + fLogoHeight + 5, txtPaint);

            switch (logoPosition)
            {
                case Left:
                    resultCanvas.drawBitmap(bitLogoImg, 10, logoY, null);
                    break;
                case Middle:
                    resultCanvas.drawBitmap(bitLogoImg, (nWidth>>1)-((int)fLogoWidth>>1), logoY, null);
                    break;
                case Right:
                    // Right places the logo flush with the right edge with no margin; Left uses 10
                    // px.
                    resultCanvas.drawBitmap(bitLogoImg, nWidth-(int)fLogoWidth, logoY, null);
                    break;

                default:
                    resultCanvas.drawBitmap(bitLogoImg, nWidth-(int)fLogoWidth, logoY, null);
                    break;
            }

            // The scaled logo is freed here, while bitSrcImg is left for the caller.
            bitLogoImg.recycle();
            return bitResultImg;

        }
        else
        {
            new Exception("Failed to create share image").printStackTrace();
            return null;
        }
    }

    // 폰트사이즈 확인 로직.
    @CheckResult
    private static float measureFontSize(@NonNull String txt, int nWidth, @NonNull TextPaint txtPaint)
    {
        // The start is the static textSize if set, otherwise 128, and the size only ever shrinks.
        // Example: text 1000 px wide at 128 with nWidth 580 gives ratio 0.58 and size 74.24.
        float txtFontSize = textSize != -1 ? textSize : 128.0f; // textSize가 지정되지 않았으면 128을 기본폰트사이즈로 사용한다.

        // 폰트 사이즈 계산으로 넘어온 텍스트의 시작과 끝을 가져온다.
        txtPaint.setTextSize(txtFontSize);
        float txtLength = txtPaint.measureText(txt);

        //텍스트가 주어진 폭을 넘으면 폭에 맞게 폰트 사이즈를 줄인다.
        float txtFontSizeRatio = nWidth / txtLength;
        // An empty string measures 0, which makes the ratio infinite, so the start size is kept.
        if (txtFontSizeRatio < 1.0f)
        {
            txtFontSize *= txtFontSizeRatio;
            // txtPaint is left at the returned size on both paths. Callers read ascent() and
            // descent() right after the call and rely on this.
            txtPaint.setTextSize(txtFontSize);
        }

        return txtFontSize;
    }


    /**
     * Returns the width of the widest line, or 0 for null.
     */
    private static float calculateTextWidth(@Nullable String[] szStr, @NonNull TextPaint textPaint)
    {
        if (szStr == null)
        {
            return 0;
        }

        float textWidth = 0;
        for (String str : szStr)
        {
            float width = textPaint.measureText(str);
            textWidth = textWidth < width ? width : textWidth;
        }

        return textWidth;
    }

    /**
     * One font size per line plus 10 px, so three lines at 30 give 100. Null gives 0.
     */
    private static int calculateTextHeight(@Nullable String[] szStr, int fontSize)
    {
        if (szStr == null)
        {
            return 0;
        }

        return fontSize * szStr.length + 10;
    }

    /**
     * 이미지의 Bitmap 정보에 텍스트 정보를 삽입한 Bitmap을 반환한다.
     * 각 텍스트는 줄바꿈("\n") 단위로 나누어 그린다.
     *
     * @param  bitSrcImg            텍스트 정보를 삽입할 이미지의 Bitmap
     * @param  txtLeftHeader        왼쪽 상단에 삽입할 텍스트 (null 가능)
     * @param  txtRightHeader       오른쪽 상단에 삽입할 텍스트 (null 가능)
     * @param  txtLeftFooter        왼쪽 하단에 삽입할 텍스트 (null 가능)
     * @param  fontSize             텍스트 폰트 크기 값
     * @return 변경된 이미지 결과
     */
    @CheckResult
    @Nullable
    public static Bitmap addHeaderAndTailTextToImage(@NonNull Bitmap bitSrcImg,
                                                     @Nullable String txtLeftHeader, // left, top
                                                     @Nullable String txtRightHeader, // right
                                                     @Nullable String txtLeftFooter, // left, bottom
                                                     int fontSize)
    {
        if(bitSrcImg.isRecycled())
        {
            new Exception("Failed to create share image").printStackTrace();
            return null;
        }

        // split("\n") on an empty string still gives one empty line, so a non-null "" reserves a
        // band.
        String[] szLeftHeader = txtLeftHeader == null ? null : txtLeftHeader.split("\n");
        String[] szRightHeader = txtRightHeader == null ? null : txtRightHeader.split("\n");
        String[] szLeftFooter = txtLeftFooter == null ? null : txtLeftFooter.split("\n");

        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setFilterBitmap(true);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(fontSize);

        int imageWidth = bitSrcImg.getWidth();
        int imageHeight = bitSrcImg.getHeight();
        // The header width holds both columns with 40 px between them: left + 40 + right.
        int headerWidth = (int)(calculateTextWidth(szLeftHeader, textPaint) + 40 + calculateTextWidth(szRightHeader, textPaint));
        int footerWidth = (int)(calculateTextWidth(szLeftFooter, textPaint) + 20);
        int headerHeight = calculateTextHeight(szLeftHeader, fontSize);
        int rightHeaderHeight = calculateTextHeight(szRightHeader, fontSize);
        int footerHeight = calculateTextHeight(szLeftFooter, fontSize);
        // The header band is as tall as the taller of the two header columns.
        headerHeight = headerHeight > rightHeaderHeight ? headerHeight : rightHeaderHeight;

        // The canvas is never narrower than the image, the header or the footer.
        imageWidth = imageWidth > headerWidth ? imageWidth : headerWidth;
        imageWidth = imageWidth > footerWidth ? imageWidth : footerWidth;

        int totalHeight = headerHeight + imageHeight + footerHeight;

        Bitmap bitResultImg = null;

        try
        {
            bitResultImg = Bitmap.createBitmap(imageWidth, totalHeight, Bitmap.Config.ARGB_8888);
            Canvas resultCanvas = new Canvas(bitResultImg);

            resultCanvas.drawColor(Color.WHITE);
            // The image is centred horizontally below the header band.
            resultCanvas.drawBitmap(bitSrcImg, (imageWidth - bitSrcImg.getWidth()) / 2, headerHeight, textPaint);
            float defaultPt = fontSize;
            float lineWidth = 0;
            if (szLeftHeader != null){
                lineWidth = textPaint.measureText(szLeftHeader[0]);
                // The first baseline is fontSize + 5, and each following line is fontSize lower.
                float yPoint = defaultPt + 5;

                for (int i = 0; i < szLeftHeader.length; i++){
                    resultCanvas.drawText(szLeftHeader[i], 10, yPoint + (i * defaultPt), textPaint);
                }
            }

            if (szLeftFooter != null)
            {
                lineWidth = textPaint.measureText(szLeftFooter[0]);
                // Footer lines start fontSize + 5 below the bottom of the image.
                float yPoint = headerHeight + imageHeight + 5 + fontSize;

                for (int i = 0; i < szLeftFooter.length; i++)
                {
                    resultCanvas.drawText(szLeftFooter[i], 10, yPoint + (i * defaultPt), textPaint);
                }
            }

            //오른쪽 정렬을 하기 위해서 좌우 폭을 보정한다.
            if (szRightHeader != null)
            {
                // Align.RIGHT is set only after the left-aligned texts are drawn, so x =
                // imageWidth - 10 is the right edge of each line. Moving this block earlier would
                // also change the left texts.
                textPaint.setTextAlign(Paint.Align.RIGHT);
                lineWidth = textPaint.measureText(szRightHeader[0]);
                float yPoint = defaultPt + 5;
                for (int i = 0; i < szRightHeader.length; i++)
                {
                    resultCanvas.drawText(szRightHeader[i], imageWidth - 10, yPoint + (i * defaultPt), textPaint);
                }
            }
        }
        catch (OutOfMemoryError e)
        {
            e.printStackTrace();
        }

        return bitResultImg;
    }


    /**
     * 에러코드를 문자로 변경해준다. (테스트/디버깅용)
     * 이미지 로딩 관련 에러에 대한 코드 정보를 Human-Readable 한 String 값으로 변경.
     *
     * @param  errorCode    에러 코드 (LOAD_IMAGE_ERROR_ ) 형태의 에러 값
     * @return error string 에러에 대한 설명 String
     */
    @CheckResult
    @NonNull
    public static String getLastErrorCodeToString(int errorCode) {
        switch(errorCode) {
            case LOAD_IMAGE_ERROR_OUT_OF_MEMORY:
                return "LOAD_IMAGE_ERROR_OUT_OF_MEMORY";
            case LOAD_IMAGE_ERROR_FILE_NOT_FOUND:
                return "LOAD_IMAGE_ERROR_FILE_NOT_FOUND";
            case LOAD_IMAGE_ERROR_BROKEN_FILE:
                return "LOAD_IMAGE_ERROR_BROKEN_FILE";
            case LOAD_IMAGE_ERROR_BROKEN_STREAM:
                return "LOAD_IMAGE_ERROR_BROKEN_STREAM";
            case LOAD_IMAGE_ERROR_NO_STREAM:
                return "LOAD_IMAGE_ERROR_NO_STREAM";
            case LOAD_IMAGE_ERROR_UNKNOWN_ERROR:
                return "LOAD_IMAGE_ERROR_UNKNOWN_ERROR";
            default:
                // 0, the value before any failure, and any unknown code both read as NO_ERROR.
                return "NO_ERROR";
        }
    }

}
