/*
 * Robolectric tests run the app against the printer from PrinterTestCase along three paths: easy
 * print from an open preview, Wi-Fi settings sent by a PrintController, and the handshake over a
 * docked USB accessory. Each test loops on step(...) until the app reaches the awaited point. It
 * then compares bytes on the printer's side with what the app shows or sent.
 */
package com.calravio.pickit.print.ppvp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.calravio.pickit.MainActivity;
import com.calravio.pickit.PrinterTestCase;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.preview.PreviewActivity;
import com.skymall.mobileprinter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PrinterConnectionTest extends PrinterTestCase {

    @Test
    public void easyPrintButtonPrintsThePhotoOfTheOpenPreview() throws Exception {
        startPrinter(false);
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent intent = new Intent().putExtra(Constants.CAMERA_CAPTURE_FILE_URI, photoFile().getPath());
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        // Polls the current job of DeviceButtonListener's controller until it reaches
        // PPVP_CMD_STATUS, so the easy print button is only pressed once the connection is up.
        while (DeviceButtonListener.printController.currentJob.currentStatus != PrintController.PPVP_CMD_STATUS) {
            step("the connection");
        }

        printer.pressEasyPrintButton();

        assertEquals("Printed", waitForPrintEnd(preview));
        // The print must match the JPEG bytes the preview's ImageView shows, not the captured
        // photo file.
        byte[] shown = jpegShown((ImageView) preview.findViewById(R.id.image_preview));
        assertArrayEquals(shown, Files.readAllBytes(printedFile("print-").toPath()));
    }

    @Test
    public void wifiSettingsReachThePrinter() throws Exception {
        startPrinter(false);
        Context context = RuntimeEnvironment.getApplication();
        P2PService.findPrinters(context);
        PrintJob job = new PrintJob();
        job.connectionType = 1;
        // Relies on findPrinters having filled availableDevices with at least one device.
        job.address = P2PService.availableDevices.get(0);
        byte[] settings = "SSID=studio;KEY=secret".getBytes();
        PrintController controller = new PrintController(context, job, new Handler(Looper.getMainLooper()), settings);
        // Set before start(), so that this controller only carries the settings.
        controller.setWiFiOnly();

        controller.start();
        while (controller.isRunning()) {
            step("the settings");
        }

        // Checks both sides: the job must end at the settings acknowledgement, and the printer's
        // settings.bin must hold exactly the bytes given.
        assertEquals(PrintController.PPVP_CMD_SETTINGS_ACK, job.currentStatus);
        assertArrayEquals(settings, Files.readAllBytes(new File(printed, "settings.bin").toPath()));
    }

    @Test
    public void dockedPrinterIsReachedThroughTheAccessory() throws Exception {
        // Robolectric's accessory is a file: the printer's HELLO is read from it, the app's answer
        // is written after it.
        File accessoryFile = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").toFile(),
                "usb-accessory-file");
        // An 8-byte HELLO frame: command, firmware 1.3, the printer type, then a four-byte payload
        // size of 0.
        byte[] hello = { PrintController.PPVP_CMD_HELLO, 1, 3, P2PService.printerType, 0, 0, 0, 0 };
        Files.write(accessoryFile.toPath(), hello);
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).setAttachedUsbAccessory(new UsbAccessory("maker", "printer", null, "1", null, "1"));

        Robolectric.buildActivity(MainActivity.class).setup();

        assertTrue(P2PService.useAccessoryMode);
        // 16 bytes means the 8-byte HELLO plus an 8-byte answer from the app.
        while (accessoryFile.length() < 16) {
            step("the app's answer");
        }
        byte[] answer = Arrays.copyOfRange(Files.readAllBytes(accessoryFile.toPath()), 8, 16);
        // The answer must be a HELLO frame with 1 and 37 as arguments and no payload.
        assertArrayEquals(new byte[] { PrintController.PPVP_CMD_HELLO, 1, 37, 0, 0, 0, 0, 0 }, answer);
    }
}
