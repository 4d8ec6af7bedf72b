/*
 * Holds loosely typed data whose meaning depends on kind, and serves several roles with it. As an
 * RxJava ObservableOnSubscribe, subscribe downloads the URL in payload into a temp file,
 * throttling progress events by level milliseconds against the timestamp in extra. As a Function,
 * apply copies two strings from an IP status result into payload and turns them, with the user and
 * retry count, into a JSON submit request. For PDF417 decoding, pruneCandidates clears
 * inconsistent codewords of a row indicator column, and toString prints the kind 1 column grid.
 */
package model.reflect;

import android.content.Context;
import android.os.SystemClock;

import app.device.BackendApi;
import app.util3.AppUtils;

import com.alvanor.lanberex.UserInfo;
import com.alvanor.lanberex.cloudconfig.CloudConfigService;
import com.alvanor.backendapi.okcaros.model.IpStatusResultRes;
import com.alvanor.tool.encrypter.SR;

import download.DownloadProgress;

import com.alibaba.fastjson.JSONObject;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Formatter;

import io.reactivex.rxjava3.core.ObservableEmitter;

import io.reactivex.rxjava3.functions.Function;

import io.reactivex.rxjava3.core.ObservableOnSubscribe;

import com.google.zxing.ResultPoint;

import app.core2.DispatchHolder;

import pdf417.BoundingBox;
import pdf417.Codeword;
import pdf417.RowIndicatorColumn;

/**
 * The meaning of each field depends on kind. Kind 0 holds a component type, an element, a count
 * and a parent. Kind 1 holds a BarcodeMetadata entry with one DetectionResultColumn slot per column. Kind 4 holds a cloud-config
 * request.
 */
public final class TaskHolder implements ObservableOnSubscribe, Function {
    public final int kind;
    public Object payload;
    public Object state;
    public Object extra;
    public int level;

    public TaskHolder(int kind) {
        this.kind = kind;
    }

    /**
     * level keeps columnCount so toString can walk all columnCount + 2 slots; for example,
     * columnCount 3 gives slots 0 to 4.
     */
    public TaskHolder(Codeword metadata, BoundingBox bounds) {
        kind = 1;
        payload = metadata;
        int columnCount = metadata.columnCount;
        level = columnCount;
        this.extra = bounds;
        this.state = new DispatchHolder[columnCount + 2];
    }

    public TaskHolder(Object payload, Object state, Serializable extra, int level, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.state = state;
        this.extra = extra;
        this.level = level;
    }

    public TaskHolder(Type componentType, Object element, int count, TaskHolder parent) {
        kind = 0;
        payload = componentType;
        state = element;
        extra = parent;
        level = count;
    }

    /**
     * retry is kept in level and sent as td by apply; payload must have at least two slots for
     * apply to fill.
     */
    public TaskHolder(CloudConfigService cloudConfigService, String[] ipStatusInfo, UserInfo userInfo, int retry) {
        this.kind = 4;
        this.extra = cloudConfigService;
        this.payload = ipStatusInfo;
        this.state = userInfo;
        this.level = retry;
    }

