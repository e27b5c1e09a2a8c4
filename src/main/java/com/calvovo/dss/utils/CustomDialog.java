/*
 * Shows a modal overlay inside an activity. The setters store the title, message, input field,
 * custom views and button settings in fields. show() inflates the dialog layout and adds it over
 * the activity's content. initialize() then fills the title, button and contents sections from
 * those fields and keeps the panels sized to the screen. The setters must be called before show(),
 * because initialize() reads the fields only once. dismiss() detaches the overlay and clears every
 * reference, including mActivity, so an instance is used for one show only.
 */
package com.calvovo.dss.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvovo.common.utils.CommonUtils;
import com.calvovo.common.view.InputText;
import com.calvovo.dss.R;

public class CustomDialog {
	static final String TAG = "BF_Dialog";

	Activity mActivity = null;

	/**
	 * When true, a touch that reaches the backdrop itself (not a button or child that handles it)
	 * closes the overlay. When false, the backdrop still takes the touch but nothing happens.
	 */
	boolean isCancelable = false;
	boolean isShowTitle = false;
	boolean isShowContents = false;
	boolean isShowPosButton = false;
	boolean isShowNegButton = false;

	View mTitleView = null;
	View mContentsView = null;
	String mTitleString = null;
	String mContentsString = null;
	String mContentsSubString = null;
	String mInputString = null;
	String mInputHint = null;
	String mInputText = null;
	String mPosBtnString = null;
	String mNegBtnString = null;

	LinearLayout mBaseLayout = null;
	/**
	 * Kept in a field so dismiss() can unregister the same listener object that initialize()
	 * added.
	 */
	ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = null;

	CustomDialogListener mPosListener = null;
	CustomDialogListener mNegListener = null;

	Object mTag = null;

	public CustomDialog(Activity activity) {
		this.mActivity = activity;
	}

	public CustomDialog setTag(Object tag) {
		mTag = tag;
		return this;
	}

	public CustomDialog setTitle(int title) {
		return setTitle(mActivity.getString(title));
	}

	public CustomDialog setTitle(String title) {
		this.isShowTitle = true;
		this.mTitleString = title;
		return this;
	}

	public CustomDialog setTitle(View titleView) {
		this.isShowTitle = true;
		this.mTitleView = titleView;
		return this;
	}

	public CustomDialog setMessage(int contents) {
		return setMessage(mActivity.getString(contents));
	}

	public CustomDialog setMessage(String contents) {
		this.isShowContents = true;
		this.mContentsString = contents;
		return this;
	}
	
	public CustomDialog setSubMessage(int contentsSub) {
   		return setSubMessage(mActivity.getString(contentsSub));
   	}
	
	public CustomDialog setSubMessage(String contentsSub) {
    	this.isShowContents = true;
    	this.mContentsSubString = contentsSub;
    	return this;
    }

    /**
     * A resource id of 0 or below becomes null, and the existing text is always null. For example,
     * setInput(0, hintId) gives a field with a hint and no label, which setContentsPart handles in
     * its hint-only branch.
     */
    public CustomDialog setInput(int inputText, int inputHint) {
		return setInput( inputText > 0
					   ? mActivity.getString(inputText)
					   : null
					   , inputHint > 0
					   ? mActivity.getString(inputHint)
					   : null
					   , null);
	}
    
    /**
     * inputText is the label shown above the field. The hint and existingText go into the
     * InputText. A null label with a non-null hint still shows the field.
     */
    public CustomDialog setInput(String inputText, String inputHint, String existingText) {
		this.isShowContents = true;
		this.mInputString = inputText;
		this.mInputHint = inputHint;
		this.mInputText = existingText;
		return this;
	}

	public CustomDialog setContents(View contentsView) {
		this.isShowContents = true;
		this.mContentsView = contentsView;
		return this;
	}

	public CustomDialog setPositiveButton(int text, CustomDialogListener listener) {
		return setPositiveButton(mActivity.getString(text), listener);
	}

	public CustomDialog setPositiveButton(String text, CustomDialogListener listener) {
		this.isShowPosButton = true;
		this.mPosBtnString = text;
		this.mPosListener = listener;
		return this;
	}

	public CustomDialog setNegativeButton(int text, CustomDialogListener listener) {
		return setNegativeButton(mActivity.getString(text), listener);
	}

	public CustomDialog setNegativeButton(String text, CustomDialogListener listener) {
		this.isShowNegButton = true;
		this.mNegBtnString = text;
		this.mNegListener = listener;
		return this;
	}

