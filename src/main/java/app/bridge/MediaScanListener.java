/*
 * Serves as a media scanner completion callback. When a scan finishes it reads the shared
 * DownloadManager instance.
 */
package app.bridge;

import android.media.MediaScannerConnection;
import android.net.Uri;

public final class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {
    @Override
    public final void onScanCompleted(String path, Uri uri) {
        DownloadManager instance = DownloadManager.instance;
    }
}
