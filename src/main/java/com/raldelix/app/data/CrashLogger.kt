/*
 * Replaces the process-wide uncaught-exception handler with one that overwrites a single file in
 * filesDir with the timestamp, thread, exception type, message and stack trace, then passes the
 * exception to the previously installed handler. Each call wraps whatever handler is current at
 * that moment.
 */
package com.raldelix.app.data

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CrashLogger {
    private const val FILE_NAME = "last_crash.log"

    fun install(context: Context) {
        val appContext = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                val file = File(appContext.filesDir, FILE_NAME)
                val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
                val stack = throwable.stackTraceToString()
                file.writeText(
                    buildString {
                        appendLine("timestamp=$ts")
                        appendLine("thread=${thread.name}")
                        appendLine("type=${throwable.javaClass.name}")
                        appendLine("message=${throwable.message ?: "n/a"}")
                        appendLine("stacktrace:")
                        appendLine(stack)
                    }
                )
            }
            // Chaining keeps the earlier crash behaviour. Because of runCatching above, a failed
            // write never stops this call.
            previous?.uncaughtException(thread, throwable)
        }
    }
}
