/*
 * Plain stand-in for the Firebase Cloud Messaging client class RemoteMessage, which no registry
 * reachable here serves. Only the members the app calls: the data payload of a push.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> mData;

    /** A host or test hands in the push's data payload. */
    public RemoteMessage(Map<String, String> data) {
        mData = data;
    }

    public Map<String, String> getData() {
        return mData;
    }
}
