/*
 * Exercises MainMenuActivity's camera, gallery and share flows and the SaveToGallery activity,
 * with external storage marked mounted before each activity starts. Chooser results go back to the
 * activity through receiveResult, and the shown bitmap, the overlays and the written files are
 * checked afterwards. MediaProviderStandIn is registered under the media authority in the camera
 * test, and its static scanned field tells the test which temp file the app named. SaveToGallery
 * is started with a file Uri in EXTRA_STREAM, and each save test expects it to finish only after a
 * pause, which finishAfter waits out in real time.
 */
package com.dorrivan.Beardcons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Picking a photo, sharing the picture and saving it to the gallery. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    private MainMenuActivity activity;
    private RelativeLayout layout;
    private ImageView picture;
    /**
     * The public Pictures folder, where the camera's temp file and the saved copies are expected.
     */
    private final File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

    @Before
    public void startApp() {
        // Set before the activity is built; the share tests expect the storage state to decide
        // whether save to gallery is offered.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        layout = activity.findViewById(R.id.imageRelativeLayout);
        picture = activity.findViewById(R.id.imgPicture);
    }

    /**
     * Taps the item without opening the drawer, then drains the main looper so work posted by the
     * tap has run.
     */
    private BeardOverlay addFlair(int position) {
        BeardOverlay overlay = EditingTest.tapDrawerItem(activity, position);
        shadowOf(Looper.getMainLooper()).idle();
        return overlay;
    }

    /**
     * Only the size matters to these tests; the bitmap is written as it was created, as a JPEG at
     * quality 90.
     */
    private static void writeJpeg(File file, int width, int height) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private Bitmap shownBitmap() {
        return ((BitmapDrawable) picture.getDrawable()).getBitmap();
    }

    private Intent clickCamera() {
        activity.findViewById(R.id.btnCamera).performClick();
        // The camera button starts a chooser for a result; its intent is returned so results can
        // later be sent back for it.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void cameraPhotoIsTurnedByItsExifOrientationAndClearsOverlays() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        // With an activity registered for ACTION_IMAGE_CAPTURE, the app finds a camera and adds a
        // capture intent to the chooser.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        BeardOverlay overlay = addFlair(0);
        // The system's media provider, which hands the camera a content Uri for the temp file.
        Robolectric.setupContentProvider(MediaProviderStandIn.class, MediaStore.AUTHORITY);

        Intent chooser = clickCamera();
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Parcelable[] extra = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        Intent capture = (Intent) extra[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Set by call when the app asked the media authority about its temp file.
        File photo = MediaProviderStandIn.scanned;
        assertEquals(pictures, photo.getParentFile());
        assertTrue(photo.getName().startsWith("LOL_") && photo.getName().endsWith(".jpg"));

        // The camera writes an 80x40 photo that should be shown turned a quarter: 10x20 at 1/4.
        writeJpeg(photo, 80, 40);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // The data intent is null, so the photo can only come from the temp file.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);

        // Turning 80x40 by 90 degrees gives 40x80, and a quarter of each side gives the 10x20
        // checked here.
        assertEquals(10, shownBitmap().getWidth());
        assertEquals(20, shownBitmap().getHeight());
        // Taking a new photo removes the overlays from the picture.
        assertNull(overlay.getParent());
        assertSame(layout, picture.getParent());

        // Some cameras return an empty result intent: the photo is still read from the file.
        writeJpeg(photo, 120, 40);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        assertEquals(30, shownBitmap().getWidth());
    }

    /** Stands in for the device's media provider: answers a file scan with a content Uri. */
    public static class MediaProviderStandIn extends android.content.ContentProvider {
        /**
         * Path from the last call; static because Robolectric, not the test, creates the provider
         * instance.
         */
        static File scanned;

        /**
         * Only call is used by the app's flow here; the other members return empty results.
         */
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }

        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            // arg is taken as the file path; the returned content Uri is the same for every file.
            scanned = new File(arg);
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }
    }

    @Test
    public void galleryPickShowsThatImageAndCancelChangesNothing() throws Exception {
        BeardOverlay overlay = addFlair(0);
        Intent chooser = clickCamera();
        // The gallery pick targets the external images collection.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
        // No app handles the camera here, so only the gallery is offered.
        assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));

        // A cancel leaves both the overlay and the blank picture as they were.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertSame(layout, overlay.getParent());
        assertEquals(R.drawable.blank_picture, shadowOf(picture.getDrawable()).getCreatedFromResId());

        File picked = new File(activity.getCacheDir(), "picked.jpg");
        writeJpeg(picked, 30, 50);
        // A file Uri is enough; its 30x50 image is shown at full size and the overlays are
        // cleared.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(30, picture.getDrawable().getIntrinsicWidth());
        assertEquals(50, picture.getDrawable().getIntrinsicHeight());
        assertNull(overlay.getParent());
    }

    @Test
    public void shareWritesThePictureAndOffersSaveToGallery() throws Exception {
        BeardOverlay overlay = addFlair(0);
        activity.findViewById(R.id.btnShare).performClick();
        // By the time the chooser is started, the picture has been written to beard_lol.jpg in the
        // cache folder.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;

        // The overlay's background is expected to be fully transparent after sharing.
        assertEquals(0, ((android.graphics.drawable.ColorDrawable) overlay.getBackground()).getAlpha());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("#iBeardcons", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(new File(activity.getCacheDir(), "beard_lol.jpg").getPath(), shared.getPath());
        Bitmap written = BitmapFactory.decodeFile(shared.getPath());
        // The written image has the size of the whole overlay layout.
        assertEquals(layout.getWidth(), written.getWidth());
        assertEquals(layout.getHeight(), written.getHeight());

        // With storage mounted, the first initial intent opens SaveToGallery on the same Uri.
        Intent save = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(new ComponentName(activity, SaveToGallery.class), save.getComponent());
        assertEquals(shared, save.getParcelableExtra(Intent.EXTRA_STREAM));

        // A completed share adds 10 to the lifetime value.
        java.math.BigDecimal before = com.adobe.mobile.Config.getLifetimeValue();
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(before.add(java.math.BigDecimal.TEN), com.adobe.mobile.Config.getLifetimeValue());
    }

    @Test
    public void shareWithoutMountedStorageOffersNoSaveToGallery() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        activity.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
    }

    private SaveToGallery startSaveToGallery(File image) {
        Intent intent = new Intent(activity, SaveToGallery.class).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
        // setup runs create, start and resume, so the save is done before this returns and the
        // tests can check files at once.
        return Robolectric.buildActivity(SaveToGallery.class, intent).setup().get();
    }

    /**
     * Expects the activity to be still running now and to be finishing once the given real time
     * has passed and the main looper has drained.
     */
    private static void finishAfter(Activity saver, long millis) throws InterruptedException {
        assertFalse(saver.isFinishing());
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(saver.isFinishing());
    }

    @Test
    public void saveToGalleryCopiesTheImageAndAsksForAMediaScan() throws Exception {
        File image = new File(activity.getCacheDir(), "beard_lol.jpg");
        writeJpeg(image, 40, 30);
        // Taken before the save; the fields are fixed width and largest first, so names sort in
        // time order and the saved name must compare at or after this one.
        String before = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        SaveToGallery saver = startSaveToGallery(image);

        File[] saved = pictures.listFiles((dir, name) -> name.startsWith("beard_"));
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().compareTo("beard_" + before + ".jpg") >= 0);
        assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(saved[0].toPath()));
        // The first broadcast sent is expected to be the media scan for the new copy.
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());
        finishAfter(saver, 1500);
    }

    @Test
    public void saveOfAnImageThatCannotBeReadShowsTheAlertAndWritesNothing() throws Exception {
        // The file does not exist, so reading fails and the error dialog is shown.
        SaveToGallery saver = startSaveToGallery(new File(activity.getCacheDir(), "missing.jpg"));

        assertEquals("Uh oh...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(0, pictures.listFiles((dir, name) -> name.startsWith("beard_")).length);
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().isEmpty());
        // Given 2500 ms here, against 1500 ms after a successful save.
        finishAfter(saver, 2500);
    }

    @Test
    public void saveThatCannotWriteShowsTheAlert() throws Exception {
        File image = new File(activity.getCacheDir(), "beard_lol.jpg");
        writeJpeg(image, 40, 30);
        // A folder in the place of each file name of the next seconds: no file can be written there.
        long now = System.currentTimeMillis();
        for (int s = 0; s < 10; s++) {
            // Names have one-second precision, so directories for this second and the next nine
            // cover any name a save can pick within ten seconds; mkdir must succeed, so a leftover
            // entry of that name fails the test.
            String name = "beard_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(now + 1000L * s)) + ".jpg";
            assertTrue(new File(pictures, name).mkdir());
        }
        SaveToGallery saver = startSaveToGallery(image);

        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Uh oh...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        finishAfter(saver, 2500);
    }
}
