/*
 * Stand-in for the commplatform billing SDK, which can't be had here: the listener through which
 * it answers, with a result code (0 is success) and the answer itself.
 */
package com.sdk.commplatform;

public interface CallbackListener<T> {
    void callback(int code, T t);
}
