/*
 * Downloads an APK response body into a file, verifies it against an expected MD5, and completes a
 * Single with the file's absolute path or an error. ApkDownloader enqueues the call and passes
 * itself as owner, which supplies the download directory and the expected hash. onFailure forwards
 * network errors unchanged. onResponse writes the file, hashes it with md5Hex, and reports the
 * result. Every path that gets a response closes it.
 */
package app.device;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import io.reactivex.rxjava3.core.SingleEmitter;

import app.util.AppUtils;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Sink;

public final class ApkDownloadCallback implements Callback {
    public final SingleEmitter emitter;
    public final ApkDownloader owner;

    public ApkDownloadCallback(ApkDownloader owner, SingleEmitter emitter) {
        this.owner = owner;
        this.emitter = emitter;
    }

    @Override
    public final void onFailure(Call call, IOException error) {
        ((SingleEmitter) this.emitter).onError(error);
    }

    @Override
    public final void onResponse(Call call, Response response) {
        int code = response.code();
        SingleEmitter target = this.emitter;
        // Codes 200 to 399 count as success. For example 404 or 500 fails at once, and the body is
        // never read.
        if (code < 200 || code >= 400) {
            ((SingleEmitter) target).onError(new Exception("apk url response code error"));
            response.close();
            return;
        }
        BufferedSink bufferedSink = null;
        try {
            // The name is the expected MD5 plus the current epoch milliseconds, so hash "ab12" at
            // time 1234 gives "ab12_1234.apk", and repeated downloads do not overwrite each other.
            File file = new File(this.owner.downloadDir, String.format("%s_%d.apk", this.owner.versionData.md5, Long.valueOf(System.currentTimeMillis())));
            Sink newFileSink = AppUtils.newFileSink(file);
            bufferedSink = Okio.buffer(newFileSink);
            BufferedSource source = response.body().source();
            // Copy the response body into the file in 8 KiB reads.
            while (source.read(bufferedSink.getBuffer(), 8192L) != -1L) {
                bufferedSink.emitCompleteSegments();
            }
            // Closing here flushes the last buffered bytes, so the file is complete before md5Hex
            // reads it.
            bufferedSink.close();
            String expectedMd5 = this.owner.versionData.md5;
            // A null expected MD5 always fails. Otherwise surrounding whitespace and case are
            // ignored, so an uppercase hex value matches md5Hex's lowercase output.
            if (expectedMd5 == null || !expectedMd5.trim().equalsIgnoreCase(md5Hex(file))) {
                // A file that fails the check is removed, so no unverified APK stays in the
                // directory.
                file.delete();
                ((SingleEmitter) target).onError(new Exception("apk md5 check failed"));
                return;
            }
            ((SingleEmitter) target).onSuccess(file.getAbsolutePath());
        } catch (IOException e) {
            ((SingleEmitter) target).onError(e);
        } finally {
            // This also closes the sink when an IOException left it open. An error from closing is
            // swallowed so that response.close() still runs.
            if (bufferedSink != null) {
                try {
                    bufferedSink.close();
                } catch (Throwable ignored) {
                }
            }
            response.close();
        }
    }

    /**
     * Returns 32 lowercase hex characters. The b & 0xff mask turns a byte of -1 into "ff" rather
     * than a sign-extended value.
     */
    private static String md5Hex(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Wrapping the exception lets onResponse's IOException handler report a missing MD5
            // provider too.
            throw new IOException(e);
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
