/*
 * Base for tests that run the app against a PrinterStandIn writing into a per-test
 * TemporaryFolder. startPrinter makes its drive and output folders, and step advances the main
 * looper and background threads under a time limit. The helpers find what was printed and build
 * JPEGs to compare. stopPrinter ends what a test left running, including the static
 * DeviceButtonListener connection.
 */
package com.calravio.pickit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.calravio.pickit.preview.PreviewActivity;
import com.calravio.pickit.print.ppvp.DeviceButtonListener;
import com.calravio.pickit.print.ppvp.PrintController;
import com.skymall.mobileprinter.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import stubs.PrinterStandIn;

/**
 * Runs a test against the printer stand-in, started in-process, and stops what the test left
 * connected.
 */
public abstract class PrinterTestCase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected File usbDrive;
    protected File printed;
    protected PrinterStandIn printer;
    /**
     * JUnit makes a new instance for each test, so each test gets its own 30-second budget from
     * when it was built.
     */
    long deadline = System.currentTimeMillis() + 30000;

    protected void startPrinter(boolean oldFirmware) throws IOException {
        usbDrive = folder.newFolder("usb");
        printed = folder.newFolder("printed");
        printer = new PrinterStandIn(usbDrive, printed, oldFirmware);
    }

    @After
    public void stopPrinter() throws IOException {
        PrintController listener = DeviceButtonListener.getPrintController();
        if (listener != null) {
            listener.forceStop();
        }
        if (printer != null) {
            printer.close();
        }
    }

    /** Lets the app's threads and main looper go on a little; fails once the test has run too long. */
    protected void step(String waitingFor) throws InterruptedException {
        if (System.currentTimeMillis() > deadline) {
            fail("Timed out waiting for " + waitingFor);
        }
        // idle runs the handler messages queued on the main looper; the sleep gives the app's
        // worker threads time to move on.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }

    /** Waits until the preview's print has ended, and returns how the preview says it ended. */
    protected String waitForPrintEnd(PreviewActivity preview) throws InterruptedException {
        TextView status = (TextView) preview.findViewById(R.id.text_print_status);
        // Only the two end states of PreviewActivity's handler stop the wait; "Connecting...",
        // "Sending" and "Printing..." keep it going.
        while (!status.getText().toString().matches("Printed|Print failed")) {
            step("the end of the print");
        }
        return status.getText().toString();
    }

    /** The file that the stand-in wrote with this name's start, or null. */
    protected File printedFile(String prefix) {
        // The first name match is returned, and listFiles has no fixed order, so each prefix is
        // expected to match one file.
        for (File file : printed.listFiles()) {
            if (file.getName().startsWith(prefix)) {
                return file;
            }
        }
        return null;
    }

    protected static byte[] photo(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillOval(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    protected File photoFile() throws IOException {
        File file = folder.newFile("photo.jpg");
        Files.write(file.toPath(), photo(320, 240));
        return file;
    }

    /** The JPEG that the app makes of the image that the view shows. */
    protected static byte[] jpegShown(ImageView view) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ((BitmapDrawable) view.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        return jpeg.toByteArray();
    }
}
