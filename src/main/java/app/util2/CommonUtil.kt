/*
 * Small top-level helpers: stack-trace trimming, the two named preference stores from Tool, the
 * display's real metrics, and AVC encoder lookups through MediaCodec and MediaCodecInfo. The
 * profile helpers read the codec's "video/avc" capabilities, so a codec without that type makes
 * getCapabilitiesForType throw IllegalArgumentException instead of giving an answer. In
 * matchProfileLevel, listed levels 512 and 2048 with maxLevel 1024 give 512, and when no level is
 * at or below maxLevel the result is maxLevel itself. levelName scans CodecProfileLevel's public
 * fields by reflection and takes the first AVCLevel constant with an equal value.
 */
package app.util2

import android.content.Context
import android.content.SharedPreferences
import android.util.DisplayMetrics
import android.view.WindowManager
import com.alvanor.tool.Tool
import shared.ScreenMetrics

// The readable names of the coded log tags and the messages of the error codes are hidden
// strings; they are not decoded here, so tags and codes are shown as they are.
fun mapTagToName(tag: String): String = tag

/**
 * Despite the nullable return type it never yields null: every code becomes its decimal text, so
 * -3 gives "-3".
 */
fun errorCodeMessage(code: Int): String? = code.toString()

// Drops the stack frames up to and including the last frame of className, so the trace starts at
// that class's caller.
fun trimStackTrace(className: String, throwable: Throwable) {
    val stackTrace = throwable.stackTrace
    // indexOfLast gives -1 when no frame belongs to className, so the copy then starts at 0 and
    // the whole trace is kept.
    val last = stackTrace.indexOfLast { it.className == className }
    // Example: frames A, B, B, C with className B give last = 2, and the trace becomes C alone.
    // When the final frame is itself B, the trace ends up empty.
    throwable.stackTrace = stackTrace.copyOfRange(last + 1, stackTrace.size)
}

// The encrypted store that AlvanorDataProvider.delete clears with the config ("ac").
fun getEncryptedPrefs(context: Context): SharedPreferences = Tool.getEncryptSp(context, "ac")

// The plain store that AlvanorDataProvider.delete clears with the user info ("us").
fun getNormalPrefs(context: Context): SharedPreferences = Tool.getNormalSp(context, "us")

// The default display's real size in pixels and its density scale, as the window manager gives
// them.
fun readScreenMetrics(context: Context): ScreenMetrics {
    val metrics = DisplayMetrics()
    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    // getRealMetrics reports the full panel size, without subtracting the system decorations that
    // getMetrics leaves out.
    windowManager.defaultDisplay.getRealMetrics(metrics)
    // density is the scale against 160 dpi, so a 320 dpi panel gives 2.0. The pixel width and
    // height follow the display's current rotation.
    return ScreenMetrics(metrics.widthPixels, metrics.heightPixels, metrics.density)
}

// The named encoder; without a name, the platform's encoder for AVC.
fun createEncoderByName(name: String?): android.media.MediaCodec =
    if (name == null) android.media.MediaCodec.createEncoderByType("video/avc")
    else android.media.MediaCodec.createByCodecName(name)

// Whether the codec lists the AVC profile.
fun supportsAvcProfile(info: android.media.MediaCodecInfo, profile: Int): Boolean =
    info.getCapabilitiesForType("video/avc").profileLevels.any { it.profile == profile }

// The highest level the codec lists for the AVC profile, at most maxLevel.
fun matchProfileLevel(info: android.media.MediaCodecInfo, profile: Int, maxLevel: Int): Int =
    info.getCapabilitiesForType("video/avc").profileLevels
        .filter { it.profile == profile && it.level <= maxLevel }.maxOfOrNull { it.level } ?: maxLevel

// The name of an AVC level constant (AVCLevel31 ...), or the number.
fun levelName(level: Int): String =
    android.media.MediaCodecInfo.CodecProfileLevel::class.java.fields
        .firstOrNull { it.name.startsWith("AVCLevel") && it.getInt(null) == level }?.name ?: level.toString()
