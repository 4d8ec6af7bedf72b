package app.device;

import j5.f_2;
import j5.j0_2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import n3.l_2;

import app.util.AppUtils;

import w5.a_2;
import w5.o_2;
import w5.v_2;

import w3.b_2;

public final class ApkDownloadCallback implements f_2 {
    public final l_2 callback;
    public final ApkDownloader owner;

    public ApkDownloadCallback(ApkDownloader apkDownloader, b_2 emitter) {
        this.owner = apkDownloader;
        this.callback = emitter;
    }

    @Override
    public final void c(IOException iOException) {
        ((b_2) this.callback).b(iOException);
    }

    @Override
    public final void e(j0_2 response) {
        int i = response.d;
        l_2 target = this.callback;
        // Any status from 200 to 399 is accepted. Other statuses fail before any file is created.
        if (i < 200 || i >= 400) {
            ((b_2) target).b(new Exception("apk url response code error"));
            return;
        }
        o_2 bufferedSink = null;
        try {
            // The file name is "<md5>_<millis>.apk", so repeated downloads of the same version do
            // not overwrite each other.
            File file = new File(this.owner.downloadDir, String.format("%s_%d.apk", this.owner.versionData.md5, Long.valueOf(System.currentTimeMillis())));
            a_2 newFileSink = AppUtils.newFileSink(file);
            bufferedSink = new o_2(newFileSink);
            v_2 source = response.j.i();
            // Copy the response body into the file in 8 KiB reads.
            while (source.v(bufferedSink.b, 8192L) != -1L) {
                bufferedSink.a();
            }
            // The sink is closed before hashing so every byte is on disk. The finally block closes
            // it again and ignores anything that throws.
            bufferedSink.close();
            String expectedMd5 = this.owner.versionData.md5;
            // A null expected MD5 always fails. The comparison trims the expected value and
            // ignores case. On a mismatch the file is deleted so no unverified APK is left behind.
            if (expectedMd5 == null || !expectedMd5.trim().equalsIgnoreCase(md5Hex(file))) {
                file.delete();
                ((b_2) target).b(new Exception("apk md5 check failed"));
                return;
            }
            ((b_2) target).c(file.getAbsolutePath());
        } catch (IOException e) {
            ((b_2) target).b(e);
        } finally {
            if (bufferedSink != null) {
                try {
                    bufferedSink.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Returns 32 lowercase hex digits, two per digest byte, for example 0x0a becomes "0a".
     */
    private static String md5Hex(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // A missing MD5 provider is rethrown as IOException so the caller's IOException
            // handler reports it to the emitter.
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
