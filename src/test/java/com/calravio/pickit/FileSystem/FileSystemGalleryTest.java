/*
 * Drives FileSystemGallery through MainActivity's USB drive button against a PrinterStandIn whose
 * drive is a temporary folder holding a photo, a text file and a folder. The tests wait with step
 * until the gallery's background work shows up in its list, rows, started activities or toasts.
 * They cover the listing, opening a folder, thumbnails, downloading a pick into the preview, a
 * missing folder and a printer that is not there.
 */
package com.calravio.pickit.FileSystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.calravio.pickit.MainActivity;
import com.calravio.pickit.PrinterTestCase;
import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.preview.PreviewActivity;
import com.calravio.pickit.print.ppvp.DeviceButtonListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileSystemGalleryTest extends PrinterTestCase {

    byte[] photo;
    MainActivity main;
    FileSystemGallery gallery;

    @Before
    public void printerWithDrive() throws Exception {
        startPrinter(false);
        photo = photo(640, 480);
        Files.write(new File(usbDrive, "beach.jpg").toPath(), photo);
        // The text file is expected to be left out of the listing, which holds only the photo and
        // the folder.
        Files.write(new File(usbDrive, "notes.txt").toPath(), "not a photo".getBytes());
        new File(usbDrive, "holiday").mkdir();
    }

    @After
    public void releaseThumbnailTask() {
        // A thumbnail task that still waits would hold up the next test's tasks
        if (gallery != null && gallery.latch != null) {
            gallery.latch.countDown();
        }
    }

    /** MainActivity, started as the launcher, and the screen that its USB drive button opens. */
    Intent usbDriveButton() {
        // Building MainActivity runs its onResume, which finds the printer and starts the
        // DeviceButtonListener connection that the gallery uses.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(com.skymall.mobileprinter.R.id.button_usb_drive).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    void openListed() throws Exception {
        gallery = Robolectric.buildActivity(FileSystemGallery.class, usbDriveButton()).setup().get();
        // The listing arrives from the printer in the background, so the adapter stays null until
        // it is in.
        while (gallery.listView.getAdapter() == null) {
            step("the listing");
        }
    }

    ImageView rowImage(int position) {
        return (ImageView) gallery.listView.getChildAt(position).findViewById(R.id.image_file);
    }

    /** Picks the photo in the first row, and waits for the screen that its download opens. */
    Intent pickAndWaitForThePreview() throws Exception {
        gallery.listView.performItemClick(gallery.listView.getChildAt(0), 0, 0);
        Intent preview = shadowOf(gallery).getNextStartedActivity();
        // The pick downloads the file before the preview starts, so the intent appears only after
        // some steps.
        while (preview == null) {
            step("the download");
            preview = shadowOf(gallery).getNextStartedActivity();
        }
        return preview;
    }

    @Test
    public void mainActivityOpensTheListingOfTheDrive() throws Exception {
        openListed();

        assertEquals(2, gallery.listView.getCount());
        assertEquals("beach.jpg", gallery.listView.getItemAtPosition(0).toString());
        assertEquals("holiday", gallery.listView.getItemAtPosition(1).toString());
        assertEquals(View.GONE, gallery.progressBar.getVisibility());
    }

    @Test
    public void folderOpensItsOwnListing() throws Exception {
        openListed();

        // Row 1 is the folder; clicking it opens another FileSystemGallery whose "DIR" extra is
        // the folder's full drive path.
        gallery.listView.performItemClick(gallery.listView.getChildAt(1), 1, 1);

        Intent folder = shadowOf(gallery).getNextStartedActivity();
        assertEquals(FileSystemGallery.class.getName(), folder.getComponent().getClassName());
        assertEquals("0:/holiday", folder.getStringExtra("DIR"));
    }

    @Test
    public void thumbnailReachesTheRow() throws Exception {
        openListed();

        // Both checks matter: the bitmap must be stored on the file and must also be the very
        // object that the row's ImageView shows.
        while (gallery.files.get(0).bitmap == null
                || ((BitmapDrawable) rowImage(0).getDrawable()).getBitmap() != gallery.files.get(0).bitmap) {
            step("the thumbnail");
        }
    }

    @Test
    public void fileIsDownloadedAndOpenedInThePreview() throws Exception {
        openListed();
        // Waits until the thumbnail is stored and latch is null again, so the pick starts with no
        // thumbnail request pending.
        while (gallery.files.get(0).bitmap == null || gallery.latch != null) {
            step("the thumbnail");
        }

        Intent preview = pickAndWaitForThePreview();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("/sdcard/fromprinter.jpg", preview.getStringExtra(Constants.CAMERA_CAPTURE_FILE_URI));
        // Files from the printer skip the resolution question, and the saved bytes must equal the
        // photo on the drive.
        assertTrue(preview.getBooleanExtra(Constants.SUPPRESS_RESOLUTION_WARNING, false));
        assertArrayEquals(photo, Files.readAllBytes(new File("/sdcard/fromprinter.jpg").toPath()));
    }

    @Test
    public void fileIsDownloadedAgainAfterAPickDuringItsThumbnail() throws Exception {
        openListed();
        // A non-null latch means the thumbnail request is waiting, so the first pick is made
        // during it.
        while (gallery.latch == null) {
            step("the thumbnail request");
        }

        pickAndWaitForThePreview();
        // Deleting the saved file shows that the second pick downloads it again instead of relying
        // on the file already there.
        new File("/sdcard/fromprinter.jpg").delete();
        pickAndWaitForThePreview();

        assertArrayEquals(photo, Files.readAllBytes(new File("/sdcard/fromprinter.jpg").toPath()));
    }

    @Test
    public void missingFolderSaysSoAndTheConnectionEnds() throws Exception {
        usbDriveButton();
        Intent missing = new Intent(main, FileSystemGallery.class).putExtra("DIR", "0:/missing");
        gallery = Robolectric.buildActivity(FileSystemGallery.class, missing).setup().get();

        // Listing a folder the drive does not have gives "Unable to get data", and the end of the
        // connection then gives the crash toast, which the loop waits for.
        while (!ShadowToast.showedToast("Printer crash. Please restart printer.")) {
            step("the end of the connection");
        }
        assertTrue(ShadowToast.showedToast("Unable to get data"));
    }

    @Test
    public void withoutPrinterTheDialogShows() throws Exception {
        // Closing the printer before MainActivity starts makes the listener connection fail; the
        // loop waits until it has stopped, so the gallery finds no connection.
        printer.close();
        Intent intent = usbDriveButton();
        while (DeviceButtonListener.getPrintController() != null) {
            step("the failed connection");
        }

        gallery = Robolectric.buildActivity(FileSystemGallery.class, intent).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, gallery.listView.getVisibility());
    }
}
