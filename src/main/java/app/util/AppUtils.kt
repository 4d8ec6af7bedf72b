/*
 * Collects static helpers, mostly for logging, in one object whose state is the two mutable fields
 * `sdkConfig` and `loggerAttached`. `sdkConfig` must be set before `initLogging` or
 * `isAppDebuggable` do anything. Until then `isAppDebuggable` reports false, so every log call
 * takes its non-debug path and prints raw tags. In debug mode the log helpers send text through
 * `Logger` with tags mapped by `mapTagToName`, and an SLF4J-style formatter expands `{}`
 * placeholders and renders arrays. The remaining helpers hash a file stream, pick a camera index,
 * search a segment directory, wrap files and sockets as okio streams, check a buffer for text,
 * format durations and append labelled text to a file.
 */
package app.util

import android.content.Context
import android.hardware.Camera
import android.util.Log
import app.lanberex.AppCallback
import okio.AsyncTimeout
import okio.Buffer
import okio.Sink
import okio.Source
import okio.sink
import okio.source
import org.slf4j.helpers.FormattingTuple
import org.slf4j.helpers.Util
import app.logger.ConsoleLogAdapter
import app.logger.Logger
import app.logger.LogFormatConfig
import app.sls.CloudCredentials
import app.sls.ErrorCodeException
import app.sls.SlsLogSink
import app.support.LogcatStrategy
import okhttp3.internal.concurrent.Task
import okhttp3.internal.concurrent.TaskQueue
import okhttp3.internal.concurrent.TaskRunner
import app.util2.errorCodeMessage
import app.util2.mapTagToName
import kotlinx.coroutines.Dispatchers
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.lang.reflect.InvocationTargetException
import java.net.Socket
import java.nio.channels.FileChannel
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.HashMap
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

object AppUtils {
    /**
     * When null, `isAppDebuggable` returns false and `initLogging` returns without touching the
     * adapters; its `debugCheck` must be a non-null `AppCallback` or the cast in `isAppDebuggable`
     * throws.
     */
    @JvmStatic
    var sdkConfig: CloudCredentials? = null
    /**
     * Set to true once the console adapter is added, so repeated debuggable `initLogging` calls
     * add only one; the non-debuggable branch acts only while it is true and then resets it.
     */
    @JvmStatic
    var loggerAttached = false

    /**
     * Writes at fine level to the task runner's logger; the message is left-aligned and padded to
     * 22 characters, so "scheduled" (9 chars) gains 13 spaces and the task names line up in a
     * column.
     */
    @JvmStatic
    fun log(task: Task, queue: TaskQueue, message: String) {
        val logger = TaskRunner.logger
        val padded = String.format("%-22s", message)
        logger.fine(queue.toString() + " " + padded + ": " + task.name)
    }

    @JvmStatic
    fun initLogging(context: Context) {
        val slsConfig = sdkConfig ?: return
        // Debuggable builds get a console adapter; other builds replace every adapter with an
        // `SlsLogSink` built from the stored credentials.
        if (isAppDebuggable()) {
            if (!loggerAttached) {
                val config = LogFormatConfig().apply {
                    showThreadInfo = true
                    methodCount = 3
                    methodOffset = 1
                    tag = "OK"
                    // Fills in a logcat strategy only when the config has none, leaving any
                    // strategy already present.
                    if (logStrategy == null) {
                        logStrategy = LogcatStrategy(17)
                    }
                }
                val appender = ConsoleLogAdapter(LogFormatConfig(config))
                Logger.printer.adapters.add(appender)
                loggerAttached = true;
            }
        } else {
            if (loggerAttached) {
                // Clears the whole adapter list, not only the console adapter, so that after the
                // add the SLS sink is the only output.
                Logger.printer.adapters.clear()
                val appender = SlsLogSink(context, slsConfig)
                Logger.printer.adapters.add(appender)
                loggerAttached = false;
            }
        }
    }

    /**
     * Both branches print "===>[tag] msg"; only the debuggable branch turns the tag into a
     * readable name through `mapTagToName`.
     */
    @JvmStatic
    fun logEntry(tag: String, msg: String) {
        if (isAppDebuggable()) {
            Logger.log(String.format("===>[%s] %s", mapTagToName(tag), msg))
        } else {
            Logger.log(String.format("===>[%s] %s", tag, msg))
        }
    }

