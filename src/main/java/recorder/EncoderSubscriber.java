package recorder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.Surface;

import app.util2.CommonUtilKt;

import com.alvanor.lanberex.MainApplication;

import io.reactivex.rxjava3.core.SingleOnSubscribe;

import app.pc.SessionState;

import io.reactivex.rxjava3.core.SingleEmitter;

import app.util.AppUtils;
import util.ResolutionLimits;

/**
 * Mode 0 starts screen capture into an already configured codec. Any other mode creates and
 * configures the codec.
 */
public final class EncoderSubscriber implements SingleOnSubscribe {

    public final int mode;
    public final VideoEncoder encoder;

    public EncoderSubscriber(VideoEncoder encoder, int mode) {
        this.mode = mode;
        this.encoder = encoder;
    }

    @Override
    public final void subscribe(SingleEmitter emitter) {
        int i = mode;
        VideoEncoder encoder = this.encoder;
        switch (i) {
            case 0:
                // Mirror a virtual display onto the encoder's input surface and start encoding
                try {
                    // MediaCodec allows createInputSurface only after configure and before start.
                    Surface surface = encoder.codec.createInputSurface();
                    encoder.surface = surface;
                    // The elapsed-time suffix gives each virtual display a distinct name.
                    String displayName = "ExampleMain" + SystemClock.elapsedRealtime();
                    encoder.virtualDisplay = encoder.displayManager.createVirtualDisplay(displayName, encoder.width, encoder.height, encoder.densityDpi, surface, 20);

                    encoder.codec.start();
                    emitter.onSuccess(0);
                } catch (Throwable error) {
                    AppUtils.logThrowable("SR07260302", error);
                    // A failed start frees the codec, display and surface before reporting.
                    encoder.release();
                    emitter.onError(error);
                }
                return;
            default:
                // Create and configure the encoder; a retry waits a second first
                try {
                    int attempts = encoder.attempts;
                    String model = encoder.model, brand = encoder.brand;
                    try {
                        if (attempts > 0) {
                            Thread.sleep(1000);
                            AppUtils.logTrace("SR07260302", "initMediaCodec Fail, retry ing");
                        }
                        // Incremented before the codec is created, so a failed attempt still makes
                        // the next call wait.
                        encoder.attempts++;
                        encoder.codecName = null;
                        if (SessionState.matchesHeadUnit(brand, model)) {
                            encoder.codecName = "c2.android.avc.encoder";
                        }
                        MediaCodec codec = CommonUtilKt.createEncoderByName(encoder.codecName);
                        encoder.codec = codec;
                        MediaCodecInfo codecInfo = codec.getCodecInfo();
                        // A maximum edge in (0, 2048] caps the rate at 30 fps and 10 Mbit/s.
                        if (ResolutionLimits.maxEdge > 0 && ResolutionLimits.maxEdge <= 2048) {
                            encoder.fps = Math.min(encoder.fps, 30);
                            encoder.bitRate = Math.min(encoder.bitRate, 10000000);
                        }
                        // Tries High (8), then Main (2), then Baseline (1). If none is supported,
                        // profile stays -1 and level keeps its earlier value.
                        encoder.profile = -1;
                        if (CommonUtilKt.supportsAvcProfile(codecInfo, 8)) {
                            encoder.profile = 8;
                            encoder.level = CommonUtilKt.matchProfileLevel(codecInfo, 8, 512);
                        } else if (CommonUtilKt.supportsAvcProfile(codecInfo, 2)) {
                            encoder.profile = 2;
                            encoder.level = CommonUtilKt.matchProfileLevel(codecInfo, 2, 2048);
                        } else if (CommonUtilKt.supportsAvcProfile(codecInfo, 1)) {
                            encoder.profile = 1;
                            encoder.level = CommonUtilKt.matchProfileLevel(codecInfo, 1, 8192);
                        }
                        // Width tiers cap the bit rate at 6, 10 or 12 Mbit/s. They only lower it.
                        int k = encoder.width;
                        if (k <= 800) {
                            encoder.bitRate = Math.min(encoder.bitRate, 6000000);
                        } else if (k <= 1280) {
                            encoder.bitRate = Math.min(encoder.bitRate, 10000000);
                        } else {
                            encoder.bitRate = Math.min(encoder.bitRate, 12000000);
                        }
                        // This override comes last, so it replaces every earlier cap and can raise
                        // the bit rate to 4 Mbit/s.
                        if (SessionState.matchesHeadUnit(brand, model)) {
                            encoder.bitRate = 4000000;
                            encoder.profile = 1;
                            encoder.level = 512;
                        }
                        if (MainApplication.isDebugMode(encoder.context)) {
                            Object[] objArr = new Object[4];
                            int profile = encoder.profile;
                            objArr[0] = profile != 1 ? profile != 2 ? profile != 8 ? "UnKnow" : "High" : "Main" : "BaseLine";
                            objArr[1] = CommonUtilKt.levelName(encoder.level);
                            objArr[2] = encoder.fps;
                            objArr[3] = encoder.bitRate / 1000000.0f;
                            AppUtils.logDebug("SR07260302", String.format("profile:%s, level:%s, fps:%d,b:%f,", objArr));
                        }
                        // The format is built only after fps, bitRate, profile and level are
                        // final, because buildFormat copies them.
                        MediaFormat mediaFormat = VideoEncoder.buildFormat(encoder);
                        encoder.format = mediaFormat;
                        mediaFormat.setInteger("width", k);
                        encoder.format.setInteger("height", encoder.height);
                        MediaCodec mediaCodec = encoder.codec;
                        MediaFormat configuredFormat = encoder.format;
                        // Flag 1 is CONFIGURE_FLAG_ENCODE. No surface is passed because the input
                        // surface is created later, in mode 0.
                        mediaCodec.configure(configuredFormat, null, null, 1);
                        emitter.onSuccess(Boolean.TRUE);
                    } catch (Throwable error) {
                        AppUtils.logThrowable("SR07260302", error);
                        // A codec created by this attempt is freed before a retry creates another.
                        encoder.release();
                        emitter.onError(error);
                    }
                } catch (Throwable error) {
                    AppUtils.logThrowable("SR07260302", error);
                    emitter.onError(error);
                }
        }
    }
}
