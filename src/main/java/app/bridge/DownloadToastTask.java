/*
 * Shows a short toast naming the download's file and then notifies the download manager's listener
 * if one is set. Mode 0 reports a cancellation; every other mode reports a completion. Each
 * instance carries the context for the toast, the item whose file name fills the text, and the
 * manager whose listener it calls.
 */
package app.bridge;

import android.content.Context;
import android.widget.Toast;

import kotlin.jvm.functions.Function0;

public final class DownloadToastTask implements Runnable {
    public final int kind;
    public final Context context;
    public final DownloadItem download;
    public final DownloadManager manager;

    public DownloadToastTask(Context context, DownloadItem downloadItem, DownloadManager downloadManager, int kind) {
        this.kind = kind;
        this.context = context;
        this.download = downloadItem;
        this.manager = downloadManager;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                Toast.makeText(this.context, "Download cancelled: " + this.download.fileName, Toast.LENGTH_SHORT).show();
                // The listener is read when the task runs, not when it is built, so a listener set
                // or cleared after queuing is the one used. Null means nobody is notified.
                Function0 listener = this.manager.listener;
                if (listener != null) {
                    listener.invoke();
                    break;
                }
                break;
            case 1:
                Toast.makeText(this.context, "Download complete: " + this.download.fileName, Toast.LENGTH_SHORT).show();
                Function0 listener1 = this.manager.listener;
                if (listener1 != null) {
                    listener1.invoke();
                    break;
                }
                break;
            default:
                Toast.makeText(this.context, "Download complete: " + this.download.fileName, Toast.LENGTH_SHORT).show();
                Function0 listener2 = this.manager.listener;
                if (listener2 != null) {
                    listener2.invoke();
                    break;
                }
                break;
        }
    }
}
