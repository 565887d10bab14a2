/*
 * Prints from PreviewActivity to a PrinterStandIn and checks both what the screen reports and
 * which files the printer wrote. print takes the app's own path, building MainActivity first and
 * then pressing the preview's Print button. The firmware tests answer the preview's dialog with
 * either button.
 */
package com.calravio.pickit.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;

import com.calravio.pickit.MainActivity;
import com.calravio.pickit.PrinterTestCase;
import com.calravio.pickit.common.Constants;
import com.skymall.mobileprinter.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest extends PrinterTestCase {

    PreviewActivity preview;

    @After
    public void stopPrint() {
        if (preview != null && preview.printController != null) {
            preview.printController.forceStop();
        }
    }

    /** Opens the preview, as the app does, after MainActivity found the printer, and prints. */
    void print(Intent intent) {
        // Building MainActivity runs findPrinters, so the preview's print has a printer address to
        // connect to.
        Robolectric.buildActivity(MainActivity.class).setup();
        preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        preview.findViewById(R.id.button_print).performClick();
    }

    void answerFirmwareQuestion(int button) throws Exception {
        while (ShadowAlertDialog.getLatestAlertDialog() == null) {
            step("the firmware question");
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    byte[] jpegShown() {
        return jpegShown((ImageView) preview.findViewById(R.id.image_preview));
    }

    @Test
    public void printSendsTheJpegOfTheFileShown() throws Exception {
        startPrinter(false);
        Intent intent = new Intent().putExtra(Constants.CAMERA_CAPTURE_FILE_URI, photoFile().getPath());

        print(intent);

        assertEquals("Printed", waitForPrintEnd(preview));
        // Exact byte equality holds because jpegShown compresses the shown bitmap with the same
        // JPEG settings as the app's print.
        assertArrayEquals(jpegShown(), Files.readAllBytes(printedFile("print-").toPath()));
    }

    @Test
    public void testPrintSendsThePlaceholderImage() throws Exception {
        startPrinter(false);

        print(new Intent());

        assertEquals("Printed", waitForPrintEnd(preview));
        assertArrayEquals(jpegShown(), Files.readAllBytes(printedFile("print-").toPath()));
    }

    @Test
    public void oldFirmwareIsUpdatedOnYesThenThePhotoPrints() throws Exception {
        startPrinter(true);
        print(new Intent());

        answerFirmwareQuestion(DialogInterface.BUTTON_POSITIVE);

        assertEquals("Printed", waitForPrintEnd(preview));
        assertTrue(ShadowToast.showedToast("Printer firmware updated"));
        try (InputStream asset = preview.getAssets().open("firmware_mrvl.png")) {
            // The firmware sent must equal the app's firmware_mrvl.png asset byte for byte, and
            // the photo is still printed after it.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(printedFile("firmware-").toPath()));
        }
        assertArrayEquals(jpegShown(), Files.readAllBytes(printedFile("print-").toPath()));
    }

    @Test
    public void oldFirmwareKeptOnNoStopsThePrint() throws Exception {
        startPrinter(true);
        print(new Intent());

        answerFirmwareQuestion(DialogInterface.BUTTON_NEGATIVE);

        assertEquals("Print failed", waitForPrintEnd(preview));
        // Answering No stops the job before anything is written, neither firmware nor photo.
        assertEquals(0, printed.listFiles().length);
    }
}
