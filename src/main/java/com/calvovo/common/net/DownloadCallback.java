/*
 * Handles download results that are forwarded to a group's Handler by showing them on views. A
 * finished item's Bitmap goes into its ImageView, and a failed item is removed from its group and
 * shows a stock error icon. Low storage shows a toast once. The context and group are held weakly,
 * and once the context is gone the callback drops both references and consumes every message.
 */
package com.calvovo.common.net;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.CheckResult;
import android.support.annotation.Nullable;
import android.widget.ImageView;
import android.widget.Toast;

import com.calvovo.common.net.DownloadManager.DownloadGroup;
import com.calvovo.common.net.DownloadManager.DownloadItem;
import com.calvovo.common.utils.CommonUtils;

import java.lang.ref.WeakReference;

public class DownloadCallback implements Handler.Callback {
	static final String TAG = "DS_DownloadCallback";

	WeakReference<Context> mContext = null;
	WeakReference<DownloadGroup> mDownGroup = null;

	boolean isShownNEM = false;			// Whether the "Not enough storage" toast has been shown.
	
	public DownloadCallback(@Nullable Context context) {
		mContext = (context != null) ? new WeakReference<>(context) : null;
	}
	
	public void setDownloadGroup(@Nullable DownloadGroup group) {
		mDownGroup = (group != null) ? new WeakReference<>(group) : null;
	}
	
	@CheckResult
	@Nullable
	public DownloadGroup getDownloadGroup() {
		return (mDownGroup != null) ? mDownGroup.get() : null;
	}
	
	public void release() {
		mContext = null;
		mDownGroup = null;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Returning true stops the Handler from running its own handleMessage for this message.
		Context context = (mContext != null) ? mContext.get() : null;
		if(context == null) {
			release();
			
			return true;
		}
		
		DownloadGroup downGroup = (mDownGroup != null) ? mDownGroup.get() : null;
		
		switch(msg.what) {
			case DownloadManager.DOWNLOAD_COMPLETE: {
				DownloadItem item = (DownloadItem) msg.obj;
				if(item != null) {
					// The item's attached object must be an ImageView or null, or this cast throws
					// ClassCastException.
					ImageView imageView = (ImageView) item.getObject();
					if(imageView != null) {
						imageView.setImageBitmap(item.image);
					}
				}
			}
				
				break;

			case DownloadManager.DOWNLOAD_FAILED: {
				DownloadItem item = (DownloadItem) msg.obj;
				if(item != null) {
					if(downGroup != null) {
						// Removal is posted to the manager's coordinating thread, so it takes
						// effect after this method returns.
						downGroup.removeItem(item);
					}
					
					ImageView imageView = (ImageView) item.getObject();
					if(imageView != null) {
						imageView.setImageResource(android.R.drawable.ic_menu_report_image);
					}
				}
			}
				
				break;
				
			case DownloadManager.DOWNLOAD_NOT_ENOUGH_MEMORY:
				// The toast shows once per instance, because release does not reset this flag.
				if(isShownNEM == false) {
					isShownNEM = true;
					
					CommonUtils.centerToast(context, "Not enough storage", Toast.LENGTH_LONG);
				}
				
				break;
				
			// Out-of-memory and network-disconnected results take no action here.
			default:
				break;
		}
		
		// Returning false lets the Handler's own handleMessage also see the message, including the
		// codes ignored here.
		return false;
	}
}
