/*
 * A function object whose result depends on kind: 0 posts UiTask mode 1 to the UI thread, 1
 * returns total device memory as a Long, and any other kind refreshes the activity's downloads;
 * every case except 1 returns Unit.
 */
package app.bridge

import android.app.ActivityManager
import android.content.Context

import com.jaltanex.browser.MainActivity

class MainActivityAction(val activity: MainActivity, val kind: Int) : () -> Any {

    override fun invoke(): Any {
        when (kind) {
            0 -> {
                activity.runOnUiThread(UiTask(activity, 1))
                return Unit
            }

            1 -> {
                // Total device memory in MB, 2048 if it cannot be read
                return try {
                    val actManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    val memInfo = ActivityManager.MemoryInfo()
                    actManager.getMemoryInfo(memInfo)
                    // Integer division drops the remainder, e.g. 4,000,000,000 bytes / 1,048,576
                    // gives 3814.
                    memInfo.totalMem / (1024 * 1024)
                } catch (e: Exception) {
                    2048L
                }
            }

            else -> {
                activity.refreshDownloads()
                return Unit
            }
        }
    }
}
