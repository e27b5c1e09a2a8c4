/*
 * Exercises ArticleViewer under Robolectric. open() places a list of made-up articles in the
 * static GlobalVariables.tempArticleList, starts the viewer with a media name, keyword, gesture
 * flag and index, and idles the main looper before the views are read. The tests check three
 * things: the header and keyword marking, swipe navigation and its stops at both ends, and that a
 * launch no app can take leaves later launches working. swipe() builds raw touch events, so the
 * viewer's own gesture handling decides the outcome.
 */
package com.calvovo.dss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.calvovo.dss.utils.GlobalVariables;
import com.calvovo.dss.utils.GlobalVariables.ArticleInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ArticleViewerTest {

    /**
     * Every content string holds the keyword once as "Seoul" and once as "seoul", so a
     * case-insensitive match on "SEOUL" marks exactly two places in any article.
     */
    private ArticleViewer open(int index, boolean gesture, String... subjects) {
        ArrayList<ArticleInfo> list = new ArrayList<>();
        for (String subject : subjects) {
            ArticleInfo info = new ArticleInfo();
            info.subject = subject;
            info.content = subject + " rain in Seoul. seoul wind";
            list.add(info);
        }
        // The viewer reads its articles from this shared static, not from the intent, and the
        // swipe test later checks that it is still the same object.
        GlobalVariables.tempArticleList = list;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleViewer.class);
        intent.putExtra("mediaName", "Daily");
        intent.putExtra("searchKeyword", "SEOUL");
        intent.putExtra("useGeusture", gesture);
        intent.putExtra("articleIndex", index);
        // setup() drives the activity through create, start and resume; idling then runs anything
        // it posted before the test reads views.
        ArticleViewer activity = Robolectric.buildActivity(ArticleViewer.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(ArticleViewer a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * A drag is down, move and up at y=10, each 20 ms apart and sharing one down time; a rightward
     * drag has toX greater than fromX.
     */
    private static void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] xs = {fromX, toX, toX};
        for (int i = 0; i < 3; i++) {
            MotionEvent ev = MotionEvent.obtain(t, t + i * 20, actions[i], xs[i], 10, 0);
            view.dispatchTouchEvent(ev);
            ev.recycle();
        }
        // Advancing the clock two seconds lets any slide or bounce animation finish before
        // translation and subject are asserted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // let the text slide back
    }

    @Test
    public void showsArticleAtIndexWithKeywordMarked() {
        // Index 1 of "first", "second", "third" selects "second".
        ArticleViewer a = open(1, false, "first", "second", "third");
        assertEquals("Daily", text(a, R.id.article_media_name));
        assertEquals("second", text(a, R.id.article_subject));
        Spanned content = (Spanned) ((TextView) a.findViewById(R.id.article_content)).getText();
        BackgroundColorSpan[] spans = content.getSpans(0, content.length(), BackgroundColorSpan.class);
        assertEquals(2, spans.length);
        for (BackgroundColorSpan span : spans) {
            // Each marked range is cut back out of the text, so both its position and its length
            // are checked, whatever its case.
            String marked = content.subSequence(content.getSpanStart(span), content.getSpanEnd(span)).toString();
            assertEquals("seoul", marked.toLowerCase());
        }
    }

    @Test
    public void swipeMovesThroughTheListAndStopsAtTheEnds() {
        ArticleViewer a = open(0, true, "first", "second");
        ArrayList<ArticleInfo> list = GlobalVariables.tempArticleList;
        View content = a.findViewById(R.id.article_content);
        // The width is only known after layout; 0.2w to 0.9w is a drag of 70% of the view's width
        // in either direction.
        float w = content.getWidth();

        swipe(content, w * 0.2f, w * 0.9f);   // right at the first article: stays
        assertEquals("first", text(a, R.id.article_subject));
        // A refused move must return the text to its resting place, within half a pixel.
        assertEquals(0f, content.getTranslationX(), 0.5f);
        swipe(content, w * 0.9f, w * 0.2f);   // left: next
        assertEquals("second", text(a, R.id.article_subject));
        swipe(content, w * 0.9f, w * 0.2f);   // left at the last article: stays
        assertEquals("second", text(a, R.id.article_subject));
        assertEquals(0f, content.getTranslationX(), 0.5f);
        swipe(content, w * 0.2f, w * 0.9f);   // right: previous
        assertEquals("first", text(a, R.id.article_subject));

        // Paging must neither swap out nor shrink the shared list.
        assertSame(list, GlobalVariables.tempArticleList);
        assertEquals(2, list.size());
    }

    @Test
    public void launchThatNoAppTakesLeavesLaterLaunchesOn() {
        ArticleViewer a = open(0, false, "first");
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent no
        // activity resolves, as a device does.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        try {
            a.startActivity(new Intent("com.calvovo.dss.NO_SUCH_SCREEN"));
            fail("launched");
        } catch (ActivityNotFoundException expected) {
            // the caller's part
        }
        // After the earlier failure, an ordinary launch must still be recorded as a started
        // activity.
        a.startActivity(new Intent(a, ArticleViewer.class));
        assertNotNull(shadowOf(a).getNextStartedActivity());
    }
}