    @JvmStatic
    fun logThrowable(tag: String, t: Throwable) {
        // For error-code exceptions, the readable message for `errCode` is stored in
        // `messagePrefix` before logging; every throwable then goes through `logException`.
        if (t is ErrorCodeException) {
            t.messagePrefix = errorCodeMessage(t.errCode)
            logException(tag, t)
        } else {
            logException(tag, t)
        }
    }

    /**
     * Same as `logThrowable`, with the throwable first, for callers that pass the arguments in
     * that order.
     */
    @JvmStatic
    fun logExceptionWithTag(t: Throwable, tag: String) {
        if (t is ErrorCodeException) {
            t.messagePrefix = errorCodeMessage(t.errCode)
            logException(tag, t)
        } else {
            logException(tag, t)
        }
    }

    @JvmStatic
    fun logTrace(tag: String, msg: String?, vararg args: Any?) {
        if (isAppDebuggable()) {
            // A null `msg` is printed as the text "null" by the string template; `args` are
            // forwarded unchanged to `Logger.info`.
            Logger.info("[${mapTagToName(tag)}] $msg", *args)
        } else {
            // The release format has no space between the closing bracket and the message, unlike
            // the debuggable format.
            Logger.info("[${tag}]${msg}", *args)
        }
    }

    @JvmStatic
    fun logWarn(tag: String, msg: String, vararg args: Any?) {
        if (isAppDebuggable()) {
            // Passes a fixed priority and a null throwable; the tag mapping follows the same
            // debuggable split as `logTrace`.
            Logger.printer.log(5, null, "[${mapTagToName(tag)}] $msg", *args)
        } else {
            Logger.printer.log(5, null, "[${tag}]${msg}", *args)
        }
    }

    @JvmStatic
    fun logDebug(tag: String, msg: String?, vararg args: Any?) {
        if (isAppDebuggable()) {
            Logger.printer.log(3, null, "[${mapTagToName(tag)}] $msg", *args)
        } else {
            Logger.printer.log(3, null, "[${tag}]${msg}", *args)
        }
    }

    @JvmStatic
    fun reportError(err: ErrorCodeException) {
		// Only debuggable builds set `messagePrefix` and map `detail` to a name; release builds
		// log the raw `detail` with the exception.
		if(isAppDebuggable()) {
            err.messagePrefix = errorCodeMessage(err.errCode)
            Logger.error(mapTagToName(err.detail), err)
        } else {
            Logger.error(err.detail, err)
        }
    }

    // The names Java callers use for the functions above.
    @JvmStatic fun logThrowableWithTag(t: Throwable, tag: String) = logExceptionWithTag(t, tag)
    @JvmStatic fun logError(t: Throwable, tag: String) = logThrowableWithTag(t, tag)
    @JvmStatic fun exception(t: Throwable, tag: String) = logThrowableWithTag(t, tag)
    @JvmStatic fun error(tag: String, t: Throwable) = logThrowable(tag, t)
    @JvmStatic fun logInfo(tag: String, msg: String?) = logTrace(tag, msg)
    @JvmStatic fun info(tag: String, msg: String) = logTrace(tag, msg)
    @JvmStatic fun notice(tag: String, msg: String) = logTrace(tag, msg)
    @JvmStatic fun logWarning(tag: String, msg: String) = logWarn(tag, msg)
    @JvmStatic fun warn(tag: String, msg: String) = logWarn(tag, msg)
    @JvmStatic fun debug(tag: String, msg: String) = logDebug(tag, msg)
    /**
     * Skips `isAppDebuggable` and tag mapping entirely, so the raw tag is always printed.
     */
    @JvmStatic fun e(tag: String, msg: String) = Logger.printer.log(6, null, "[${tag}]${msg}")

    @JvmStatic
    fun logException(tag: String, err: Throwable) {
        // A null exception message is replaced by "null error message", giving "[tag] null error
        // message"; the exception itself is passed along with the text.
        val msg = err.message
        Logger.error(
            String.format(
                "[%s] %s",
                tag,
                msg ?: "null error message"
            ), err
        )
    }

