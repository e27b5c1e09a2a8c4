/*
 * Runs a prioritised queue of file downloads on background HandlerThreads and can decode each
 * downloaded file into a Bitmap. A lazily created singleton owns one coordinating thread and three
 * worker threads. Callers create DownloadGroups and DownloadItems, and their additions and
 * removals are posted to the coordinating thread, which alone edits the group and item lists.
 * After each message it scans the pending items in order of combined group and item priority and
 * gives each free worker one item. Workers post their result back, and the coordinating thread
 * updates the item's flags and list, then forwards the result code and item to the group's
 * Handler.
 */
package com.calvovo.common.net;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.calvovo.common.utils.DebugUtils;
import com.calvovo.common.utils.IOUtils;
import com.calvovo.common.utils.MediaUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DownloadManager {
	/**
	 * Group and item priorities are added together, so the sum runs from -2 to 2 when both use
	 * these values.
	 */
	public static final int PRIORITY_HIGH = 1;
	public static final int PRIORITY_NORMAL = 0;
	public static final int PRIORITY_LOW = -1;

	/**
	 * Result codes that workers post to the coordinating thread, forwarded unchanged to a group's
	 * Handler as msg.what.
	 */
	public static final int DOWNLOAD_COMPLETE = 33464064;
	public static final int DOWNLOAD_OUT_OF_MEMORY = 33464074;
	public static final int DOWNLOAD_NETWORK_DISCONNECTED = 33464077;
	public static final int DOWNLOAD_NOT_ENOUGH_MEMORY = 33464078;
	public static final int DOWNLOAD_FAILED = 33464079;

	/**
	 * Request codes handled only by the coordinating thread's handler.
	 */
	static final int OBTAIN_GROUP = 36020224;
	static final int OBTAIN_ITEM = 36020225;
	static final int REMOVE_GROUP = 36020227;
	static final int REMOVE_ITEM = 36020228;
	static final int REMOVE_ALL_ITEMS = 36020229;
	static final int RESET_SKIP_FLAGS = 36020230;
	static final int REQUEST_DOWNLOAD = 36020240;

	static final String TAG = "DS_Downloader";
	static DownloadManager mSingleton = null;

	boolean isPaused = false;
	boolean isThreadStop = false;

	ArrayList<DownloadGroup> mGroupList = null;
	LruCache<String, Bitmap> mCachedImage = null;

	Handler mMainHandler = null;
	Handler mHighHandler = null;
	Handler mMidHandler = null;
	Handler mLowHandler = null;

	/**
	 * Each callback's item field marks its worker as busy: startDownload fills it and the worker
	 * clears it.
	 */
	DownloaderCallback mHighCallback = null;
	DownloaderCallback mMidCallback = null;
	DownloaderCallback mLowCallback = null;

	DownloadManager() {
		mGroupList = new ArrayList<>();

		mHighCallback = new DownloaderCallback();
		mMidCallback = new DownloaderCallback();
		mLowCallback = new DownloaderCallback();

		HandlerThread mainThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
		HandlerThread highThread = new HandlerThread("DS_Downloader_High", -1);
		HandlerThread midThread = new HandlerThread("DS_Downloader_Mid", Process.THREAD_PRIORITY_DEFAULT);
		HandlerThread lowThread = new HandlerThread("DS_Downloader_Low", Process.THREAD_PRIORITY_BACKGROUND);

		// getLooper blocks until its thread has started and prepared a Looper, so every thread is
		// started before the handlers are built.
		mainThread.start();
		highThread.start();
		midThread.start();
		lowThread.start();

		mHighHandler = new Handler(highThread.getLooper(), mHighCallback);
		mMidHandler = new Handler(midThread.getLooper(), mMidCallback);
		mLowHandler = new Handler(lowThread.getLooper(), mLowCallback);

		mMainHandler = new Handler(mainThread.getLooper(), new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				// Every message ends in a scan, so queued REQUEST_DOWNLOAD messages would only
				// repeat it. Removing them collapses a burst of requests into this one pass.
				mMainHandler.removeMessages(REQUEST_DOWNLOAD);
				
				if(isThreadStop) {
					if(mGroupList != null) {
						mGroupList.clear();
						mGroupList = null;
					}
					
					if(mCachedImage != null) {
						mCachedImage.evictAll();
						mCachedImage = null;
					}

					Looper.myLooper().quit();
					return true;
				}
				
				// List edits and the finished item's flags are applied before the scan, so the
				// scan sees a freed worker slot and newly added items at once.
				addRemoveItems(msg);
				downloadComplete(msg);
				startDownload();

				return isThreadStop;
			}

		});
	}
	
	@NonNull
	private static DownloadManager getManager() {
		if(mSingleton == null) {
			mSingleton = new DownloadManager();
		}
		
		return mSingleton;
	}

	public static void networkStateChanged() {
		// Any state other than the one downloadFromServer reports as disconnected clears skip
		// flags on the main handler thread, so skipped items are tried again.
		if(NetworkState.networkState != NetworkState.OFFLINE) {
			getManager().mMainHandler.sendEmptyMessage(RESET_SKIP_FLAGS);
		}
	}

	public static void release() {
		if(mSingleton != null) {
			mSingleton.destroy();
			mSingleton = null;
		}
	}

	private void destroy() {
		isThreadStop = true;
		
		// Each thread sees isThreadStop on its message and quits; the main thread first clears the
		// group list and cache.
		mMainHandler.sendEmptyMessage(0);
		mHighHandler.sendEmptyMessage(0);
		mMidHandler.sendEmptyMessage(0);
		mLowHandler.sendEmptyMessage(0);
	}

	public static void pauseAllDownloads() {
		// Only new dispatches stop; items already on a worker run to completion.
		getManager().isPaused = true;
	}

	public static void resumeAllDownloads() {
		getManager().isPaused = false;
		// Posting a request wakes the coordinating thread so the scan runs again.
		getManager().mMainHandler.sendEmptyMessage(REQUEST_DOWNLOAD);
	}

	@CheckResult
	@NonNull public static DownloadGroup newGroup(@Nullable Handler handler) {
		return getManager().obtain(handler, 0);
	}

	@CheckResult
	@NonNull public static DownloadGroup newGroup(@Nullable Handler handler, int priority) {
		return getManager().obtain(handler, priority);
	}

	@CheckResult
	@NonNull
	private DownloadGroup obtain(@Nullable Handler handler, int priority) {
		// The group is returned before the coordinating thread adds it to mGroupList. Because one
		// queue handles both, items the same thread adds to it afterwards are processed after the
		// group itself.
		DownloadGroup newGroup = new DownloadGroup(handler, priority);
		sendMessage(OBTAIN_GROUP, newGroup);
		
		return newGroup;
	}

	@CheckResult
	@Nullable
	public static Bitmap getImageFromCache(@NonNull String path) {
		if(getManager().mCachedImage == null) {
			return null;
		}
		
		return getManager().mCachedImage.get(path);
	}

	public static void setImageToCache(@NonNull String path, @NonNull Bitmap image) {
		if(getManager().mCachedImage == null) {
			// LruCache without an overridden sizeOf counts entries, so this cache holds up to 120
			// bitmaps keyed by file path. It is created on the first store.
			DownloadManager.getManager().mCachedImage = new LruCache<>(120);
		}

		getManager().mCachedImage.put(path, image);
	}

	@Nullable
	private List<DownloadItem> listingAllDownloadItems() {
		if(mGroupList == null) {
			return null;
		}

		// There is one bucket per combined priority, from 2 down to -2. Concatenating them orders
		// the result by priority and, within a bucket, by group order and then item order.
		List<DownloadItem> topList = new ArrayList<>();
		List<DownloadItem> highList = new ArrayList<>();
		List<DownloadItem> midList = new ArrayList<>();
		List<DownloadItem> lowList = new ArrayList<>();
		List<DownloadItem> bottomList = new ArrayList<>();

		for(DownloadGroup gItem: mGroupList) {
			if(gItem.isSuspended || gItem.mItemList == null) {
				continue;
			}

			for(DownloadItem dItem: gItem.mItemList) {
				if(dItem.isDownloading || dItem.isSkip) {
					continue;
				}

				// A sum outside -2..2 matches no case and the item is left out. For example, an
				// item in a normal group retried three times sits at -3 until resetSkipFlags
				// raises it to -1.
				switch(gItem.mPriority + dItem.mPriority) {
					case 2:
						topList.add(dItem);
						break;

					case 1:
						highList.add(dItem);
						break;

					case 0:
						midList.add(dItem);
						break;

					case -1:
						lowList.add(dItem);
						break;

					case -2:
						bottomList.add(dItem);
						break;
				}
			}
		}

		topList.addAll(highList);
		topList.addAll(midList);
		topList.addAll(lowList);
		topList.addAll(bottomList);

		return topList;
	}

	private void startDownload() {
		if(isPaused || isThreadStop) {
			return;
		}

		// Every worker is busy, so there is nothing to hand out.
		if(mHighCallback.item != null && mMidCallback.item != null && mLowCallback.item != null) {
			return;
		}

		List<DownloadItem> list = listingAllDownloadItems();
		if(list == null) {
			return;
		}
		
		for(DownloadItem item: list) {
			Message msg = Message.obtain();
			msg.what = REQUEST_DOWNLOAD;
			msg.obj = item;

			DownloadItem high = mHighCallback.item;
			DownloadItem mid = mMidCallback.item;
			DownloadItem low = mLowCallback.item;
			// A candidate equal to one already running is skipped, even when it is a different
			// object, so identical work does not run twice at once.
			if(high != null && high.equalTo(item) == true) {
				continue;
			}
			if(mid != null && mid.equalTo(item) == true) {
				continue;
			}
			if(low != null && low.equalTo(item) == true) {
				continue;
			}

			// Falls through to a lower-priority handler when the preferred one is busy
			Message targetMessage = null;
			// Trace: a sum-2 item with the high worker busy falls through to mid, then to low. A
			// sum-0 item never uses high, and a negative sum only uses low.
			switch(item.parent.mPriority + item.mPriority) {
				case 1:
				case 2:
					if(mHighCallback.item == null) {
						mHighCallback.item = item;
						mHighHandler.sendMessage(msg);
						item.isDownloading = true;

						break;
					}
				case 0:
					if(mMidCallback.item == null) {
						mMidCallback.item = item;
						mMidHandler.sendMessage(msg);
						item.isDownloading = true;

						break;
					}
				case -1:
				case -2:
				default:
					if(mLowCallback.item == null) {
						mLowCallback.item = item;
						mLowHandler.sendMessage(msg);
						item.isDownloading = true;

						break;
					} else {
						targetMessage = msg;
					}
					break;
			}

			// The list is sorted by priority. Once an item finds every worker it may use busy,
			// each later item's allowed workers are a subset of those, so the scan stops.
			if(targetMessage != null) {
				targetMessage.recycle();

				break;
			}
		}
	}

	private void downloadComplete(@NonNull Message msg) {
		switch(msg.what) {
			case DOWNLOAD_COMPLETE:
			case DOWNLOAD_OUT_OF_MEMORY:
			case DOWNLOAD_FAILED:
			case DOWNLOAD_NOT_ENOUGH_MEMORY:
			case DOWNLOAD_NETWORK_DISCONNECTED:
				break;

			default:
				return;
		}

		DownloadItem targetItem = (DownloadItem) msg.obj;
		if(targetItem == null) {
			return;
		}

		// A failed item is skipped until it is retried or the network state changes, so
		// startDownload does not pick it again at once.
		targetItem.isDownloading = false;
		targetItem.isSkip = msg.what != DOWNLOAD_COMPLETE;

		// If the item has been removed from its group, its parent is null;
		// in that case nothing is updated and no callback is sent.
		DownloadGroup targetGroup = targetItem.parent;
		if(targetGroup == null) {
			return;
		}

		// Only a completed item leaves the list. Failed ones stay, skipped, unless the receiver
		// removes them.
		if(msg.what == DOWNLOAD_COMPLETE && targetGroup.mItemList != null) {
			targetGroup.mItemList.remove(targetItem);
		}
		
		if(targetGroup.mHandler == null) {
			return;
		}

		Handler targetHandler = targetGroup.mHandler.get();
		if(targetHandler == null) {
			return;
		}

		// The result code is forwarded as it is, with the item as obj, and runs on the group
		// Handler's own thread.
		Message newMsg = Message.obtain(targetHandler);
		newMsg.what = msg.what;
		newMsg.obj = targetItem;
		newMsg.sendToTarget();
	}

	private void resetSkipFlags() {
		if(mGroupList == null) {
			return;
		}

		for(DownloadGroup grItem: mGroupList) {
			if(grItem.mItemList == null) {
				continue;
			}

			for(DownloadItem dItem: grItem.mItemList) {
				// Clearing isRetried gives a broken image file one more retry in place. Clamping
				// the priority brings items lowered by retryDownload back into the scanned range.
				dItem.isRetried = false;
				dItem.isSkip = false;

				if(dItem.mPriority < PRIORITY_LOW) {
					dItem.mPriority = PRIORITY_LOW;
				}
			}
		}
	}

	/**
	 * All changes to mGroupList and to each group's item list travel through these messages, so
	 * they happen only on the coordinating thread.
	 */
	private void sendMessage(int what, @Nullable DownloadGroup group) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = group;

		mMainHandler.sendMessage(msg);
	}

	private void sendMessage(int what, @Nullable DownloadGroup group, @NonNull DownloadItem item) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = new GroupItemPair(group, item);

		mMainHandler.sendMessage(msg);
	}

	private void addRemoveItems(@NonNull Message msg) {
		if(mGroupList == null) {
			return;
		}

		DownloadGroup group = null;

		switch(msg.what) {
			case OBTAIN_GROUP:
				group = (DownloadGroup) msg.obj;
				if(group != null) {
					mGroupList.add(group);
				}

				break;

			case OBTAIN_ITEM:
				GroupItemPair gipItem = (GroupItemPair) msg.obj;
				if(gipItem != null) {
					gipItem.addItemToGroup();
					gipItem.clear();
				}

				break;

			case REMOVE_GROUP:
				group = (DownloadGroup) msg.obj;
				if(group != null) {
					// The list is cleared and nulled, so a worker result that arrives later for
					// one of its items finds no list to edit.
					if(group.mItemList != null) {
						group.mItemList.clear();
						group.mItemList = null;
					}

					mGroupList.remove(group);
				}

				break;

			case REMOVE_ITEM:
				gipItem = (GroupItemPair) msg.obj;
				if(gipItem != null) {
					gipItem.removeItemFromGroup();
					gipItem.clear();
				}

				break;

			case RESET_SKIP_FLAGS:
				resetSkipFlags();

				break;

			case REMOVE_ALL_ITEMS:
				group = (DownloadGroup) msg.obj;
				if(group != null) {
					if(group.mItemList != null) {
						group.mItemList.clear();
						group.mItemList = null;
						// The total resets with the list, so getDownloadPercentage returns 0 until
						// new items arrive.
						group.mTotalCount = 0;
					}
				}

				break;
		}
	}

	/**
	 * Items here share a priority, a suspended flag and the Handler that receives their results.
	 * The Handler is held weakly, so results are dropped once it has been collected.
	 */
	public class DownloadGroup {
		boolean isSuspended = false;
		int mPriority = DownloadManager.PRIORITY_NORMAL;
		int mTotalCount = 0;

		ArrayList<DownloadItem> mItemList;
		WeakReference<Handler> mHandler;

		DownloadGroup(@Nullable Handler handler, int priority) {
			mHandler = (handler != null) ? new WeakReference<>(handler) : null;
			mPriority = priority;
		}

		public void setPriority(int priority) {
			mPriority = priority;
		}

		public void release() {
			// Suspending first keeps the next scans from dispatching its items before REMOVE_GROUP
			// is processed.
			isSuspended = true;
			sendMessage(REMOVE_GROUP, this);
		}

		@NonNull
		public DownloadItem addItem(@Nullable String url, @NonNull String path) {
			// The item is returned before the coordinating thread adds it, so callers can set
			// image options on it. Those fields are read once the item is dispatched.
			DownloadItem newItem = new DownloadItem(url, path);
			sendMessage(OBTAIN_ITEM, this, newItem);

			return newItem;
		}

		@NonNull
		public DownloadItem addItem(@Nullable String url, @NonNull String path, @Nullable Object obj) {
			DownloadItem newItem = new DownloadItem(url, path, obj);
			sendMessage(OBTAIN_ITEM, this, newItem);

			return newItem;
		}

		public void removeItem(@NonNull DownloadItem item) {
			sendMessage(REMOVE_ITEM, this, item);
		}

		public void removeAllItems() {
			sendMessage(REMOVE_ALL_ITEMS, this);
		}

		public void resumeDownload() {
			isSuspended = false;
			
			mMainHandler.sendEmptyMessage(REQUEST_DOWNLOAD);
		}

		public void suspendDownload() {
			// Items already on a worker continue; only new dispatches stop.
			isSuspended = true;
		}

		@CheckResult
		public float getDownloadPercentage() {
			if(mTotalCount == 0) {
				return 0f;
			} else {
				// Completed items leave the list, so finished over total gives progress: 10 added
				// with 4 left gives 0.6. Failed items stay in the list and count as not done,
				// while removed items count as done because the total is not lowered.
				return (float) (mTotalCount - getDownloadCount()) / mTotalCount;
			}
		}

		@CheckResult
		public int getDownloadCount() {
			return (mItemList == null) ? 0 : mItemList.size();
		}

		@CheckResult
		public int getTotalCount() {
			return mTotalCount;
		}
	}

	public class DownloadItem {
		public String url;
		public String path;
		public String tag;

		/**
		 * When positive, a local file counts as complete only at exactly this length; otherwise
		 * any non-empty file counts.
		 */
		public int fileSize = 0;
		/**
		 * When set, checkLocalFile reports the file as missing so it is fetched again.
		 */
		public boolean isUpdate = false;
		
		public Bitmap image = null;
		
		int width = 0;
		int height = 0;
		int flag = MediaUtils.RESIZE_IMAGE_FILL;
		boolean useCache = false;
		boolean loadImage = false;

		/**
		 * Held weakly and read by result receivers such as DownloadCallback as the target view.
		 */
		WeakReference<Object> object = null;

		/**
		 * isDownloading is set while the item is on a worker, isSkip after a non-complete result,
		 * and isRetried after one retry.
		 */
		boolean isDownloading = false;
		boolean isRetried = false;
		boolean isSkip = false;

		DownloadGroup parent;
		int mPriority = PRIORITY_NORMAL;

		DownloadItem(@Nullable String src, @NonNull String dest) {
			url = src;
			path = dest;
		}
		
		DownloadItem(@Nullable String src, @NonNull String dest, @Nullable Object obj) {
			url = src;
			path = dest;

			setObject(obj);
		}

		public void setObject(@Nullable Object obj) {
			object = (obj != null) ? new WeakReference<>(obj) : null;
		}

		@CheckResult
		@Nullable
		public Object getObject() {
			return (object != null) ? object.get() : null;
		}
		
		public void loadImage(boolean isUseCache) {
			useCache = isUseCache;
			loadImage = true;
		}
		
		public void loadImage(int targetWidth, int targetHeight, int targetFlag, boolean isUseCache) {
			width = targetWidth;
			height = targetHeight;
			flag = targetFlag;
			useCache = isUseCache;
			loadImage = true;
		}

		public void retryDownload() {
			// Each retry lowers the item one priority step, so repeated failures sink in the
			// queue. isRetried makes a second broken image load fail instead of retrying again.
			--mPriority;
			
			isDownloading = false;
			isRetried = true;
			isSkip = false;

			mMainHandler.sendEmptyMessage(REQUEST_DOWNLOAD);
		}

		@CheckResult
		public boolean isRetried() {
			return isRetried;
		}

		@CheckResult
		private boolean equalTo(@Nullable DownloadItem item) {
			if(item == null) {
				return false;
			}

			// A null url or path on this item matches any value on the other item.
			if(url != null && url.equals(item.url) == false) {
				return false;
			}
			if(path != null && path.equals(item.path) == false) {
				return false;
			}
			if(width != item.width) {
				return false;
			}
			if(height != item.height) {
				return false;
			}
			if(flag != item.flag) {
				return false;
			}
			if(useCache != item.useCache) {
				return false;
			}
			if(loadImage != item.loadImage) {
				return false;
			}

			return true;
		}
	}

	/**
	 * Runs on one worker thread and handles one item at a time.
	 */
	private class DownloaderCallback implements Handler.Callback {
		DownloadItem item = null;

		@Override
		public boolean handleMessage(Message msg) {
			if(msg.what == REQUEST_DOWNLOAD) {
				// startDownload sets item before posting. downloadItem clears it just before it
				// posts the result, so the scan that the result starts sees this slot free.
				downloadItem(item);
			}

			if(isThreadStop) {
				Looper.myLooper().quit();
			}

			return isThreadStop;
		}

		/**
		 * Loads the downloaded file into item.image, using the cache if requested;
		 * returns 0 on success or a MediaUtils error code.
		 */
		private int loadImage(@Nullable DownloadItem item) {
			if(item == null || item.path == null || item.path.length() <= 0) {
				return MediaUtils.LOAD_IMAGE_ERROR_FILE_NOT_FOUND;
			}

			// Cache lookups use the file path as key.
			if(item.useCache) {
				item.image = getImageFromCache(item.path);
			}

			if(item.image == null) {
				item.image = MediaUtils.loadBitmapFromFile(item.path, item.width, item.height, item.flag);

				if(item.image == null || item.image.isRecycled()) {
					int errCode = MediaUtils.getLastErrorCode();

					if(DebugUtils.isDebugMode) {
						Log.w(TAG, "Failed to load image from downloaded file: "
								+ MediaUtils.getLastErrorCodeToString(errCode));
						Log.v(TAG, item.path);
					}

					// Other error codes fall through and return 0, with image left null or
					// recycled.
					if(errCode == MediaUtils.LOAD_IMAGE_ERROR_BROKEN_FILE) {
						// Corrupted file: delete it and force a re-download
						File file = new File(item.path);
						if(file.exists()) {
							file.delete();
						}

						item.isUpdate = true;

						return MediaUtils.LOAD_IMAGE_ERROR_BROKEN_FILE;

					} else if(errCode == MediaUtils.LOAD_IMAGE_ERROR_OUT_OF_MEMORY) {
						return MediaUtils.LOAD_IMAGE_ERROR_OUT_OF_MEMORY;
					}

				}
			}

			if(item.useCache && item.image != null && item.image.isRecycled() == false) {
				setImageToCache(item.path, item.image);
			}

			return 0;
		}

		private void downloadItem(@Nullable DownloadItem item) {
			if(item == null) {
				return;
			}

			if(item.path == null || item.path.length() <= 0) {
				// An empty path cannot be checked or written, so the item fails at once and is
				// marked retried and skipped.
				item.isDownloading = false;
				item.isRetried = true;
				item.isSkip = true;

				Message msg = Message.obtain();
				msg.what = DownloadManager.DOWNLOAD_FAILED;
				msg.obj = item;

				this.item = null;
				mMainHandler.sendMessage(msg);

				return;
			}

			Message msg = Message.obtain();
			msg.what = checkLocalFile(item);
			msg.obj = item;

			if(msg.what != DOWNLOAD_COMPLETE) {
				// The file is fetched only when the local copy is missing, has the wrong size or
				// is marked for update.
				msg.what = downloadFromServer(item);
			}

			if(msg.what == DOWNLOAD_COMPLETE && item.loadImage == true) {
				int loadResult = loadImage(item);
				// Trace for a broken file: loadImage deletes it and sets isUpdate. The first time,
				// the result is REQUEST_DOWNLOAD, which downloadComplete ignores, so the next scan
				// picks up the non-downloading item and fetches it again. The second time, it
				// fails and is skipped.
				if(loadResult == MediaUtils.LOAD_IMAGE_ERROR_BROKEN_FILE) {
					if(item.isRetried) {
						msg.what = DOWNLOAD_FAILED;

						item.isSkip = true;
					} else {
						msg.what = REQUEST_DOWNLOAD;

						item.isDownloading = false;
						item.isRetried = true;
					}

				} else if(loadResult == MediaUtils.LOAD_IMAGE_ERROR_OUT_OF_MEMORY) {
					// downloadComplete then marks the item skipped, as it does for any failure.
					msg.what = DOWNLOAD_OUT_OF_MEMORY;
				}
			}

			this.item = null;
			mMainHandler.sendMessage(msg);
		}

		private int checkLocalFile(@NonNull DownloadItem item) {
			if(item.isUpdate) {
				// -1 matches no result code and means the local copy cannot be used.
				return -1;				// Do re-download;
			}

			File downFile = new File(item.path);
			if(downFile.exists()) {
				if(item.fileSize > 0) {
					if(item.fileSize == downFile.length()) {
						return DOWNLOAD_COMPLETE;
					}
				} else if(downFile.length() > 0) {
					return DOWNLOAD_COMPLETE;
				}
			}

			return -1;					// Do re-download;
		}

		private int downloadFromServer(@NonNull DownloadItem item) {
			// Checks run in this order: offline, then available storage below 10485760 bytes, then
			// a missing url. The first check that hits decides the code.
			if(NetworkState.networkState == NetworkState.OFFLINE) {
				return DOWNLOAD_NETWORK_DISCONNECTED;
			}
			if(IOUtils.getAvailableExternalStorage() < 10485760L) {
				return DOWNLOAD_NOT_ENOUGH_MEMORY;
			}
			if(item.url == null || item.url.isEmpty()) {
				return DOWNLOAD_FAILED;
			}

			return (NetworkConnection.downloadFile(item.url, item.path) == true)
					? DOWNLOAD_COMPLETE : DOWNLOAD_FAILED;
		}

	}

	// This class is for passing the message between the main and thread handler.
	static class GroupItemPair {
		DownloadGroup group = null;
		DownloadItem item = null;

		GroupItemPair(@Nullable DownloadGroup targetGroup, @Nullable DownloadItem targetitem) {
			group = targetGroup;
			item = targetitem;
		}

		private void addItemToGroup() {
			if(group == null || item == null) {
				return;
			}

			if(group.mItemList == null) {
				group.mItemList = new ArrayList<>();
			}

			group.mItemList.add(item);
			// Removing an item does not lower this count, so the total keeps counting removed
			// items.
			++group.mTotalCount;

			item.parent = group;
		}

		private void removeItemFromGroup() {
			if(group == null || group.mItemList == null || item == null) {
				return;
			}

			group.mItemList.remove(item);
			// Clearing parent makes downloadComplete drop a result that arrives after the removal.
			item.parent = null;
		}
		
		private void clear() {
			group = null;
			item = null;
		}
	}
}
