// Stand-in replacement for the unserved Android support library (support-v4) class that ACRA
// 4.9.2 calls: only the members its classes call, on top of the platform.
package android.support.v4.content;

import android.content.Context;

import java.io.File;

public class ContextCompat {

    public static File getNoBackupFilesDir(Context context) {
        // Unlike support-v4, no fallback below API 21.
        return context.getNoBackupFilesDir();
    }
}
