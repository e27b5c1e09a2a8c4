/*
 * An EditText that shows an optional icon on its left and a clear icon on its right, the clear
 * icon only while there is text, and turns taps on those icons into actions. Each text change
 * re-applies the compound drawables. The icon widths cached by setIcon(int) and setDeleteIcon set
 * the touch strips that checkIconClicked tests before normal touch handling. The soft keyboard
 * follows focus: it is requested when the view gains focus and hidden when it loses focus or
 * detaches.
 */
package com.calvovo.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.calvovo.common.R;

public class InputText extends EditText {
    static final String TAG = "DS_InputText";
    /**
     * Resource id of the left icon; 0 means no icon and no left touch strip.
     */
    int mFrontIcon = 0;
    //Build-in, android.R.drawable.ic_menu_close_clear_cancel
    int mClearIcon = android.R.drawable.ic_menu_close_clear_cancel;
    /**
     * Intrinsic widths in pixels of the two icons, used as the widths of their touch strips; 0
     * when the matching id is 0 or the drawable is null.
     */
    int mFrontIconSize = 0;
    int mClearIconSize = 0;
    /**
     * Optional; without it, taps on the left icon fall through to normal editing.
     */
    InputTextListener mListener = null;

    public InputText(@NonNull Context context) {
        super(context);
        // Without attributes the built-in clear icon is kept, but initialize still runs so its
        // width is measured.
        initialize(null);
    }

    public InputText(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
    }

    public InputText(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(attrs);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The keypad is hidden; the listener is kept, so icon taps still reach it once the view is
        // attached again.
        hideSoftKeypad();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch claimed by an icon strip never reaches EditText, so it does not move the cursor.
        return checkIconClicked(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if(focused) {
            showSoftKeypad();
        } else {
            hideSoftKeypad();
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        setIcon(text);
    }

    protected void initialize(@Nullable AttributeSet attrs) {
        if(attrs != null) {
            // A missing or 0 deleteIcon attribute keeps the built-in clear icon.
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.InputText);
            int iconID = ta.getResourceId(R.styleable.InputText_deleteIcon, 0);
            if(iconID > 0) {
                mClearIcon = iconID;
            }
            ta.recycle();
        }
        // Runs on both paths so mClearIconSize is set and the drawables are applied once during
        // construction.
        setDeleteIcon(mClearIcon);
    }

    public void showSoftKeypad() {
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideSoftKeypad() {
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    @CheckResult
    protected boolean checkIconClicked(@NonNull MotionEvent e) {
        // Every action inside the right strip is consumed while the clear icon is drawn (non-empty
        // text), but only ACTION_UP acts. A listener that returns true from onDeleteIconClicked
        // replaces the default clearing.
        if(mClearIcon > 0 && getText().length() > 0 && e.getX() > (getWidth() - getPaddingRight() - mClearIconSize)) {
            if(e.getAction() == MotionEvent.ACTION_UP) {
                if(mListener == null || !mListener.onDeleteIconClicked(this)) {
                    Editable text = getText();
                    // Clearing fires onTextChanged, which removes the clear icon; if focus was
                    // elsewhere, requestFocus shows the keypad through onFocusChanged.
                    text.clear();
                    requestFocus();
                }
            }
        } else if(mFrontIcon > 0 && mListener != null && e.getX() < (getPaddingLeft() + mFrontIconSize)) {
            if(e.getAction() == MotionEvent.ACTION_UP) {
               mListener.onIconClicked(this);
            }
        } else {
            return false;
        }

        return true;
    }

    protected void setIcon(@Nullable CharSequence text) {
        if(text != null && text.length() > 0) {
            // An id of 0 leaves that side without a drawable.
            setCompoundDrawablesWithIntrinsicBounds(mFrontIcon, 0, mClearIcon, 0);
        } else {
            setCompoundDrawablesWithIntrinsicBounds(mFrontIcon, 0, 0, 0);
        }
    }

    public void setOnIconClickListener(@Nullable InputTextListener listener) {
        mListener = listener;
    }

    /**
     * Overloads setIcon(CharSequence) by parameter type; an id of 0 or below removes the left
     * icon.
     */
    public void setIcon(int iconRid) {
        mFrontIcon = iconRid;
        if(iconRid > 0) {
            Drawable d;
            // getDrawable(int, Theme) exists from Lollipop; earlier levels need the one-argument
            // form.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                d = getResources().getDrawable(iconRid);
            } else {
                d = getResources().getDrawable(iconRid, null);
            }
            mFrontIconSize = (d != null) ? d.getIntrinsicWidth() : 0;
        } else {
            mFrontIconSize = 0;
        }
        // Re-applies the drawables so the new icon shows at once with the current text.
        setIcon(getText());
    }

    public void setDeleteIcon(int iconRid) {
        mClearIcon = iconRid;
        if(iconRid > 0) {
            Drawable d;
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                d = getResources().getDrawable(iconRid);
            } else {
                d = getResources().getDrawable(iconRid, null);
            }
            mClearIconSize = (d != null) ? d.getIntrinsicWidth() : 0;
        } else {
            mClearIconSize = 0;
        }
        setIcon(getText());
    }

    public static abstract class InputTextListener {
        public abstract void onIconClicked(EditText editView);
        /**
         * Returning false keeps the default clearing of the text.
         */
        public boolean onDeleteIconClicked(EditText editView) {
            return false;
        }
    }
}
