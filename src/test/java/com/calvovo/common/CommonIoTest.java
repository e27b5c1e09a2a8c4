/*
 * Exercises the file and image helpers on a temporary folder under Robolectric. Covered are saving
 * and loading text, copying and deleting with an IOProgress listener, loading page images scaled
 * by each resize mode, and building share images with header and footer bands. The status-bar flag
 * helpers and the GLES probe are checked too. The Progress subclass records listener calls as
 * strings, so each test can compare the exact call sequence.
 */
package com.calvovo.common;

import static android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
import static android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;

import com.calvovo.common.utils.CommonUtils;
import com.calvovo.common.utils.IOUtils;
import com.calvovo.common.utils.MediaUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** IOUtils' file helpers and the MediaUtils pieces the crop, share and page-image jobs use. */
@RunWith(RobolectricTestRunner.class)
public class CommonIoTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Only builds the path; nothing is created on disk.
     */
    private String path(String relative) {
        return new File(tmp.getRoot(), relative).getPath();
    }

    /** Records the listener's calls as text. */
    private static class Progress extends IOUtils.IOProgress {
        final List<String> calls = new ArrayList<>();

        @Override
        public void started() {
            calls.add("started");
        }

        @Override
        public void updated(long bytes, int files) {
            calls.add("updated " + bytes + "/" + files);
        }

        @Override
        public void finished(long bytes, int files) {
            calls.add("finished " + bytes + "/" + files);
        }
    }

    @Test
    public void stringsAreSavedUnderNewDirectoriesAndReadBack() {
        String token = path("debug/fcm/token.txt");
        // Missing parent directories are created, and a second save replaces the content rather
        // than appending.
        assertTrue(IOUtils.saveStringToFile("line one\nline two", token));
        assertEquals("line one\nline two", IOUtils.loadStringFromFile(token, null));
        assertTrue(IOUtils.saveStringToFile("new", token));
        assertEquals("new", IOUtils.loadStringFromFile(token, "utf-8"));
        assertNull(IOUtils.loadStringFromFile(path("none.txt"), null));

        String list = path("lists/a.txt");
        assertTrue(IOUtils.saveStringArrayToFile(Arrays.asList("a", "", "c"), list));
        // An empty middle line survives the round trip, so lines are not filtered.
        assertEquals(Arrays.asList("a", "", "c"), IOUtils.loadStringArrayFromFile(list, null));

        File dir = IOUtils.getDirectory(path("cache/temp/sub"));
        assertTrue(dir.isDirectory());
        // getDirectory creates every missing level; an empty path gives null.
        assertNull(IOUtils.getDirectory(""));
    }

    @Test
    public void filesAreCopiedAndTreesDeletedWithProgress() throws Exception {
        File page = tmp.newFile("page.jpg");
        Files.write(page.toPath(), new byte[] {1, 2, 3, 4, 5});
        String copy = path("scrap/local/" + MediaUtils.getFileName(page.getPath()));
        assertTrue(copy.endsWith("/scrap/local/page.jpg"));

        Progress copying = new Progress();
        assertTrue(IOUtils.fileCopy(page.getPath(), copy, copying));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, Files.readAllBytes(new File(copy).toPath()));
        // A single small copy reports only start and finish, with 5 bytes over 1 file and no
        // update.
        assertEquals(Arrays.asList("started", "finished 5/1"), copying.calls);
        // A failed copy returns false and leaves no destination file.
        assertFalse(IOUtils.fileCopy(path("none.jpg"), path("scrap/x.jpg")));
        assertFalse(new File(path("scrap/x.jpg")).exists());

        // <tmp>/temp holds 3 bytes and a subdirectory with 4 more.
        File temp = new File(tmp.getRoot(), "temp");
        Files.write(IOUtils.getDirectory(path("temp/inner")).toPath().resolve("b"), new byte[4]);
        Files.write(temp.toPath().resolve("a"), new byte[3]);
        Progress deleting = new Progress();
        assertTrue(IOUtils.deleteDirectory(temp, deleting));
        assertFalse(temp.exists());
        assertEquals("started", deleting.calls.get(0));
        // The listener counts file bytes and files only: 3 + 4 bytes over 2 files. The four calls
        // are start, one update per file and finish.
        assertEquals("finished 7/2", deleting.calls.get(deleting.calls.size() - 1));
        assertEquals(4, deleting.calls.size());
        // Deleting a directory that no longer exists returns false.
        assertFalse(IOUtils.deleteDirectory(temp));

        // <tmp>/cache keeps its new file, so it stays; finished still comes.
        File cache = tmp.newFolder("cache");
        Files.write(cache.toPath().resolve("new"), new byte[2]);
        File old = Files.write(cache.toPath().resolve("old"), new byte[6]).toFile();
        assertTrue(old.setLastModified(1000));
        Progress cleaning = new Progress();
        assertTrue(IOUtils.deleteOldFiles(cache, 5000, cleaning));
        // Only "old", modified at 1000 ms after the epoch, is past the age limit. Its 6 bytes give
        // one update and finish 6/1, while "new" stays.
        assertEquals(Arrays.asList("started", "updated 6/1", "finished 6/1"), cleaning.calls);
        assertFalse(old.exists());
        // An unknown extension gives an empty MIME prefix rather than null.
        assertEquals("", MediaUtils.getMimeTypePrefix(path("notes.unknownext")));
    }

    private static Bitmap bitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    @Test
    public void pageImagesLoadScaledOrReportWhyNot() throws Exception {
        String page = path("pages/p1.jpg");
        assertTrue(MediaUtils.saveBitmapToFile(bitmap(400, 200), page));
        // Scanning the process's open descriptors shows saveBitmapToFile closed its output stream.
        for (File fd : new File("/proc/self/fd").listFiles()) // the saved file is closed
            assertNotEquals(page, fd.getCanonicalPath());
        ContentValues media = new ContentValues();
        media.put(MediaStore.Images.Media.DISPLAY_NAME, "p1.jpg");
        media.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/");
        // Inserting a MediaStore row gives a content URI like a picker's; parseFileUriFromIntent
        // must resolve it to a file path under the relative path.
        Uri picked = RuntimeEnvironment.getApplication().getContentResolver() // as the media picker answers
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media);
        String picture = MediaUtils.parseFileUriFromIntent(RuntimeEnvironment.getApplication(), picked);
        assertTrue(picture, picture.contains("/Pictures/p1"));
        BitmapFactory.Options size = MediaUtils.getImageOption(page);
        assertEquals(400, size.outWidth);
        assertEquals(200, size.outHeight);

        // For 400x200 into a 100x100 box: FILL scales the short side to 100, giving 200x100;
        // INSIDE fits the long side, giving 100x50; CROP covers the box and cuts it, giving
        // 100x100.
        Bitmap fill = MediaUtils.loadBitmapFromFile(page, 100, 100, MediaUtils.RESIZE_IMAGE_FILL);
        assertEquals(Arrays.asList(200, 100), Arrays.asList(fill.getWidth(), fill.getHeight()));
        Bitmap inside = MediaUtils.loadBitmapFromFile(page, 100, 100, MediaUtils.RESIZE_IMAGE_INSIDE);
        assertEquals(Arrays.asList(100, 50), Arrays.asList(inside.getWidth(), inside.getHeight()));
        Bitmap crop = MediaUtils.loadBitmapFromFile(page, 100, 100, MediaUtils.RESIZE_IMAGE_CROP);
        assertEquals(Arrays.asList(100, 100), Arrays.asList(crop.getWidth(), crop.getHeight()));
        Bitmap same = bitmap(40, 20);
        // A stretch to the same size returns the same Bitmap object, not a copy.
        assertSame(same, MediaUtils.getScaledImage(same, 40, 20, MediaUtils.RESIZE_IMAGE_STRETCH));
        // Covering 8000x8000 takes 16000x8000 at 4 bytes a pixel, more than the heap: sampled down whole.
        Bitmap sampled = MediaUtils.getScaledImage(bitmap(400, 200), 8000, 8000, MediaUtils.RESIZE_IMAGE_CROP);
        // The sampled result keeps the crop's square shape but comes out smaller than asked.
        assertEquals(sampled.getWidth(), sampled.getHeight());
        assertTrue(sampled.getWidth() < 8000);

        // A failed load returns null and leaves the reason in getLastErrorCode(); getImageOption
        // also returns null.
        assertNull(MediaUtils.loadBitmapFromFile(path("pages/none.jpg")));
        assertEquals(MediaUtils.LOAD_IMAGE_ERROR_FILE_NOT_FOUND, MediaUtils.getLastErrorCode());
        assertNull(MediaUtils.getImageOption(path("pages/none.jpg")));
    }

    @Test
    public void shareImageAddsHeaderAndFooterBandsToTheSavedPage() throws Exception {
        String page = path("pages/p1.jpg");
        assertTrue(MediaUtils.saveBitmapToFile(bitmap(400, 200), page, Bitmap.CompressFormat.PNG, 100));
        String share = path("cache/temp/G1_18bcfe56800.jpg");
        assertTrue(MediaUtils.createShareImage(page, share, "Daily [Sports 3 page] 2024-03-05", "shared from the app", 32, 80));

        BitmapFactory.Options shared = MediaUtils.getImageOption(share);
        // The bands never make the image narrower than the page.
        assertTrue(shared.outWidth >= 400);
        // Each band is at least twice limitSize tall.
        assertTrue("height " + shared.outHeight, shared.outHeight >= 200 + 2 * 32 + 2 * 32);
        // The source page file is left unchanged.
        assertEquals(400, MediaUtils.getImageOption(page).outWidth);

        // A missing source returns false and writes no output file.
        assertFalse(MediaUtils.createShareImage(path("pages/none.jpg"), path("cache/temp/x.jpg"), "h", "f", 32, 80));
        assertFalse(new File(path("cache/temp/x.jpg")).exists());
    }

    @Test
    public void solidIndicatorColorEndsTheTranslucentIndicator() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CommonUtils.setIndicatorTranslucent(activity);
        // The translucent helper sets FLAG_TRANSLUCENT_STATUS; a solid color must then clear it
        // along with FLAG_LAYOUT_NO_LIMITS.
        assertEquals(FLAG_TRANSLUCENT_STATUS, activity.getWindow().getAttributes().flags & FLAG_TRANSLUCENT_STATUS);
        CommonUtils.setIndicatorColor(activity, Color.BLUE);
        assertEquals(0, activity.getWindow().getAttributes().flags & (FLAG_TRANSLUCENT_STATUS | FLAG_LAYOUT_NO_LIMITS));
    }

    @Test
    public void glTestWithoutGles2LeavesNoViewBehind() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ((DSApplication) activity.getApplication()).glesTest(activity); // the host reports GLES 0.0
        assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void logoShareImageDrawsAHeaderWithoutColonAndKeepsTheTextSize() {
        // textSize is static state the helper changes while drawing, so each call must restore it;
        // running twice would catch a drift carried from one call to the next.
        int textSize = MediaUtils.textSize;
        Bitmap shared = null;
        for (int i = 0; i < 2; i++) {
            shared = MediaUtils.addHeaderTextAndTailLogoImgToImage(bitmap(400, 200), "Daily Sports 3 page",
                    R.drawable.ic_launcher, MediaUtils.LowerLogoPosition.Left, 32);
            assertEquals(textSize, MediaUtils.textSize);
        }
        int dark = 0;
        // Rows are scanned from the top until the middle column reaches the red page. Pixels with
        // a low red channel in that band count as header text, and more than 50 of them means text
        // was drawn.
        for (int y = 0; shared.getPixel(shared.getWidth() / 2, y) != Color.RED; y++) // above the page
            for (int x = 0; x < shared.getWidth(); x++)
                if (Color.red(shared.getPixel(x, y)) < 100) dark++;
        assertTrue("no header text drawn", dark > 50);
    }
}