	/**
	 * This affects only touches on the backdrop. Buttons close the dialog only if their listener
	 * calls dismiss().
	 */
	public CustomDialog setCancelable(boolean isOutsideClickCancel) {
		this.isCancelable = isOutsideClickCancel;
		return this;
	}

	public CustomDialog show() {
		// A new layout is inflated on each call. The MATCH_PARENT parameters make it cover the
		// whole activity, so the backdrop receives every outside touch.
		mBaseLayout = (LinearLayout) View.inflate(mActivity, R.layout.dialog_custom, null);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mActivity.addContentView(mBaseLayout, lp);
		// This runs after the view is added, so the layout pass that follows calls the
		// global-layout listener and sizes the panels.
		initialize();
		return this;
	}

	/**
	 * If show() never ran, mBaseLayout is null and only the fields are cleared.
	 */
	public void dismiss() {
		if (mBaseLayout != null) {
			mBaseLayout.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
			ViewGroup viewGroup = (ViewGroup) mBaseLayout.getParent();
			viewGroup.removeView(mBaseLayout);
			mBaseLayout = null;
		}
		// Once this is null, show() and the resource-id setters can no longer work on this
		// instance.
		mActivity = null;

		mTitleView = null;
		mContentsView = null;
		mTitleString = null;
		mContentsString = null;
		mContentsSubString = null;
		mInputString = null;
		mInputHint = null;
		mInputText = null;
		mPosBtnString = null;
		mNegBtnString = null;

		mPosListener = null;
		mNegListener = null;
		
		mTag = null;
	}

