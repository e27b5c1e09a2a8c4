/*
 * Runs a keyword search over the articles of one media, given by the code, display name and start
 * date in the launching intent. The screen switches between a list of recent keywords and a list
 * of results. A search goes through search(), which adds the keyword to KeywordAdapter's history
 * and queries WebAPI on a background task chosen by the code's suffix. It then filters the hits
 * into mResultList, swaps in a fresh ArticleAdapter and shows the result view. ArticleAdapter
 * draws each hit and loads thumbnails through a DownloadManager group that follows the activity's
 * pause, resume and destroy. isTouchDisabled is set whenever an activity is started and cleared in
 * onResume, so input is ignored until this screen comes back.
 */
package com.calvovo.dss;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvovo.common.PriorityAsyncTask;
import com.calvovo.common.net.DownloadManager;
import com.calvovo.common.net.DownloadManager.DownloadGroup;
import com.calvovo.common.net.DownloadManager.DownloadItem;
import com.calvovo.common.net.NetworkConnection;
import com.calvovo.common.utils.CommonUtils;
import com.calvovo.common.utils.CompatibleUtils;
import com.calvovo.common.utils.ConvertUtils;
import com.calvovo.common.utils.MediaUtils;
import com.calvovo.common.view.InputText;
import com.calvovo.dss.utils.CustomDialog;
import com.calvovo.dss.utils.GlobalVariables;
import com.calvovo.dss.utils.GlobalVariables.ArticleInfo;
import com.calvovo.dss.utils.WebAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;

public class Search extends Activity {
	static final String TAG = "BF_Search";
    public static final String PREF_KEYWORD_LIST_STR = "keywords";
	public static final String INTENT_SEARCH_GCC_STR = "searchGcc";
	public static final String INTENT_SEARCH_MEDIA_STR = "searchMedia";
	public static final String INTENT_SEARCH_DATE_LONG = "searchDate";
	/**
	 * Oldest searchable date, in days before today, checked in the date picker callback.
	 */
	static final int SEARCHABLE_PREVIOUS_DAY = 180;
	KeywordAdapter mAdapter = new KeywordAdapter();
	/**
	 * Filtered hits of the latest search. The background task rewrites it, and the result
	 * adapter's click handler reads it and hands it to the viewers.
	 */
	ArrayList<ArticleInfo> mResultList = new ArrayList<ArticleInfo>();
	/**
	 * Start date in epoch milliseconds. It defaults to now when the intent carries none, and the
	 * date picker replaces it.
	 */
	long mSearchDate = -1;
	String mSearchKeyword = null;
	String mSearchGcc = null;
	String mSearchMediaName = null;
	/**
	 * True while the result list is shown; the back key and the close button then return to the
	 * keyword view instead of finishing.
	 */
	boolean isShowResult = false;
	boolean isDestroyed = false;
	boolean isTouchDisabled = false;
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (isTouchDisabled) {
			Log.i(TAG, "Touch disabled");
			return true;
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}
	