    /**
     * The stream is read to its end but never closed, so the caller keeps ownership of it.
     */
    @JvmStatic
    fun md5Hex(input: FileInputStream): String {
        val digest: MessageDigest
        try {
            digest = MessageDigest.getInstance("MD5")
        } catch (e: NoSuchAlgorithmException) {
            // MD5 is expected on every platform, so a missing algorithm is rethrown unchecked.
            throw IllegalArgumentException(e)
        }

        var read = 0
        val buf = ByteArray(1024)
        read = input.read(buf, 0, 1024)
        // Reads in 1 KiB chunks until `read` returns -1; a file of 2500 bytes takes three reads of
        // 1024, 1024 and 452 bytes.
        while (read > -1) {
            digest.update(buf, 0, read)
            read = input.read(buf, 0, 1024)
        }
        val bytes = digest.digest()
        val digits = "0123456789abcdef".toCharArray()
        // Two hex characters per byte, so the 16-byte MD5 digest gives a 32-character string.
        val chars = CharArray(bytes.size shl 1)
        var j = 0
        for (b in bytes) {
            // Masking before the shift drops sign extension: byte -85 (0xAB) gives 0xA0 ushr 4 =
            // 10, so 'a', then 0x0B gives 'b'.
            chars[j++] = digits[(b.toInt() and 0xf0) ushr 4]
            chars[j++] = digits[b.toInt() and 0x0f]
        }
        return String(chars)
    }

    /**
     * Follows SLF4J's placeholder rules: a trailing Throwable argument is split off as the tuple's
     * throwable, and each unescaped "{}" takes the next remaining argument in order.
     */
    @JvmStatic
    fun formatPlaceholders(msg: String?, arguments: Array<Any?>?): FormattingTuple {
        var throwable: Throwable? = null
        if (arguments != null && arguments.isNotEmpty()) {
            val last = arguments[arguments.size - 1]
            if (last is Throwable)
                throwable = last
        }
        var args = arguments
        if (throwable != null) {
            if (args == null || args.isEmpty()) {
                throw IllegalStateException("non-sensical empty or null argument array")
            }
            var trimmedLen = args.size - 1
            // The copy is one element shorter, so the throwable is no longer counted as a
            // substitution argument.
            val trimmedArgs = Array<Any?>(trimmedLen){null}
            if (trimmedLen > 0) {
                System.arraycopy(args, 0, trimmedArgs, 0, trimmedLen)
            }
            args = trimmedArgs
        }

        // A null message skips substitution and returns the arguments as they are after the
        // throwable was removed.
        if (msg == null) {
            return FormattingTuple(null, args, throwable);
        }
        if (args == null) {
            return FormattingTuple(msg, null, null)
        } else {
            // The extra 50 characters of capacity leave room for substituted values before the
            // builder has to grow.
            val len = msg.length + 50

            val sbuf = StringBuilder(len)

            var pointerToUnprocessed = 0
            var fromIndex = 0
            var i = 0
            while (i < args.size) {
                fromIndex = msg.indexOf("{}", fromIndex)
                // With more arguments than placeholders, the leftover arguments are ignored; if
                // none was used, the original string is returned without copying.
                if (fromIndex == -1) {
                    if (pointerToUnprocessed == 0) {
                        return FormattingTuple(msg, args, throwable)
                    } else {
                        sbuf.append(msg, pointerToUnprocessed, msg.length)
                        return FormattingTuple(sbuf.toString(), args, throwable)
                    }
                } else {
                    // One backslash escapes the placeholder: for `x\{}y{}` with argument 5, the
                    // first "{}" stays literal, the argument is reused for the second, and the
                    // result is "x{}y5".
                    if (fromIndex != 0 && msg[fromIndex - 1] == '\\') {
                        // A double backslash stands for a literal backslash before a real
                        // placeholder: "a\\{}" with 7 becomes "a\7".
                        if (fromIndex >= 2 && msg[fromIndex - 2] == '\\') {
                            sbuf.append(msg, pointerToUnprocessed, fromIndex - 1)
                            appendValue(sbuf, args[i], HashMap())
                            pointerToUnprocessed = fromIndex + 2
                            fromIndex = pointerToUnprocessed
                        } else {
                            // escaped placeholder: the argument is kept for the next one
                            i--
                            sbuf.append(msg, pointerToUnprocessed, fromIndex - 1)
                            sbuf.append('{')
                            // The pointer moves past only the '{', so the '}' is copied on the
                            // next append and the search continues after it.
                            pointerToUnprocessed = fromIndex + 1
                            fromIndex = pointerToUnprocessed
                        }
                    } else {
                        sbuf.append(msg, pointerToUnprocessed, fromIndex)
                        appendValue(sbuf, args[i], HashMap())
                        pointerToUnprocessed = fromIndex + 2
                        fromIndex = pointerToUnprocessed
                    }
                }
                i++
            }

            // Text after the last substitution is kept, and placeholders beyond the arguments stay
            // literal: "{} and {}" with one argument "x" gives "x and {}".
            sbuf.append(msg, pointerToUnprocessed, msg.length)

            return FormattingTuple(sbuf.toString(), args, throwable)
        }
    }

