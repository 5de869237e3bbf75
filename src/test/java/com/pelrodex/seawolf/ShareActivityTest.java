/*
 * Checks the share screen under Robolectric. Each test opens ShareActivity through the compass's
 * share button. It then clicks the screen's buttons and checks the views, the latest toast, the
 * intents the screen starts and the files in the SeaWolf folder on external storage. Phone.setUp
 * runs before every test, and Phone.JpegCamera is registered as a shadow for the whole class.
 * Pictures to pick are written as real JPEG files, and a saved picture is decoded again so its
 * pixels can be counted.
 */
package com.pelrodex.seawolf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrodex.seawolf.share.ShareActivity;
import com.pelrodex.seawolf.share.gallery.GalleryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * NATIVE graphics mode makes Bitmap compress, decode and getPixel work on real pixels, which the
 * save test needs to count colours.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Phone.JpegCamera.class)
public class ShareActivityTest {

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
    }

    /** The compass finds the local wind, then its share button opens the share screen */
    private ShareActivity openShare() throws Exception {
        CompassActivity compass = Phone.compassWithWind();
        compass.findViewById(R.id.pic_share_button).performClick();
        // Robolectric only records the intent the compass starts. Building ShareActivity from that
        // recorded intent gives it the compass's extras, and setup runs it through create, start
        // and resume.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shadowOf(compass).getNextStartedActivity()).setup().get();
        Phone.idle();
        return share;
    }

    private static String frameText(ShareActivity share, int page, int id) {
        ViewPager pager = share.findViewById(R.id.layout_pager);
        // Child order in the pager is taken as page order. This only holds because all three
        // template pages are attached, which the first test checks.
        return ((TextView) pager.getChildAt(page).findViewById(id)).getText().toString();
    }

    private static File seaWolfFolder() {
        return new File(Environment.getExternalStorageDirectory(), "SeaWolf");
    }

    private static File jpeg(File file) throws Exception {
        // The parent is created first because FileOutputStream fails when the folder does not
        // exist, as it won't in the SeaWolf folder before any save.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The stream is closed by try-with-resources before the file is returned, so the whole
            // JPEG is on disk when the screen decodes it.
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void templatesShowTheRealWindAndFollowTheSpeedUnit() throws Exception {
        ShareActivity share = openShare();

        // All three templates are attached as pager children at once, not only the visible one.
        assertEquals(3, ((ViewPager) share.findViewById(R.id.layout_pager)).getChildCount());
        assertEquals("Libeccio", frameText(share, 0, R.id.wind_text_layout0));
        // The km/h and kts figures both fit one speed of about 6.2 m/s, rounded per unit: 6.2 ×
        // 3.6 = 22.32 gives 22.3, and 6.2 × 1.944 ≈ 12.05 gives 12.1.
        assertEquals("22.3 km/h", frameText(share, 0, R.id.speed_text_layout0));
        assertEquals("Napoli", frameText(share, 2, R.id.place_text_layout2));
        // Only the start is fixed: the wind and the place joined by " - ", with a trailing part
        // that is not compared.
        assertTrue(frameText(share, 1, R.id.light_blu_bar_text_layout1).startsWith("Libeccio - Napoli - "));

        // Switching the unit in the sidebar rewrites the template texts that are already on
        // screen, with no new capture or reload.
        Phone.clickSidebarEntry(share, share.getString(R.string.show_kts));
        assertEquals("12.1 kts", frameText(share, 0, R.id.speed_text_layout0));
    }

    @Test
    public void capturePutsThePortraitPictureBehindTheTemplateAndDiscardGoesBack() throws Exception {
        ShareActivity share = openShare();

        share.findViewById(R.id.pic_capture_button).performClick();
        ImageView preview = share.findViewById(R.id.selected_picture_preview);
        Bitmap picture = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        // Portrait means height greater than width: 80 × 120.
        assertEquals(80, picture.getWidth());
        assertEquals(120, picture.getHeight());
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals(View.VISIBLE, share.findViewById(R.id.postCaptureImageLayout).getVisibility());
        assertEquals(View.GONE, share.findViewById(R.id.captureImageLayout).getVisibility());

        // Discarding hides the preview and brings back the capture controls, so the screen is back
        // in its state before capture.
        share.findViewById(R.id.pic_discard_button).performClick();
        assertEquals(View.GONE, share.findViewById(R.id.selected_picture_preview).getVisibility());
        assertEquals(View.VISIBLE, share.findViewById(R.id.captureImageLayout).getVisibility());
    }

    @Test
    public void picturesArePickedFromTheUserAndFromTheSeaWolfGallery() throws Exception {
        ShareActivity share = openShare();

        share.findViewById(R.id.pic_select_old_seawolf_image_button).performClick();
        // At this point no picture exists in the SeaWolf folder, so the gallery button shows a
        // toast instead of opening the gallery.
        assertEquals(share.getString(R.string.empty_gallery), ShadowToast.getTextOfLatestToast());

        File userPicture = jpeg(new File(share.getCacheDir(), "beach.jpg"));
        share.findViewById(R.id.pic_select_user_image_button).performClick();
        Intent pick = shadowOf(share).getNextStartedActivity();
        // The started intent is a chooser, and the ACTION_PICK intent is nested inside it as
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_PICK, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // receiveResult matches the recorded intent to its request code and calls
        // onActivityResult, just as a returning picker would.
        shadowOf(share).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(userPicture)));
        assertEquals(ShareActivity.ShareMode.USER_PICTURE_MODE, share.getShareMode());
        assertEquals(View.VISIBLE, share.findViewById(R.id.selected_picture_preview).getVisibility());

        // The name follows the same pattern as saved pictures, "SeaWolf_" plus fourteen digits, so
        // that the gallery lists it.
        File saved = jpeg(new File(seaWolfFolder(), "SeaWolf_01012026120000.jpg"));
        share.findViewById(R.id.pic_select_old_seawolf_image_button).performClick();
        Intent galleryIntent = shadowOf(share).getNextStartedActivity();
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, galleryIntent).setup().get();
        GridView grid = gallery.findViewById(R.id.gallery_grid);
        // getView supplies a real row view for position 0, and performItemClick then fires the
        // grid's item listener as a tap would.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent answer = shadowOf(gallery).getResultIntent();
        assertEquals(saved.getAbsolutePath(), answer.getStringExtra("SEAWOLF_PICTURE"));

        shadowOf(share).receiveResult(galleryIntent, Activity.RESULT_OK, answer);
        assertEquals(ShareActivity.ShareMode.SEAWOLF_PICTURE_MODE, share.getShareMode());
        // In SEAWOLF_PICTURE_MODE the template pager is hidden, unlike the user-picture mode.
        assertEquals(View.GONE, share.findViewById(R.id.layout_pager).getVisibility());
    }

    @Test
    public void saveWritesTheTakenPictureWithItsFrameInTheSeaWolfFolder() throws Exception {
        ShareActivity share = openShare();
        share.findViewById(R.id.pic_capture_button).performClick();
        Phone.idle();

        share.findViewById(R.id.pic_save_button).performClick();

        // The message is checked as a literal, so a change to its string resource breaks this
        // test.
        assertEquals("Picture correctly saved!", ShadowToast.getTextOfLatestToast());
        File[] pictures = seaWolfFolder().listFiles();
        assertEquals(1, pictures.length);
        // The file name is passed as the failure message, so a wrong name appears in the report.
        assertTrue(pictures[0].getName(), pictures[0].getName().matches("SeaWolf_\\d{14}\\.jpg"));
        Bitmap saved = BitmapFactory.decodeFile(pictures[0].getPath());
        // The saved image takes its height from the frame view on screen, not from the 120-pixel
        // capture.
        assertEquals(share.findViewById(R.id.share_saved_frame).getHeight(), saved.getHeight());
        int red = 0, white = 0;
        for (int x = 0; x < saved.getWidth(); x++) {
            for (int y = 0; y < saved.getHeight(); y++) {
                int pixel = saved.getPixel(x, y);
                // Strong red counts as picture pixels and near white as text pixels. A pixel that
                // is neither is not counted.
                if (Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60) red++;
                if (Color.red(pixel) > 200 && Color.green(pixel) > 200 && Color.blue(pixel) > 200) white++;
            }
        }
        // The picture has to cover more than half of the image. Integer division rounds the half
        // down.
        assertTrue("the picture", red > saved.getWidth() * saved.getHeight() / 2);
        assertTrue("the frame's texts", white > 0);
    }

    @Test
    public void saveThatCannotWriteSaysSo() throws Exception {
        ShareActivity share = openShare();
        seaWolfFolder().getParentFile().mkdirs();
        // A plain file at the folder's path means the folder cannot be created there, so the save
        // fails.
        assertTrue(seaWolfFolder().createNewFile()); // a file where the folder should be

        share.findViewById(R.id.pic_save_button).performClick();

        assertEquals("Error while saving picture!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emailAndWhatsAppSendThePictureWhichIsDeletedOnReturn() throws Exception {
        ShareActivity share = openShare();

        share.findViewById(R.id.pic_share_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView rows = dialog.getListView();
        // The share dialog lists four targets. Row 2 is used for e-mail and row 3 for the packaged
        // send below.
        assertEquals(4, rows.getAdapter().getCount());
        rows.getAdapter().getView(2, null, rows).performClick();

        Intent email = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        File picture = share.getShareManager().getPicture();
        assertEquals(Uri.parse("file://" + picture), email.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(picture.exists());
        shadowOf(share).receiveResult(email, Activity.RESULT_OK, null);
        // The picture written for sending exists only until the send returns, and then it is
        // deleted.
        assertFalse(picture.exists());

        share.findViewById(R.id.pic_share_button).performClick();
        rows = ShadowAlertDialog.getLatestAlertDialog().getListView();
        rows.getAdapter().getView(3, null, rows).performClick();
        // This target starts a chooser, and the real send intent is nested in it as EXTRA_INTENT
        // with a fixed package.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        Intent whatsApp = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", whatsApp.getPackage());
        // The picture is read again here because the first one was deleted and a new one is
        // written for this send.
        assertEquals(Uri.parse("file://" + share.getShareManager().getPicture()), whatsApp.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
