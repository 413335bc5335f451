// Stand-in for Aliyun OSS's com.alibaba.sdk.android.oss.OSSClient (Aliyun OSS Android SDK).
// Nothing goes to the cloud: an upload copies the file into the app's own folder
// filesDir/oss/<bucket>/<objectKey>, on a background thread as the SDK does, and the callbacks
// report what really happened (a missing or unreadable file, or missing credentials, fails).
package com.alibaba.sdk.android.oss;

import android.content.Context;

import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

public class OSSClient {

    private final File root;
    private final String endpoint;
    private final OSSCredentialProvider credentialProvider;

    public OSSClient(Context context, String endpoint, OSSCredentialProvider credentialProvider) {
        this.root = new File(context.getApplicationContext().getFilesDir(), "oss");
        this.endpoint = endpoint;
        this.credentialProvider = credentialProvider;
    }

    public OSSAsyncTask<PutObjectResult> asyncPutObject(final PutObjectRequest request,
            final OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback) {
        // The returned OSSAsyncTask is a new empty object that is not linked to this thread, so
        // unlike the SDK's handle it cannot cancel or wait for the upload.
        Thread worker = new Thread(() -> putObject(request, callback), "oss-put");
        worker.start();
        return new OSSAsyncTask<>();
    }

    private void putObject(PutObjectRequest request, OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback) {
        // The request id is a random local UUID, whereas the SDK takes it from the service's
        // response.
        String requestId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
        if (!hasCredentials()) {
            callback.onFailure(request, new ClientException("The request is not signed: no STS credentials"),
                    new ServiceException(403, "The OSS Access Key Id you provided does not exist in our records.",
                            "InvalidAccessKeyId", requestId, endpoint, "InvalidAccessKeyId"));
            return;
        }
        File source = new File(request.getUploadFilePath() == null ? "" : request.getUploadFilePath());
        if (!source.isFile()) {
            String message = "File does not exist: " + source.getPath();
            callback.onFailure(request, new ClientException(message),
                    new ServiceException(-1, message, "FileNotFound", requestId, endpoint, message));
            return;
        }
        File target = new File(new File(root, request.getBucketName()), request.getObjectKey());
        try {
            String eTag = copy(source, target, request);
            callback.onSuccess(request, new PutObjectResult(200, eTag, requestId));
        } catch (IOException e) {
            target.delete();
            String message = "Upload failed: " + e.getMessage();
            callback.onFailure(request, new ClientException(message, e),
                    new ServiceException(-1, message, "ClientIOException", requestId, endpoint, message));
        }
    }

    private boolean hasCredentials() {
        // Only an STS token provider with all three values non-empty counts here; the SDK also
        // accepts other providers and leaves checking the keys to the service.
        if (!(credentialProvider instanceof OSSStsTokenCredentialProvider)) {
            return false;
        }
        OSSStsTokenCredentialProvider sts = (OSSStsTokenCredentialProvider) credentialProvider;
        return notEmpty(sts.getAccessKeyId()) && notEmpty(sts.getSecretKeyId()) && notEmpty(sts.getSecurityToken());
    }

    private static boolean notEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    /** Copies the file, reporting progress as it goes, and returns the ETag (upper-case hex MD5). */
    private static String copy(File source, File target, PutObjectRequest request) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        OSSProgressCallback<PutObjectRequest> progress = request.getProgressCallback();
        long total = source.length();
        long done = 0;
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                md5.update(buffer, 0, n);
                done += n;
                if (progress != null) {
                    progress.onProgress(request, done, total);
                }
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : md5.digest()) {
            hex.append(String.format(Locale.ROOT, "%02X", b));
        }
        return hex.toString();
    }
}
