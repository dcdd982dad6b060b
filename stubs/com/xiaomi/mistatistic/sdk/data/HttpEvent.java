// Stand-in for the statistics SDK: one HTTP request's figures.
package com.xiaomi.mistatistic.sdk.data;

public class HttpEvent {
    private final String mHost;
    private final long mTime;
    private final long mStream;
    private final int mResultCode;
    private final String mReason;

    public HttpEvent(String host, long time, long stream, int resultCode, String reason) {
        mHost = host;
        mTime = time;
        mStream = stream;
        mResultCode = resultCode;
        mReason = reason;
    }

    @Override
    public String toString() {
        return mHost + " time=" + mTime + " stream=" + mStream + " code=" + mResultCode + " reason=" + mReason;
    }
}
