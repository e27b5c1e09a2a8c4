package com.calvovo.dss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvovo.common.view.InputText;
import com.calvovo.common.view.PaperView;
import com.calvovo.stub.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScrapJobsTest {
    private StandInServer mServer;

    @Before
    public void setUp() {
        mServer = ViewerJobsTest.hostUp();
    }

    @After
    public void tearDown() {
        ViewerJobsTest.hostDown();
    }

    private List<StandInServer.Scrap> scraps() {
        return mServer.account("reader").scraps;
    }

    /** Answers the scrap description dialog with this title (null: keeps the suggested one). */
    private static void describe(ImageViewer viewer, String title) {
        assertTrue("no scrap description dialog", TestHost.idle(() -> viewer.findViewById(R.id.dialog_custom_contents_input) != null, 10000));
        if (title != null)
            ((InputText) viewer.findViewById(R.id.dialog_custom_contents_input)).setText(title);
        viewer.findViewById(R.id.dialog_custom_positive_btn).performClick();
    }

    private static ScrapBook openScrapBook(ImageViewer viewer) {
        viewer.findViewById(R.id.image_viewer_control_more).performClick();
        viewer.findViewById(R.id.image_viewer_more_scrapbook).performClick();
        ScrapBook book = TestHost.follow(ScrapBook.class, 5000);
        assertNotNull("the menu did not open the scrap book", book);
        return book;
    }

    /** The rows' subjects once the scrap list is laid out. */
    private static List<String> rows(ScrapBook book) {
        ListView list = book.findViewById(R.id.scrap_content);
        List<String> subjects = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.article_list_item_article_layer).getVisibility() == View.VISIBLE)
                subjects.add(((TextView) row.findViewById(R.id.article_list_item_subject)).getText().toString());
        }
        return subjects;
    }

    @Test
    public void scrapThePageAndACrop() {
        ShadowLog.stream = System.out;
        ImageViewer viewer = ViewerJobsTest.openViewer();
        PaperView paper = ViewerJobsTest.paper(viewer);
        assertTrue(TestHost.idle(paper::isMainPageLoaded, 10000));
        int before = scraps().size();

        viewer.findViewById(R.id.image_viewer_control_scrap).performClick();
        describe(viewer, "front page");
        assertTrue("the page scrap was not saved", TestHost.idle(() -> scraps().size() == before + 1, 10000));
        assertEquals(viewer.getString(R.string.scrap_success), ShadowToast.getTextOfLatestToast());

        viewer.findViewById(R.id.image_viewer_control_crop).performClick();
        viewer.findViewById(R.id.image_viewer_crop_control_scrap).performClick();
        describe(viewer, null);
        assertTrue("the crop scrap was not saved", TestHost.idle(() -> scraps().size() == before + 2, 10000));
        StandInServer.Scrap crop = scraps().get(0);
        assertTrue(crop.image != null && crop.image.length > 0);
        assertTrue(crop.scrapTitle, crop.scrapTitle.endsWith("(" + viewer.getString(R.string.crop) + ")"));

        ScrapBook book = openScrapBook(viewer);
        assertTrue(TestHost.idle(() -> rows(book).size() == before + 2, 10000));
        assertEquals(crop.scrapTitle, rows(book).get(0));
        assertEquals("front page", rows(book).get(1));
    }
}