    @JvmStatic
    fun appendValue(stringBuilder: StringBuilder, value: Any?, seenSet: HashMap<Any?, Any?>) {
        // `seenSet` holds only the object arrays currently being rendered, which lets nested
        // arrays print fully while a self-reference prints as "...".
        if (value == null) {
            stringBuilder.append("null");
            return;
        }
        if (!value.javaClass.isArray) {
            try {
                stringBuilder.append(value.toString())
            } catch (t: Throwable) {
                // A `toString` that throws is reported through SLF4J's internal reporter, and the
                // marker text takes the place of the value.
                Util.report(
                    "SLF4J: Failed toString() invocation on an object of type [" + value.javaClass.name + "]",
                    t
                )
                stringBuilder.append("[FAILED toString()]")
            }
        } else {
            when (value) {
                is BooleanArray -> {
                    // Each primitive array prints as "[1, 2, 3]", with ", " between elements and
                    // no trailing separator.
                    stringBuilder.append('[')
                    val len = value.size
                    for (i in 0 until len) {
                        stringBuilder.append(value[i])
                        if (i != len - 1)
                            stringBuilder.append(", ")
                    }
                    stringBuilder.append(']')
                }
                is ByteArray -> {
                    stringBuilder.append('[')
                    val len = value.size
                    for (i in 0 until len) {
                        stringBuilder.append(value[i])
                        if (i != len - 1)
                            stringBuilder.append(", ")
                    }
                    stringBuilder.append(']')
                }
                is CharArray -> {
                    stringBuilder.append('[')
                    val len = value.size
                    for (i in 0 until len) {
                        stringBuilder.append(value[i])
                        if (i != len - 1)
                            stringBuilder.append(", ")
                    }
                    stringBuilder.append(']')
                }
                is ShortArray -> {
                    stringBuilder.append('[')
                    val len = value.size
                    for (i in 0 until len) {
                        stringBuilder.append(value[i])
                        if (i != len - 1)
                            stringBuilder.append(", ")
                    }
                    stringBuilder.append(']')
                }
                is IntArray -> {
                    stringBuilder.append('[')
                    val len = value.size
                    for (i in 0 until len) {
                        stringBuilder.append(value[i])
                        if (i != len - 1)
                            stringBuilder.append(", ")
                    }
                    stringBuilder.append(']')
                }
                is LongArray -> {
                    stringBuilder.append('[')
                    val len = value.size
                    for (i in 0 until len) {
                        stringBuilder.append(value[i])
                        if (i != len - 1)
                            stringBuilder.append(", ")
                    }
                    stringBuilder.append(']')
                }
                is FloatArray -> {
                    stringBuilder.append('[')
                    val len = value.size
                    for (i in 0 until len) {
                        stringBuilder.append(value[i])
                        if (i != len - 1)
                            stringBuilder.append(", ")
                    }
                    stringBuilder.append(']')
                }
                is DoubleArray -> {
                    stringBuilder.append('[')
                    val len = value.size
                    for (i in 0 until len) {
                        stringBuilder.append(value[i])
                        if (i != len - 1)
                            stringBuilder.append(", ")
                    }
                    stringBuilder.append(']')
                }
                else -> {
                    stringBuilder.append('[')
                    // Object arrays recurse element by element; an array containing itself, such
                    // as a = ["x", a], prints as "[x, [...]]".
                    val array = value as Array<*>
                    if (!seenSet.containsKey(array)) {
                        seenSet[array] = null
                        val len = array.size
                        for (i in 0 until len) {
                            appendValue(stringBuilder, array[i], seenSet)
                            if (i != len - 1)
                                stringBuilder.append(", ")
                        }
                        // allow repeats in siblings
                        seenSet.remove(array)
                    } else {
                        stringBuilder.append("...")
                    }
                    stringBuilder.append(']')
                }
            }
        }
    }

