/*
 * Extends ErrorInfo with two negative error codes and a copy constructor that takes the code,
 * description and exception from another instance.
 */
package com.tq.sdk.data;

import com.android.comment.ErrorInfo;

public class TQErrorInfo extends ErrorInfo {
    public static final int ERROR_RESULTCODE = -10;
    public static final int ERROR_ALIPAYFAIL = -11;


    public TQErrorInfo(ErrorInfo other) {
        // A null source is rejected here with a message.
        if (other == null) {
            throw new NullPointerException("the ErrorInfo is null!!!");
        }
        mErrorCode = other.mErrorCode;
        mDescription = other.mDescription;
        mException = other.mException;
    }

    public TQErrorInfo() {

    }
}
