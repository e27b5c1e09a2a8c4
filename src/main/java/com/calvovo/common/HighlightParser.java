/*
 * Finds where keyword text appears on a page or article image and turns each hit into highlight
 * rectangles. downloadAndParseBin fetches a .bin file for the image into the external cache when
 * needed, splits the keyword into queries, and hands each query to the page or article parser
 * chosen by the path. Both parsers walk a list of per-character boxes read from the file and
 * collect the boxes of every run that spells the query. They pass those boxes to
 * mergeHighlightRects, which scales them to image coordinates and joins neighbouring boxes. The
 * overloads then write each rectangle as eight integers, its four corners, into a RenderView or
 * PaperView marker, and convertHighlightRectToIntArray returns the same shape as plain lists.
 */
package com.calvovo.common;

import android.content.Context;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.calvovo.common.net.NetworkConnection;
import com.calvovo.common.utils.ConvertUtils;
import com.calvovo.common.utils.DebugUtils;
import com.calvovo.common.view.PaperView;
import com.calvovo.common.view.RenderView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * All members are static and no field changes after class load, so the only state shared between
 * calls is the .bin files left in the external cache directory.
 */
public class HighlightParser{
    static final String TAG = "DS_BinParser";
    /**
     * Largest gap, in scaled units, that mergeHighlightRects allows between one box's end x and
     * the next box's start x, and between their top y values, before it stops joining them.
     */
    static final int THRESHOLD = 10;

    /**
     * A cached file must be longer than these byte counts to be reused without a new download, and
     * at least this long to be parsed; the parsers return null for anything shorter.
     */
    public static final int PAGE_BIN_MIN_SIZE = 72;
    public static final int ARTICLE_BIN_MIN_SIZE = 80;

    /**
     * Holds the file's normalised units until mergeHighlightRects scales it in place; s is the
     * start corner and e the opposite corner, since e is built as s plus the entry's width and
     * height.
     */
    public static class HighlightRect {
        public float sx, sy;
        public float ex, ey;
    }

    /**
     * Returns null when the path contains "UserScrap", when there is no external cache directory,
     * or when the cache target resolves outside that directory. Otherwise it returns a list,
     * possibly empty, with the matches of every query appended in query order.
     */
    @CheckResult
    @Nullable
    public static List<HighlightRect> downloadAndParseBin(@NonNull Context context, @NonNull String path, @NonNull String paper, @NonNull String keyword){
        if(path.contains("UserScrap")){
            return null;
        }

        File extFilesDir = context.getExternalCacheDir();
        if(extFilesDir != null && extFilesDir.exists()) {
            // The remote name and the cache file use the same path plus the image name with a
            // trailing .jpg or .png removed in any letter case, so paper "p01.JPG" becomes
            // "p01.bin" in both.
            String binUrl = "http://files.example" + path +
                    paper.replaceAll("(\\.[Jj][Pp][Gg]|\\.[Pp][Nn][Gg])$", "") + ".bin";
            String binPath = extFilesDir.getAbsolutePath() + path +
                    paper.replaceAll("(\\.[Jj][Pp][Gg]|\\.[Pp][Nn][Gg])$", "") + ".bin";
            // The word "articles" anywhere in the path selects the article format, and its larger
            // minimum size, for every later step.
            boolean isArticle = path.contains("articles");
            List<HighlightRect> highlightRects = new ArrayList<>();
            // Adjacent separators yield empty strings here; the length check in the loop drops
            // them along with one-character queries.
            String[] highlightQueries = keyword.split("[; ,]");

            File binFile = new File(binPath);
            // The canonical-path check stops a path or paper name containing ".." segments from
            // reading or writing a file outside the cache directory.
            if (!isInsideDirectory(extFilesDir, binFile)) {
                if (DebugUtils.isDebugMode) {
                    Log.w(TAG, "BIN file path is outside of cache directory");
                }
                return null;
            }
            // The download result is not inspected; if no usable file results, each parser returns
            // null for its query and that query adds nothing.
            if (!binFile.exists() || binFile.length() <= (isArticle ? ARTICLE_BIN_MIN_SIZE : PAGE_BIN_MIN_SIZE)) {
                NetworkConnection.downloadFile(binUrl, null, null, binPath);
            }else if(DebugUtils.isDebugMode){
                Log.v(TAG, "BIN file exist: " + binFile.length());
            }

            // Each query re-reads the same file on its own, so hits from different queries are
            // kept as separate rectangles even where they overlap.
            for(String query : highlightQueries){
                if(query.length() < 2){
                    continue;
                }
                List<HighlightRect> parsed;
                if (isArticle) {
                    parsed = parseHighlightRectFromArticleBin(binPath, query);
                } else {
                    parsed = parseHighlightRectFromPageBin(binPath, query);
                }
                if (parsed != null && parsed.size() > 0) {
                    highlightRects.addAll(parsed);
                }
            }

            return highlightRects;
        }

        return null;
    }

