/*
 * Robolectric tests of scrapping: saving a whole page or a crop from ImageViewer, listing,
 * opening, sharing and deleting scraps in ScrapBook, reporting failed or refused calls, and the
 * local DatabaseManager scrap store. Each test reads or seeds the scrap list of the server's
 * "reader" account directly, so its assertions compare what the screens show with what the server
 * holds. Helpers drive the UI by clicking views. They wait through TestHost.idle, which pumps the
 * main looper until a condition holds or the timeout passes.
 */
package com.calvovo.dss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvovo.common.view.InputText;
import com.calvovo.common.view.PaperView;
import com.calvovo.dss.utils.DatabaseManager;
import com.calvovo.dss.utils.GlobalVariables;
import com.calvovo.dss.utils.GlobalVariables.ArticleInfo;
import com.calvovo.stub.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ScrapJobsTest {
    /**
     * The server handed back by ViewerJobsTest.hostUp; tests add to its account's scraps and put
     * entries into its failing map.
     */
    private StandInServer mServer;

    @Before
    public void setUp() {
        mServer = ViewerJobsTest.hostUp();
    }

    @After
    public void tearDown() {
        // failing is cleared before hostDown because TestHost keeps one server per JVM in a static
        // field, so a failure injected by failedDeleteAndList would otherwise make later tests'
        // calls fail too.
        mServer.failing.clear();
        ViewerJobsTest.hostDown();
    }

    /**
     * Returns the account's own list rather than a copy, so adding to it seeds scraps and its size
     * follows saves and deletes made through the app.
     */
    private List<StandInServer.Scrap> scraps() {
        return mServer.account("reader").scraps;
    }

    /** Answers the scrap description dialog with this title (null: keeps the suggested one). */
    private static void describe(ImageViewer viewer, String title) {
        // The dialog appears only after the click has been handled on the looper, so this waits up
        // to 10 s for its input field before typing or confirming.
        assertTrue("no scrap description dialog", TestHost.idle(() -> viewer.findViewById(R.id.dialog_custom_contents_input) != null, 10000));
        if (title != null)
            ((InputText) viewer.findViewById(R.id.dialog_custom_contents_input)).setText(title);
        viewer.findViewById(R.id.dialog_custom_positive_btn).performClick();
    }

    /**
     * The scrap book is reached through the more menu. follow waits up to 5 s for the app to start
     * ScrapBook and launches it, returning null if it never comes.
     */
    private static ScrapBook openScrapBook(ImageViewer viewer) {
        viewer.findViewById(R.id.image_viewer_control_more).performClick();
        viewer.findViewById(R.id.image_viewer_more_scrapbook).performClick();
        ScrapBook book = TestHost.follow(ScrapBook.class, 5000);
        assertNotNull("the menu did not open the scrap book", book);
        return book;
    }

    /** The rows' subjects once the scrap list is laid out. */
    private static List<String> rows(ScrapBook book) {
        // getChildCount covers only rows that are laid out, so a list longer than the screen would
        // be cut short here.
        ListView list = book.findViewById(R.id.scrap_content);
        List<String> subjects = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows whose article layer is not visible are skipped and do not count as subjects.
            if (row.findViewById(R.id.article_list_item_article_layer).getVisibility() == View.VISIBLE)
                subjects.add(((TextView) row.findViewById(R.id.article_list_item_subject)).getText().toString());
        }
        return subjects;
    }

    @Test
    public void scrapThePageAndACrop() {
        ImageViewer viewer = ViewerJobsTest.openViewer();
        PaperView paper = ViewerJobsTest.paper(viewer);
        assertTrue(TestHost.idle(paper::isMainPageLoaded, 10000));
        // The count is taken once the page has loaded, because the account may already hold scraps
        // and the checks below only look at the increase.
        int before = scraps().size();

        viewer.findViewById(R.id.image_viewer_control_scrap).performClick();
        describe(viewer, "front page");
        // Both the new entry on the server and the success toast must appear, so a save that
        // reaches the server but reports nothing still fails.
        assertTrue("the page scrap was not saved", TestHost.idle(() -> scraps().size() == before + 1
                && viewer.getString(R.string.scrap_success).equals(ShadowToast.getTextOfLatestToast()), 10000));

        viewer.findViewById(R.id.image_viewer_control_crop).performClick();
        viewer.findViewById(R.id.image_viewer_crop_control_scrap).performClick();
        // Passing null keeps the dialog's suggested title, which for a crop ends with the crop
        // string in parentheses.
        describe(viewer, null);
        assertTrue("the crop scrap was not saved", TestHost.idle(() -> scraps().size() == before + 2, 10000));
        // Index 0 is the crop saved second, so the server is expected to put the newest scrap
        // first. The book shows the same order below: crop, then "front page".
        StandInServer.Scrap crop = scraps().get(0);
        assertTrue(crop.image != null && crop.image.length > 0);
        // The title is the assertion message, so a failure prints the title that was actually
        // suggested.
        assertTrue(crop.scrapTitle, crop.scrapTitle.endsWith("(" + viewer.getString(R.string.crop) + ")"));

        ScrapBook book = openScrapBook(viewer);
        // Expects every scrap to be a laid-out row, which holds only while the list fits on the
        // screen.
        assertTrue(TestHost.idle(() -> rows(book).size() == before + 2, 10000));
        assertEquals(crop.scrapTitle, rows(book).get(0));
        assertEquals("front page", rows(book).get(1));
    }

    /** A scrap of a whole page of today's paper, as scrapSave keeps one. */
    private StandInServer.Scrap addPageScrap(long id, int page, String title) {
        // custScrapId identifies the scrap in the book and in deletes. Callers pass distinct ids.
        StandInServer.Scrap s = new StandInServer.Scrap();
        s.custScrapId = id;
        s.cno = -1;
        s.pageNum = page;
        s.gcc = "EXDLY98";
        s.paperDate = LocalDate.now().toString();
        s.scrapTitle = title;
        // LocalDate.toString gives yyyy-MM-dd. With its dashes removed, a paper date "YYYY-MM-DD"
        // becomes the folder "/EXDLY/YYYYMMDD/".
        s.filePath = "/EXDLY/" + s.paperDate.replace("-", "") + "/";
        // Page 2 gives "p2.jpg", which the viewer checks with endsWith when this scrap is opened.
        s.fileNm = "p" + page + ".jpg";
        s.pageName = String.valueOf(page);
        s.nctName = "종합";
        // Appending keeps insertion order, so scraps added as 901 then 902 are listed "first",
        // "second".
        scraps().add(s);
        return s;
    }

    private static View row(ScrapBook book, int index, int id) {
        // index counts laid-out rows, not adapter positions.
        return ((ListView) book.findViewById(R.id.scrap_content)).getChildAt(index).findViewById(id);
    }

    @Test
    public void scrapBookListsOpensSharesAndDeletes() {
        addPageScrap(901, 1, "first");
        addPageScrap(902, 2, "second");
        ScrapBook book = openScrapBook(ViewerJobsTest.openViewer());
        assertTrue(TestHost.idle(() -> rows(book).size() == 2, 10000));
        assertEquals(List.of("first", "second"), rows(book));

        // A tap opens that scrap in the viewer, in scrap mode; back returns to the book.
        row(book, 1, R.id.article_list_item_article_layer).performClick();
        ImageViewer viewer = TestHost.follow(ImageViewer.class, 5000);
        assertNotNull("the scrap did not open in the viewer", viewer);
        // The book has to open the viewer with the scrap option in its intent. Other options would
        // not make the scrap button delete, as the next test relies on.
        assertEquals(ImageViewer.VIEWER_OPT_SCRAP, viewer.getIntent().getIntExtra(ImageViewer.INTENT_VIEWER_OPTION, 0));
        ViewerJobsTest.showPages(viewer);
        PaperView paper = ViewerJobsTest.paper(viewer);
        assertTrue(TestHost.idle(paper::isMainPageLoaded, 10000));
        // Row 1 is the page-2 scrap, so the loaded image must be its p2.jpg.
        assertTrue(paper.getMainPageImagePath().endsWith("p2.jpg"));
        viewer.findViewById(R.id.image_viewer_control_back).performClick();
        // Back finishes the viewer, and TestHost.idle's settle step destroys it and resumes the
        // book, so isDestroyed turning true also means the book is on top again.
        assertTrue(TestHost.idle(viewer::isDestroyed, 5000));

        // Both selected, shared as two images, then deleted on the server.
        row(book, 0, R.id.article_list_item_image).performClick();
        row(book, 1, R.id.article_list_item_image).performClick();
        assertEquals("2", ((TextView) book.findViewById(R.id.scrap_select_count)).getText().toString());
        book.findViewById(R.id.scrap_share_btn).performClick();
        // chooser pops started activities until it finds the share chooser and returns the intent
        // wrapped inside it.
        Intent send = chooser(10000);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // Each shared file must come through the app's content provider authority, not as a plain
        // file path.
        for (Uri uri : uris)
            assertEquals("com.calvovo.dss.firstkookje.provider", uri.getAuthority());

        book.findViewById(R.id.scrap_delete_btn).performClick();
        assertTrue("the scraps were not deleted", TestHost.idle(() -> scraps().isEmpty() && rows(book).isEmpty(), 10000));
        // The toast text is formatted with the number of deleted scraps, here 2.
        assertEquals(book.getString(R.string.del_success_multi, 2), ShadowToast.getTextOfLatestToast());
    }

    /** Deleting from the viewer refreshes the book; a delete the server refuses keeps the scrap and says so. */
    @Test
    public void deleteFromViewerAndRefusedDelete() {
        addPageScrap(901, 1, "first");
        addPageScrap(902, 2, "second");
        ScrapBook book = openScrapBook(ViewerJobsTest.openViewer());
        assertTrue(TestHost.idle(() -> rows(book).size() == 2, 10000));

        // Row 0 is "first", on page 1.
        row(book, 0, R.id.article_list_item_article_layer).performClick();
        ImageViewer viewer = TestHost.follow(ImageViewer.class, 5000);
        ViewerJobsTest.showPages(viewer);
        assertTrue(TestHost.idle(ViewerJobsTest.paper(viewer)::isMainPageLoaded, 10000));
        viewer.findViewById(R.id.image_viewer_control_scrap).performClick();
        // In scrap mode the viewer's scrap button removes the shown scrap: the server keeps one,
        // and the toast is scrap_removed rather than scrap_success.
        assertTrue("the viewer did not delete the scrap", TestHost.idle(() -> scraps().size() == 1
                && viewer.getString(R.string.scrap_removed).equals(ShadowToast.getTextOfLatestToast()), 10000));
        // After the delete the viewer moves on to the remaining scrap, page 2.
        assertTrue(TestHost.idle(() -> ViewerJobsTest.paper(viewer).isMainPageLoaded()
                && ViewerJobsTest.paper(viewer).getMainPageImagePath().endsWith("p2.jpg"), 10000));
        viewer.findViewById(R.id.image_viewer_control_back).performClick();
        assertTrue("the book was not refreshed", TestHost.idle(() -> rows(book).equals(List.of("second")), 10000));

        // The session has ended on the server: it refuses the delete.
        GlobalVariables.token = "expired";
        row(book, 0, R.id.article_list_item_image).performClick();
        book.findViewById(R.id.scrap_delete_btn).performClick();
        assertTrue(TestHost.idle(() -> book.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The refused delete must leave the scrap on the server and in the list.
        assertEquals(1, scraps().size());
        assertEquals(List.of("second"), rows(book));
    }

    /** A delete or list the network drops, or a list the server refuses, ends the progress view and says so. */
    @Test
    public void failedDeleteAndList() {
        addPageScrap(901, 1, "first");
        ViewerJobsTest.login();
        // ScrapBook is launched directly with an empty intent after login, without going through a
        // viewer.
        ScrapBook book = TestHost.launch(ScrapBook.class, new Intent());
        assertTrue(TestHost.idle(() -> rows(book).size() == 1, 10000));
        // From here the server fails scrapDelete calls, so the delete has to end in the network
        // error toast.
        mServer.failing.put("scrapDelete", 0);
        row(book, 0, R.id.article_list_item_image).performClick();
        book.findViewById(R.id.scrap_delete_btn).performClick();
        assertTrue("the dropped delete was not reported", TestHost.idle(() ->
                book.getString(R.string.network_error_occur).equals(ShadowToast.getTextOfLatestToast()), 10000));
        // isProcessExist is false once the progress view has been taken down, so this checks the
        // failure path also closes it.
        assertFalse(GlobalVariables.isProcessExist());
        assertEquals(List.of("first"), rows(book));

        mServer.failing.clear();
        mServer.failing.put("scrapList", 0);
        // The latest toast already reads network_error_occur from the failed delete. Requiring the
        // count to rise proves the failed list shows its own toast.
        int toasts = ShadowToast.shownToastCount();
        ScrapBook dropped = TestHost.launch(ScrapBook.class, new Intent());
        assertTrue("the dropped list was not reported", TestHost.idle(() -> ShadowToast.shownToastCount() > toasts
                && dropped.getString(R.string.network_error_occur).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(GlobalVariables.isProcessExist());

        mServer.failing.clear();
        // Failures are cleared so the list call reaches the server, and the expired token makes
        // the server refuse it, which shows the generic error toast.
        GlobalVariables.token = "expired";
        ScrapBook refused = TestHost.launch(ScrapBook.class, new Intent());
        assertTrue("the refused list was not reported", TestHost.idle(() ->
                refused.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(GlobalVariables.isProcessExist());
    }

    /** A local crop scrap (no image name, a full local path) passed in the viewer's list is shown as its page. */
    @Test
    public void viewerShowsALocalCropScrap() throws IOException {
        ViewerJobsTest.login();
        ArticleInfo crop = new ArticleInfo();
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("local"), "crop.jpg");
        // A real 200x300 JPEG is written so the viewer can decode it. Only imagePath and pageNo
        // are set, with no image name.
        ImageIO.write(new BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB), "jpg", file);
        crop.imagePath = file.getAbsolutePath();
        crop.pageNo = 1;
        Intent intent = new Intent().putExtra(ImageViewer.INTENT_VIEWER_OPTION, ImageViewer.VIEWER_OPT_SCRAP)
                .putExtra(ImageViewer.INTENT_ARTICLE_LIST, new ArrayList<>(List.of(crop)));
        ImageViewer viewer = TestHost.launch(ImageViewer.class, intent);
        ViewerJobsTest.showPages(viewer);
        PaperView paper = ViewerJobsTest.paper(viewer);
        // The path is checked before the load completes, because the viewer takes the local path
        // as it is instead of building a server path.
        assertEquals(file.getAbsolutePath(), paper.getMainPageImagePath());
        assertTrue(TestHost.idle(paper::isMainPageLoaded, 10000));
    }

    /** The local scrap store: an insert that throws leaves it usable, and texts the article lacked come back null. */
    @Test
    public void localScrapStore() throws ReflectiveOperationException {
        Field singleton = DatabaseManager.class.getDeclaredField("mSingleton");
        singleton.setAccessible(true);
        // prepare then builds the store again on this test's application.
        singleton.set(null, null);    // an earlier test's instance holds that test's context
        DatabaseManager.prepare(RuntimeEnvironment.getApplication());
        ArrayList<ArticleInfo> broken = new ArrayList<>();
        broken.add(null);
        // A list holding a null entry throws during the insert. The single-article insert
        // afterwards shows the store still accepts writes.
        assertThrows(NullPointerException.class, () -> DatabaseManager.scrapArticle(broken));

        ArticleInfo crop = new ArticleInfo();
        crop.imagePath = "/local/crop.jpg";
        crop.subject = "crop";
        assertTrue(DatabaseManager.scrapArticle(crop));
        List<ArticleInfo> stored = DatabaseManager.getScrapList();
        assertEquals(1, stored.size());
        assertEquals("crop", stored.get(0).subject);
        // Fields never set on the article come back as null, not as empty strings.
        assertNull(stored.get(0).imageName);
        assertNull(stored.get(0).url);
        assertNull(stored.get(0).imageList);
    }

    /** The intent inside the next share chooser the app starts. */
    static Intent chooser(long timeoutMs) {
        // A one-element array lets the lambda hand the intent out, since it cannot assign a local
        // variable.
        Intent[] found = new Intent[1];
        assertTrue("no share chooser", TestHost.idle(() -> {
            // getNextStartedActivity removes each intent it returns, so started activities that
            // are not choosers are dropped while waiting.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && Intent.ACTION_CHOOSER.equals(next.getAction()))
                found[0] = next.getParcelableExtra(Intent.EXTRA_INTENT);
            return found[0] != null;
        }, timeoutMs));
        return found[0];
    }
}
