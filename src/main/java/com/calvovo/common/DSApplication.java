/*
 * Counts live DSActivity instances, keeps the current activity through a weak reference, holds
 * strong references to registered objects, and can probe the device's OpenGL ES 2.0 limits.
 * Activities call increase on create and decrease on destroy. When the count drops below one,
 * release drops the current activity, the held objects and CommonUtils state, and the next
 * increase prepares them again. glesTest adds a 1x1 GL view to an activity. Its renderer fills the
 * public texture fields on the GL thread, then removes the view on the UI thread.
 */
package com.calvovo.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.calvovo.common.utils.CommonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@SuppressWarnings("WeakerAccess")
public class DSApplication extends Application {
    /**
     * These stay 0 or false until the GLES test renderer writes them from the GL thread.
     */
    public int textureSize = 0;
    public int textureCount = 0;
    public int glesVersion = 0;
    public boolean supportNPOT = false;
    public boolean supportMipMap = false;
    private final static String TAG = "DS_App";
    private Activity testActivity = null;
    private GLES20Test testView = null;
    private ArrayList<Object> staticObjects = null;
    /**
     * Being weak, this does not keep a finished activity alive, and getCurrentActivity returns
     * null once it is collected.
     */
    private WeakReference<Activity> currentActivity = null;
    private int activityCount = 0;

    public DSApplication(){ super(); }

    @Override
    public void onCreate() {
        super.onCreate();
        protectStatic(CommonUtils.prepare(this)); }

    public void setCurrentActivity(@Nullable Activity activity){
        currentActivity = (activity!=null) ? new WeakReference<Activity>(activity) : null; }

    @CheckResult
    public @Nullable Activity getCurrentActivity(){
        return (currentActivity!=null) ? currentActivity.get() : null; }
    public void increase() {
        activityCount++;
        // After a release, staticObjects is null, so the first activity created afterwards
        // prepares CommonUtils again.
        if(staticObjects==null){ protectStatic(CommonUtils.prepare(this)); } }
    public void decrease() {
        activityCount--;
        // Example: two creates give 2, and two destroys give 0, which triggers release. Testing
        // below one also resets a count pushed negative by extra decrease calls.
        if(activityCount<1){ release(); } }
    public void release() {
        activityCount=0;
        currentActivity = null;
            /* remove all Dummy from arraylist and also remove all static data, make clear for each instance */
        clearStatic();
        CommonUtils.clear(); }
    @CheckResult
    public boolean isActivated(){
        return currentActivity!=null && currentActivity.get()!=null; }
            /* GL check - Start */
    @SuppressLint("ViewConstructor")
    private class GLES20Test extends GLSurfaceView implements GLSurfaceView.Renderer {
        public GLES20Test(Context context) {
            super(context);
            ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
            glesVersion = activityManager.getDeviceConfigurationInfo().reqGlEsVersion;
            // reqGlEsVersion keeps the major number in the upper 16 bits, so 0x00020000 gives
            // major 2 and minor 0.
            int major = glesVersion>>16;
            int minor = glesVersion&0xFF;
            if(major<2){
                /* GLES 2.0 not support */
                Log.w(TAG, "GLES 2.0 not support ("+major+"."+minor+")");
                glesTestComplete();
                return; }
            setEGLContextClientVersion(2);
            // false requests an EGL config without a depth buffer.
            setEGLConfigChooser(false);
            setRenderer(this);
            // With on-demand rendering no frames are drawn, but onSurfaceCreated still runs once,
            // and that runs the probe.
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY); }
        @Override public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // One single-element array is reused for both integer queries.
            int[] limit = new int[1];
            /* Max texture size */
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, limit, 0);
            textureSize = limit[0];
            /* Max multi-texture count */
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_IMAGE_UNITS, limit, 0);
            textureCount = limit[0];
            /* support Non power of two */
            String extension = GLES20.glGetString(GLES20.GL_EXTENSIONS);
            // A null extension string leaves both flags false.
            if(extension!=null){
                supportNPOT = extension.contains("GL_OES_texture_npot");
                supportMipMap = extension.contains("GL_OES_texture_3D"); }
            Log.i(TAG, "OpenGL|ES "+(glesVersion>>16)+"."+(glesVersion&0xFF));
            Log.v(TAG, "NPOT texture "+((supportNPOT)?"":"not ")+"support (with"+
                    ((supportMipMap)?"":"out")+" NPOT mip-map)");
            Log.v(TAG, "Allow "+textureSize+" px, "+textureCount+" textures");
            glesTestComplete(); }
        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) { }
        @Override
        public void onDrawFrame(GL10 gl) { } }
    public void glesTest(@NonNull Activity activity){
        /* use dummy GL test */
        testActivity=activity;
        // The view is built on the application context and only attached to the given activity.
        testView = new GLES20Test(getApplicationContext());
        // Below GLES 2.0 the constructor has already completed the test: there is no view to add.
        if(testActivity==null){ testView=null; return; }
        activity.addContentView(
            testView,
            new ViewGroup.LayoutParams(1, 1)); }
    private void glesTestComplete(){
        if(testActivity==null)return;
        // onSurfaceCreated runs on the GL thread, so the view removal is posted to the UI thread.
        // From the UI thread, runOnUiThread runs it at once.
        testActivity.runOnUiThread(
            new Runnable() {
                @Override public void run() {
                    // Clearing testActivity first makes any later glesTestComplete call return
                    // early.
                    testActivity=null;
                    if(testView!=null){
                        ((ViewGroup)testView.getParent()).removeView(testView);
                        testView.setVisibility(View.GONE);
                        testView.onPause();
                        testView=null; } } }); }
            /* GL check - End */
    public void protectStatic(@NonNull Object object) {
        // Removing before adding keeps a single entry per equal object and moves it to the end.
        if(staticObjects!=null){
            staticObjects.remove(object); }
        else{ staticObjects = new ArrayList<>(); }
        staticObjects.add(object); }
    public void removeStatic(@NonNull Object object) {
        if(staticObjects!=null){ staticObjects.remove(object); } }
    public void clearStatic(){
        if(staticObjects!=null){
            staticObjects.clear();
            // Nulling the list, rather than leaving it empty, is what makes the next increase call
            // CommonUtils.prepare again.
            staticObjects=null; } }
}