	private void initialize() {
		// Returning true consumes the event, so views of the activity under the overlay never get
		// touches, even when the dialog can't be cancelled.
		mBaseLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (isCancelable)
					dismiss();
				return true;
			}
		});

		ViewTreeObserver vto = mBaseLayout.getViewTreeObserver();
		// dismiss() removes the listener. It resizes only when the width changes, e.g. after a
		// rotation.
		vto.addOnGlobalLayoutListener(mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			// Starts at 0, so the first layout pass with a non-zero width calls resizePopup().
			int w = 0;

			@Override
			public void onGlobalLayout() {
				// The null check covers a layout pass that is already queued when dismiss() has
				// cleared mBaseLayout.
				if (mBaseLayout != null && w != mBaseLayout.getWidth()) {
					w = mBaseLayout.getWidth();
					resizePopup();
				}
			}
		});

		setTitlePart();
		setButtonPart();

		LinearLayout contentsLayer = (LinearLayout) mBaseLayout.findViewById(R.id.dialog_custom_contents_layer);
		// Contents are shown whenever set, with or without a title.
		if (isShowContents) {
			contentsLayer.setVisibility(View.VISIBLE);
			setContentsPart();
		}
		else {
			contentsLayer.setVisibility(View.GONE);
		}
	}

	private void setTitlePart() {
		RelativeLayout titleLayer = (RelativeLayout) mBaseLayout.findViewById(R.id.dialog_custom_title_layer);
		TextView titleText = (TextView) mBaseLayout.findViewById(R.id.dialog_custom_title_text);

		// A custom title view wins over a title string. If both are set, only the view is added
		// and the text view stays hidden.
		if (mTitleView != null) {
			titleText.setVisibility(View.GONE);
			titleLayer.addView(mTitleView);
		}
		else if (mTitleString != null) {
			titleText.setText(mTitleString);
			titleText.setVisibility(View.VISIBLE);
		}
	}

	private void setContentsPart() {
		LinearLayout contentsLayer = (LinearLayout) mBaseLayout.findViewById(R.id.dialog_custom_contents_layer);
		TextView contentsText = (TextView) mBaseLayout.findViewById(R.id.dialog_custom_contents_text);
		TextView subText = (TextView) mBaseLayout.findViewById(R.id.dialog_custom_contents_sub_text);
		LinearLayout inputLayer = (LinearLayout) mBaseLayout.findViewById(R.id.dialog_custom_contents_input_box);
		
		// With a label, the box, the label and the field are shown. With only a hint, the label
		// keeps its state from the layout file. If the label and hint are both null, any existing
		// text is ignored.
		if (mInputString != null) {
			inputLayer.setVisibility(View.VISIBLE);
			TextView inputText = (TextView) mBaseLayout.findViewById(R.id.dialog_custom_contents_input_text);
			inputText.setText(mInputString);
			inputText.setVisibility(View.VISIBLE);
			
			InputText input = (InputText) mBaseLayout.findViewById(R.id.dialog_custom_contents_input);
			input.setDeleteIcon(0);
			input.setHint(mInputHint);
			input.setText(mInputText);
		}
		else if (mInputHint != null) {
			inputLayer.setVisibility(View.VISIBLE);
			InputText input = (InputText) mBaseLayout.findViewById(R.id.dialog_custom_contents_input);
			input.setDeleteIcon(0);
			input.setHint(mInputHint);
			input.setText(mInputText);
		}

		// A custom contents view takes priority: the message and the sub-message are both skipped,
		// and the view is appended to the end of the contents layer.
		if (mContentsView != null) {
			contentsText.setVisibility(View.GONE);
			contentsLayer.addView(mContentsView);
		}
		else {
			 if (mContentsString != null) {
				 contentsText.setText(mContentsString);
				 contentsText.setVisibility(View.VISIBLE);
			 }
			 if (mContentsSubString != null) {
				 subText.setText(mContentsSubString);
				 subText.setVisibility(View.VISIBLE);
			 }
		}
	}

	private void setButtonPart() {
		Button posBtn = (Button) mBaseLayout.findViewById(R.id.dialog_custom_positive_btn);
		Button negBtn = (Button) mBaseLayout.findViewById(R.id.dialog_custom_negative_btn);

		// With null text the button keeps its text from the layout file. With a null listener, a
		// click does nothing and the dialog stays open.
		if (isShowPosButton) {
			posBtn.setVisibility(View.VISIBLE);
			if (mPosBtnString != null)
				posBtn.setText(mPosBtnString);
			if (mPosListener != null) {
				posBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mPosListener.onClick(CustomDialog.this);
					}
				});
			}

			// A button shown alone gets the gray background. When both buttons show, each keeps
			// the background from the layout file.
			if (!isShowNegButton)
				posBtn.setBackgroundResource(R.drawable.button_gray);
		}

		if (isShowNegButton) {
			negBtn.setVisibility(View.VISIBLE);
			if (mNegBtnString != null)
				negBtn.setText(mNegBtnString);
			if (mNegListener != null) {
				negBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mNegListener.onClick(CustomDialog.this);
					}
				});
			}

			if (!isShowPosButton)
				negBtn.setBackgroundResource(R.drawable.button_gray);
		}
	}

	private void resizePopup() {
		// The width is 80% of the display width, clamped to the range from dp(300) to dp(500). For
		// example, a 1000 px display gives 800, which is then raised or lowered to whichever bound
		// it passes.
		int w = (int) (mActivity.getResources().getDisplayMetrics().widthPixels * 0.8f);
		int minw = (int) CommonUtils.dp(300);
		int maxw = (int) CommonUtils.dp(500);
		if (w > maxw)
			w = maxw;
		if (w < minw)
			w = minw;

		// Only the title and contents panels get the new width. The button row is not resized
		// here.
		RelativeLayout titleLayer = (RelativeLayout) mBaseLayout.findViewById(R.id.dialog_custom_title_layer);
		LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) titleLayer.getLayoutParams();
		llp.width = w;
		titleLayer.setLayoutParams(llp);
		titleLayer.requestLayout();

		LinearLayout contentsLayer = (LinearLayout) mBaseLayout.findViewById(R.id.dialog_custom_contents_layer);
		llp = (LinearLayout.LayoutParams) contentsLayer.getLayoutParams();
		llp.width = w;
		contentsLayer.setLayoutParams(llp);
		contentsLayer.requestLayout();

		// The shadow's height is set to the decoded bitmap's pixel height. The bitmap is decoded
		// again on every width change.
		Bitmap bmp = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.bg_shadow);
		ImageView shadow = (ImageView) mBaseLayout.findViewById(R.id.dialog_custom_shadow);
		llp = (LinearLayout.LayoutParams) shadow.getLayoutParams();
		llp.height = bmp.getHeight();
		shadow.setLayoutParams(llp);
		shadow.invalidate();
	}
	
	public Object getTag() {
		return mTag;
	}
	
	/**
	 * Valid only between show() and dismiss(), because it reads mBaseLayout. It returns null when
	 * setContentsPart left the input box hidden.
	 */
	public InputText getInputView() {
		LinearLayout inputLayer = (LinearLayout) mBaseLayout.findViewById(R.id.dialog_custom_contents_input_box);
		if (inputLayer.getVisibility() == View.VISIBLE)
			return (InputText) mBaseLayout.findViewById(R.id.dialog_custom_contents_input);
		else
			return null;
	}

	/**
	 * The callback receives the dialog, so it can read getTag() and getInputView() and must call
	 * dismiss() itself to close it.
	 */
	public static abstract class CustomDialogListener {
		public abstract void onClick(CustomDialog dialog);
	}
}