    /**
     * Within [begin, end), maxIndex is the rowNumber of the last kept entry and starts at -1. An entry
     * with the same rowNumber is kept and extends the run. An entry with rowNumber one higher is kept and records
     * the longest run so far in candidatesSize. An entry going backwards, at or beyond
     * metadata.rowNumber, or jumping more than i is dropped. For a larger gap: with maxIndex 3, rowNumber 6
     * and candidatesSize 4, delta is 3 * 2 = 6. At i = 10 the entry is dropped if any of slots 9
     * down to 4 is filled. Entries outside the interval are left alone.
     */
    public void pruneCandidates(DispatchHolder dispatchHolder) {
        // A null column leaves everything unchanged.
        if (dispatchHolder != null) {
            RowIndicatorColumn rowIndicator = (RowIndicatorColumn) dispatchHolder;
            Codeword metadata = (Codeword) this.payload;
            Codeword[] entries = (Codeword[]) rowIndicator.codewords;

            // Runs on every non-null entry before removeIncorrectCodewords, which receives the
            // same array afterwards.
            for (Codeword entry : entries) {
                if (entry != null)
                    entry.setRowNumberAsRowIndicatorColumn();
            }

            rowIndicator.removeIncorrectCodewords(entries, metadata);

            BoundingBox bounds = (BoundingBox) rowIndicator.boundingBox;
            // A left column takes its interval from the box's left edge and a right column from
            // its right edge; both image rows are mapped to codeword indexes.
            ResultPoint pruningInterval = rowIndicator.isLeft ? bounds.topLeft : bounds.topRight;
            ResultPoint pruningIntervalEnd = rowIndicator.isLeft ? bounds.bottomLeft : bounds.bottomRight;
            int pruningIntBegInd = rowIndicator.imageRowToCodewordIndex((int) pruningInterval.getY());
            int pruningIntEndInd = rowIndicator.imageRowToCodewordIndex((int) pruningIntervalEnd.getY());
            int maxIndex = -1;
            int candidatesSize = 1;
            // fillOutRatio counts the entries in the current run of equal rowNumber and restarts
            // at 1 after each kept new row.
            int fillOutRatio = 0;

            for (int i = pruningIntBegInd; i < pruningIntEndInd; i++) {
                Codeword entry = entries[i];
                if (entry != null) {
                    int delta = entry.rowNumber - maxIndex;
                    if (delta == 0) {
                        fillOutRatio++;
                        continue;
                    } else if (delta == 1) {
                        maxIndex = entry.rowNumber;
                        // Example: entries with rowNumber 0, 0, 0, 1 make fillOutRatio 3 when the
                        // 1 arrives, so candidatesSize becomes 3.
                        candidatesSize = Math.max(candidatesSize, fillOutRatio);
                    } else if (delta < 0 || entry.rowNumber >= metadata.rowNumber || delta > i) {
                        entries[i] = null;
                        continue;
                    } else {
                        // Gap scaling applies only once a run of three or more entries has been
                        // seen.
                        if (candidatesSize > 2)
                            delta *= candidatesSize - 2;
                        // When delta reaches i, the look-back would pass index 0, so the entry is
                        // dropped without scanning; otherwise every index i - step stays at 1 or
                        // above.
                        boolean exists = delta >= i;
                        for (int step = 1; step <= delta && !exists; step++)
                            exists = entries[i - step] != null;
                        if (exists) {
                            entries[i] = null;
                            continue;
                        }
                        // Kept despite the gap: maxIndex jumps, and the line below restarts the
                        // run.
                        maxIndex = entry.rowNumber;
                    }
                    fillOutRatio = 1;
                }
            }
        }
    }

    @Override
    public Object apply(Object obj) {
        // Stores both strings in payload[0] and payload[1] before building the request, so the
        // holder's array keeps them after the call.
        IpStatusResultRes result = (IpStatusResultRes) obj;
        ((String[])this.payload)[0] = result.str1;
        ((String[])this.payload)[1] = result.str2;
        UserInfo userInfo = (UserInfo) state;
        int value = level;
        // false is fastjson's ordered flag, so key order in the JSON text is not fixed.
        JSONObject postObject = new JSONObject(false);
        postObject.put("did", userInfo.getDid());
        postObject.put("sign", SR.z2());
        postObject.put("td", value);
        postObject.put("str1", result.str1);
        postObject.put("str2", result.str2);
        RequestBody requestBody = RequestBody.create(postObject.toJSONString(), BackendApi.jsonMediaType);
        // Returns whatever submit gives for the user's bearer token and the JSON body.
        return BackendApi.createApiService().submit(userInfo.getTokenBear(), requestBody);
    }

