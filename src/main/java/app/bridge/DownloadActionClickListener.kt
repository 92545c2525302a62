/*
 * Handles the buttons of one download row and picks the action by mode. Mode 0 cancels the
 * download through the DownloadManager singleton. Mode 1 removes every item with the same id from
 * the manager's list while holding that list's lock, then asks the activity to redraw its
 * downloads. Any other value, such as the 2 set by the secondary constructor, tries to open the
 * finished file. It shares the file through FileProvider under the authority packageName +
 * ".fileprovider" with read permission granted, and shows a toast naming the problem when opening
 * is not possible.
 */
package app.bridge

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.content.FileProvider
import com.jaltanex.browser.MainActivity
import java.io.File

class DownloadActionClickListener(val host: MainActivity, val download: DownloadItem, val mode: Int) : View.OnClickListener {

    constructor(item: DownloadItem, activity: MainActivity) : this(activity, item, 2)

    override fun onClick(v: View?) {
        when (mode) {
            0 -> {
                DownloadManager.instance.cancel(host, download.id)
            }
            1 -> {
                val manager = DownloadManager.instance
                synchronized(manager.items) {
                    manager.items.removeAll(DownloadIdMatcher(download))
                }
                host.refreshDownloads()
            }
            else -> {
                // This default message covers downloads that are not "Completed". The branches
                // below overwrite it, and only a successful startActivity returns without a toast.
                var error = "Download status: ${download.status}"
                if (download.status == "Completed") {
                    val file = File(download.filePath)
                    if (!file.exists()) {
                        error = "File no longer exists."
                    } else {
                        val intent = Intent(Intent.ACTION_VIEW)
                        val fileUri = FileProvider.getUriForFile(
                            host,
                            host.packageName + ".fileprovider",
                            file
                        )
                        val extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString())
                        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "*/*"
                        intent.setDataAndType(fileUri, mimeType)
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        try {
                            host.startActivity(intent)
                            return
                        } catch (e: Exception) {
                            error = "No app found to open this file."
                        }
                    }
                }
                Toast.makeText(host, error, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
