/*
 * A started service that hands each valid request to one HandlerThread, so uploads run one at a
 * time, in arrival order, off the main thread. onStartCommand turns a request into a message
 * carrying the start id and the path. handleMessage uploads the file and then stops the service
 * for that start id, and onDestroy ends the thread. A request without the expected aim stops its
 * own start at once.
 */
package com.alvanor.lanberex;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import com.aliyun.sls.android.producer.Log;

import app.sls.SlsClientHolder;
import app.util.AppUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Uploads a crash log file to the log service (the shared SLS client) on its own thread. Started
 * with aim "AimUploadXcrashLog" and the file in "logPath".
 */
public class LogReportService extends Service {
    /**
     * The only message code; handleMessage returns false for any other, leaving that message
     * unhandled.
     */
    public static final int WHAT_UPLOAD_LOG = 1;

    public HandlerThread workerThread;
    public Handler worker;

    @Override
    public void onCreate() {
        super.onCreate();
        workerThread = new HandlerThread("LogReportThread");
        workerThread.start();
        // The method reference serves as the Handler.Callback, so messages reach handleMessage on
        // the worker thread, not the main thread.
        worker = new Handler(workerThread.getLooper(), this::handleMessage);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "AimUploadXcrashLog".equals(intent.getStringExtra("aim"))) {
            // arg1 carries startId to the worker so that stopSelf there matches this request. A
            // missing "logPath" sends null, and new File(null) then throws inside the upload's
            // try.
            worker.obtainMessage(WHAT_UPLOAD_LOG, startId, 0, intent.getStringExtra("logPath")).sendToTarget();
        } else {
            stopSelf(startId);
        }
        // START_NOT_STICKY: after killing the service, the system does not recreate it unless new
        // starts are pending.
        return START_NOT_STICKY;
    }

    public boolean handleMessage(Message msg) {
        if (msg.what == WHAT_UPLOAD_LOG) {
            uploadLog((String) msg.obj);
            // stopSelf(startId) stops the service only when no later start has arrived, so a
            // queued upload keeps it alive until its own turn.
            stopSelf(msg.arg1);
            return true;
        }
        return false;
    }

    /** Sends the file's text as one record keyed by its name; without a client it is dropped. */
    public void uploadLog(String logPath) {
        try {
            File file = new File(logPath);
            // readAllBytes loads the whole file into memory, and the bytes are decoded as UTF-8.
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            if (SlsClientHolder.logClient != null) {
                Log log = new Log();
                log.putContent(file.getName(), text);
                SlsClientHolder.logClient.addLog(log, 1);
            }
        } catch (Throwable t) {
            // Catching Throwable also logs errors such as OutOfMemoryError, and handleMessage
            // still stops the service afterwards.
            AppUtils.logThrowable("LogReportService", t);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // quitSafely lets messages that are already due finish before the looper stops.
        workerThread.quitSafely();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
