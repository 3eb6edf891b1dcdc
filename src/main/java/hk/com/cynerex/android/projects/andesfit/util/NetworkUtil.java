package hk.com.cynerex.android.projects.andesfit.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A collection of network related methods
 */
public class NetworkUtil {

    public static final String TAG = "NetworkUtil";

    /**
     * Return true if there is a valid Internet connection
     * @param context A valid Android application context
     * @return true if there is a valid Internet connection; false otherwise
     */
    public static boolean isNetworkConnected(Context context) {

        // getActiveNetworkInfo returns null when there is no default network, hence the null check
        // below.
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        return ((networkInfo != null) && networkInfo.isConnected());
    }

    /**
     * Download a remote file and store in a given directory with a given file name
     * @param remoteLocation Remote location of the file to be downloaded
     * @param targetFileName Target file name
     * @param destinationFolder Target folder of the downloaded file
     * @return Path of the target downloaded file
     */
    public static String downloadFile(String remoteLocation, String targetFileName, String destinationFolder) {

        File targetFolder = new File(destinationFolder);
        // Result of mkdirs is ignored; if the folder cannot be made, opening the stream fails and
        // null is returned.
        targetFolder.mkdirs();

        String destinationFile = targetFolder.getPath() + File.separator + targetFileName;


        File file = new File(destinationFile);

        FileOutputStream fos;
        try {

            // The target file is created or truncated before the connection is tried, so a failed
            // download can leave an empty or partial file behind.
            fos = new FileOutputStream(file);

            URL url = new URL(remoteLocation);

            // The cast means only http or https locations work; other schemes throw
            // ClassCastException, caught by the general handler.
            HttpURLConnection connection = (HttpURLConnection)(url.openConnection());
            InputStream is = null;
            try {
                is = connection.getInputStream();

                byte[] buffer = new byte[4096];
                int numOfBytes = 0;


                // read returns -1 at end of stream; a 0 return would also end the loop.
                while ( (numOfBytes = is.read(buffer)) > 0 ) {

                    fos.write(buffer, 0, numOfBytes);
                }

                fos.close();
            }
            finally {
                if (is != null) {
                    is.close();
                }
                connection.disconnect();
            }

        }
        catch (IOException ioe) {
            Log.e(TAG, ioe.getMessage(), ioe);
            // Any failure yields null instead of a path; callers must check for it.
            return null;
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }

        return destinationFile;
    }

}
