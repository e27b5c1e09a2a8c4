/*
 * Keeps the current Firebase instance token in GlobalVariables.gcmToken whenever Firebase reports
 * a refresh. In debug mode the full token is also logged and written to token.txt in the external
 * cache directory; otherwise only the refresh event is logged.
 */
package com.calvovo.dss.fcm;

import android.util.Log;

import com.calvovo.common.utils.DebugUtils;
import com.calvovo.common.utils.IOUtils;
import com.calvovo.dss.utils.GlobalVariables;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.File;

public class FcmInstanceIdService extends FirebaseInstanceIdService {

    static final String TAG = "DS_FCM";

    @Override
    public void onTokenRefresh() {
        GlobalVariables.get().gcmToken = FirebaseInstanceId.getInstance().getToken();

        String recent = GlobalVariables.get().gcmToken;
        if (DebugUtils.isDebugMode) {
            Log.i(TAG, "Token refreshed: " + GlobalVariables.get().gcmToken);
            //-- Token 저장
            File path = getExternalCacheDir();
            // Skips the file write when there is no external cache directory.
            if (path != null && path.exists()) {
                String fileForLog = path.getAbsolutePath() + "/token.txt";
                IOUtils.saveStringToFile(GlobalVariables.get().gcmToken, fileForLog);
            }
        } else {
            Log.i(TAG, "Token refreshed");
        }
    }
}
