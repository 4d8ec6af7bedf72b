/*
 * Collects stateless helpers on one companion object: property-list value access, byte and TLV
 * encoding and decoding, a tag-byte parser that yields button actions and pointer ranges, IPv6 and
 * hostname normalization, file writes and deletes, coroutine and RxJava plumbing, and device
 * address caching. The descriptor path runs parseDescriptors → parseSegments → parseActions, or
 * parseButtonActions → parseActions, where parseActions turns tag bytes into CounterState items
 * with running bit offsets that the callers copy into ButtonActionData or ResourceEntry fields.
 * The only shared state is httpClient, created lazily by getHttpClient, and errorConsumer, read by
 * deliverError. Most other helpers stand alone or call one sibling, such as normalizeHost with
 * parseIpv6 or countSequences with binomial.
 */
package app.util3

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Looper
import android.os.SystemProperties
import android.view.SurfaceControl

import androidx.activity.result.Strings
import com.android.server.display.DisplayControl

import app.event.ButtonActionData
import app.event.CounterState
import app.event.EventList
import app.event.IndexedStore
import okhttp3.OkHttpClient
import okhttp3.internal.parseHexDigit
import okio.Buffer
import app.pc.StateEntry
import com.dd.plist.NSNumber
import com.dd.plist.NSObject
import com.dd.plist.NSString
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.functions.Supplier
import io.reactivex.rxjava3.exceptions.CompositeException
import io.reactivex.rxjava3.exceptions.OnErrorNotImplementedException
import io.reactivex.rxjava3.exceptions.MissingBackpressureException
import io.reactivex.rxjava3.exceptions.QueueOverflowException
import io.reactivex.rxjava3.exceptions.UndeliverableException
import io.reactivex.rxjava3.internal.util.ExceptionHelper
import app.resources.ResourceEntry
import app.iap.params.Iap2StructParam
import app.iap.params.TlvEmpty
import app.tlv.TlvValue
import app.util.AppUtils as LogUtils
import app.util2.trimStackTrace

import io.reactivex.rxjava3.functions.Consumer

import crypto.MergedHolder

import com.alvanor.lanberex.MainApplication

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.resume
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3
import kotlin.jvm.functions.Function4
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.reflect.KClass

import kotlin.ranges.IntProgression
import kotlin.ranges.IntRange

import kotlinx.coroutines.CopyableThreadContextElement
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.suspendCancellableCoroutine

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import java.io.BufferedWriter
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FileWriter
import java.net.IDN
import java.net.InetAddress
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import java.util.Objects
import java.util.Scanner
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

abstract class AppUtils {
    /**
     * No helper in the companion calls this; subclasses supply it.
     */
    abstract fun resolveAddresses(hostname: String, cached: List<InetAddress>): List<InetAddress>

