/*
 * Receives a call's outcome: success with code and result, a failure code, or an error.
 */
package com.calvovo.common.utils;

public interface RetroCallback<T> {
    void onSuccess(int code, T result);
    void onFailure(int code);
    void onError(Throwable e);
}