    /**
     * Expects payload to be the URL, state a Context, extra a long[] whose slot 0 holds the last
     * progress time, and level the minimum gap in milliseconds between progress events.
     */
    public void subscribe(ObservableEmitter emitter) {
        String url = (String) payload;
        int idx = url.lastIndexOf('/');
        // The timestamp suffix keeps repeated downloads apart; for example, .../a.apk at
        // elapsedRealtime 123456 gives a.apk_123456.
        String outputFileName = url.substring(idx + 1)
                + '_'
                + SystemClock.elapsedRealtime();
        File outputFile = new File(AppUtils.getDownloadTempPath((Context) state), outputFileName);
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url((String) payload);
        Request call = requestBuilder.build();

        Response response = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            response = AppUtils.getHttpClient().newCall(call).execute();
            ResponseBody body = response.body();
            // A non-2xx status becomes an IOException and is reported through onError below.
            if (!response.isSuccessful())
                throw new IOException("!response.isSuccessful()");
            inputStream = body.source().inputStream();
            outputStream = new FileOutputStream(outputFile);
            byte[] data = new byte[4096];
            // OkHttp reports -1 when the length is unknown, and that value is passed on unchanged.
            long total = body.contentLength();
            long progress = 0;
            long currentTime;
            while (true) {
                int count = inputStream.read(data);
                if (count != -1) {
                    outputStream.write(data, 0, count);
                    progress += count;
                    currentTime = SystemClock.elapsedRealtime();
                    // Example with level 500: a last emit at 1000 and a current time of 1600 give
                    // 600 > 500, so an event is built; the timestamp advances even when the
                    // emitter is disposed.
                    if (currentTime - ((long[])extra)[0] > level) {
                        DownloadProgress downloadProgress = new DownloadProgress(total, progress, false, outputFile.getAbsolutePath());
                        Object observer = emitter;
                        if (!emitter.isDisposed())
                            ((ObservableEmitter) observer).onNext(downloadProgress);
                        ((long[])extra)[0] = currentTime;
                    }
                } else
                    break;
            }

            outputStream.flush();
            // A final progress event with done set is always built after the loop. Every emit is
            // skipped while emitter.isDisposed() is true.
            DownloadProgress downloadProgress = new DownloadProgress(total, progress, true, outputFile.getAbsolutePath());
            if (!emitter.isDisposed())
                emitter.onNext(downloadProgress);

            if (!emitter.isDisposed()) {
                    // emitter.dispose() runs even if the observer's completion call throws.
                emitter.onComplete();
            }
        } catch (IOException e) {
            // onError is called without a disposed check; exceptions other than IOException leave
            // subscribe after the cleanup below.
            emitter.onError(e);
        } finally {
            // Close failures are ignored so each of the three resources still gets closed.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
            if (response != null)
                response.close();
        }
    }

    @Override
    public String toString() {
        String text;
        switch (kind) {
            case 1:
                DispatchHolder[] dispatchHolders = (DispatchHolder[]) this.state;
                // The row count comes from slot 0, or from slot level + 1 when slot 0 is empty;
                // one of them must be filled.
                DispatchHolder vector = dispatchHolders[0];
                if (vector == null) {
                    vector = dispatchHolders[level + 1];
                }
                StringBuilder sb = new StringBuilder();
                // try-with-resources closes the Formatter, while the builder keeps the text.
                try (Formatter formatter = new Formatter(sb)) {
                    for (int i = 0; i < ((Codeword[]) vector.secondary).length; i++) {
                        // Example: row 5 with an entry of rowNumber 2 and value 17 prints CW   5:
                        // 2| 17, and an empty slot prints a blank cell of the same eight-character
                        // width.
                        formatter.format("CW %3d:", Integer.valueOf(i));
                        for (int j = 0; j < level + 2; j++) {
                            if (((DispatchHolder[]) this.state)[j] == null)
                                formatter.format("    |   ");
                            else {
                                Codeword entry = ((Codeword[]) ((DispatchHolder[]) this.state)[j].secondary)[i];
                                if (entry == null)
                                    formatter.format("    |   ");
                                else
                                    formatter.format(" %3d|%3d", Integer.valueOf(entry.rowNumber), Integer.valueOf(entry.value));
                            }
                        }
                        formatter.format("%n");
                    }

                    text = sb.toString();
                }
                break;
            default:
                // Kinds other than 1 use Object's default text.
                text = super.toString();
                break;
        }
        return text;
    }
}
