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

fun errorCodeMessage(code: Int): String? = code.toString()

// Drops the stack frames up to and including the last frame of className, so the trace starts at
// that class's caller.
fun trimStackTrace(className: String, throwable: Throwable) {
    val stackTrace = throwable.stackTrace
    val last = stackTrace.indexOfLast { it.className == className }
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
    windowManager.defaultDisplay.getRealMetrics(metrics)
    return ScreenMetrics(metrics.widthPixels, metrics.heightPixels, metrics.density)
}
