package com.calvovo.dss;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvovo.common.DSActivity;
import com.calvovo.common.utils.CommonUtils;
import com.calvovo.common.utils.ConvertUtils;
import com.calvovo.common.view.SwipeTouchListener;
import com.calvovo.dss.utils.GlobalVariables;
import com.calvovo.dss.utils.GlobalVariables.ArticleInfo;

import java.util.ArrayList;

/**
 * Shows one article of GlobalVariables.tempArticleList, which Search and ImageViewer fill before
 * launching it. The list is only read here: Search keeps using it for later clicks.
 */
public class ArticleViewer extends DSActivity {
	ArrayList<ArticleInfo> mArticleList = null;
	int mArticleIndex = 0;
	String mKeyword = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonUtils.setLandscapeSupport(this);

		setContentView(R.layout.activity_article);

		initialize();
	}

	private void initialize() {
		Button closeBtn = (Button) findViewById(R.id.article_close);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mArticleList = GlobalVariables.tempArticleList;
		if (mArticleList == null || mArticleList.isEmpty()) {
			finish();
			return;
		}

		Intent intent = getIntent();
		((TextView) findViewById(R.id.article_media_name)).setText(intent.getStringExtra("mediaName"));
		mKeyword = intent.getStringExtra("searchKeyword");
		// ImageViewer leaves the index out when no article matches, and Search passes the list size.
		int index = intent.getIntExtra("articleIndex", 0);
		showArticle(Math.max(0, Math.min(index, mArticleList.size() - 1)));

		if (intent.getBooleanExtra("useGeusture", false)) {
			final TextView contentText = (TextView) findViewById(R.id.article_content);
			// The listener follows one direction at a time, so it is set from the drag's direction.
			SwipeTouchListener swipeListener = new SwipeTouchListener(contentText) {
				float downX = 0;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						downX = event.getRawX();
					} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
						setSwipeDirection(event.getRawX() < downX);
					}
					return super.onTouch(v, event);
				}
			};
			swipeListener.setOnSwipedListener(new SwipeTouchListener.OnSwipedListener() {
				@Override
				public void onSwiped(View view) {
					// The text is still where the finger left it. Past a third of its width the
					// listener moves it out: a left swipe shows the next article, a right one the
					// previous. Below that the listener brings it back by itself.
					float moved = view.getTranslationX();
					if (Math.abs(moved) <= view.getWidth() / 3) {
						return;
					}
					int next = mArticleIndex + (moved < 0 ? 1 : -1);
					if (next < 0 || next >= mArticleList.size()) {
						view.animate().translationX(0);
						return;
					}
					view.animate().cancel();
					view.setTranslationX(0);
					showArticle(next);
				}

				@Override
				public void onClicked(View view) {
				}
			});
			contentText.setOnTouchListener(swipeListener);
		}
	}

	private void showArticle(int index) {
		mArticleIndex = index;
		ArticleInfo info = mArticleList.get(index);

		String date = "";
		if (info.publishDate > 0) {
			date = ConvertUtils.millisToDateString(info.publishDate, ConvertUtils.TIME_YYYY_MM_DD);
		}
		((TextView) findViewById(R.id.article_date)).setText(date);
		((TextView) findViewById(R.id.article_subject)).setText(highlight(info.subject));
		((TextView) findViewById(R.id.article_content)).setText(highlight(info.content));
		findViewById(R.id.article_scroll).scrollTo(0, 0);
	}

	private CharSequence highlight(String text) {
		if (text == null) {
			return "";
		}
		SpannableString ss = new SpannableString(text);
		if (mKeyword == null || mKeyword.length() < 1) {
			return ss;
		}
		int length = mKeyword.length();
		for (int i = 0; i + length <= text.length(); i++) {
			if (text.regionMatches(true, i, mKeyword, 0, length)) {
				ss.setSpan(new BackgroundColorSpan(Color.YELLOW), i, i + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				i += length - 1;
			}
		}
		return ss;
	}
}
