/*
 * Robolectric tests of keyword search: from the paper viewer to a page with the keyword marked,
 * from a text paper's result to ArticleViewer, searching again for another date, and the rules for
 * keywords and their history. Every test runs between ViewerJobsTest.hostUp and hostDown. The
 * helpers drive Search through its views. history reads every entry from the adapter. marks reads
 * PaperView's private marker list by reflection, because the marks are only drawn and not
 * otherwise exposed.
 */
package com.calvovo.dss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvovo.common.view.InputText;
import com.calvovo.common.view.PaperView;
import com.calvovo.dss.utils.GlobalVariables;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    @Before
    public void setUp() {
        ViewerJobsTest.hostUp();
    }

    @After
    public void tearDown() {
        ViewerJobsTest.hostDown();
    }

    private static void search(Search search, String keyword) {
        ((InputText) search.findViewById(R.id.search_input)).setText(keyword);
        search.findViewById(R.id.search_search_cancel).performClick();
    }

    private static ListView results(Search search) {
        return search.findViewById(R.id.search_result);
    }

    /** The keyword history as listed. */
    private static List<String> history(Search search) {
        ListView list = search.findViewById(R.id.search_keyword_list);
        List<String> words = new ArrayList<>();
        // Reading from the adapter counts entries that are scrolled off the screen as well, unlike
        // getChildCount on the ListView.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            words.add((String) list.getAdapter().getItem(i));
        return words;
    }

    /** The keyword marks the page viewer holds (what it draws over the page). */
    private static List<?> marks(PaperView paper) {
        try {
            Field field = PaperView.class.getDeclaredField("mMarkerList");
            field.setAccessible(true);
            List<?> marks = (List<?>) field.get(paper);
            // A list the view has not created yet is treated as empty, so the idle loop can poll
            // isEmpty before any marks exist.
            return marks == null ? new ArrayList<>() : marks;
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test with the reflection error attached,
            // instead of being passed over.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void searchOpensTheHighlightedPage() {
        ImageViewer paperViewer = ViewerJobsTest.openViewer();
        paperViewer.findViewById(R.id.image_viewer_control_search).performClick();
        Search search = TestHost.follow(Search.class, 5000);
        assertNotNull("the viewer did not open search", search);

        search(search, "경제");
        // The server's data gives two results for this keyword on the viewer's paper. Waiting
        // until both rows are laid out keeps getChildAt(0) below from returning null.
        assertTrue("no results", TestHost.idle(() -> results(search).isShown() && results(search).getChildCount() == 2, 10000));
        // One search adds its keyword to the history.
        assertEquals(List.of("경제"), history(search));

        results(search).getChildAt(0).findViewById(R.id.article_list_item_article_layer).performClick();
        ImageViewer viewer = TestHost.follow(ImageViewer.class, 5000);
        assertNotNull("the result did not open the viewer", viewer);
        // Search opens the viewer with the search option in its intent, which changes what the
        // calendar button does below.
        assertEquals(ImageViewer.VIEWER_OPT_SEARCH, viewer.getIntent().getIntExtra(ImageViewer.INTENT_VIEWER_OPTION, 0));
        ViewerJobsTest.showPages(viewer);
        PaperView paper = ViewerJobsTest.paper(viewer);
        assertTrue(TestHost.idle(paper::isMainPageLoaded, 10000));
        assertTrue(paper.getMainPageImagePath().endsWith("p1.jpg"));
        // The keyword's two letters in the first article's subject, "경제 성장률 ...", which starts at (30, 110).
        assertTrue("no keyword marks", TestHost.idle(() -> !marks(paper).isEmpty(), 10000));
        PaperView.MarkerData mark = (PaperView.MarkerData) marks(paper).get(0);
        // The first article's subject holds three marks in all; only the first is checked in
        // detail.
        assertEquals(3, marks(paper).size());
        // The eight ints are four corners as x, y pairs, clockwise from the top left: (30,110),
        // (58,110), (58,128), (30,128). That is a box 58-30 = 28 wide and 128-110 = 18 high.
        assertEquals(List.of(30, 110, 58, 110, 58, 128, 30, 128), mark.positions);
        // pageKey 1 matches the page loaded above, p1.jpg.
        assertEquals(1, mark.pageKey);

        // In search mode the calendar button shares the whole page.
        viewer.findViewById(R.id.image_viewer_control_calendar).performClick();
        Intent send = ScrapJobsTest.chooser(10000);
        // A single page is shared, so the action is ACTION_SEND, not the multiple-item send used
        // for scraps.
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The page written to tempArticle's image path must be a non-empty file.
        assertTrue(new File(GlobalVariables.tempArticle.imagePath).length() > 0);
    }

    /** Search opened the way ImageViewer opens it, for a text paper (a code ending in "99"). */
    private static Search openTextPaperSearch() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // The date is passed as epoch milliseconds for now, so the search runs on today's paper.
        intent.putExtra(Search.INTENT_SEARCH_DATE_LONG, System.currentTimeMillis());
        intent.putExtra(Search.INTENT_SEARCH_GCC_STR, "EXDLY99");
        intent.putExtra(Search.INTENT_SEARCH_MEDIA_STR, "Example Daily");
        return TestHost.launch(Search.class, intent);
    }

    @Test
    public void searchResultOfATextPaperOpensTheArticle() {
        Search search = openTextPaperSearch();
        search(search, "경제");
        assertTrue("no results", TestHost.idle(() -> results(search).isShown() && results(search).getChildCount() == 2, 10000));
        View second = results(search).getChildAt(1);
        // The subject is read from the row before the click, to compare with what ArticleViewer
        // shows.
        String subject = ((TextView) second.findViewById(R.id.article_list_item_subject)).getText().toString();
        second.findViewById(R.id.article_list_item_article_layer).performClick();
        ArticleViewer article = TestHost.follow(ArticleViewer.class, 5000);
        assertNotNull("the result did not open the article", article);
        assertEquals(subject, ((TextView) article.findViewById(R.id.article_subject)).getText().toString());
        // Search keeps its results in GlobalVariables.tempArticleList, and the second row's
        // article body has to show in full.
        assertEquals(GlobalVariables.tempArticleList.get(1).content,
                ((TextView) article.findViewById(R.id.article_content)).getText().toString());
    }

    /**
     * Another date in the calendar searches the keyword again for that date; over 180 days back is refused.
     * Each new result list releases the downloads of the one it replaces, and closing the screen the last.
     */
    @Test
    public void calendarSearchesAnotherDate() {
        Search search = openTextPaperSearch();
        search(search, "경제");
        assertTrue(TestHost.idle(() -> results(search).isShown() && results(search).getChildCount() == 2, 10000));
        // The first adapter is kept so the test can check later that its downloads were released
        // when a new result list replaced it.
        Search.ArticleAdapter first = (Search.ArticleAdapter) results(search).getAdapter();

        // 181 days back is one day past the 180-day limit, so a dialog refuses the search. Its
        // positive button closes it.
        ViewerJobsTest.pickDate(search, R.id.search_calendar, -181);
        assertEquals(search.getString(R.string.can_not_search_message), ViewerJobsTest.dialogText(search));
        search.findViewById(R.id.dialog_custom_positive_btn).performClick();

        // Yesterday's paper holds a single result for the keyword.
        ViewerJobsTest.pickDate(search, R.id.search_calendar, -1);
        assertTrue("yesterday's paper was not searched", TestHost.idle(() -> results(search).getChildCount() == 1, 10000));
        assertEquals("증시 외국인 매수세 지속", ((TextView) results(search).getChildAt(0).findViewById(R.id.article_list_item_subject)).getText().toString());
        assertNull(first.mDownloadGroup);
        Search.ArticleAdapter last = (Search.ArticleAdapter) results(search).getAdapter();
        // finish only marks the activity. TestHost.idle's settle step destroys it, and destroying
        // it is what releases the last adapter's downloads.
        search.finish();
        assertTrue(TestHost.idle(search::isDestroyed, 5000));
        assertNull(last.mDownloadGroup);
    }

    /** Keywords under 2 letters are refused; the history keeps the latest 10, and one or all can be deleted. */
    @Test
    public void keywordRulesAndHistory() {
        Search search = openTextPaperSearch();
        search(search, "경");
        // A single letter is refused with a toast before any request, and it adds nothing to the
        // history.
        assertEquals(search.getString(R.string.search_keyword_too_short), ShadowToast.getTextOfLatestToast());
        assertTrue(history(search).isEmpty());
        assertFalse(results(search).isShown());

        for (int i = 1; i <= 11; i++) {
            search(search, "word" + i);
            // count is an effectively final copy of i so the lambda can use it.
            int count = i;
            assertTrue(TestHost.idle(() -> results(search).isShown()
                    && ((TextView) search.findViewById(R.id.search_result_count)).getText().toString().startsWith("'word" + count + "'"), 10000));
            search.findViewById(R.id.search_close).performClick();    // back to the keywords
        }
        List<String> expected = new ArrayList<>();
        // Newest first: word11 down to word2. word1, the oldest of eleven, has been dropped to
        // keep ten.
        for (int i = 11; i >= 2; i--)
            expected.add("word" + i);
        assertEquals(expected, history(search));

        ListView keywords = search.findViewById(R.id.search_keyword_list);
        // Waits for the ten rows to be laid out so getChildAt(0) exists. The result is not
        // checked.
        TestHost.idle(() -> keywords.getChildCount() == 10, 3000);
        keywords.getChildAt(0).findViewById(R.id.keyword_delete_btn).performClick();
        // Deleting the top row removes word11, leaving word10 down to word2, which is subList(1,
        // 10).
        assertEquals(expected.subList(1, 10), history(search));
        // search_delete clears the whole history at once.
        search.findViewById(R.id.search_delete).performClick();
        assertTrue(history(search).isEmpty());
    }
}
