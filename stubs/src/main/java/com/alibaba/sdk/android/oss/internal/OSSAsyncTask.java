// Stand-in for Aliyun OSS's com.alibaba.sdk.android.oss.internal.OSSAsyncTask (Aliyun OSS Android
// SDK): the handle of a request running in the background (the app keeps it but calls nothing on it).
package com.alibaba.sdk.android.oss.internal;

/**
 * Empty here, unlike the SDK's task with cancel and waitUntilFinished.
 */
public class OSSAsyncTask<T> {
}
