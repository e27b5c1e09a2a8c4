/*
 * Shows a cover wall of the issues in the subscribed media lists and opens the chosen issue in
 * ImageViewer. onCreate fills the RotateFlipView from GlobalVariables.mediaList() and tags each
 * cover with its MediaInfo, so the click listener can read back gcc, section name and publish
 * date. onResume either returns to Login when logout mode is set or opens an issue left by a
 * notification in rc_news_noticeInfo. A background contract check runs once at creation. The cover
 * view is driven by this activity's resume, pause and destroy calls.
 */
package com.calvovo.dss;

import android.content.Intent;
import android.os.Bundle;

import com.calvovo.common.DSActivity;
import com.calvovo.common.PriorityAsyncTask;
import com.calvovo.common.net.NetworkConnection;
import com.calvovo.common.utils.CommonUtils;
import com.calvovo.common.view.RotateFlipView;
import com.calvovo.dss.utils.GlobalVariables;
import com.calvovo.dss.utils.WebAPI;

import java.io.File;

/**
 * Main screen: the covers of the subscribed issues; choosing one opens it in ImageViewer.
 */
public class MainActivity extends DSActivity {
	static final String TAG = "BF_Main";

	RotateFlipView mCoverView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app.setCurrentActivity(this);
		CommonUtils.setLandscapeSupport(this);

		mCoverView = new RotateFlipView(this);
		mCoverView.setProgressResource(R.drawable.progress_108);
		mCoverView.setNoImageResource(R.drawable.no_image);
		setContentView(mCoverView);

		File cacheDir = getExternalCacheDir();
		// Media entries without a subList add no covers; each issue in a subList takes one cover
		// slot from obtain().
		for (GlobalVariables.MediaInfo media : GlobalVariables.mediaList()) {
			if (media.subList == null)
				continue;

			for (GlobalVariables.MediaInfo issue : media.subList) {
				RotateFlipView.CoverData cover = mCoverView.obtain();
				cover.imageUrl = issue.imgUrl;
				// No separator is inserted between the cache path, imagePath and imageName, so any
				// slashes must already be in those fields.
				cover.imagePath = cacheDir.getAbsolutePath() + issue.imagePath + issue.imageName;
				cover.tag = issue;
			}
		}

		mCoverView.setOnRotateFlipListener(new RotateFlipView.OnRotateFlipListener() {
			@Override
			public void onItemClicked(float x, float y, int index, RotateFlipView.CoverData data) {
				GlobalVariables.MediaInfo issue = (GlobalVariables.MediaInfo) data.tag;
				openIssue(issue.gcc, issue.sctName, issue.publishDate);
			}
		});
		// Runs after every cover and the listener are set, so the first load sees the full list.
		mCoverView.updateImages();

		checkContract();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent() pointing at the newest intent when the activity is reused.
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		app.setCurrentActivity(this);
		mCoverView.onResume();

		// Checked before the notice, so in logout mode the pending notice is left for a later
		// resume.
		if (GlobalVariables.isLogoutMode) {
			startActivity(new Intent(getBaseContext(), Login.class));
			finish();
			return;
		}

		GlobalVariables.isMoveToMain = false;

		GlobalVariables.RCNEWSNotiInfo notiInfo = GlobalVariables.get().rc_news_noticeInfo;
		if (notiInfo != null) {
			// Cleared before opening, so returning from ImageViewer does not open the same issue
			// again.
			GlobalVariables.get().rc_news_noticeInfo = null;
			openIssue(notiInfo.gcc, notiInfo.sctName, notiInfo.publishDate);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mCoverView.onPause();
	}

	@Override
	protected void onDestroy() {
		mCoverView.clear();
		super.onDestroy();
	}

	private void openIssue(String gcc, String sctName, long publishDate) {
		Intent intent = new Intent(getBaseContext(), ImageViewer.class);
		intent.putExtra(ImageViewer.INTENT_GCC_STR, gcc);
		intent.putExtra(ImageViewer.INTENT_SCT_NAME_STR, sctName);
		intent.putExtra(ImageViewer.INTENT_PUBLISH_DATE_LONG, publishDate);
		startActivity(intent);
	}

	private void checkContract() {
		new PriorityAsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				NetworkConnection.ForResultObject result = new NetworkConnection.ForResultObject();
				// True only when the call succeeds and the server value is not "Y"; a failed call
				// counts as agreed, so no popup is shown.
				return WebAPI.checkContract(getApplicationContext(), GlobalVariables.account().gcode, result) && !"Y".equals(result.obj);
			}

			@Override
			protected void onPostExecute(Boolean notAgreed) {
				// The finishing check keeps a closing screen from starting the popup.
				if (notAgreed && !isFinishing())
					startActivity(new Intent(getBaseContext(), PopupContractAgree.class));
			}
		}.execute();
	}
}