    /**
     * Appending the separator before the prefix test stops a sibling such as "/cache2/x" from
     * passing for base "/cache". The directory itself also fails, and an IOException while
     * resolving either path counts as outside.
     */
    private static boolean isInsideDirectory(@NonNull File dir, @NonNull File file){
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Adds nothing when the lookup returns null; otherwise every rectangle becomes its own marker
     * on page pageIndex, using annotColor for both the normal and the selected state.
     */
    public static void downloadAndParseBin(@NonNull Context context, @NonNull String path, @NonNull String paper, @NonNull String keyword,
                                           int pageIndex, int annotColor, @NonNull RenderView renderView){
        List<HighlightRect> highlightRects = downloadAndParseBin(context, path, paper, keyword);
        if(highlightRects == null){
            return;
        }

        for(HighlightRect r : highlightRects){
            // Corners in the order (sx,sy), (ex,sy), (ex,ey), (sx,ey); the int casts truncate, so
            // 12.9 becomes 12.
            ArrayList<Integer> positions = new ArrayList<>();
            positions.add((int)r.sx);
            positions.add((int)r.sy);
            positions.add((int)r.ex);
            positions.add((int)r.sy);
            positions.add((int)r.ex);
            positions.add((int)r.ey);
            positions.add((int)r.sx);
            positions.add((int)r.ey);
            RenderView.MarkerData data = renderView.addMarkerData();
            data.linkTo = 0;
            data.pageKey = pageIndex;
            data.setPositions(positions);
            data.setNormalColor(annotColor);
            data.setSelectColor(annotColor);
        }
    }

    /**
     * Same steps as the RenderView overload, except that PaperView markers take the corner list by
     * direct assignment to positions rather than through a setter.
     */
    public static void downloadAndParseBin(@NonNull Context context, @NonNull String path, @NonNull String paper, @NonNull String keyword,
                                           int pageIndex, int annotColor, @NonNull PaperView paperView){
        List<HighlightRect> highlightRects = downloadAndParseBin(context, path, paper, keyword);
        if(highlightRects == null){
            return;
        }

        for(HighlightRect r : highlightRects){
            PaperView.MarkerData data = paperView.addMarkerData();
            data.linkTo = 0;
            data.pageKey = pageIndex;
            data.positions = new ArrayList<>();
            data.positions.add((int)r.sx);
            data.positions.add((int)r.sy);
            data.positions.add((int)r.ex);
            data.positions.add((int)r.sy);
            data.positions.add((int)r.ex);
            data.positions.add((int)r.ey);
            data.positions.add((int)r.sx);
            data.positions.add((int)r.ey);
            data.setNormalColor(annotColor);
            data.setSelectColor(annotColor);
        }
    }

    /**
     * Builds the same eight-value corner list per rectangle as the marker overloads; null input
     * gives null, and an empty list gives an empty list.
     */
    @CheckResult
    @Nullable
    public static List<List<Integer>> convertHighlightRectToIntArray(@Nullable List<HighlightRect> rects){
        if(rects == null){
            return null;
        }

        List<List<Integer>> intArrays = new ArrayList<>();
        for(HighlightRect r : rects) {
            ArrayList<Integer> highlightedRectPos = new ArrayList<>();
            highlightedRectPos.add((int) r.sx);
            highlightedRectPos.add((int) r.sy);
            highlightedRectPos.add((int) r.ex);
            highlightedRectPos.add((int) r.sy);
            highlightedRectPos.add((int) r.ex);
            highlightedRectPos.add((int) r.ey);
            highlightedRectPos.add((int) r.sx);
            highlightedRectPos.add((int) r.ey);
            intArrays.add(highlightedRectPos);
        }

        return intArrays;
    }

    /**
     * Scales every input box in place from file units to pixels, then chains boxes that sit close
     * together and returns only the last box of each chain. Example: binWidth 800, deltaX 40 and
     * sx 0.25 give 0.25 * 800 - 40 = 160.
     */
    @CheckResult
    @NonNull
    private static List<HighlightRect> mergeHighlightRects(@NonNull List<HighlightRect> inputRects, int binWidth, int binHeight, int deltaX, int deltaY){
        List<HighlightRect> output = new ArrayList<>();
        HighlightRect prev = null;
        for(HighlightRect r : inputRects){
            // calculate position
            r.sx = r.sx * binWidth - deltaX;
            r.ex = r.ex * binWidth - deltaX;
            r.sy = r.sy * binHeight - deltaY;
            r.ey = r.ey * binHeight - deltaY;

            // When the gap from prev's end x to r's start x and the difference in their top y are
            // both at most THRESHOLD, r takes prev's start corner and prev is dropped. Example:
            // prev sx 100, ex 120, sy 50 and r sx 125, sy 52 give da 5 and db 2, so r now starts
            // at (100,50) but keeps its own ex and ey.
            if(prev != null) {
                float da = prev.ex - r.sx;
                float db = prev.sy - r.sy;
                if (da < 0) {
                    da = -da;
                }
                if (db < 0) {
                    db = -db;
                }
                if (da > THRESHOLD || db > THRESHOLD) {
                    // insert to output
                    output.add(prev);
                } else {
                    r.sx = prev.sx;
                    r.sy = prev.sy;
                }
            }

            prev = r;
        }

        // last rectangle
        if(prev != null){
            output.add(prev);
        }

        return output;
    }


    /**
     * parse rectangles from bin file
     * @param binFilePath name of bin file
     * @param highlightText highlighted text
     * @return rectangles
     */
    @CheckResult
    @Nullable
    public static List<HighlightRect> parseHighlightRectFromPageBin(@NonNull String binFilePath, @NonNull String highlightText){
        File infile = new File(binFilePath);
        if(!infile.exists() || infile.length() < PAGE_BIN_MIN_SIZE){
            if(DebugUtils.isDebugMode) {
                Log.w(TAG, "Failed to parse page bin file: file not found or invalid file");
                Log.v(TAG, binFilePath);
            }
            return null;
        }

        // Separators are stripped so the query is matched as one unbroken run of entries, with
        // each file entry compared case-insensitively to exactly one char of this string. An empty
        // result makes substring throw inside the try, leaving width at 0 and returning null.
        String targetString = highlightText.replace(" ", "").replace(",", "").replace(";", "");

        List<HighlightRect> highlighted = new ArrayList<>();
        List<HighlightRect> tracked = new ArrayList<>();

        FileInputStream fp = null;
        int TempValue, tmpIndex=0;
        int binWidth = 0, binHeight = 0;
        try {
            // Reads in order: a 4-byte version, 16 skipped bytes, three blocks each skipped whole
            // after their 4-byte length, the character count, the character entries, and finally
            // width and height.
            fp = new FileInputStream(infile);

            byte[] intArr = new byte[4];
            fp.read(intArr);

            TempValue = ConvertUtils.byteToInt(intArr);
            if (DebugUtils.isDebugMode) {
                Log.i(TAG, "Parse page bin file: v" + TempValue);
            }

            fp.skip(16); // skip unused header information

            fp.read(intArr);
            TempValue = ConvertUtils.byteToInt(intArr);
            fp.skip(TempValue);

            fp.read(intArr);
            TempValue = ConvertUtils.byteToInt(intArr);
            fp.skip(TempValue);

            fp.read(intArr);
            TempValue = ConvertUtils.byteToInt(intArr);
            fp.skip(TempValue);

            fp.read(intArr);
            int numCharsOnPage = ConvertUtils.byteToInt(intArr);

            tmpIndex = 0;
            for(int i = 0; i < numCharsOnPage; i++ ){
                // Each entry holds 4 skipped bytes, a byte length, that many EUC-KR bytes, then
                // four floats: x, y, width and height.
                fp.skip(4);

                fp.read(intArr);
                TempValue =  ConvertUtils.byteToInt(intArr);
                // An entry longer than 32 bytes ends the parse. The stream is closed and set to
                // null so the close below is skipped, and width is still 0, so the method returns
                // null.
                if(TempValue > 32){
                    fp.close();
                    fp = null;
                    throw new Exception("Invalid character size: " + TempValue);
                }

                byte[] strbytes = new byte[TempValue];
                fp.read(strbytes);
                String str_onbin = new String(strbytes, Charset.forName("EUC-KR"));

                fp.read(intArr);
                float Temp_sx_inbin = ConvertUtils.byteToFloat(intArr);

                fp.read(intArr);
                float Temp_sy_inbin = ConvertUtils.byteToFloat(intArr);

                fp.read(intArr);
                float Temp_dx_inbin = ConvertUtils.byteToFloat(intArr);

                fp.read(intArr);
                float Temp_dy_inbin = ConvertUtils.byteToFloat(intArr);

                // next character of the target string is matched.
                if(str_onbin.equalsIgnoreCase(targetString.substring(tmpIndex, tmpIndex + 1))){
                    // Each matched entry's box is kept in tracked until the whole query is
                    // spelled, so a partial run never reaches the output.
                    tmpIndex++;
                    if(DebugUtils.isDebugMode) Log.v(TAG, str_onbin);

                    HighlightRect newRect = new HighlightRect();
                    newRect.sx = Temp_sx_inbin;
                    newRect.sy = Temp_sy_inbin;
                    newRect.ex = Temp_sx_inbin + Temp_dx_inbin;
                    newRect.ey = Temp_sy_inbin + Temp_dy_inbin;

                    tracked.add(newRect);

                    // A full run moves its boxes to highlighted and restarts tracking, so every
                    // non-overlapping occurrence is collected, not just the first.
                    if(tmpIndex == targetString.length()){
                        highlighted.addAll(tracked);
                        tracked.clear();
                        tmpIndex = 0;
                    }
                }else if(tmpIndex > 0 && str_onbin.equalsIgnoreCase(targetString.substring(0, 1))){
                    // After a partial run breaks, the current entry is tried only as the first
                    // character of a new run; any other entry resets tracking to zero. Example for
                    // "abc" over a, a, b, c: the second a fails against b, restarts the run at 1,
                    // and b and c complete it.
                    tracked.clear();
                    tmpIndex = 1;

                    if(DebugUtils.isDebugMode) Log.v(TAG, str_onbin);

                    HighlightRect newRect = new HighlightRect();
                    newRect.sx = Temp_sx_inbin;
                    newRect.sy = Temp_sy_inbin;
                    newRect.ex = Temp_sx_inbin + Temp_dx_inbin;
                    newRect.ey = Temp_sy_inbin + Temp_dy_inbin;

                    tracked.add(newRect);
                }else{
                    tracked.clear();
                    tmpIndex = 0;
                }
            }

            // Width and height come after the character entries, so a stream that fails earlier
            // leaves them at 0 and the method returns null rather than unscaled boxes.
            fp.read(intArr);
            binWidth = ConvertUtils.byteToInt(intArr);

            fp.read(intArr);
            binHeight = ConvertUtils.byteToInt(intArr);

        } catch (Exception e) {
            e.printStackTrace();
        }
        if(fp != null) {
            try {
                fp.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // convert coordinates of start and end to actual image's offset and merge interest strings near
        return (binWidth > 0 && binHeight > 0) ? mergeHighlightRects(highlighted, binWidth, binHeight, 0, 0) : null;
    }

    /**
     * parse rectangles from bin file
     * @param binFilePath name of bin file
     * @param highlightText highlighted text
     * @return rectangles
     */
    @CheckResult
    @Nullable
    public static List<HighlightRect> parseHighlightRectFromArticleBin(@NonNull String binFilePath, @NonNull String highlightText){
        File infile = new File(binFilePath);
        if(!infile.exists() || infile.length() < ARTICLE_BIN_MIN_SIZE){
            if(DebugUtils.isDebugMode) {
                Log.w(TAG, "Failed to parse article bin file: file not found or invalid file");
                Log.v(TAG, binFilePath);
            }
            return null;
        }

        // Matching follows the same rules as the page parser; only the header layout and the
        // offset passed to the merge differ.
        String targetString = highlightText.replace(" ", "").replace(",", "").replace(";", "");

        List<HighlightRect> highlighted = new ArrayList<>();
        List<HighlightRect> tracked = new ArrayList<>();

        FileInputStream fp = null;
        int TempValue, tmpIndex=0;
        int deltaX = 0, deltaY = 0;
        int binWidth = 0, binHeight = 0;
        try {
            // Reads in order: version, a count N followed by 8 * N skipped bytes, one skipped
            // byte, a length-prefixed block, deltaX, deltaY, 8 skipped bytes, width, height,
            // another length-prefixed block, then character entries laid out as in the page file.
            fp = new FileInputStream(infile);

            byte[] intArr = new byte[4];
            fp.read(intArr);

            TempValue = ConvertUtils.byteToInt(intArr);
            if (DebugUtils.isDebugMode) {
                Log.i(TAG, "Parse article bin file: v" + TempValue);
            }

            fp.read(intArr);
            TempValue = ConvertUtils.byteToInt(intArr);
            fp.skip(8 * TempValue);

            fp.skip(1); // remove unused information; skip 1 byte

            fp.read(intArr);
            TempValue = ConvertUtils.byteToInt(intArr);
            fp.skip(TempValue);

            fp.read(intArr);
            // mergeHighlightRects subtracts deltaX and deltaY from every scaled coordinate,
            // shifting all boxes by this offset.
            deltaX = ConvertUtils.byteToInt(intArr);

            fp.read(intArr);
            deltaY = ConvertUtils.byteToInt(intArr);

            fp.skip(8);
            fp.read(intArr);
            binWidth = ConvertUtils.byteToInt(intArr);

            fp.read(intArr);
            binHeight = ConvertUtils.byteToInt(intArr);

            fp.read(intArr);
            TempValue = ConvertUtils.byteToInt(intArr);
            fp.skip(TempValue);

            fp.read(intArr);
            int numCharsOnPage = ConvertUtils.byteToInt(intArr);

            tmpIndex = 0;
            for(int i = 0; i < numCharsOnPage; i++ ){
                fp.skip(4);

                fp.read(intArr);
                TempValue =  ConvertUtils.byteToInt(intArr);
                // The same 32-byte limit as in the page parser; the thrown exception reaches the
                // catch below, which clears the width.
                if(TempValue > 32){
                    fp.close();
                    fp = null;
                    throw new Exception("Invalid character size: " + TempValue);
                }

                byte[] strbytes = new byte[TempValue];
                fp.read(strbytes);
                String str_onbin = new String(strbytes, Charset.forName("EUC-KR"));

                fp.read(intArr);
                float Temp_sx_inbin = ConvertUtils.byteToFloat(intArr);

                fp.read(intArr);
                float Temp_sy_inbin = ConvertUtils.byteToFloat(intArr);

                fp.read(intArr);
                float Temp_dx_inbin = ConvertUtils.byteToFloat(intArr);

                fp.read(intArr);
                float Temp_dy_inbin = ConvertUtils.byteToFloat(intArr);

                // next character of the target string is matched.
                if(str_onbin.equalsIgnoreCase(targetString.substring(tmpIndex, tmpIndex + 1))){
                    tmpIndex++;
                    if(DebugUtils.isDebugMode) Log.v(TAG, str_onbin);

                    HighlightRect newRect = new HighlightRect();
                    newRect.sx = Temp_sx_inbin;
                    newRect.sy = Temp_sy_inbin;
                    newRect.ex = Temp_sx_inbin + Temp_dx_inbin;
                    newRect.ey = Temp_sy_inbin + Temp_dy_inbin;

                    tracked.add(newRect);

                    if(tmpIndex == targetString.length()){
                        highlighted.addAll(tracked);
                        tracked.clear();
                        tmpIndex = 0;
                    }
                }else if(tmpIndex > 0 && str_onbin.equalsIgnoreCase(targetString.substring(0, 1))){
                    tracked.clear();
                    tmpIndex = 1;

                    if(DebugUtils.isDebugMode) Log.v(TAG, str_onbin);

                    HighlightRect newRect = new HighlightRect();
                    newRect.sx = Temp_sx_inbin;
                    newRect.sy = Temp_sy_inbin;
                    newRect.ex = Temp_sx_inbin + Temp_dx_inbin;
                    newRect.ey = Temp_sy_inbin + Temp_dy_inbin;

                    tracked.add(newRect);
                }else{
                    tracked.clear();
                    tmpIndex = 0;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // A read that fails partway returns null, as the page parser does, though the size
            // was already read.
            binWidth = 0;
        }
        if(fp != null) {
            try {
                fp.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // convert coordinates of start and end to actual image's offset and merge interest strings near
        return (binWidth > 0 && binHeight > 0) ? mergeHighlightRects(highlighted, binWidth, binHeight, deltaX, deltaY) : null;
    }

    /**
     * parse rectangles from bin file
     * @param binFilePath name of bin file
     * @return rectangles
     */
    @CheckResult
    @Nullable
    public static List<Float> parseArticleRectFromBin(@NonNull String binFilePath){
        File infile = new File(binFilePath);
        if(!infile.exists() || infile.length() < ARTICLE_BIN_MIN_SIZE){
            if(DebugUtils.isDebugMode) {
                Log.w(TAG, "Failed to parse article bin file: file not found or invalid file");
            }
            return null;
        }

        // Reads only the header: a version, a count, that many floats, then a flag integer. No
        // text is matched here, and the floats are returned unscaled.
        List<Float> highlighted = new ArrayList<>();

        FileInputStream fp;
        int TempValue=0, ltCorner=0;
        try {
            fp = new FileInputStream(infile);

            byte[] intArr = new byte[4];

            fp.read(intArr);
            TempValue = ConvertUtils.byteToInt(intArr);
            if (DebugUtils.isDebugMode) {
                Log.i(TAG, "Parse article bin file: v" + TempValue);
            }

            fp.read(intArr);
            ltCorner = ConvertUtils.byteToInt(intArr);

            for(int i=0; i<ltCorner; ++i){
                fp.read(intArr);
                float Temp_ltc = ConvertUtils.byteToFloat(intArr);
                highlighted.add(Temp_ltc);
            }

            fp.read(intArr);
            int hlAllCharacters = ConvertUtils.byteToInt(intArr);

            fp.close();

            // A zero flag takes the first four floats as sx, sy, ex, ey and expands them into the
            // eight-value corner order used elsewhere; with fewer than four floats the get calls
            // throw and null is returned. Any other flag returns the floats as read.
            if(hlAllCharacters == 0){ // Rect only
                float temp_sx = highlighted.get(0);
                float temp_sy = highlighted.get(1);
                float temp_ex = highlighted.get(2);
                float temp_ey = highlighted.get(3);
                highlighted.clear();
                highlighted.add(temp_sx);
                highlighted.add(temp_sy);
                highlighted.add(temp_ex);
                highlighted.add(temp_sy);
                highlighted.add(temp_ex);
                highlighted.add(temp_ey);
                highlighted.add(temp_sx);
                highlighted.add(temp_ey);
            }

        } catch (IndexOutOfBoundsException | IOException e) {
            e.printStackTrace();
            return null;
        }

        return highlighted;
    }

}