    @JvmStatic
    fun findCameraId(facingPref: Int): Int {
        // Returns -1 when the device reports no cameras, before any index is chosen.
        val numberOfCameras = Camera.getNumberOfCameras()
        if (numberOfCameras == 0) {
            Log.w("b5.d", "No cameras!")
            return -1
        }

        // A negative preference selects the first back-facing camera, or index 0 if none faces
        // back; a non-negative value is taken directly as the camera index.
        val explicitRequest = (facingPref >= 0)
        var cameraId = 0
        if (!explicitRequest) {
            for (i in 0 until numberOfCameras) {
                val info: Camera.CameraInfo = Camera.CameraInfo()
                Camera.getCameraInfo(i, info)
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = i
                    break
                }
            }
        } else {
            cameraId = facingPref
        }
        // Out-of-range indices return -1: with two cameras, a preference of 3 gives -1.
        if (cameraId >= numberOfCameras) {
            return -1
        }
        return cameraId;
    }

    /**
     * Binary search over the first `segments.size` entries of `directory`, which must be
     * ascending; it returns the first index whose entry is greater than `pos`, or `segments.size`
     * when none is. With directory [10, 25, 40], pos 9 gives 0 and pos 12 gives 1.
     */
    @JvmStatic fun segmentForOffset(segments: Array<ByteArray>, directory: IntArray, pos: Int): Int {
        val `val` = pos + 1
        var low = 0
        var high = segments.size - 1

        while (low <= high) {
            // The unsigned shift halves the sum correctly even if `low + high` overflows Int.
            val mid = (low + high).ushr(1)
            val midVal = directory[mid]

            if (midVal < `val`) {
                low = mid + 1
            } else if (midVal > `val`) {
                high = mid - 1
            } else {
                return mid
            }
        }
        return low  // key not found: the insertion point
    }

    @JvmStatic
    fun newFileSink(file: File): Sink {
        // `outputStream()` opens the file in truncating mode, so any existing content is replaced.
        return file.outputStream().sink()
    }

    @JvmStatic
    fun socketSink(socket: Socket): Sink {
        // When the timeout fires, the socket is closed, which unblocks a write stuck on it; no
        // deadline applies until one is set on the returned sink's timeout.
        val timeout = object : AsyncTimeout() { override fun timedOut() { socket.close() } }
        val outputStream = socket.getOutputStream()
        val sink = outputStream.sink()
        return timeout.sink(sink)
    }

    @JvmStatic
    fun socketSource(socket: Socket): Source {
        // Same closing timeout as `socketSink`, wrapped around the socket's input stream so that
        // blocked reads are broken.
        val timeout = object : AsyncTimeout() { override fun timedOut() { socket.close() } }
        val inputStream = socket.getInputStream()
        val source = inputStream.source()
        return timeout.source(source)
    }

    @JvmStatic
    fun isGetsocknameFailure(e: AssertionError): Boolean {
        // Requires both a cause and a message containing "getsockname failed"; any other assertion
        // error gives false.
        return e.cause != null && e.message != null && e.message!!.contains("getsockname failed")
    }

    // Suspends the caller and hands it together with the exception to a task on the default dispatcher.
    @JvmStatic
    suspend fun resumeWithException(e: Exception) {
        // Returning COROUTINE_SUSPENDED suspends the caller; the dispatched runnable resumes it
        // through its own interceptor, so the exception is thrown at the caller's suspension
        // point.
        suspendCoroutineUninterceptedOrReturn<Unit> { continuation ->
            Dispatchers.Default.dispatch(continuation.context, Runnable { continuation.intercepted().resumeWithException(e) })
            COROUTINE_SUSPENDED
        }
    }

    @JvmStatic
    fun isAndroidRuntime(): Boolean {
        var testFlag = false
        try {
            // Reflection avoids a compile-time dependency on Android; the result is true only when
            // `Looper` exists and `getMainLooper` returns non-null.
            val looper = Class.forName("android.os.Looper")
            val getMainLooper = looper.getDeclaredMethod("getMainLooper")
            val mainLooper = getMainLooper.invoke(null)
            // The four reflection failures caught below leave the flag false; any other exception
            // propagates to the caller.
            testFlag = (mainLooper != null)
        } catch (e: ClassNotFoundException) {
            // ignore
        } catch (e: NoSuchMethodException) {
            // ignore
        } catch (e: IllegalAccessException) {
            // ignore
        } catch (e: InvocationTargetException) {
            // ignore
        }
        return testFlag
    }

    @JvmStatic
    fun isAppDebuggable(): Boolean {
        val config = sdkConfig ?: return false;
        val callback = config.debugCheck as AppCallback
        // Both branches call the same check, so `kind` does not change the result.
        val debuggableFlag = when (callback.kind) {
            0 -> callback.application.isDebugMode()
            else -> callback.application.isDebugMode()
        }
        return debuggableFlag
    }

    @JvmStatic
    fun isProbablyUtf8(source: Buffer): Boolean {
        try {
            val prefix: Buffer = Buffer()
            // At most 64 bytes are copied into a separate buffer, so `source` is not consumed; an
            // empty buffer yields true.
            val byteCount: Long = if (source.size < 64) source.size else 64
            source.copyTo(prefix, 0, byteCount)
            // Checks up to 16 code points; any control character other than whitespace means the
            // data is treated as binary.
            for (i in 0 until 16) {
                if (prefix.exhausted()) {
                    break
                }
                val codePoint: Int = prefix.readUtf8CodePoint()
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false
                }
            }
            return true
        } catch (_: EOFException) {
            return false;  // Truncated UTF-8 sequence.
        }
    }

    @JvmStatic
    fun formatDuration(nanos: Long): String {
        var cost: String
        // Rounds to the nearest unit, away from zero: 1_499_999 ns gives (1_499_999 + 500_000) /
        // 1_000_000 = 1 ms. Thresholds sit 500 below each boundary, so 999_500 ns gives 1 ms
        // rather than 1000 µs.
        if (nanos <= -999_500_000) {
            cost = "${(nanos - 500_000_000) / 1_000_000_000} s "
        } else if (nanos <= -999_500) {
            cost = "${(nanos - 500_000) / 1_000_000} ms"
        } else if (nanos <= 0) {
            // Negative values mirror the positive branches: -1_500 ns gives (-1_500 - 500) / 1_000
            // = -2 µs.
            cost = "${(nanos - 500) / 1_000} \u00B5s"
        } else if (nanos < 999_500) {
            cost = "${(nanos + 500) / 1_000} \u00B5s"
        } else if (nanos < 999_500_000) {
            cost = "${(nanos + 500_000) / 1_000_000} ms"
        } else {
            cost = "${(nanos + 500_000_000) / 1_000_000_000} s "
        }
        // Right-aligned to width 6; the seconds strings end with a space so that "s " takes two
        // columns like "ms" and "µs", and "1 ms" becomes "  1 ms".
        return String.format("%6s", cost)
    }

    @JvmStatic
    fun appendText(path: String?, label: String?, text: String?) {
        // Empty path or label, or null text, writes nothing; an empty text still writes the label
        // block.
        if (path.isNullOrEmpty() || label.isNullOrEmpty() || text == null) return
        val content = "\n\n$label:\n$text\n\n"
        var raf: RandomAccessFile? = null
        try {
            // "rws" mode writes content and metadata synchronously to storage with each write.
            raf = RandomAccessFile(path, "rws")
            // write after the last non-zero byte of the file
            var pos = 0L
            if (raf.length() > 0L) {
                // The whole file is mapped read-only to scan back over trailing zero bytes: in a
                // 10-byte file ending in four zeros, the text starts at byte 6, writing over the
                // zero padding.
                val buffer = raf.channel.map(FileChannel.MapMode.READ_ONLY, 0L, raf.length())
                var end = raf.length()
                while (end > 0L && buffer.get(end.toInt() - 1) == 0.toByte()) {
                    end--
                }
                pos = end
            }
            raf.seek(pos)
            raf.write(content.toByteArray(Charsets.UTF_8))
        } catch (e: Exception) {
            // Any failure is logged and swallowed, so callers get no signal that the text was not
            // written.
            Log.e("xcrash", "FileManager appendText failed", e)
        } finally {
            if (raf != null) {
                try {
                    // A failure while closing is ignored, so it cannot hide the outcome of the
                    // write.
                    raf.close()
                } catch (_: Exception) {
                }
            }
        }
    }
}
