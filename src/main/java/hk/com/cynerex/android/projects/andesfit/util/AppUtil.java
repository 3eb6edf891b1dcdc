package hk.com.cynerex.android.projects.andesfit.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Misc app helpers: hashes, input checks, keyboard, version, and profile photo handling.
 */
public class AppUtil {

    private static final String TAG = AppUtil.class.getSimpleName();

    public static final int MEDIA_TYPE_IMAGE = 1;

    /**
     * The folder under the shared Pictures directory that camera photos are written to.
     */
    public static final String MEDIA_DIRECTORY_NAME = "AndesFit";

    /**
     * The manifest's FileProvider, through which report PDFs and camera photos are given to other
     * apps (res/xml/file_paths.xml names their folders).
     */
    public static final String FILE_PROVIDER_AUTHORITY = "hk.com.cynerex.android.projects.andesfit.fileprovider";

    private static final int PROFILE_PIC_JPEG_QUALITY = 90;

    /**
     * @return The lower-case hex MD5 of the UTF-8 text.
     */
    public static String md5(String text) {
        return digestToHex("MD5", text);
    }

    /**
     * @return The lower-case hex SHA-256 of the UTF-8 text.
     */
    public static String sha256(String text) {
        return digestToHex("SHA-256", text);
    }

    private static String digestToHex(String algorithm, String text) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    public static boolean checkEmailFormat(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Hides the soft keyboard from the view that has the focus, if any.
     */
    public static void hideSoftKeyboard(Activity activity) {
        View focusedView = activity.getCurrentFocus();
        if (focusedView != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    /**
     * @return The version name of the app, or "" if it cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
            return "";
        }
    }

    /**
     * @return The bitmap as JPEG, in Base64 without line breaks.
     */
    public static String base64encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, PROFILE_PIC_JPEG_QUALITY, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * @return The image decoded from Base64 text, or null if it is not an image.
     */
    public static Bitmap base64decodeImage(String encodedImage) {
        byte[] bytes = Base64.decode(encodedImage, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * @return A new, not yet existing file for a camera photo, or null when the external storage
     * is not mounted, the folder cannot be made, or the type is not MEDIA_TYPE_IMAGE.
     */
    public static File getOutputMediaFile(int type) {
        if (type != MEDIA_TYPE_IMAGE
                || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        File mediaStorageDir = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                MEDIA_DIRECTORY_NAME);
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            Log.w(TAG, "cannot create " + mediaStorageDir);
            return null;
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(mediaStorageDir, "IMG_" + timeStamp + ".jpg");
    }

    /**
     * Decodes a photo from the camera or the gallery, scaled down to fit within maxWidth by
     * maxHeight; a camera photo is also turned upright by its EXIF orientation.
     * @return The bitmap, or null if the photo cannot be read.
     */
    public static Bitmap resolveReceivedPhoto(Context context, boolean isFromCamera, Uri photoUri,
                                              int maxWidth, int maxHeight) {
        ContentResolver resolver = context.getContentResolver();
        try {
            // First pass reads the size only, to pick a power-of-two sample size.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = resolver.openInputStream(photoUri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            int sampleSize = 1;
            while (options.outWidth / (sampleSize * 2) >= maxWidth
                    && options.outHeight / (sampleSize * 2) >= maxHeight) {
                sampleSize *= 2;
            }

            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            in = resolver.openInputStream(photoUri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            if (bitmap == null) {
                return null;
            }

            float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(),
                    (float) maxHeight / bitmap.getHeight()));
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            if (isFromCamera) {
                matrix.postRotate(readExifRotation(resolver, photoUri));
            }
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (IOException | SecurityException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    private static int readExifRotation(ContentResolver resolver, Uri photoUri) throws IOException {
        InputStream in = resolver.openInputStream(photoUri);
        try {
            switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } finally {
            in.close();
        }
    }
}