    companion object {
        // Shared client built on the first getHttpClient call; a client assigned here beforehand
        // is returned by getHttpClient as it is.
        @JvmField
        var httpClient: OkHttpClient? = null

        // Receiver for errors passed to deliverError; while null, those errors go straight to the
        // current thread's uncaught exception handler.
        @JvmField
        @Volatile var errorConsumer: Consumer<in Throwable>? = null

        @JvmStatic
        fun getIntValue(value: NSObject?): Int {
            // A missing value gives -255; a value that is not an NSNumber throws
            // ClassCastException.
            if (value == null) return -255
            return (value as NSNumber).intValue()
        }

        // Maps a primitive KClass to its wrapper class, so Int::class gives java.lang.Integer;
        // non-primitive classes come back unchanged. The cast expects a class-based reference such
        // as a ::class literal and throws ClassCastException for any other KClass implementation.
        @JvmStatic
        fun KClass<*>.toBoxedClass(): Class<*> {
            val jClass = (this as kotlin.jvm.internal.ClassBasedDeclarationContainer).jClass
            if (!jClass.isPrimitive) return jClass
            // void counts as primitive too and maps to Void; the else branch keeps any other
            // primitive name as the primitive class.
            return when (jClass.name) {
                "boolean" -> Boolean::class.javaObjectType
                "char" -> Char::class.javaObjectType
                "byte" -> Byte::class.javaObjectType
                "short" -> Short::class.javaObjectType
                "int" -> Int::class.javaObjectType
                "float" -> Float::class.javaObjectType
                "long" -> Long::class.javaObjectType
                "double" -> Double::class.javaObjectType
                "void" -> Void::class.java
                else -> jClass
            }
        }

        // Returns the shared client, creating it on first use with equal connect, read and write
        // timeouts and with retries on connection failure enabled.
        @JvmStatic
        fun getHttpClient(): OkHttpClient {
            if (httpClient == null) {
                val builder = OkHttpClient.Builder()
                val unit = TimeUnit.SECONDS
                // Each timeout is OkHttp's default of 10 s.
                builder.connectTimeout(10, unit)
                builder.readTimeout(10, unit)
                builder.writeTimeout(10, unit)
                builder.retryOnConnectionFailure(true)
                httpClient = builder.build()
            }
            return httpClient!!
        }

        // Returns the model name, without its fixed six-character prefix when that is present,
        // joined by a slash to the product name; if reading either property throws, the
        // placeholder UnKnowProductInfo is returned instead.
        @JvmStatic
        fun getProductInfo(): String {
            var productInfo = "UnKnowProductInfo"
            try {
                val systemModel = SystemProperties.get("ro.product.model")
                val productName = SystemProperties.get("ro.product.name")
                productInfo = (if (systemModel.startsWith("ACMEX ")) {
                    systemModel.substring(6)
                } else {
                    systemModel
                } + "/" + productName)
            } catch (ignored: Throwable) {
            }
            return productInfo
        }

        // Returns the last element the progression first..last by step actually reaches, by
        // aligning last to the residue of first modulo the step; the double remainder keeps
        // negative operands within 0 until step. For (0, 10, 3) the residues are 0 and 1, so the
        // result is 9 (0, 3, 6, 9); for (10, 0, -3) it is 1 (10, 7, 4, 1). When first is already
        // at or past last in the step's direction, last comes back unchanged; a zero step throws.
        @JvmStatic
        fun lastProgressionElement(first: Int, last: Int, step: Int): Int {
            if (step > 0) {
                if (first >= last) return last
                val remainder = last % step
                val lastMod = if (remainder < 0) remainder + step else remainder
                val firstRemainder = first % step
                val firstMod = if (firstRemainder < 0) firstRemainder + step else firstRemainder
                // Subtracting the normalized residue difference from last lands on the nearest
                // reachable element that is not above last.
                val diff = (lastMod - firstMod) % step
                return last - (if (diff < 0) diff + step else diff)
            }
            if (step < 0) {
                if (first <= last) return last
                val stepAbs = -step
                val remainder = first % stepAbs
                val firstMod = if (remainder < 0) remainder + stepAbs else remainder
                val lastRemainder = last % stepAbs
                val lastMod = if (lastRemainder < 0) lastRemainder + stepAbs else lastRemainder
                val diff = (firstMod - lastMod) % stepAbs
                // For a negative step the correction is added, so the result is the nearest
                // reachable element that is not below last.
                return last + (if (diff < 0) diff + stepAbs else diff)
            }
            throw IllegalArgumentException("Step is zero.")
        }

        // For each position except the last, and each value from 1 to values[i] - 1, adds
        // binomial(totalSum - value - 1, numValues - i - 2) and subtracts the tail counts whose
        // remaining sum exceeds target. totalSum starts as the sum of all values and drops after
        // each position. Example: countSequences([2, 2], 3, false) has i = 0, value 1, binomial(2,
        // 0) = 1, and 4 - 1 = 3 is not above target, so the result is 1. All arithmetic is Int.
        @JvmStatic
        fun countSequences(values: IntArray, target: Int, constrained: Boolean): Int {
            var totalSum = values.sum()
            val numValues = values.size
            var result = 0
            var seen = 0
            for (i in 0 until numValues - 1) {
                val bit = 1 shl i
                seen = seen or bit
                // The value range is empty when values[i] is 0 or 1, so such a position adds
                // nothing and only reduces totalSum.
                for (value in 1 until values[i]) {
                    var count = binomial(totalSum - value - 1, numValues - i - 2)
                    if (constrained && seen == 0) {
                        if (totalSum - value - (numValues - i - 1) >= numValues - i - 1) {
                            count -= binomial(totalSum - value - numValues + i, numValues - i - 2)
                        }
                    }
                    // With two or more positions left, every tail sum j from max down to target +
                    // 1 is subtracted, weighted by the number of remaining positions; with one
                    // position left, the single fill is dropped only when the leftover sum is
                    // above target.
                    if (numValues - i - 1 > 1) {
                        var sub = 0
                        val max = totalSum - value - (numValues - i - 2)
                        for (j in max downTo target + 1) {
                            sub += binomial(totalSum - value - j - 1, numValues - i - 3)
                        }
                        count -= (numValues - i - 1) * sub
                    } else {
                        if (totalSum - value > target) {
                            count -= 1
                        }
                    }
                    result += count
                    seen = seen and bit.inv()
                }
                // The remaining sum shrinks by the value consumed at this position
                totalSum -= maxOf(values[i], 1)
            }
            return result
        }

        @JvmStatic
        fun getStringValue(p: NSObject?): String {
            // Null gives an empty string; a value that is not an NSString throws
            // ClassCastException.
            if (p == null) {
                return ""
            }
            return (p as NSString).content
        }

        // Returns the continuation wrapped by the ContinuationInterceptor in its context;
        // startCoroutineSafely resumes the coroutine through this.
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> {
            return continuation.intercepted()
        }

        // Character.isWhitespace misses no-break spaces such as U+00A0, which isSpaceChar catches,
        // and isSpaceChar misses tab and newline, which isWhitespace catches; together they cover
        // both groups.
        @JvmStatic
        fun isBlankChar(char: Char): Boolean {
            return Character.isWhitespace(char) || Character.isSpaceChar(char)
        }

        // Delegates to lazy(), whose default mode is synchronized, so the initializer runs at most
        // once even when several threads read the value.
        @JvmStatic
        fun <T: Any?> createLazy(initializer: () -> T): Lazy<T> = lazy(initializer)

        // Fills config.bluetoothAddr only when it is null or empty: the default adapter's address
        // is lowercased with the default locale and stored. A missing adapter, a null or empty
        // address, or the one fixed value the code rejects leaves the config untouched, so a later
        // call can try again.
        @JvmStatic
        fun cacheBluetoothAddr(context: Context) {
            val config = MainApplication.getLocalConfig(context)
            val btAddr = config.bluetoothAddr
            if (btAddr == null || btAddr == "") {
                val adapter = BluetoothAdapter.getDefaultAdapter()
                val address = adapter?.address
                var bluetoothAddr: String? = null
                if (address != null && address != "" && address != "02:00:00:00:00:00") {
                    bluetoothAddr = address.lowercase(Locale.getDefault())
                }
                if (bluetoothAddr != null) {
                    config.bluetoothAddr = bluetoothAddr
                }
            }
        }

        // Uses the same store-once rule as cacheBluetoothAddr, taking the first entry of
        // WifiManager.factoryMacAddresses. Any throwable from the lookup, including a failed cast
        // of the system service, is logged and leaves config.wifiAddr as it was; a null first
        // entry stores nothing either.
        @JvmStatic
        fun cacheWifiAddr(context: Context) {
            val config = MainApplication.getLocalConfig(context)
            val wifiAddr = config.wifiAddr
            if (wifiAddr == null || wifiAddr == "") {
                var macAddress: String? = null
                try {
                    val macAddresses = (context.getSystemService(Context.WIFI_SERVICE) as WifiManager).factoryMacAddresses
                    if (macAddresses.isNotEmpty()) {
                        macAddress = macAddresses[0]?.lowercase(Locale.getDefault())
                    }
                } catch (throwable: Throwable) {
                    LogUtils.logThrowable("AT08041206", throwable)
                }
                if (macAddress != null) {
                    config.wifiAddr = macAddress
                }
            }
        }

        // Routes an error that no subscriber took. A null becomes a NullPointerException, the
        // listed RxJava, state, argument and composite exceptions pass as they are, and any other
        // throwable is wrapped in UndeliverableException. If errorConsumer is set it receives the
        // result and the method returns. If the consumer throws, that throwable is printed and
        // handed to the current thread's uncaught handler, and then the routed error is printed
        // and handed over as well. With no consumer only those last two steps run.
        @JvmStatic
        fun deliverError(error: Throwable?) {
            // Read once into a local, so a concurrent change of the volatile field can't swap the
            // consumer between the null check and the call.
            val consumer = errorConsumer
            val exception = error
                ?: ExceptionHelper.createNullPointerException("onError called with a null Throwable.")
            val undeliverable = if (error == null || error is OnErrorNotImplementedException
                || error is MissingBackpressureException || error is QueueOverflowException
                || error is IllegalStateException || error is NullPointerException
                || error is IllegalArgumentException || error is CompositeException
            ) {
                exception
            } else {
                UndeliverableException(error)
            }
            if (consumer != null) {
                try {
                    consumer.accept(undeliverable)
                    return
                } catch (unknownError: Throwable) {
                    unknownError.printStackTrace()
                    val thread = Thread.currentThread()
                    thread.uncaughtExceptionHandler.uncaughtException(thread, unknownError)
                }
            }
            undeliverable.printStackTrace()
            val thread = Thread.currentThread()
            thread.uncaughtExceptionHandler.uncaughtException(thread, undeliverable)
        }

        @JvmStatic
        fun requireRunnable(runnable: Runnable): Runnable {
            return Objects.requireNonNull(runnable, "run is null")
        }

        // Makes two passes over the same map: the first sizes the output from each value's
        // length() plus a 4-byte header, the second writes the headers and copies toBytes(). An
        // Iap2StructParam gets no header and is copied as it is; a null value or a TlvEmpty gets
        // only a header. Each header holds the big-endian total length (value size + 4) and the
        // big-endian key, both cut to 16 bits. Key 0x0102 with a 3-byte value yields 00 07 01 02
        // followed by the three bytes. toBytes() must return exactly length() bytes, or the copy
        // overruns or leaves zero bytes at the end.
        @JvmStatic
        fun encodeEntries(map: Map<Int, TlvValue?>): ByteArray {
            var totalSize = 0
            for (entry in map.entries) {
                val value = entry.value
                val headSize = if (value is Iap2StructParam) 0 else 4
                val valueSize = value?.length() ?: 0
                totalSize += headSize + valueSize
            }
            val result = ByteArray(totalSize)
            var offset = 0
            // Entries are written in the map's iteration order, so a LinkedHashMap keeps its
            // insertion order on the wire.
            for (entry in map.entries) {
                val value = entry.value
                val key = entry.key
                val valueSize = value?.length() ?: 0
                val containerFrame = value is Iap2StructParam
                if (!containerFrame) {
                    val totalLength = valueSize + 4
                    // Kotlin infix calls bind left to right, so this reads as (totalLength and
                    // 0xFF00) shr 8.
                    result[offset] = (totalLength and 0xFF00 shr 8).toByte()
                    result[offset + 1] = (totalLength and 255).toByte()
                    result[offset + 2] = (key and 0xFF00 shr 8).toByte()
                    result[offset + 3] = (key and 255).toByte()
                    offset += 4
                }
                if (value != null && value !is TlvEmpty) {
                    val bytes = value.toBytes()
                    System.arraycopy(bytes, 0, result, offset, bytes.size)
                    offset += bytes.size
                }
            }
            return result
        }

        // The name InfoStep calls.
        @JvmStatic
        fun parseReportDescriptor(data: ByteArray): Array<ButtonActionData>? = parseButtonActions(data)

        // Cuts the slice that parseActions reads and turns its items into button actions. The
        // slice starts at 1 when data begins with bytes -95, 1 and at 0 otherwise, and ends before
        // the first -64 at or after that start. With no such -64, or with an empty slice, the
        // result is null. Each item becomes a ButtonActionData with its bit position, width and
        // logical range, and an action code picked from its usage; null also comes back when no
        // item survives the filter.
        @JvmStatic
        fun parseButtonActions(data: ByteArray): Array<ButtonActionData>? {
            var actionTagIndex = 0
            var capabilityTagIndex = 0
            var hasTag1 = false
            var index = 0
            scan@ while (index < data.size) {
                if (!hasTag1) {
                    if (index + 1 < data.size && data[index].toInt() == -95 && data[index + 1].toInt() == 1) {
                        index++
                        hasTag1 = true
                    }
                    // This first pass already searches the rest of the array for -64, so later
                    // iterations only repeat the same search on a shorter tail.
                    for (k in index until data.size) {
                        if (data[k].toInt() == -64) {
                            capabilityTagIndex = k
                            actionTagIndex = index
                            break@scan
                        }
                    }
                    actionTagIndex = index
                }
                index++
            }
            // capabilityTagIndex stays 0 when no -64 was found; together with an empty slice that
            // is the null case.
            if (actionTagIndex >= capabilityTagIndex || capabilityTagIndex == 0) {
                return null
            }
            val buffer = ByteArray(capabilityTagIndex - actionTagIndex)
            System.arraycopy(data, actionTagIndex, buffer, 0, buffer.size)
            val actionList = parseActions(buffer).order
            if (actionList.size <= 0) {
                return null
            }
            val buttonList = ArrayList<ButtonActionData>()
            // order holds the items of every closed layer in layer order, so the actions come out
            // in the order the items appeared in the data.
            for (usageItem in actionList as ArrayList<CounterState>) {
                val action = ButtonActionData()
                // bitOffset carries the running offset and bitSize the width that parseActions
                // assigned.
                action.start = usageItem.bitOffset
                action.length = usageItem.bitSize
                // Usage values not listed here map to 1, and the filter below drops those entries.
                action.action = when (usageItem.usage) {
                    205 -> 6
                    176 -> 2
                    177 -> 3
                    181 -> 4
                    182 -> 5
                    0x1 -> 12
                    0x20 -> 10
                    0x26 -> 11
                    0x38 -> 13
                    0x223 -> 7
                    0x224 -> 8
                    0x29e -> 9
                    else -> 1
                }
                action.min = usageItem.logicalMin
                action.max = usageItem.logicalMax
                // A zero logicalMax is stored as 1; every other value, negatives included, passes
                // unchanged.
                if (action.max == 0) {
                    action.max = 1
                }
                if (action.action != 1 && action.length > 0) {
                    buttonList.add(action)
                }
            }
            if (buttonList.size <= 0) {
                return null
            }
            return buttonList.toTypedArray()
        }

        // Reads a tag-byte stream into layers. Tags -107, 21, 117 and 37 each take one signed
        // operand byte into the pending StateEntry (appStateId, entity, mode, speechMode); 38
        // takes two little-endian bytes into speechMode, and 10 adds a CounterState built from two
        // little-endian bytes. Tag 9 adds a CounterState from one unsigned byte, -127 closes a
        // layer, and -64 stops. Tags 5, 9 and -127 advance two bytes and any other byte advances
        // one. Closed layers go into entries keyed 0, 1, 2 and so on, and order concatenates their
        // items.
        @JvmStatic
        fun parseActions(data: ByteArray): IndexedStore {
            val store = IndexedStore()
            store.entries = LinkedHashMap<Any?, Any?>()
            store.order = ArrayList<Any?>()

            // Pending state of the open layer; a fresh StateEntry(2) replaces it when a layer
            // closes, so each layer's values start over.
            var current = StateEntry(2)
            var events = EventList()

            var index = 0
            var layerIndex = 0
            // Never reset inside a call, so bit offsets keep counting across layers; each call to
            // parseActions starts again at 0.
            var bitOffset = 0

            loop_continue@ while (index < data.size) {
                val tag = data[index].toInt()
                if (tag != 5) {
                    val items = events.items as ArrayList<CounterState>
                    if (tag != -127) {
                        when (tag) {
                            -107 -> {
                                // A truncated operand at the end of data stops parsing; the open
                                // layer is then not stored, because only tag -127 stores a layer.
                                if (index + 1 >= data.size) break@loop_continue
                                index++
                                current.appStateId = data[index].toInt()
                                index++
                                continue@loop_continue
                            }

                            -64 -> break@loop_continue
                            21 -> {
                                if (index + 1 >= data.size) break@loop_continue
                                index++
                                current.entity = data[index].toInt()
                                index++
                                continue@loop_continue
                            }

                            117 -> {
                                if (index + 1 >= data.size) break@loop_continue
                                index++
                                current.mode = data[index].toInt()
                                index++
                                continue@loop_continue
                            }

                            38 -> {
                                if (index + 2 >= data.size) break@loop_continue
                                // Little-endian, with the byte right after the tag as the low
                                // byte: bytes 38, 0xFF, 0x7F give speechMode 32767.
                                val high = (data[index + 2].toInt() and 0xFF) shl 8
                                current.speechMode = (data[index + 1].toInt() and 0xFF) or high
                                index += 3
                                continue@loop_continue
                            }

                            37 -> {
                                if (index + 1 >= data.size) break@loop_continue
                                index++
                                current.speechMode = data[index].toInt()
                                index++
                                continue@loop_continue
                            }

                            10 -> {
                                if (index + 2 >= data.size) break@loop_continue
                                val high = (data[index + 2].toInt() and 0xFF) shl 8
                                val encoded = (data[index + 1].toInt() and 0xFF) or high
                                // Two-byte form of tag 9: bytes 10, 0x23, 0x02 add an item built
                                // from 0x223.
                                items.add(CounterState(encoded))
                                index += 3
                                continue@loop_continue
                            }

                            // Adds an item from the unsigned next byte unless the three bytes
                            // after the tag are 1, -95, 1, in which case nothing is added; either
                            // way control falls through to the two-byte advance at the end of the
                            // loop.
                            9 -> {
                                if (index + 1 >= data.size) break@loop_continue
                                val high = index + 3
                                val smallEvent = high < data.size
                                if (!smallEvent || data[index + 1].toInt() != 1 || data[index + 2].toInt() != -95 || data[high].toInt() != 1) {
                                    val event = CounterState(data[index + 1].toInt() and 255)
                                    items.add(event)
                                }
                            }

                            else -> {
                                // Bytes that are not known tags are skipped one at a time.
                                index++
                                continue@loop_continue
                            }
                        }
                    } else {
                        // Tag -127 closes a layer. Items still marked bitSize == -1 take the
                        // pending state values, and bitOffset is a running offset that advances
                        // by mode for each assignment.
                        if (items.size > 0 && (Strings.fromEnd(items, 1) as CounterState).bitSize == -1) {
                            val ctx = current
                            // With appStateId above 1, the last appStateId items get consecutive
                            // offsets; for mode 8 and appStateId 2, offsets 0 and 8 are assigned
                            // and bitOffset ends at 16.
                            if (ctx.appStateId > 1) {
                                for (i in 0 until ctx.appStateId) {
                                    val slot = items.size - ctx.appStateId + i
                                    // Slots before the start of the list are skipped, but
                                    // bitOffset still advances for each of them, so the declared
                                    // count of widths is always consumed.
                                    if (slot in 0 until items.size) {
                                        val usageItem = items[slot]
                                        usageItem.bitOffset = bitOffset
                                        usageItem.bitSize = ctx.mode
                                        usageItem.logicalMin = ctx.entity
                                        usageItem.logicalMax = ctx.speechMode
                                    }
                                    bitOffset += ctx.mode
                                }
                            } else if (ctx.appStateId == 1) {
                                var lastIndex = items.size - 1
                                var placeholders = 0
                                while (lastIndex >= 0 && items[lastIndex].bitSize == -1) {
                                    placeholders++
                                    lastIndex--
                                }
                                // A single trailing placeholder takes the pending values at the
                                // current bit offset.
                                if (placeholders == 1) {
                                    val lastItem = Strings.fromEnd(items, 1) as CounterState
                                    lastItem.bitOffset = bitOffset
                                    lastItem.bitSize = ctx.mode
                                    lastItem.logicalMin = ctx.entity
                                    lastItem.logicalMax = ctx.speechMode
                                } else if (placeholders > 1) {
                                    // Every item in the layer, not only the placeholders, gets
                                    // logicalMax counting down from speechMode; three items with
                                    // speechMode 10 get 8, 9 and 10.
                                    for (j in items.size - 1 downTo 0) {
                                        val item = items[j]
                                        val delta = items.size - 1 - j
                                        item.bitOffset = bitOffset
                                        item.bitSize = ctx.mode
                                        item.logicalMin = ctx.entity
                                        item.logicalMax = ctx.speechMode - delta
                                    }
                                }
                                // The offset grows by one mode width however many items were
                                // assigned, so several placeholders in this branch share the same
                                // bitOffset.
                                bitOffset += ctx.mode
                            }
                        } else {
                            // With no pending placeholder, a padding item built from 0 with width
                            // mode × appStateId is appended and moves the offset on; mode 8 with
                            // appStateId 1 adds an 8-bit item and advances bitOffset by 8.
                            val filler = CounterState(0)
                            filler.bitOffset = bitOffset
                            filler.bitSize = current.mode * current.appStateId
                            bitOffset += filler.bitSize
                            items.add(filler)
                        }
                        // entries is a LinkedHashMap, so the final loop reads the layers back in
                        // the order they were closed.
                        store.entries[layerIndex] = events
                        current = StateEntry(2)
                        events = EventList()
                        layerIndex++
                    }
                }
                // Tags 5, 9 and -127 reach this step and skip one operand byte along with the tag.
                index += 2
            }

            // Layers with no items are skipped; the items of the rest are appended in key order.
            for (entry in store.entries.keys) {
                val stream = (store.entries[entry] as EventList?)?.items
                if (stream == null || stream.size <= 0) continue
                store.order.addAll(stream)
            }
            return store
        }

        /**
         * Parses TLV message data into a HashMap, format: [Len(2 byte)+TagId(2 byte)+Data]
         */
        @JvmStatic
        fun parseMessageMap(data: ByteArray, offset: Int, length: Int): HashMap<Int, ByteArray> {
            // Walks records from offset while the consumed count stays below length; the first two
            // bytes of each record are its total length, 4-byte header included. Bytes 00 06 00 01
            // AA BB give tag 1 → [AA, BB] and advance 6. A repeated tag keeps the last value. A
            // record length of 1 to 3 stores an empty array and advances by that length; a length
            // of 0 logs and stops. Reading past the array throws inside the try, which logs and
            // returns what was parsed so far.
            val result = HashMap<Int, ByteArray>()
            var index = 0
            try {
                while (index < length) {
                    val base = offset + index
                    val tagLength =
                        (data[base].toInt() and 255 shl 8) or (data[base + 1].toInt() and 255)
                    if (tagLength <= 0) {
                        // The dump covers data from index 0 for length bytes, not from offset.
                        LogUtils.logDebug("IU07190222", "Found MsgLen0 Data:" + toHexDumpLimit(data, length))
                        break
                    }
                    val tagId =
                        (data[base + 2].toInt() and 255 shl 8) or (data[base + 3].toInt() and 255)
                    val valueLength = tagLength - 4
                    val value = if (valueLength > 0) {
                        data.copyOfRange(base + 4, valueLength + base + 4)
                    } else {
                        ByteArray(0)
                    }
                    result[tagId] = value
                    index += tagLength
                }
            } catch (throwable: Throwable) {
                // Failures while logging are swallowed, so the partial map is still returned.
                try {
                    LogUtils.logThrowableWithTag(throwable, "IU07190222")
                    LogUtils.logThrowableWithTag(throwable, "data:" + toHexDump(data))
                } catch (ignored: Throwable) {
                }
            }
            return result
        }

        /**
         * parse HID descriptor
         */
        @JvmStatic
        fun parseDescriptors(data: ByteArray?): Array<MergedHolder>? {
            // Splits data at each (9, 34) byte pair through parseSegments and builds one
            // MergedHolder per segment, copying the items with usage 48, 49 and 51 into first,
            // second and third; range is set to max - min for the first two only. When no pair is
            // found, a 62-byte input equal to the fixed table below gets one fixed holder and any
            // other input gives null. A null data makes parseSegments throw NullPointerException.
            val segments = ArrayList<IndexedStore>()
            parseSegments(segments, data)
            if (segments.isEmpty()) {
                val expected = byteArrayOf(
                    5, 13, 9, 4, -95, 1, 5, 9, 25, 1, 41, 8, 21, 0, 37, 1, -107, 8,
                    117, 1, -127, 2, -107, 0, 117, 1, -127, 1, 5, 1, 9, 1, -95,
                    0, 9, 48, 9, 49, 22, 0, 0, 38, -1, 127, 54, 0, 0, 70, 0, 0, 85,
                    0, 101, 0, 117, 16, -107, 2, -127, 2, -64, -64
                )
                // All 62 bytes are compared; the loop does not stop at the first mismatch.
                if (data?.size == 62) {
                    var match = true
                    for (i in 0 until 62) {
                        if (expected[i] != data[i]) {
                            match = false
                        }
                    }
                    if (match) {
                        val parsed = arrayOf(MergedHolder(13, 0))
                        val descriptor = parsed[0]
                        val rangeX = ResourceEntry(3)
                        descriptor.first = rangeX
                        rangeX.start = 8
                        rangeX.length = 16
                        rangeX.min = 0
                        rangeX.max = 32767
                        rangeX.range = 32767
                        val rangeY = ResourceEntry(3)
                        descriptor.second = rangeY
                        rangeY.start = 24
                        rangeY.length = 16
                        rangeY.min = 0
                        rangeY.max = 32767
                        rangeY.range = 32767
                        val flagsEntry = ResourceEntry(3)
                        descriptor.third = flagsEntry
                        flagsEntry.start = 0
                        flagsEntry.length = 8
                        flagsEntry.min = 0
                        flagsEntry.max = 1
                        flagsEntry.range = 1
                        return parsed
                    }
                }
                return null
            } else {
                val result = Array(segments.size) { MergedHolder(13, 0) }
                for (i in 0 until result.size) {
                    val descriptor = result[i]
                    // first, second and third must already hold ResourceEntry objects, or the
                    // casts throw; a later item with the same usage overwrites an earlier one in
                    // the same holder.
                    for (usageItem in segments[i].order as ArrayList<CounterState>) {
                        when (usageItem.usage) {
                            48 -> {
                                val dimension = descriptor.first as ResourceEntry
                                dimension.start = usageItem.bitOffset
                                dimension.length = usageItem.bitSize
                                dimension.min = usageItem.logicalMin
                                dimension.max = usageItem.logicalMax
                                dimension.range = dimension.max - dimension.min
                            }

                            49 -> {
                                val dimension = descriptor.second as ResourceEntry
                                dimension.start = usageItem.bitOffset
                                dimension.length = usageItem.bitSize
                                dimension.min = usageItem.logicalMin
                                dimension.max = usageItem.logicalMax
                                dimension.range = dimension.max - dimension.min
                            }

                            51 -> {
                                val dimension = descriptor.third as ResourceEntry
                                dimension.start = usageItem.bitOffset
                                dimension.length = usageItem.bitSize
                                dimension.min = usageItem.logicalMin
                                dimension.max = usageItem.logicalMax
                            }
                        }
                    }
                }
                return result
            }
        }

        /**
         * Folds [block] into [env] unless [block] is empty.
         */
        @JvmStatic
        fun mergeContext(env: CoroutineContext, block: CoroutineContext): CoroutineContext {
            // Only a shortcut: env + EmptyCoroutineContext would return env anyway.
            if(block != EmptyCoroutineContext) {
                return env + block
            }
            return env
        }

        // Returns the file's first integer token, or 0 when the file is missing or its first token
        // isn't an int. Only FileNotFoundException is caught, so other failures such as a
        // SecurityException propagate; use closes the scanner and its file on every path.
        @JvmStatic
        fun readIntFromFile(path: String): Int {
            var value = 0
            try {
                val scanner = Scanner(File(path))
                scanner.use {
                    if (scanner.hasNextInt()) {
                        value = scanner.nextInt()
                    }
                }
            } catch (throwable: FileNotFoundException) {
                LogUtils.logThrowableWithTag(throwable, "AT08041206")
            }
            return value
        }

        // Deletes children first, since File.delete fails on a non-empty directory, then the file
        // itself. A failed delete is silent, and a null argument trips the !!; like any other
        // throwable here it is logged, not thrown.
        @JvmStatic
        fun deleteQuietly(file: File?) {
            try {
                if (file!!.isDirectory) {
                    for (child in file.listFiles().orEmpty()) {
                        deleteQuietly(child)
                    }
                }

                if (file.delete()) return
            } catch (throwable: Throwable) {
                LogUtils.logThrowable("AT08041206", throwable)
            }
        }

        // Rounds half away from zero by adding ±0.5 and truncating: 2.5 gives 3, -2.5 gives -3,
        // -2.4 gives -2. NaN gives 0 and values beyond the Int range clamp to its bounds.
        @JvmStatic
        fun roundHalfUp(value: Float): Int {
            return (value + if (value < 0f) -0.5f else 0.5f).toInt()
        }

        // Applies the same power mode to every physical display through DisplayControl and
        // SurfaceControl; below API 29, or when the id list is null, it does nothing. state
        // reaches setDisplayPowerMode unchanged.
        @JvmStatic
        fun setDisplayPower(state: Int) {
            if (Build.VERSION.SDK_INT < 29) return
            for (displayId in DisplayControl.getPhysicalDisplayIds() ?: return) {
                val token = DisplayControl.getPhysicalDisplayToken(displayId)
                SurfaceControl.setDisplayPowerMode(token, state)
            }
        }

        // 0x1234 gives 0x12; for negative input the sign bits are masked off, so -1 gives 255,
        // which as a Byte is -1.
        @JvmStatic
        fun highByte(value: Int): Byte {
            val longVal = value.toLong()
            return (longVal shr 8 and 0xFF).toByte()
        }

        // Creates the coroutine for block with its receiver, intercepts it so it starts on its
        // dispatcher, and resumes it with Unit. If creation or that first resume throws,
        // completion is resumed with the failure before the error is rethrown, so both the caller
        // and the completion see it.
        @JvmStatic
        fun startCoroutineSafely(
            block: Function2<Any?, Continuation<Any?>, Any?>,
            receiver: Any?,
            completion: Continuation<Any?>
        ) {
            try {
                interceptContinuation(createCoroutine(receiver, completion, block)).resume(Unit)
            } catch (error: Throwable) {
                val result = Result.failure<Any?>(error)
                completion.resumeWith(result)
                throw error
            }
        }

        // Suspends the producer until its channel closes, then runs cleanup once, also when the
        // wait ends through cancellation or any other throwable, which is rethrown after cleanup.
        // The Job in the caller's context must be the ProducerScope itself; otherwise it throws
        // IllegalStateException before suspending.
        @JvmStatic
        suspend fun awaitChannelClose(
            channel: ProducerScope<*>,
            cleanup: () -> Unit
        ) {
            if (coroutineContext[kotlinx.coroutines.Job] !== channel) {
                throw IllegalStateException("awaitClose() can only be invoked from the producer context")
            } else {
                try {
                    suspendCancellableCoroutine<Unit> { continuation ->
                        channel.invokeOnClose {
                            continuation.resume(Unit)
                        }
                    }
                } catch (error: Throwable) {
                    cleanup()
                    throw error
                }
                cleanup()
            }
        }

        // Returns first..last with the given positive step, its sign taken from range.step. 1..10
        // with step 3 gives 1, 4, 7, 10, because fromClosedRange trims the last element to one the
        // step reaches.
        @JvmStatic
        fun stepProgression(range: IntRange, step: Int): IntProgression {
            if (step <= 0) {
                throw IllegalArgumentException("Step must be positive, was: $step.")
            }
            val increment = if (range.step > 0) step else -step
            return IntProgression.fromClosedRange(range.first, range.last, increment)
        }

        // Returns silently for null or when the function's arity equals arity: a FunctionBase
        // reports its own arity, otherwise the FunctionN interface it implements decides, and
        // anything else counts as -1. A non-function object always throws. On a mismatch it throws
        // a ClassCastException naming kotlin.jvm.functions.Function plus arity, after passing the
        // exception and this class's name to trimStackTrace.
        @JvmStatic
        fun checkFunctionArity(arity: Int, function: Any?) {
            if (function == null) return
            if (function is Function<*>) {
                val actualArity = when (function) {
                    is kotlin.jvm.internal.FunctionBase<*> -> function.arity
                    is Function0<*> -> 0
                    is Function1<*, *> -> 1
                    is Function2<*, *, *> -> 2
                    is Function3<*, *, *, *> -> 3
                    is Function4<*, *, *, *, *> -> 4
                    else -> -1
                }
                if (actualArity == arity) return
            }
            val functionName = "kotlin.jvm.functions.Function$arity"
            val message = "${function.javaClass.name} cannot be cast to $functionName"
            val exception = ClassCastException(message)
            trimStackTrace(AppUtils::class.java.name, exception)
            throw exception
        }

        // Exact, case-sensitive match through contentEquals; an empty array gives false.
        @JvmStatic
        fun containsString(array: Array<String>, value: String): Boolean {
            for (element in array) {
                if (value.contentEquals(element)) {
                    return true
                }
            }
            return false
        }

        // Big-endian unsigned 16-bit value from the first two bytes: 01 02 gives 258 and FF FF
        // gives 65535. An array shorter than two bytes throws.
        @JvmStatic
        fun readUnsignedShort(data: ByteArray): Int {
            return (data[0].toInt() and 255 shl 8) or (data[1].toInt() and 255)
        }

        // Int sum that wraps on overflow, the same as IntArray.sum().
        @JvmStatic
        fun sumInts(array: IntArray): Int {
            var total = 0
            for (value in array) {
                total += value
            }
            return total
        }

        /**
         * Bytes to Short
         */
        @JvmStatic
        fun makeShort(lowByte: Byte, highByte: Byte): Short {
            // The first argument is the low byte: (0x34, 0x12) gives 0x1234. A high byte of 0x80
            // or more gives a negative Short, so (0x00, 0xFF) gives -256.
            val value = (highByte.toInt() and 255 shl 8) or (lowByte.toInt() and 255)
            return value.toShort()
        }

        // Reads a decimal system property. If it is unset or unreadable under a SecurityManager,
        // default is returned without a range check; a value that isn't a base-10 Long or lies
        // outside min..max throws IllegalStateException. The argument order is default, min, max,
        // key.
        @JvmStatic
        fun getLongProperty(default: Long, min: Long, max: Long, key: String): Long {
            val value = try {
                System.getProperty(key)
            } catch (throwable: SecurityException) {
                null
            }
            if (value != null) {
                val parsed = value.toLongOrNull(10)
                if (parsed == null) {
                    throw IllegalStateException("System property '$key' has unrecognized value '$value'")
                }
                if (min > parsed || parsed > max) {
                    throw IllegalStateException("System property '$key' should be in range $min..$max, but is '$parsed'")
                }
                return parsed
            }
            return default
        }

        // min defaults to 1 and max to Int.MAX_VALUE; because both are Ints, any parsed value that
        // passes the range check fits, so toInt() loses nothing. default itself is returned as
        // given.
        @JvmStatic
        fun getIntProperty(key: String, default: Int, min: Int = 1, max: Int = Int.MAX_VALUE): Int {
            return getLongProperty(default.toLong(), min.toLong(), max.toLong(), key).toInt()
        }

        // Null gives NULL ARRAY; otherwise a length header is followed by each byte as %x with a
        // trailing comma. Formatter prints a Byte as its unsigned pattern, so -1 appears as 0xff
        // and 16 as 0x10.
        @JvmStatic
        fun toHexDump(data: ByteArray?): String {
            if(data == null) return "NULL ARRAY"
            var result = Strings.appendToString(StringBuilder("Len:"), data.size, " ")
            for (i in data.indices) {
                result = Strings.builder(result).append(String.format("0x%x,", data[i])).toString()
            }
            return result
        }

        // Same format over the first limit bytes only; a limit above data.size throws, and a limit
        // of 0 or less gives only the header.
        @JvmStatic
        fun toHexDumpLimit(data: ByteArray, limit: Int): String {
            var dump = Strings.concat("Len:", limit, " ")
            for (i in 0 until limit) {
                dump = Strings.builder(dump).append(String.format("0x%x,", data[i])).toString()
            }
            return dump
        }

        // Returns a canonical host or null. A host containing a colon is parsed as IPv6, brackets
        // removed, and printed back as lowercase hex groups without leading zeros, with the
        // longest run of at least two zero groups shortened to ::; an IPv4-mapped address comes
        // back from InetAddress as 4 bytes and is printed dotted. Any other host goes through
        // IDN.toASCII and lowercasing, and is rejected when empty, when it holds control or
        // non-ASCII characters or one of the listed delimiters, or when IDN refuses it.
        @JvmStatic
        fun normalizeHost(host: String): String? {
            if (host.contains(":")) {
                val normalized = (if (host.startsWith("[", false) && host.endsWith("]")) {
                    parseIpv6(1, host.length - 1, host)
                } else {
                    parseIpv6(0, host.length, host)
                }) ?: return null
                val address = normalized.address
                if (address.size == 16) {
                    // Find the longest run of zero groups to collapse into "::"
                    var zeroStart = -1
                    var zeroLen = 0
                    var index = 0
                    while (index < address.size) {
                        var next = index
                        while (next < 16 && address[next].toInt() == 0 && address[next + 1].toInt() == 0) {
                            next += 2
                        }
                        val len = next - index
                        // len counts bytes, so 4 means two groups: a lone zero group is printed as
                        // 0, and on a tie the first run wins because the test is strictly greater.
                        if (len > zeroLen && len >= 4) {
                            zeroStart = index
                            zeroLen = len
                        }
                        index = next + 2
                    }

                    // For 2001:db8:0:0:0:0:0:1 the run starts at byte 4 with length 10, so this
                    // loop writes 2001:db8::1.
                    val builder = Buffer()
                    var i = 0
                    while (i < address.size) {
                        if (i == zeroStart) {
                            builder.writeByte(':'.code)
                            i += zeroLen
                            // A run that reaches the end needs a second colon, as in 1::; a run at
                            // the start gets its second colon from the next group's separator, as
                            // in ::1.
                            if (i == 16) {
                                builder.writeByte(':'.code)
                            }
                        } else {
                            if (i > 0) {
                                builder.writeByte(':'.code)
                            }
                            val hi = address[i].toInt() and 255
                            val lo = address[i + 1].toInt() and 255
                            builder.writeHexadecimalUnsignedLong((hi shl 8 or lo).toLong())
                            i += 2
                        }
                    }
                    return builder.readUtf8()
                } else if (address.size == 4) {
                    return normalized.hostAddress
                } else {
                    // parseIpv6 returns InetAddress.getByAddress results, which hold 4 or 16
                    // bytes, so this branch is reached only if that changes.
                    throw AssertionError("Invalid IPv6 address: '$host'")
                }
            } else {
                return try {
                    // IDN.toASCII throws IllegalArgumentException for labels it can't convert,
                    // which the catch turns into null.
                    val ascii = IDN.toASCII(host)
                    val normalized = ascii.lowercase(Locale.US)
                    if (normalized.isEmpty()) return null
                    for (char in normalized) {
                        if (char <= 31.toChar() || char >= 127.toChar() || " #%/:?@[\\]".indexOf(char) != -1) {
                            return null
                        }
                    }
                    normalized
                } catch (throwable: IllegalArgumentException) {
                    null
                }
            }
        }

        // Takes the pixel diagonal over the physical diagonal divided by 25.4, times 1.5, as
        // baseDpi, and the shorter pixel side / 480 × 160 as smallestDpi. Unless the integer
        // estimate min side / baseDpi × 160 exceeds 1000, the smaller of the two wins; the choice
        // is then scaled by scalePercent and rounded down to an even number. For 344 × 194 at 1920
        // × 1080 and 90: baseDpi 212, smallestDpi 360, estimate 5 × 160 = 800, so 212 is scaled to
        // 190.
        @JvmStatic
        fun computeDpi(
            widthMm: Float,
            heightMm: Float,
            widthPx: Int,
            heightPx: Int,
            scalePercent: Int
        ): Int {
            val diagonalMm = sqrt(widthMm.toDouble().pow(2.0) + heightMm.toDouble().pow(2.0)) / 25.4
            val diagonalPx = sqrt(widthPx.toDouble().pow(2.0) + heightPx.toDouble().pow(2.0))
            val baseDpi = ((diagonalPx / diagonalMm) * 1.5).toInt()
            // Integer division: a baseDpi of 0, reached when the physical size is large for the
            // pixel count, throws ArithmeticException.
            val widthDpi = min(widthPx, heightPx) / baseDpi * 160
            val normalizedDpi = (min(widthPx, heightPx).toFloat() / 480.0f) * 160.0f
            val smallestDpi = floor(normalizedDpi.toDouble()).toInt()
            var finalDpi =
                if (widthDpi > 1000) smallestDpi else min(baseDpi, smallestDpi)
            finalDpi = floor(((finalDpi / 100.0f) * scalePercent).toDouble()).toInt()
            // An odd result drops by one, so 191 becomes 190.
            if ((finalDpi % 2).toDouble() != 0.0) {
                finalDpi--
            }
            LogUtils.logDebug(
                "AT08041206",
                Strings.builder("finalDpi:", finalDpi, " smallestDpi:", smallestDpi, " scale:").append(
                    scalePercent
                ).toString()
            )
            return finalDpi
        }

        // Half-open range from start until endExclusive: (0, 3) gives 0..2. An end of
        // Int.MIN_VALUE gives EMPTY, because subtracting 1 would wrap to Int.MAX_VALUE.
        @JvmStatic
        fun createIntRange(start: Int, endExclusive: Int): IntRange {
            return if (endExclusive <= Int.MIN_VALUE) {
                IntRange.EMPTY
            } else {
                IntRange(start, endExclusive - 1)
            }
        }

        // Calls the supplier once and rejects a null result with NullPointerException; any
        // throwable, that one included, goes through ExceptionHelper.wrapOrThrow and whatever it
        // returns is thrown.
        @JvmStatic
        fun requireScheduler(supplier: Supplier<Scheduler>): Scheduler {
            return try {
                val scheduler = supplier.get()
                java.util.Objects.requireNonNull(
                    scheduler,
                    "Scheduler Supplier result can't be null"
                ) as Scheduler
            } catch (throwable: Throwable) {
                throw ExceptionHelper.wrapOrThrow(throwable)
            }
        }

        // Accepts 2 through 36 inclusive, the radix range of Character.digit.
        @JvmStatic
        fun checkRadix(radix: Int) {
            val validRange = IntRange(2, 36)
            if (radix < 2 || radix > validRange.last) {
                throw IllegalArgumentException(Strings.builder("radix ", radix, " was not in valid range ").append(IntRange(2, 36)).toString())
            }
        }

        // Compares the main Looper with this thread's Looper; a thread without a Looper gets null
        // and fails as well.
        @JvmStatic
        fun checkMainThread() {
            if (Looper.getMainLooper() != Looper.myLooper()) {
                throw IllegalStateException("Must be called from the main thread.")
            }
        }

        // Returns the byte that makes the slice plus the checksum sum to 0 modulo 256. Bytes are
        // summed signed and cut to a Byte, and 256 minus that is cut again: 0x10 and 0x20 sum to
        // 48 and give 0xD0. A slice past the end of the array throws.
        @JvmStatic
        fun computeChecksum(data: ByteArray, startIndex: Int, length: Int): Byte {
            val sum = data.slice(startIndex until startIndex + length).sum().toByte()
            return (256 - sum).toByte()
        }

        // The driver lookup uses the path as given, while the write goes to the path
        // DevicePaths.path maps it to, which shadows the parameter. With a registered driver the
        // driver does the write; otherwise the file is created or overwritten. Any throwable is
        // logged, not thrown.
        @JvmStatic
        fun writeTextFile(path: String, content: String) {
            val driver = app.jalbevia.DevicePaths.drivers[path]
            val path = app.jalbevia.DevicePaths.path(path)
            try {
                if (driver != null) return driver.write(path, content)
                BufferedWriter(FileWriter(path)).use { writer ->
                    writer.write(content)
                }
            } catch (throwable: Throwable) {
                LogUtils.logThrowable("AT08041206", throwable)
            }
        }

        // An empty array returns before opening, so an existing file keeps its content. Otherwise
        // the file is created or truncated and written; exceptions are logged, other throwables
        // such as Errors are swallowed, and the stream is closed in finally on every path.
        @JvmStatic
        fun writeBytesFile(path: String, data: ByteArray) {
            if(data.size <= 0) return

            var outputStream : FileOutputStream?= null
            try{
                outputStream = FileOutputStream(path)
                outputStream.write(data)
                outputStream.flush()
            }catch (t: Exception){
                LogUtils.logThrowableWithTag(t,"AT08041206")
            }catch (ignored: Throwable){
            }finally {
                try {
                    outputStream?.close()
                }catch (ignored:Exception){}
            }
        }

        // Computes C(total, k) by multiplying total down to the larger of k and total - k while
        // dividing by 1, 2 and on up to the smaller; each partial result is itself a binomial
        // coefficient, so every division is exact. binomial(5, 2) runs 5 / 1 = 5, then 5 × 4 / 2 =
        // 10. A k of 0 or equal to total gives 1. All arithmetic is Int, so large arguments
        // overflow without notice.
        @JvmStatic
        fun binomial(total: Int, k: Int): Int {
            val delta = total - k
            val larger = if (delta > k) delta else k
            val smaller = if (delta > k) k else delta
            var result = 1
            var index = 1

            var currentN = total
            while (currentN > larger) {
                result *= currentN
                if (index <= smaller) {
                    result /= index
                    index++
                }
                currentN--
            }

            while (index <= smaller) {
                result /= index
                index++
            }

            return result
        }

        // Casts block to a suspend extension lambda and creates the coroutine without intercepting
        // or starting it; startCoroutineSafely intercepts and resumes the result.
        @JvmStatic
        fun createCoroutine(
            receiver: Any?,
            completion: Continuation<Any?>,
            block: Function2<Any?, Continuation<Any?>, Any?>
        ): Continuation<Any?> {
            // A BaseContinuationImpl builds its own continuation; otherwise the wrapper depends on
            // whether the context is empty.
            @Suppress("UNCHECKED_CAST")
            return (block as suspend Any?.() -> Any?).createCoroutineUnintercepted(receiver, completion) as Continuation<Any?>
        }

        // Parses input from pos until limit into 16 bytes, or returns null for any malformed text.
        // Each hex group of 1 to 4 digits fills two bytes; :: takes one group slot and records
        // where the zero fill goes; a dotted IPv4 tail is reparsed from the last group's start
        // into four bytes. If fewer than 16 bytes were written, the bytes after :: move to the end
        // and the gap is zeroed; without :: a short address is an error.
        @JvmStatic
        fun parseIpv6(pos: Int, limit: Int, input: String): InetAddress? {
            var index = pos
            val bytes = ByteArray(16)
            var write = 0
            var ellipsisIndex = -1
            var startIndex = -1

            // Parse segments
            while (index < limit) {
                if (write == 16) return null

                // A second :: is rejected; a trailing :: ends the loop with its slot already
                // counted.
                if (index + 2 <= limit && input.startsWith("::", index)) {
                    if (ellipsisIndex != -1) return null
                    write += 2
                    ellipsisIndex = write
                    if (index + 2 == limit) {
                        break
                    }
                    startIndex = index + 2
                } else {
                    // The first group needs no separator; every later one must follow a colon, or
                    // a dot that switches to IPv4 parsing.
                    if (write != 0) {
                        if (input.startsWith(":", index)) {
                            index += 1
                        } else if (!input.startsWith(".", index)) {
                            return null
                        } else {
                            // Embedded IPv4 address, written over the last parsed group
                            val startWrite = write - 2
                            var ipv4Write = startWrite
                            var ipv4Pos = startIndex
                            while (ipv4Pos < limit) {
                                if (ipv4Write == 16) return null
                                if (ipv4Write != startWrite) {
                                    if (input[ipv4Pos] != '.') return null
                                    ipv4Pos++
                                }
                                var octet = 0
                                var digitEnd = ipv4Pos
                                while (digitEnd < limit) {
                                    val c = input[digitEnd]
                                    if (c < '0' || c > '9') break
                                    // A digit after a leading 0 is rejected, so 01 fails while a
                                    // lone 0 is accepted.
                                    if (octet == 0 && ipv4Pos != digitEnd) return null
                                    octet = octet * 10 + c.code - '0'.code
                                    if (octet > 255) return null
                                    digitEnd++
                                }
                                if (digitEnd - ipv4Pos == 0) return null
                                bytes[ipv4Write] = octet.toByte()
                                ipv4Write++
                                ipv4Pos = digitEnd
                            }
                            // The dotted part must fill exactly the four bytes from write - 2,
                            // that is, four octets.
                            if (ipv4Write == write + 2) {
                                write += 2
                                break
                            }
                            return null
                        }
                    }
                    startIndex = index
                }

                index = startIndex
                var value = 0
                while (index < limit) {
                    val digit = input[index].parseHexDigit()
                    if (digit == -1) break
                    value = (value shl 4) + digit
                    index++
                }
                val groupLength = index - startIndex
                // Empty groups and groups longer than four hex digits are rejected.
                if (groupLength == 0 || groupLength > 4) return null
                bytes[write++] = (value ushr 8 and 0xff).toByte()
                bytes[write++] = (value and 0xff).toByte()
            }
            if (write != 16) {
                if (ellipsisIndex == -1) return null
                // For ::1, the :: leaves write at 2 and the group writes bytes 2 and 3; those two
                // bytes then move to 14 and 15, and bytes 2 to 13 are zeroed.
                val suffixLen = write - ellipsisIndex
                System.arraycopy(bytes, ellipsisIndex, bytes, 16 - suffixLen, suffixLen)
                bytes.fill(0, ellipsisIndex, 16 - write + ellipsisIndex)
                // getByAddress returns an Inet4Address when the bytes form an IPv4-mapped address,
                // which normalizeHost then prints dotted.
                return InetAddress.getByAddress(bytes)
            } else {
                return InetAddress.getByAddress(bytes)
            }
        }

        // Recursive delete that ignores individual failures; for a plain file listFiles returns
        // null, so only the file itself is deleted.
        @JvmStatic
        fun deleteDirectory(file: File) {
            if (!file.exists()) return

            val files = file.listFiles()
            files?.forEach {
                if (it.isDirectory) {
                    deleteDirectory(it)
                } else {
                    it.delete()
                }
            }
            file.delete()
        }

        // Euclidean distance computed in Double and narrowed to Float: (0, 0) to (3, 4) gives 5.
        @JvmStatic
        fun distanceFloat(x1: Float, y1: Float, x2: Float, y2: Float): Float {
            val left = (x1 - x2) * 1.0
            val right = (y1 - y2) * 1.0
            val sum = right * right + left * left
            return sqrt(sum).toFloat()
        }

        // Same result, but the differences are taken in Int before widening, so coordinates far
        // apart can wrap.
        @JvmStatic
        fun distanceInt(x1: Int, y1: Int, x2: Int, y2: Int): Float {
            val left = (x1 - x2) * 1.0
            val right = (y1 - y2) * 1.0
            val sum = right * right + left * left
            return sqrt(sum).toFloat()
        }

        // Emits each received element to collector until the channel closes: a normal close ends
        // the loop, and a close with a cause rethrows that cause. On any throwable, including one
        // from emit or from cancellation of the caller, a true third argument cancels the channel
        // with that CancellationException or a new one carrying the cause, and the throwable is
        // rethrown. After a normal finish, a true argument cancels the channel with no cause.
        @JvmStatic
        suspend fun consumeAndCollect(
           collector: FlowCollector<Any?>,
           channel: ReceiveChannel<Any?>,
           closeOnSuccess: Boolean
        ) {
            try {
                while (true) {
                    val result = channel.receiveCatching()
                    when {
                        result.isClosed -> {
                            val cause = result.exceptionOrNull()
                            if (cause == null) {
                                break
                            }
                            throw cause
                        }

                        result.isFailure -> throw IllegalStateException(
                            "Trying to call 'getOrThrow' on a failed channel result: $result"
                        )
                        else -> collector.emit(result.getOrThrow())
                    }
                }
            } catch (throwable: Throwable) {
                if (closeOnSuccess) {
                    val causeThrowable = (throwable as? CancellationException)
                        ?: CancellationException("Channel was consumed, consumer had failed").also {
                            it.initCause(throwable)
                        }
                    channel.cancel(causeThrowable)
                }
                throw throwable
            }
            if (closeOnSuccess) {
                channel.cancel(null)
            }
        }

        // Equal chars match at once; otherwise, with ignoreCase, the uppercase forms and then
        // their lowercase forms are compared, which catches letters whose uppercase forms differ
        // but whose lowercase forms agree. 'a' and 'A' match.
        @JvmStatic
        fun equalsCharIgnoreCase(left: Char, right: Char, ignoreCase: Boolean): Boolean {
            if (left == right) return true
            if (!ignoreCase) return false
            val upperLeft = left.uppercaseChar()
            val upperRight = right.uppercaseChar()
            return upperLeft == upperRight || upperLeft.lowercaseChar() == upperRight.lowercaseChar()
        }

        // Finds the first (9, 34) byte pair, parses the bytes after it up to the next such pair or
        // the end with parseActions, and recurses on the rest starting at that next pair, so
        // segments gets one IndexedStore per pair, in order. Bytes before the first pair are
        // ignored, data without a pair adds nothing, and null data throws NullPointerException.
        // Recursion depth grows with the number of pairs.
        @JvmStatic
        fun parseSegments(segments: ArrayList<IndexedStore>, data: ByteArray?) {
            var index = 0
            while (index < data!!.size) {
                if (index + 1 < data.size && data[index].toInt() == 9 && data[index + 1].toInt() == 34) {
                    val start = index + 2
                    var end = index + 2
                    while (end < data.size) {
                        if (end + 1 < data.size && data[end].toInt() == 9 && data[end + 1].toInt() == 34) {
                            break
                        }
                        end++
                    }
                    if (end == 0) {
                        end = data.size
                    }
                    val length = end - start
                    val bytes = ByteArray(length)
                    System.arraycopy(data, start, bytes, 0, length)
                    segments.add(parseActions(bytes))
                    if (end != data.size) {
                        val remaining = ByteArray(data.size - end)
                        System.arraycopy(data, end, remaining, 0, remaining.size)
                        parseSegments(segments, remaining)
                        return
                    }
                    return
                }
                index++
            }
        }

        // If neither context holds a CopyableThreadContextElement, returns context + block.
        // Otherwise each copyable element of context is merged with block's element of the same
        // key through mergeForChild, and that key is removed from block; copyable elements without
        // a partner are copied with copyForChild when the third argument is true and kept as they
        // are otherwise. If block had copyable elements, its leftovers are copied too.
        // Non-copyable elements are kept, and block's win on key clashes because block is added
        // last.
        @JvmStatic
        fun mergeContexts(context: CoroutineContext, block: CoroutineContext, debugProbes: Boolean): CoroutineContext {
            val hasPremain = context.fold(false) { result, element -> result || element is CopyableThreadContextElement<*> }
            val hasRemain = block.fold(false) { result, element -> result || element is CopyableThreadContextElement<*> }
            if (!hasPremain && !hasRemain) {
                return context + block
            } else {
                val combined = kotlin.jvm.internal.Ref.ObjectRef<Any?>()
                combined.element = block
                // combined.element starts as block and is read back after the fold, because
                // ContextMerger is given combined.
                val remaining = context.fold<CoroutineContext>(EmptyCoroutineContext) { result, element ->
                    if (element !is CopyableThreadContextElement<*>) return@fold result + element
                    val newElement = (combined.element as CoroutineContext)[element.key]
                    if (newElement == null) return@fold result + if (debugProbes) element.copyForChild() else element
                    combined.element = (combined.element as CoroutineContext).minusKey(element.key)
                    @Suppress("UNCHECKED_CAST")
                    result + (element as CopyableThreadContextElement<Any?>).mergeForChild(newElement)
                }
                if (hasRemain) {
                    combined.element = (combined.element as CoroutineContext).fold<CoroutineContext>(EmptyCoroutineContext) { result, element -> if (element is CopyableThreadContextElement<*>) result + element.copyForChild() else result + element }
                }
                return remaining + (combined.element as CoroutineContext)
            }
        }

        // Lists every activity that answers MAIN with the LAUNCHER category as a JSON object: p
        // holds package/activity class, l the label, and i is 1 for system or updated system apps
        // and 0 otherwise. An app whose package lookup or JSON write fails is left out, and a
        // package with several launcher activities appears once per activity.
        @JvmStatic
        fun getLauncherApps(context: Context): JSONArray {
            val pm = context.packageManager

            // 获取 Launcher 应用的 Intent
            val intent =  Intent(Intent.ACTION_MAIN, null).apply {
                addCategory(Intent.CATEGORY_LAUNCHER)
            }

            val obs = ArrayList<JSONObject>()
            // 查询所有 Launcher 应用
            val resolveInfoList = pm.queryIntentActivities(intent, 0)
            for (info in resolveInfoList) {
                try {
                    val packageName = info.activityInfo.packageName
                    val pInfo = pm.getPackageInfo(packageName, 0)
                    // The !! throws NullPointerException when applicationInfo is null; the catch
                    // clauses below don't cover it, so it propagates out of the method.
                    val isSystem = ((pInfo.applicationInfo!!.flags and ApplicationInfo.FLAG_SYSTEM) == 1)
                    val isUpdatedSystem = ((pInfo.applicationInfo!!.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)

                    val jo = JSONObject()
                    jo.put("p", "$packageName/${info.activityInfo.name}")
                    jo.put("l", info.activityInfo.loadLabel(pm).toString())
                    jo.put("i", if (isSystem || isUpdatedSystem) 1 else 0)

                    obs.add(jo)
                } catch (e: JSONException) {
                } catch (e: PackageManager.NameNotFoundException) {
                }
            }

            val index = arrayOf(
                "com.android.browser", // 浏览器
                "com.android.contacts",  // 通讯录
                "com.android.deskclock", // 时钟
                "com.android.dialer",  // 电话
                "com.android.gallery3d", // 相册
                "com.android.mms",  // 短信
                "com.mediatek.camera" // 照相机
            )

            // Other apps keep the query order and come first; the stock apps follow in the listed order.
            obs.sortWith(compareBy { jo -> index.indexOf(jo.optString("p").substringBefore('/')) })
            val jsonArray = JSONArray()
            for (jo in obs) {
                jsonArray.put(jo)
            }
            return jsonArray
        }

        // Reads a little-endian value from byte-aligned positions: bytes 34 12 at offset 0 with
        // length 16 give 0x1234. Unaligned offsets or lengths, negative values and ranges past the
        // end return 0, as does a length of 0. Lengths above 32 bits don't fit an Int: shift
        // counts wrap modulo 32, so higher bytes are ORed onto the low ones.
        @JvmStatic
        fun readBitsLe(buffer: ByteArray, bitOffset: Int, bitLength: Int): Int {
            if (bitOffset % 8 != 0 || bitLength % 8 != 0) return 0
            val byteOffset = bitOffset / 8
            val byteCount = bitLength / 8
            if (byteOffset < 0 || byteCount < 0 || byteOffset.toLong() + byteCount > buffer.size) return 0
            var result = 0
            for (i in byteCount - 1 downTo 0) {
                result = result or ((buffer[byteOffset + i].toInt() and 255) shl (i * 8))
            }
            return result
        }

        // Builds cacheDir/download_temp and creates it with its parents when missing; the mkdirs
        // result is not checked, so the path is returned even if creation failed.
        @JvmStatic
        fun getDownloadTempPath(context: Context): String {
            val downloadPath = String.format("%s/%s", context.cacheDir.absolutePath, "download_temp")
            val downloadDir = File(downloadPath)
            if (!downloadDir.exists()) {
                downloadDir.mkdirs()
            }
            return downloadPath
        }

        // The button actions of a HID component's report descriptor (IapSession keeps them where
        // MessageProcessor looks them up as ButtonActionData[]).
        @JvmStatic
        fun toPayload(data: ByteArray): Array<ButtonActionData>? {
            return parseButtonActions(data)
        }

        @JvmStatic
        fun offsetBy16(input: Int): Int {
            return input + 16
        }
    }
}
