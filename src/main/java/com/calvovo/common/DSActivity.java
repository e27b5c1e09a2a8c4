/*
 * Base activity that blocks touches and further launches while a launched activity is pending, and
 * reports each instance's creation and destruction to the shared DSApplication counter.
 * startActivity goes through startActivityForResult with code -1, so both paths share one guard.
 * onResume and onActivityResult lift the guard. Subclasses overriding onCreate, onResume or
 * onDestroy must call super, or the counter and the guard go out of step.
 */
package com.calvovo.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.util.Log;
import android.view.MotionEvent;

@SuppressWarnings("WeakerAccess")
public abstract class DSActivity extends Activity {
    private final static String TAG = "DS_Activity";
    protected boolean isTouchDisabled = false;
    protected DSApplication app;
    private boolean isDestroyed=false;
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true consumes the event, so no view in the window receives it.
        if(isTouchDisabled) {
            Log.i(TAG, "Touch disabled");
            return true; }
        return super.dispatchTouchEvent(ev); }

    @Override
    public void startActivity(Intent intent) { startActivityForResult(intent, -1); }
    @Override
    public void startActivityForResult(Intent intent, int code) {
        if(isTouchDisabled) {
            Log.i(TAG, "Avoid duplicated execute");
            return; }
        // Set once the launch went through, so every touch and further launch is ignored until
        // onResume or onActivityResult clears it; a launch that throws leaves it clear.
        super.startActivityForResult(intent, code);
        isTouchDisabled=true; }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        isTouchDisabled=false; }

    @CallSuper
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException unless the process's application object is a
        // DSApplication; increase pairs with decrease in onDestroy.
        app = (DSApplication)getApplication();
        app.increase(); }

    @CallSuper
    @Override
    protected void onResume() { super.onResume(); isTouchDisabled=false; }

    @CallSuper
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isDestroyed=true;
        app.decrease(); }

    @Override
    public boolean isDestroyed() {
        // Activity.isDestroyed only exists from API 17, so older releases read the flag set in
        // onDestroy.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR1){ return isDestroyed; }
        else{ return super.isDestroyed(); } }
}