	@Override
	public void startActivity(Intent intent) {
		// Routing through startActivityForResult puts plain launches under the same guard; a
		// negative request code means no result is delivered.
		startActivityForResult(intent, -1);
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// A second launch before onResume clears the flag is dropped, so a double tap opens only
		// one viewer.
		if (isTouchDisabled) {
			Log.i(TAG, "Avoid duplicated execute");
		} else {
			isTouchDisabled = true;
			super.startActivityForResult(intent, requestCode);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonUtils.setLandscapeSupport(this);
		setContentView(R.layout.activity_search);
		initialize();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-enables input once a launched activity has returned here.
		isTouchDisabled = false;
		// When either global flag is set, the screen closes at once, before any download resumes.
		if (GlobalVariables.isLogoutMode == true) {
			finish();
			return;
		}
		if (GlobalVariables.isMoveToMain == true) {
			finish();
			return;
		}
		// Before the first search the result list has no adapter, so getAdapter returns null and
		// nothing resumes.
		ArticleAdapter resultAdapter = (ArticleAdapter) ((ListView) findViewById(R.id.search_result)).getAdapter();
		if (resultAdapter != null) {
			resultAdapter.resumeDownload();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Thumbnail downloads pause while the screen is hidden and resume in onResume.
		ArticleAdapter resultAdapter = (ArticleAdapter) ((ListView) findViewById(R.id.search_result)).getAdapter();
		if (resultAdapter != null) {
			resultAdapter.suspendDownload();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Checked by a search task that finishes after this point, so its result does not touch
		// torn-down views.
		isDestroyed = true;
		GlobalVariables.removeProgressView();
		// The history is saved before the adapter reference is cleared, since saving needs the
		// adapter. Without a media code initialize never loaded it, so nothing is saved.
		if (mSearchGcc != null && mSearchGcc.length() > 0) {
			mAdapter.saveKeywords();
		}
		mAdapter = null;
		// Releasing stops the download group and empties the adapter's own list.
		ArticleAdapter resultAdapter = (ArticleAdapter) ((ListView) findViewById(R.id.search_result)).getAdapter();
		if (resultAdapter != null) {
			resultAdapter.release();
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back in the result view returns to the keyword view and is consumed; in the keyword
			// view it falls through to the default handling.
			if (isShowResult) {
				showSearchView();
				return true;
			}
			break;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	private void initialize() {
		// Without a media code the activity finishes at once, and no listener or keyword history
		// is set up.
		mSearchGcc = getIntent().getStringExtra(INTENT_SEARCH_GCC_STR);
		mSearchMediaName = getIntent().getStringExtra(INTENT_SEARCH_MEDIA_STR);
		mSearchDate = getIntent().getLongExtra(INTENT_SEARCH_DATE_LONG, System.currentTimeMillis());
		if (mSearchGcc == null || mSearchGcc.length() < 1) {
			finish();
			return;
		}
		initButtons();
		InputText inputText = (InputText) findViewById(R.id.search_input);
		inputText.setDeleteIcon(0);
		inputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any of these IME actions starts a search, and the listener returns search's
				// result: true (consumed) only when the keyword was rejected as too short.
				switch (actionId) {
				case EditorInfo.IME_ACTION_SEARCH:
				case EditorInfo.IME_ACTION_GO:
				case EditorInfo.IME_ACTION_SEND:
				case EditorInfo.IME_ACTION_NEXT:
				case EditorInfo.IME_ACTION_DONE:
					String keyword = v.getText().toString();
					return search(keyword);
				}
				return false;
			}
		});
		// Replaces the click listener set in initButtons with one that behaves the same.
		ImageButton searchBtn = (ImageButton) findViewById(R.id.search_search_cancel);
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputText inputText = (InputText) findViewById(R.id.search_input);
				String keyword = inputText.getText().toString();
				search(keyword);
			}
		});
		ListView keywordList = (ListView) findViewById(R.id.search_keyword_list);
		keywordList.setAdapter(mAdapter);
		// Keywords are loaded after the adapter is attached, so notifyDataSetChanged refreshes the
		// visible list.
		mAdapter.loadKeywords();
	}
	
	private void initButtons() {
		Button close = (Button) findViewById(R.id.search_close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isShowResult) {
					showSearchView();
				} else {
					finish();
				}
			}
		});
		ImageButton search_search_cancel = (ImageButton) findViewById(R.id.search_search_cancel);
		search_search_cancel.setBackgroundResource(R.drawable.button_search);
		search_search_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputText inputText = (InputText) findViewById(R.id.search_input);
				String keyword = inputText.getText().toString();
				search(keyword);
			}
		});
		// The colour span runs from index 5 to the end of the text, so the string resource must be
		// at least five characters long or setSpan throws.
		SpannableString ss = new SpannableString(getString(R.string.search_delete_keywords));
		ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
				CompatibleUtils.getColor(getBaseContext(), 
						R.color.theme_color));
		ss.setSpan(foregroundColorSpan, 5, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		TextView delete  = (TextView) findViewById(R.id.search_delete);
		delete.setText(ss);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the history only in memory; the emptied list reaches preferences on the
				// next search or in onDestroy.
				mAdapter.clearKeywords();
			}
		});
		ImageButton calendar = (ImageButton) findViewById(R.id.search_calendar);
		calendar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens on the current search date.
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(mSearchDate);
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DATE);
				DatePickerDialog pickerDialog = new DatePickerDialog(Search.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// The picked date keeps the current time of day, so hours do not skew the
						// day difference below.
						Calendar currentCalendar = Calendar.getInstance();
						Calendar selectedCalendar = Calendar.getInstance();
						selectedCalendar.setTimeInMillis(currentCalendar.getTimeInMillis());
						selectedCalendar.set(year, monthOfYear, dayOfMonth);
						// This is the age in whole days, with integer division truncating partial
						// days. Both calendars hold the same time of day, so a date 180 days back
						// is allowed and 181 days back is rejected.
						if ((currentCalendar.getTimeInMillis() - selectedCalendar.getTimeInMillis ()) / 1000L / 60L / 60L / 24L > SEARCHABLE_PREVIOUS_DAY) {
							CustomDialog customDialog = new CustomDialog(Search.this);
							customDialog.setTitle(R.string.alert)
							.setMessage(getString(R.string.can_not_search_message))
							.setPositiveButton(R.string.ok, new CustomDialog.CustomDialogListener() {
								@Override
								public void onClick(CustomDialog dialog) {
									dialog.dismiss();
								}
							})
							.setCancelable(true)
							.show();
						} else {
							// The picker's monthOfYear is zero-based, so one is added, and the
							// stored date is midnight of the picked day. The search reruns with
							// the last keyword, which shows the too-short toast if nothing has
							// been searched yet.
							mSearchDate = ConvertUtils.dateToMillis(year, monthOfYear + 1, dayOfMonth, 0, 0, 0);
							search(mSearchKeyword);
						}
					}
				}, year, month, day);
				// Passing the dialog as its own button listener lets its click handling deliver
				// onDateSet when the relabelled button is pressed.
				pickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), pickerDialog);
				pickerDialog.show();
			}
		});
	}
	
	/**
	 * Returns true when the keyword is null or shorter than two characters, and false once a
	 * search has started. The keyword is saved to history before the request, so the history
	 * changes even when nothing is found.
	 */
	private boolean search(String keyword) {
		if (keyword == null || keyword.length() < 2) {
			CommonUtils.centerToast(getBaseContext(), R.string.search_keyword_too_short, Toast.LENGTH_SHORT);
		} else {
			mSearchKeyword = keyword;
			mAdapter.addKeyword(mSearchKeyword);
			mAdapter.saveKeywords();
			// The progress view is removed in onPostExecute, or in onDestroy if the screen goes
			// first.
			GlobalVariables.createProgressView(this, R.string.searching);
			new PriorityAsyncTask<Void, Void, Integer>() {
				@Override
				protected Integer doInBackground(Void... params) {
					ArrayList<ArticleInfo> resultList = new ArrayList<ArticleInfo>();
					// With no media code the task cancels itself before any request is made.
					if (mSearchGcc == null) {
						cancel(true);
						return null;
					}
					boolean isUsingRC = true;
					// The characters after the first five choose the API. A suffix of exactly
					// "98", or a code shorter than five characters (substring throws), goes to
					// searchRC with the whole code. Any other code, including one exactly five
					// long with an empty suffix, goes to searchRetail with its first five
					// characters. For example, "ABCDE98" uses searchRC and "ABCDE01" uses
					// searchRetail with "ABCDE".
					try {
						String restrictAccessCode = mSearchGcc.substring(5);
						if (restrictAccessCode.equals("98")) {
							isUsingRC = true;
						} else {
							isUsingRC = false;
						}
					} catch (IndexOutOfBoundsException e) {
						e.printStackTrace();
						isUsingRC = true;
					}
					if (isUsingRC) {
						WebAPI.searchRC(getBaseContext(), resultList, 
								mSearchKeyword, "AND", mSearchDate, mSearchGcc);
					} else {
						// Always true here, since shorter codes took the exception path above.
						if (mSearchGcc.length() >= 5) {
							WebAPI.searchRetail(getBaseContext(), resultList, 
									mSearchKeyword, "AND", mSearchDate, mSearchGcc.substring(0, 5));
						}
					}
					if (mResultList == null) {
						cancel(true);
						return null;
					}
					// mResultList is cleared in place rather than replaced, because this same list
					// object is what the click handler searches and hands to the viewers.
					mResultList.clear();
					int pageno = -1;
					Iterator<ArticleInfo> itr = resultList.iterator();
					// Keeps only entries with a negative totalCount and a non-empty imagePath and
					// imageName, and tags each with the keyword. Kept entries without a positive
					// page number get -1, -2 and so on in order, so kept pageNo values 0, 5, 0
					// become -1, 5, -2.
					while (itr.hasNext()) {
						ArticleInfo info = itr.next();
						if (info.totalCount < 0) {
							if (info.imagePath != null && info.imagePath.length() >= 1) {
								if (info.imageName != null && info.imageName.length() >= 1) {
									info.keyword = mSearchKeyword;
									if (info.pageNo <= 0) {
										info.pageNo = pageno;
										pageno--;
									}
									mResultList.add(info);
								}
							}
						}
					}
					return Integer.valueOf(mResultList.size());
				}
				
				@Override
				protected void onPostExecute(Integer mCount) {
					// A task that finishes after onDestroy leaves the views alone.
					if (isDestroyed) return;
					GlobalVariables.removeProgressView();
					// The previous adapter is released first, so its downloads stop before the new
					// list is shown.
					ArticleAdapter oldAdapter = (ArticleAdapter) ((ListView) findViewById(R.id.search_result)).getAdapter();
					if (oldAdapter != null) {
						oldAdapter.release();
					}
					ArticleAdapter articleAdapter = new ArticleAdapter();
					// setList copies the entries into the adapter's own list, so later changes to
					// mResultList do not alter the rows.
					articleAdapter.setList(mResultList);
					((ListView) findViewById(R.id.search_result)).setAdapter(articleAdapter);
					// Built as HTML so that Html.fromHtml colours the count: the quoted keyword,
					// the result label, then the count and count label in yellow, then the article
					// label.
					String keyword = "'" + mSearchKeyword + "' " + 
							getString(R.string.search_result) + " <font color=\"yellow\">" + mCount + getString(R.string.count) + "</font> " + getString(R.string.articles);
					((TextView) findViewById(R.id.search_result_count)).setText(Html.fromHtml(keyword));
					showResultView();
				}
				
			}.execute();
			return false;
		}
		return true;
	}
	
	/**
	 * Shows the keyword history and the delete link, hides the result layer and opens the soft
	 * keyboard; showResultView does the exact reverse.
	 */
	private void showSearchView() {
		isShowResult = false;
		((InputText) findViewById(R.id.search_input)).showSoftKeypad();
		TextView delete = (TextView) findViewById(R.id.search_delete);
		ListView keywordList = (ListView) findViewById(R.id.search_keyword_list);
		delete.setVisibility(View.VISIBLE);
		keywordList.setVisibility(View.VISIBLE);
		RelativeLayout result_layer = (RelativeLayout) findViewById(R.id.search_result_layer);
		ListView result = (ListView) findViewById(R.id.search_result);
		result_layer.setVisibility(View.GONE);
		result.setVisibility(View.GONE);
	}
	
	private void showResultView() {
		isShowResult = true;
		((InputText) findViewById(R.id.search_input)).hideSoftKeypad();
		TextView delete = (TextView) findViewById(R.id.search_delete);
		ListView keywordList = (ListView) findViewById(R.id.search_keyword_list);
		delete.setVisibility(View.GONE);
		keywordList.setVisibility(View.GONE);
		RelativeLayout result_layer = (RelativeLayout) findViewById(R.id.search_result_layer);
		ListView result = (ListView) findViewById(R.id.search_result);
		result_layer.setVisibility(View.VISIBLE);
		result.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Holds up to ten recent keywords, newest first, stored as one newline-separated string under
	 * PREF_KEYWORD_LIST_STR in the "settings" preferences.
	 */
	class KeywordAdapter extends BaseAdapter {
		ArrayList<String> mKeywords = new ArrayList<String>();

		private void saveKeywords() {
			// Joins with newlines and no trailing separator, so [b, a] is stored as "b\na". An
			// empty list stores "", which loadKeywords treats as no history.
			StringBuilder mString = new StringBuilder();
			SharedPreferences mPref = getSharedPreferences("settings", Activity.MODE_PRIVATE);
			Iterator<String> itr = mKeywords.iterator();
			while (itr.hasNext()) {
				String keyword = itr.next();
				if (mString.length() > 0) {
					mString.append("\n");
				}
				mString.append(keyword);
			}
			SharedPreferences.Editor edit = mPref.edit();
			edit.putString(PREF_KEYWORD_LIST_STR, mString.toString());
			edit.apply();
		}
		
		private void loadKeywords() {
			mKeywords.clear();
			SharedPreferences mPref = getSharedPreferences("settings", Activity.MODE_PRIVATE);
			String mKeywordStr = mPref.getString(PREF_KEYWORD_LIST_STR, null);
			// A missing or empty value leaves the list cleared and returns without notifying the
			// view.
			if (mKeywordStr == null || mKeywordStr.length() < 1) {
				return;
			}
			String[] mKeywordList = mKeywordStr.split("\n");
			Collections.addAll(mKeywords, mKeywordList);
			notifyDataSetChanged();
		}
		
		private void clearKeywords() {
			mKeywords.clear();
			notifyDataSetChanged();
		}
		
		private void addKeyword(String keyword) {
			if (keyword == null || keyword.length() < 1) {
				return;
			}
			// Removes every equal copy, stepping i back after each removal so the element that
			// shifted into place is also checked. It then puts the keyword at the front and trims
			// the list to ten, so adding a to [b, a, c] gives [a, b, c].
			for (int i = 0; i < mKeywords.size(); i++) {
				if (keyword.equals(mKeywords.get(i))) {
					mKeywords.remove(i);
					i--;
				}
			}
			mKeywords.add(0, keyword);
			while (mKeywords.size() > 10) {
				mKeywords.remove(10);
			}
			notifyDataSetChanged();
		}
		
		/**
		 * Removes in memory only; saving happens on the next search or in onDestroy.
		 */
		private void removeKeyword(String keyword) {
			if (keyword == null || keyword.length() < 1) {
				return;
			}
			for (int i = 0; i < mKeywords.size(); i++) {
				if (keyword.equals(mKeywords.get(i))) {
					mKeywords.remove(i);
					i--;
				}
			}
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return mKeywords.size();
		}
		
		@Override
		public Object getItem(int position) {
			return mKeywords.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so the text, listeners and delete tag are set again for the row's
			// current keyword on every call.
			if (convertView == null) {
				convertView = View.inflate(getBaseContext(), R.layout.item_keyword, null);
			}
			TextView keyword_textview = (TextView) convertView.findViewById(R.id.keyword_text);
			Button keyword_delete_btn = (Button) convertView.findViewById(R.id.keyword_delete_btn);
			String keyword_str = mKeywords.get(position);
			if (keyword_str != null) {
				keyword_textview.setText(keyword_str);
				// A tap copies the keyword into the input with the cursor at the end and does not
				// search; a long press also runs the search.
				keyword_textview.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String keyword = ((TextView) v).getText().toString();
						InputText inputText = (InputText) findViewById(R.id.search_input);
						inputText.setText(keyword);
						inputText.setSelection(keyword.length());
						inputText.requestFocus();
					}
				});
				keyword_textview.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						String keyword = ((TextView) v).getText().toString();
						InputText inputText = (InputText) findViewById(R.id.search_input);
						inputText.setText(keyword);
						search(keyword);
						return true;
					}
				});
				// The delete button carries its keyword in the tag, so the shared listener removes
				// this row's text even after the row is reused.
				keyword_delete_btn.setTag(keyword_str);
				keyword_delete_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						removeKeyword((String) v.getTag());
					}
				});
			} else {
				keyword_textview.setText(0);
				keyword_delete_btn.setVisibility(View.GONE);
			}
			return convertView;
		}
		
	}
	
	@SuppressLint("NewApi")
	class ArticleAdapter extends BaseAdapter {
		ArrayList<ArticleInfo> mList = new ArrayList<ArticleInfo>();
		DownloadGroup mDownloadGroup = null;
		Handler mHandler = null;
		boolean isShowImage = true;

		public ArticleAdapter() {
			// Download results arrive as messages whose item object is the ImageView passed to
			// addItem. A completed item shows its bitmap; a failed one is removed from the group
			// and shows a stock placeholder.
			mHandler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					Object obj = null;
					switch (msg.what) {
					case DownloadManager.DOWNLOAD_COMPLETE:
						DownloadItem item = (DownloadItem) msg.obj;
						if (item != null) {
							obj = item.getObject();
							if (obj != null) {
								((ImageView) obj).setImageBitmap(item.image);
							}
						}
						break;
					case DownloadManager.DOWNLOAD_FAILED:
						DownloadItem fail_item = (DownloadItem) msg.obj;
						if (fail_item != null) {
							if (mDownloadGroup != null) {
								mDownloadGroup.removeItem(fail_item);
							}
							obj = fail_item.getObject();
							if (obj != null) {
								((ImageView) obj).setImageResource(android.R.drawable.ic_menu_report_image);
							}
						}
						break;
					}
					return false;
				}
			});
			mDownloadGroup = DownloadManager.newGroup(mHandler);
		}

		/**
		 * After release, getCount returns 0 and addList does nothing, since mList is null.
		 */
		public void release() {
			mHandler = null;
			if (mDownloadGroup != null) {
				mDownloadGroup.release();
				mDownloadGroup = null;
			}
			if (mList != null) {
				mList.clear();
				mList = null;
			}
		}

		/**
		 * Unlike release, this empties the downloads and the list but leaves the adapter usable.
		 */
		public void clear() {
			if (mDownloadGroup != null) {
				mDownloadGroup.removeAllItems();
			}
			if (mList != null) {
				mList.clear();
			}
		}
		
		/**
		 * Suspending download
		 */
		public void suspendDownload() {
			if (mDownloadGroup != null) {
				mDownloadGroup.suspendDownload();
			}
		}
		
		/**
		 * Resuming download
		 */
		public void resumeDownload() {
			if (mDownloadGroup != null) {
				mDownloadGroup.resumeDownload();
			}
		}
		
		public void setList(ArrayList<ArticleInfo> list) {
			clear();
			addList(list);
		}
		
		public void addList(ArrayList<ArticleInfo> list) {
			if (mList == null) {
				return;
			}
			mList.addAll(list);
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return mList == null ? 0 : mList.size();
		}
		
		@Override
		public Object getItem(int position) {
			// An out-of-range position or a released list gives null, which getView treats as an
			// empty row.
			return mList == null ? null : mList.size() > position ? mList.get(position) : null;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused only when its tag records the same position; otherwise a
			// fresh row is inflated and tagged.
			if (convertView == null || ((Integer) convertView.getTag()).intValue() != position) {
				convertView = View.inflate(getBaseContext(), R.layout.item_article_list, null);
				convertView.setTag(position);
			}
			final ArticleInfo article = (ArticleInfo) getItem(position);
			if (article == null) {
				return convertView;
			}
			// Alpha and translation exist from API 11 on and are reset to their defaults, so a
			// reused row is shown fully opaque and unshifted.
			if (Build.VERSION.SDK_INT > 10) {
				convertView.setAlpha(1f);
				convertView.setTranslationX(0f);
			}
			// A hit without a section name takes the media name, which is written into the article
			// itself.
			if (article.sctName == null || article.sctName.length() < 1) {
				article.sctName = mSearchMediaName;
			}
			((ImageView) convertView.findViewById(R.id.article_list_item_frame)).bringToFront();
			// setArticle fills the text and returns the row's image view, which setImage then
			// loads.
			setImage(setArticle(convertView, article), article);
			RelativeLayout articleLayout = (RelativeLayout) convertView.findViewById(R.id.article_list_item_article_layer);
			articleLayout.setTag(article);
			articleLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ArticleInfo artinfo = (ArticleInfo) v.getTag();
					if (artinfo != null) {
						// The index is found by identity in mResultList, whose objects are the
						// same ones this adapter holds. If no match is found it ends at the list
						// size.
						Iterator<ArticleInfo> itr = mResultList.iterator();
						int index = 0;
						while (itr.hasNext() == true) {
							if (itr.next() == artinfo) break;
							index++;
						}
						// The part after the first five characters picks the viewer. Codes of five
						// or fewer characters default to "99" and open ArticleViewer, with the
						// list passed through GlobalVariables. Any other suffix passes the list in
						// the intent to ImageViewer.
						String rac = "99";
						if (mSearchGcc.length() > 5) {
							rac = mSearchGcc.substring(5);
						}
						if (rac.equals("99")) {
							GlobalVariables.tempArticleList = mResultList;
							Intent intent = new Intent(getBaseContext(), ArticleViewer.class);
							intent.putExtra("mediaName", mSearchMediaName);
							intent.putExtra("mediaCode", mSearchGcc);
							intent.putExtra("useGeusture", true);
							intent.putExtra("searchKeyword", mSearchKeyword);
							intent.putExtra("articleIndex", index);
							startActivity(intent);
						} else {
							int option = ImageViewer.VIEWER_OPT_SEARCH;
							Intent intent = new Intent(getBaseContext(), ImageViewer.class);
							intent.putExtra("viewerOption", option);
							intent.putExtra("mediaName", mSearchMediaName);
							intent.putExtra("mediaCode", mSearchGcc);
							intent.putExtra("articleList", mResultList);
							intent.putExtra("pageIndex", index);
							intent.putExtra("searchKeyword", mSearchKeyword);
							startActivity(intent);
						}
					}
				}
			});
			return convertView;
		}
		
		/**
		 * Handles three cases: images turned off, an imageList longer than ten characters whose
		 * first '#'-separated entry is downloaded, or an imagePath and imageName resolved through
		 * NetworkConnection.cdn. Files are cached under the external cache directory, and without
		 * that directory nothing is loaded.
		 */
		private void setImage(ImageView imageView, ArticleInfo info) {
			if (imageView == null) {
				return;
			}
			File cacheDir = getExternalCacheDir();
			if (cacheDir == null) {
				return;
			}
			StringBuilder defaultSavePath = new StringBuilder();
			defaultSavePath.append(cacheDir.getAbsolutePath());
			DownloadItem item = null;
			// Thumbnails are scaled to fit inside an 86 dp width.
			int imgWidth = (int) CommonUtils.dp(86f);
			if (isShowImage == false) {
				imageView.setVisibility(View.GONE);
			} else if (info.imageList != null && info.imageList.length() > 10) {
				String url = info.imageList.split("#")[0];
				// When cno is above -1 the cached file is named by cno. Otherwise it takes the
				// text after the last '=' of the last path segment, so "a/b/view?f=abc.jpg" is
				// saved as "abc.jpg".
				if (info.cno > -1L) {
					defaultSavePath.append(File.separator);
					defaultSavePath.append(info.cno);
				} else {
					String[] temp = url.split("/");
					String[] temp2 = temp[temp.length - 1].split("=");
					String outputFileName = temp2[temp2.length - 1];
					defaultSavePath.append(File.separator);
					defaultSavePath.append(outputFileName);
				}
				item = mDownloadGroup.addItem(url, defaultSavePath.toString(), imageView);
				item.loadImage(imgWidth, 0, MediaUtils.RESIZE_IMAGE_INSIDE, true);
				imageView.setVisibility(View.VISIBLE);
			} else {
				if (info.imageName == null || info.imageName.length() <= 0) {
					imageView.setImageBitmap(null);
					imageView.setVisibility(View.GONE);
				} else {
					// With a name but no path, the view is left unchanged.
					if (info.imagePath == null) {
						return;
					}
					defaultSavePath.append(info.imagePath);
					String imageUrl;
					// A path starting with "/UserScrap" (any case, longer than ten characters)
					// fetches the image without a width. All other paths fetch a width-sized
					// image, cached as path + "thumb_" + name.
					if (info.imagePath.length() > 10 && info.imagePath.substring(0, 10).equalsIgnoreCase("/UserScrap")) {
						imageUrl = NetworkConnection.cdn(info.imagePath, info.imageName);
					} else {
						imageUrl = NetworkConnection.cdn(info.imagePath, info.imageName, imgWidth);
						defaultSavePath.append("thumb_");
					}
					defaultSavePath.append(info.imageName);
					item = mDownloadGroup.addItem(imageUrl, defaultSavePath.toString(), imageView);
					item.loadImage(imgWidth, 0, MediaUtils.RESIZE_IMAGE_INSIDE, true);
					imageView.setBackgroundColor(Color.WHITE);
					imageView.setVisibility(View.VISIBLE);
				}
			}
		}
		
		/**
		 * Builds the info line from sctName, an optional bracket of nctName and page label, then a
		 * newline if the row has an image or a space otherwise, then the publish date. The date
		 * includes the time only when there is no imageName. For sctName "Daily", no nctName and
		 * pageName "A3", it reads "Daily [A3" plus the page suffix and "]".
		 */
		private ImageView setArticle(View convertView, ArticleInfo info) {
			((CheckBox) convertView.findViewById(R.id.article_list_item_checkbox)).setVisibility(View.GONE);
			TextView articleSubjectTextView = (TextView) convertView.findViewById(R.id.article_list_item_subject);
			TextView articleInfoTextView = (TextView) convertView.findViewById(R.id.article_list_item_info);
			// nctName appears only when the show_category resource is true.
			boolean showNctName = getResources().getBoolean(R.bool.show_category);
			StringBuilder infoText = new StringBuilder();
			if (info.sctName != null) {
				infoText.append(info.sctName);
				String nctName = null, pageInfo = null;
				if (showNctName == true) {
					if (info.nctName != null) {
						nctName = info.nctName;
					}
				}
				if (info.pageName != null) {
					pageInfo = info.pageName + getString(R.string.page_post);
				}
				if (nctName != null || pageInfo != null) {
					infoText.append(" [");
					if (nctName != null) {
						infoText.append(nctName);
					}
					if (nctName != null && pageInfo != null) {
						infoText.append(" ");
					}
					if (pageInfo != null) {
						infoText.append(pageInfo);
					}
					infoText.append("]");
				}
			}
			boolean isShowDetailTime = false;
			if (info.imageName == null || info.imageName.length() < 1) {
				isShowDetailTime = true;
			}
			boolean hasImage = false;
			if (info.imageList != null && info.imageList.length() > 10) {
				hasImage = true;
			}
			if (info.imageName != null && info.imageName.length() > 0) {
				hasImage = true;
			}
			if (hasImage) {
				infoText.append("\n");
			} else {
				infoText.append(" ");
			}
			if (isShowDetailTime) {
				infoText.append(ConvertUtils.millisToDateString(info.publishDate, ConvertUtils.TIME_YYYY_MM_DD_HH_MM));
			} else {
				infoText.append(ConvertUtils.millisToDateString(info.publishDate, ConvertUtils.TIME_YYYY_MM_DD));
			}
			articleSubjectTextView.setText(info.subject);
			articleInfoTextView.setText(infoText.toString());
			// With images turned off, the subject is a single line with no compound drawables;
			// otherwise it may wrap to two lines.
			if (isShowImage == false) {
				articleSubjectTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				articleSubjectTextView.setSingleLine(true);
				articleSubjectTextView.setMaxLines(1);
			} else {
				articleSubjectTextView.setSingleLine(false);
				articleSubjectTextView.setMaxLines(2);
			}
			return (ImageView) convertView.findViewById(R.id.article_list_item_image);
		}

	}

}
