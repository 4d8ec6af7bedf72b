package recorder;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import app.zenmeren.VideoFrameListener;

import com.alvanor.lanberex.Config;
import com.alvanor.lanberex.MainApplication;
import com.alvanor.lanberex.UserInfo;
import com.alvanor.lanberex.conn.LorlaNorService;

import app.model.BooleanHolder;

import app.util.AppUtils;

/**
 * Encoder settings and codec resources. EncoderSubscriber mutates these fields across setup and
 * start.
 */
public final class VideoEncoder {

    public int bitRate;
    public MediaCodec codec;
    public String codecName;
    public final Context context;
    public final int densityDpi;
    public final DisplayManager displayManager;
    public int fps;
    public MediaFormat format;
    public final int height;
    public int level = -1;
    public int profile = -1;
    public Surface surface;
    public VirtualDisplay virtualDisplay;
    public final int width;

    /**
     * Volatile so that readers on other threads see the latest codec config data.
     */
    public volatile byte[] csd0 = null;
    public volatile byte[] csd1 = null;

    public final String brand;
    public final MediaCodec.BufferInfo bufferInfo;
    public final VideoFrameListener listener;
    public final String model;
    public int attempts = 0;

    /**
     * fps comes from config, is capped at 30 without highFps, then capped at maxFps, and
     * non-positive values become 30. For example, 60 with highFps off and maxFps 25 gives 25,
     * which also forces 6 Mbit/s.
     */
    public VideoEncoder(int width, int height, int densityDpi, int maxFps, String brand, String model, VideoFrameListener listener, LorlaNorService context) {
        super();
        this.context = context;
        this.densityDpi = densityDpi;
        this.width = width;
        this.height = height;
        this.brand = brand;
        this.model = model;
        this.listener = listener;
        this.bufferInfo = new MediaCodec.BufferInfo();
        Config config = MainApplication.getConfig(context);
        this.fps = config.getFps();
        UserInfo userInfo = MainApplication.getUserInfo(context);
        BooleanHolder booleanHolder = new BooleanHolder();
        booleanHolder.value = userInfo.getExtraInfo().highFps;
        // Publishes the highFps flag on the event bus.
        MainApplication.eventBus.post(booleanHolder);
        if (!userInfo.getExtraInfo().highFps) {
            this.fps = Math.min(this.fps, 30);
        }
        this.fps = Math.min(this.fps, maxFps);
        int i = this.fps;
        this.fps = i <= 0 ? 30 : i;
        this.bitRate = config.getBitRate();
        // A low frame rate also gets a lower bit rate
        if (this.fps < 30) {
            if (MainApplication.isDebugMode(context)) {
                AppUtils.logWarn("ScreenRecorderUtils", "found fpx < 30:%d", maxFps);
            }
            this.fps = this.fps <= 0 ? 30 : this.fps;
            this.bitRate = 6000000;
        }
        this.displayManager = (DisplayManager) context.getSystemService("display");
    }

    // H.264 format fed from an input surface, built from the encoder's current settings
    public static MediaFormat buildFormat(VideoEncoder encoder) {
        MediaFormat mediaFormat = new MediaFormat();
        mediaFormat.setString("mime", "video/avc");
        mediaFormat.setInteger("bitrate", encoder.bitRate);
        mediaFormat.setFloat("frame-rate", (float) encoder.fps);
        // A key frame every 5 s. The previous frame is repeated after 1,000,000 µs so a static
        // screen still yields output.
        mediaFormat.setInteger("i-frame-interval", 5);
        mediaFormat.setLong("repeat-previous-frame-after", 1000000L);
        if (Build.VERSION.SDK_INT >= 29) {
            mediaFormat.setInteger("max-bframes", 0);
        }
        mediaFormat.setInteger("profile", encoder.profile);
        mediaFormat.setInteger("level", encoder.level);
        if (Build.VERSION.SDK_INT >= 29) {
            mediaFormat.setFloat("max-fps-to-encoder", (float) encoder.fps);
        }
        // Mode 2 is constant bit rate.
        mediaFormat.setInteger("bitrate-mode", 2);
        mediaFormat.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        mediaFormat.setInteger("color-range", 1);
        mediaFormat.setInteger("color-transfer", 3);
        mediaFormat.setInteger("color-standard", 1);
        return mediaFormat;
    }

    /**
     * Each resource is freed in its own try so one failure does not skip the rest. Nulling the
     * fields makes repeated calls do nothing.
     */
    public final void release() {
        try {
            if (codec != null) {
                codec.release();
                codec = null;
            }
        } catch (Throwable error) {
            AppUtils.logThrowable("SR07260302", error);
        }
        try {
            if (this.virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }
        } catch (Throwable error) {
            AppUtils.logThrowable("SR07260302", error);
        }
        try {
            if (surface != null) {
                surface.release();
                surface = null;
            }
        } catch (Throwable error) {
            AppUtils.logThrowable("SR07260302", error);
        }
        AppUtils.logDebug("SR07260302", "destroy");
    }
}
