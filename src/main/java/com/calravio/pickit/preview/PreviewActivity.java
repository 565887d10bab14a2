/*
 * Decodes the image once, on create, and keeps it in bitmap. A print, started from the button or
 * from the printer's button through the easy print action registered while the screen is resumed,
 * compresses the bitmap to JPEG and hands it to a new PrintController. The controller reports to
 * handler on the main thread, and handler reads the shared PrintJob to turn its state into the
 * status text, a toast or the firmware question, whose answer goes back to the same controller.
 */
package com.calravio.pickit.preview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calravio.pickit.common.Constants;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.print.ppvp.DeviceButtonListener;
import com.calravio.pickit.print.ppvp.P2PService;
import com.calravio.pickit.print.ppvp.PrintController;
import com.calravio.pickit.print.ppvp.PrintJob;
import com.skymall.mobileprinter.R;

import java.io.ByteArrayOutputStream;

/**
 * Shows the photo at the path passed under Constants.CAMERA_CAPTURE_FILE_URI, or the test image
 * when opened with no extras, and prints it: from its Print button, or from the printer's easy
 * print button while it is open.
 * Handler codes: 0 progress or end of the job, 1 firmware updated, 2 the printer's firmware is old.
 */
public class PreviewActivity extends PickitActivity {

    ImageView imageView;
    TextView statusText;
    Bitmap bitmap;

    PrintJob printJob;
    PrintController printController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        imageView = findViewById(R.id.image_preview);
        statusText = findViewById(R.id.text_print_status);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Any extras at all select the file path; only an intent with no extras shows the test
            // image.
            bitmap = BitmapFactory.decodeFile(extras.getString(Constants.CAMERA_CAPTURE_FILE_URI));
        } else {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.test_print);
        }
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Takes the same path as the Print button, with a null view, which print never reads.
     */
    Runnable easyPrint = new Runnable() {
        public void run() {
            print(null);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while this screen is in front; onPause clears it, so the printer's
        // button does nothing once the preview is hidden.
        DeviceButtonListener.setEasyPrintAction(easyPrint);
    }

    @Override
    protected void onPause() {
        DeviceButtonListener.setEasyPrintAction(null);
        super.onPause();
    }

    public void print(View v) {
        // The print takes its own connection to the printer
        PrintController listener = DeviceButtonListener.getPrintController();
        if (listener != null) {
            listener.forceStop();
        }

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Quality 100 matches how the tests compress the shown bitmap, so the printed file can be
        // compared byte for byte.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);

        printJob = new PrintJob();
        printJob.numCopies = 1;
        printController = P2PService.startPrintController(this, printJob, handler, jpeg.toByteArray());
        // Null means findPrinters stored no printer address, so no controller was started.
        if (printController == null) {
            Toast.makeText(this, "No printer found", Toast.LENGTH_LONG).show();
        } else {
            statusText.setText("Connecting...");
        }
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // Once the controller has stopped, the job has ended and statusParam1 holds its
                // final state; anything but PPVP_STATE_PRINT_SUCCESS shows "Print failed",
                // including a stop after No to the firmware question.
                if (!printController.isRunning()) {
                    if (printJob.statusParam1 == PrintController.PPVP_STATE_PRINT_SUCCESS) {
                        statusText.setText("Printed");
                    } else {
                        statusText.setText("Print failed");
                    }
                } else if (printJob.currentStatus == PrintController.PPVP_CMD_STATUS
                        && printJob.statusParam1 == PrintController.PPVP_STATE_PRINTING) {
                    statusText.setText("Printing...");
                } else if (printJob.dataTotalSize > 0) {
                    // Percent of the JPEG sent, computed in long so the product cannot overflow an
                    // int; for example, 30000 of 120000 bytes gives 3000000 / 120000 = 25. The
                    // dataTotalSize check avoids dividing by zero while the size is still 0.
                    statusText.setText("Sending " + (100L * printJob.dataTransferred / printJob.dataTotalSize) + "%");
                }
            } else if (msg.what == 1) {
                Toast.makeText(getApplicationContext(), "Printer firmware updated", Toast.LENGTH_LONG).show();
            } else if (msg.what == 2) {
                // The dialog cannot be cancelled, so it only ends through Yes, which resumes the
                // update, or No, which stops the controller and so ends the print.
                new AlertDialog.Builder(PreviewActivity.this)
                        .setTitle("")
                        .setMessage("Update the printer firmware? " + printJob.extraInfo)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                printController.resumeFirmwareUpdate();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                printController.forceStop();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        }
    };
}
