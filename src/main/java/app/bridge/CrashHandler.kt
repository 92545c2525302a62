package app.bridge

import android.util.Log
import com.jaltanex.browser.MainActivity
import java.io.File
import java.io.FileOutputStream

/**
 * Saves the stack trace of an uncaught exception to last_crash.txt, then passes it to the previous
 * handler.
 */
class CrashHandler(
    private val activity: MainActivity,
    private val fallbackHandler: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(t: Thread, e: Throwable) {
        try {
            // Overwrites the file each time, so only the latest crash is kept.
            FileOutputStream(File(activity.filesDir, "last_crash.txt")).use {
                it.write(Log.getStackTraceString(e).toByteArray())
            }
        } catch (ex: Exception) {
            // Writing the crash log is best effort; the crash is still passed on below
        }
        // When fallbackHandler is null, nothing else receives the exception.
        fallbackHandler?.uncaughtException(t, e)
    }
}
