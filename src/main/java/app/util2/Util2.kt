package app.util2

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
