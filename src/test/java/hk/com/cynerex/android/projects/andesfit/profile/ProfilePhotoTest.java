/*
 * Robolectric tests that choose an avatar photo on the profile screens and check both the picture
 * the app shows and the image it uploads. The gallery test picks a JPEG in the edit screen, saves,
 * and reads the uploaded bytes back from the test server's store. It then runs the profile loader
 * service and polls until the home screen's avatar is replaced by a bitmap fetched from the saved
 * address. The wizard test answers camera capture intents by writing JPEGs through the content
 * address the app supplies, once upright and once tagged with a 90-degree EXIF rotation. Sign-in,
 * navigation and chooser helpers come from ProfileTestCase.
 */
package hk.com.cynerex.android.projects.andesfit.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.activity.EntranceActivity;
import hk.com.cynerex.android.projects.andesfit.activity.MainActivity;
import hk.com.cynerex.android.projects.andesfit.activity.profile.EditUserProfileActivity;
import hk.com.cynerex.android.projects.andesfit.activity.profile.RegisterUserProfileActivity;
import hk.com.cynerex.android.projects.andesfit.service.UserProfileLoaderService;
import server.Store;

public class ProfilePhotoTest extends ProfileTestCase {

    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards, so the photo file
     * names cannot clash between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aPhotoFromTheGalleryIsSentAndShownBackFromItsAddress() throws Exception {
        Store.User user = registerUser("hal@example.com", "secret1");
        JsonObject profile = addServerProfile(user, "Hal", null);
        signIn(user);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        MainActivity main = enterApp();
        click(main, R.id.editAvatorLayout);
        EditUserProfileActivity edit = follow(main, EditUserProfileActivity.class);

        click(edit, R.id.editAvatorLayout);
        // Index 1 of the chooser is the entry that leads to ACTION_GET_CONTENT on the next line,
        // while the wizard test uses index 0 to reach camera capture.
        pickItem(1);
        Intent pick = startedForResult(edit, Intent.ACTION_GET_CONTENT);
        File photo = folder.newFile("photo.jpg");
        // The source is 1600x1200 and the shown bitmap must be 800x600: half on each side, keeping
        // the 4:3 shape.
        ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertSize(800, 600, ((ImageView) edit.findViewById(R.id.avatorImageView)).getDrawable());

        click(edit, R.id.saveButton);
        // This is read from the JsonObject that addServerProfile returned, so the check relies on
        // the save having written profilePic into that same server-side object.
        String address = profile.get("profilePic").getAsString();
        assertTrue(address, address.startsWith(server.baseUrl() + "files/"));
        // The stored file's key is the text after the last slash, so baseUrl + "files/abc" is
        // looked up as "abc".
        BufferedImage sent = ImageIO.read(new ByteArrayInputStream(
                server.store.files.get(address.substring(address.lastIndexOf('/') + 1))));
        assertEquals(800, sent.getWidth());
        assertEquals(600, sent.getHeight());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        returnResult(edit, main);

        // the saved profile is loaded back: the home screen's avatar then comes from the address
        ImageView avatar = main.findViewById(R.id.avatorImageView);
        // The bitmap shown before loading is kept so that loaded() can tell when a different one
        // has replaced it.
        Bitmap sentBitmap = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
        runService(UserProfileLoaderService.class);
        // The image loader fetches off the main thread, so this polls up to 100 times at 50 ms,
        // about five seconds, settling the main looper between checks.
        for (int wait = 0; wait < 100 && !loaded(avatar, sentBitmap); wait++) {
            Thread.sleep(50);
            settle();
        }
        assertTrue(loaded(avatar, sentBitmap));
        // The image loader's disk cache is keyed by the address, so the file exists only if the
        // picture was really downloaded from it.
        assertTrue(ImageLoader.getInstance().getDiskCache().get(address).exists());
    }

    /** Writes the photo as a camera app does: through the content address that it was given. */
    private static void takePhoto(Intent capture, File photo) throws IOException {
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The app must hand the camera a content address rather than a file address, which the
        // resolver can then open for writing.
        assertEquals(ContentResolver.SCHEME_CONTENT, output.getScheme());
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
            Files.copy(photo.toPath(), out);
        }
    }

    /**
     * True only for a BitmapDrawable whose bitmap is a different object from before (a reference
     * comparison) and 800 pixels wide, the width of the uploaded picture.
     */
    private static boolean loaded(ImageView avatar, Bitmap before) {
        Drawable shown = avatar.getDrawable();
        return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap() != before
                && ((BitmapDrawable) shown).getBitmap().getWidth() == 800;
    }

    private static void assertSize(int width, int height, Drawable drawable) {
        // The cast throws ClassCastException if the view shows anything other than a
        // BitmapDrawable, failing the test.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
    }

    @Test
    public void aCameraPhotoInTheWizardIsTurnedUprightAndSent() throws Exception {
        Store.User user = registerUser("ivy@example.com", "secret1");
        signIn(user);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        EntranceActivity entrance = start(EntranceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EntranceActivity.class));
        RegisterUserProfileActivity wizard = follow(entrance, RegisterUserProfileActivity.class);
        click(wizard, R.id.startButton);
        click(wizard, R.id.avatorImageView);
        pickItem(0);

        // a camera app that returns an intent without data: the photo is taken from its file
        Intent capture = startedForResult(wizard, MediaStore.ACTION_IMAGE_CAPTURE);
        File photo = folder.newFile("upright.jpg");
        // A square 1600x1600 source is expected back as 800x800.
        ImageIO.write(new BufferedImage(1600, 1600, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        takePhoto(capture, photo);
        // The result intent carries no data, so the app has to read the photo from the address it
        // gave the camera.
        shadowOf(wizard).receiveResult(capture, Activity.RESULT_OK, new Intent());
        assertSize(800, 800, ((ImageView) wizard.findViewById(R.id.avatorImageView)).getDrawable());
        click(wizard, R.id.avatorImageView);
        pickItem(0);

        // the camera app writes its photo, taken sideways, where it was asked to, and returns no data
        capture = startedForResult(wizard, MediaStore.ACTION_IMAGE_CAPTURE);
        photo = folder.newFile("sideways.jpg");
        // 1600x1200 stored with ROTATE_90 is turned a quarter turn, so width and height swap and
        // are then halved: 600x800 shown and sent.
        ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        takePhoto(capture, photo);
        // This time the result intent itself is null, not just empty.
        shadowOf(wizard).receiveResult(capture, Activity.RESULT_OK, null);
        assertSize(600, 800, ((ImageView) wizard.findViewById(R.id.avatorImageView)).getDrawable());

        wizard.findViewById(R.id.prevButton).performClick();
        answerBasics(wizard, "Ivy");
        click(wizard, R.id.submitButton);
        // Ivy's profile is the only one in the store, so its first value is the one the wizard
        // submitted.
        String address = server.store.profiles.values().iterator().next().get("profilePic").getAsString();
        BufferedImage sent = ImageIO.read(new ByteArrayInputStream(
                server.store.files.get(address.substring(address.lastIndexOf('/') + 1))));
        assertEquals(600, sent.getWidth());
        assertEquals(800, sent.getHeight());
    }
}
