/*
 * Runs one of two actions on the activity, chosen by which constructor built it. The
 * three-argument form sets mode 0 and hands the stored string to the activity's data-URL download
 * handler. The two-argument form sets mode 1 and opens a local file in an external viewer. For a
 * file, it builds a content URI through the app's FileProvider, picks a MIME type from the
 * extension and starts an ACTION_VIEW intent, showing a short toast instead when the file is
 * absent or no app accepts it.
 */
package app.bridge;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.jaltanex.browser.MainActivity;

import java.io.File;

public final class OpenFileRunnable implements Runnable
{
    public final String filePath;
    public final MainActivity activity;
    /**
     * Mode 0 means data-URL download and any other value means open the file; the constructor
     * fixes it.
     */
    public final int mode;

    public OpenFileRunnable(MainActivity activity, String payload, String mimeType)
    {
        this.mode = 0;
        this.activity = activity;
        this.filePath = payload;
    }

    public OpenFileRunnable(MainActivity activity, String path)
    {
        this.mode = 1;
        this.filePath = path;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run()
    {
        MainActivity activity = this.activity;
        String path = this.filePath;
        switch (this.mode)
        {
            case 0:
                activity.handleDataUrlDownload(path);
                return;
            default:
                File file = new File(path);
                String message;
                if (file.exists())
                {
                    Intent intent = new  Intent(Intent.ACTION_VIEW);
                    // The authority is the package name plus ".fileprovider", so it has to match
                    // the provider this app declares.
                    Uri uri = FileProvider.getUriForFile(activity,
                            activity.getPackageName() + ".fileprovider", file);
                    String fromFile = Uri.fromFile(file).toString();
                    String mimeTypeFromExtension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                            MimeTypeMap.getFileExtensionFromUrl(fromFile));
                    intent.setDataAndType(uri, mimeTypeFromExtension == null ? "*/*" : mimeTypeFromExtension);
                    // The read grant lets the receiving app read the
                    // content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try
                    {
                        // startActivity throws when no app handles this type and URI; the catch
                        // turns that into the "No app found" toast.
                        activity.startActivity(intent);
                        return;
                    }
                    catch (Exception unused)
                    {
                        message = "No app found to open file";
                    }
                }
                else
                {
                    message = "File not found";
                }
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }
}
