// Stand-in for Aliyun OSS's com.alibaba.sdk.android.oss.callback.OSSProgressCallback (Aliyun OSS
// Android SDK): bytes sent so far against the total.
package com.alibaba.sdk.android.oss.callback;

public interface OSSProgressCallback<T> {

    void onProgress(T request, long currentSize, long totalSize);
}
