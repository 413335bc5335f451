// Stand-in for Aliyun OSS's com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider (Aliyun
// OSS Android SDK): where a client takes its credentials from.
package com.alibaba.sdk.android.oss.common.auth;

/**
 * Empty here; the SDK's interface declares getFederationToken.
 */
public interface OSSCredentialProvider {
}
