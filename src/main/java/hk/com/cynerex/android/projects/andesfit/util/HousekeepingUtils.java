package hk.com.cynerex.android.projects.andesfit.util;

import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * Where downloaded files go and what they are called.
 */
public class HousekeepingUtils {

    /**
     * @return the last path segment of the URL, or null when it has none.
     */
    public static String extractFilenameFromUrl(String url) {
        // A path of /a/report.pdf gives "report.pdf"; a query string is not part of the segment.
        return Uri.parse(url).getLastPathSegment();
    }

    /**
     * @return the public Downloads/AndesFit folder, which a PDF viewer or a mail app can read,
     * ending with a separator.
     */
    public static String getDirectoryPathForReport() {
        // The folder is only named here, not created.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()
                + File.separator + AppUtil.MEDIA_DIRECTORY_NAME + File.separator;
    }
}
