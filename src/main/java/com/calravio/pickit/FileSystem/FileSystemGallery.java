/*
 * Lists one directory of the USB drive attached to the printer and lets the user open subfolders
 * or pick a file to preview. Requests go out through the shared PrintController from
 * DeviceButtonListener, and its answers come back as messages on handler. Message 1 carries either
 * a listing or, once printFile is set, the picked file's bytes. Messages 0, 2 and 3 report
 * completion or errors, 4 starts the fetch of the picked file, and 5 ends a thumbnail fetch.
 * ImageDownloaderTask shares latch, stopOthers, pc and currentDirectory with this activity so that
 * a pick can interrupt thumbnail downloads.
 */
package com.calravio.pickit.FileSystem;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.preview.PreviewActivity;
import com.calravio.pickit.print.ppvp.DeviceButtonListener;
import com.calravio.pickit.print.ppvp.P2PService;
import com.calravio.pickit.print.ppvp.PrintController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class FileSystemGallery extends PickitActivity {

    ListView listView;
    /**
     * Drive path being listed. It is "0:" when the activity starts without extras, and each
     * subfolder adds "/" and the entry name, for example "0:/DCIM".
     */
    String currentDirectory;

    PrintController pc;

    RelativeLayout progressBar = null;
    /**
     * Set by the first message 1 and read only by the message 0 log.
     */
    boolean gotResults = false;

    /**
     * Activity-owned copy of pc.files that backs the list adapter.
     */
    public List<PrintController.CalravioFile> files = new ArrayList<>();

    boolean gettingThumbnails = true;

    /**
     * The entry the user tapped. While it is non-null, message 1 is treated as file data instead
     * of a listing.
     */
    PrintController.CalravioFile printFile;

    @Override
    protected void onPause() {
        // Dropping the pick means any reply that arrives later is handled as a listing.
        printFile = null;

        if (pc != null) {
            pc.fileSystemMode = false;
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each child gallery installs its own handler in onCreate, so a gallery that comes back to
        // the front must reclaim pc.fileSystemHandler here.
        if (pc != null) {
            pc.fileSystemMode = true;
            pc.fileSystemHandler = handler;
        }
        // Lets thumbnail tasks run again after returning from a preview or a subfolder.
        stopOthers = false;
        printFile = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("test", "FileSystemGallery: ONCREATE");

        setContentView(R.layout.activity_filesystem_gallery);

        listView = findViewById(R.id.list);
        progressBar = findViewById(R.id.progress_preview);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            currentDirectory = extras.getString("DIR");
        } else {
            currentDirectory = "0:";
        }

        try {
            Thread.sleep(100);

            // Any exception here or in the request below leads to the alert dialogs in the catch
            // block.
            pc = DeviceButtonListener.getPrintController();
            pc.fileSystemMode = true;
            pc.fileSystemHandler = handler;
            Log.d("test","Getting directory: " + currentDirectory);
            // A null file argument asks for the directory listing, which arrives as message 1.
            pc.fileSystemGet(currentDirectory, null, false);

        } catch (Exception ex) {
            listView.setVisibility(View.GONE);
            // A known device means the printer is reachable, so the likely cause is a missing USB
            // drive; with no device the phone is not docked. Either dialog closes the activity
            // when confirmed.
            if (P2PService.availableDevices.size() != 0) {
                new AlertDialog.Builder(this)
                        .setTitle("")
                        .setMessage("Please insert your USB drive into the printers USB slot")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false) // Disable back button
                        .show();
            } else {
                new AlertDialog.Builder(this)
                        .setTitle("")
                        .setMessage("Please dock the phone on the printer to use this function")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false) // Disable back button
                        .show();
            }

            ex.printStackTrace();
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                PrintController.CalravioFile itemValue = (PrintController.CalravioFile) listView.getItemAtPosition(position);

                // Attribute bit 4 marks a directory
                if ((itemValue.attributes & (1 << 4)) == 16) {
                    // Folder

                    Intent fsGalleryIntent = new Intent(FileSystemGallery.this, FileSystemGallery.class);
                    // Opens a new gallery for the subfolder, built from the entry's string form,
                    // instead of reloading this one, so Back returns to the parent listing.
                    fsGalleryIntent.putExtra("DIR", currentDirectory + "/" + itemValue);
                    startActivity(fsGalleryIntent);
                    overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
                } else {
                    // File
                    try {

                        // The fetch is posted as message 4 so that it runs on the handler's thread
                        // together with the latch check.
                        gettingThumbnails = false;
                        printFile = itemValue;
                        handler.sendEmptyMessage(4);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Non-null only while a thumbnail task waits for its fetch; message 5 counts it down.
     */
    public CountDownLatch latch = null;
    /**
     * Set when a file is picked so that pending thumbnail tasks give up; cleared again in
     * onResume.
     */
    public boolean stopOthers = false;

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 means pc holds fresh results: pc.files for a listing, or pc.usbFileData
            // for the picked file.
            if (msg.what == 1) {
                gotResults = true;
                Log.d("test", "Got results!");

                if(printFile == null) {
                    // An empty directory hides the list instead of showing an empty adapter.
                    if (pc.files.size() == 0) {
                        listView.setVisibility(View.GONE);
                    } else {

                        // The contents are copied so the adapter keeps its own list rather than
                        // the controller's list.
                        files.clear();
                        files.addAll(pc.files);

                        CustomListAdapter adapter = new CustomListAdapter(FileSystemGallery.this, files);
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Single file

                    try {
                        // The bytes are written to a fixed temporary path and passed to
                        // PreviewActivity as a file path, so each preview overwrites the previous
                        // one.
                        File tempFile = new File("/sdcard/fromprinter.jpg");
                        FileOutputStream fos = new FileOutputStream(tempFile);
                        try {
                            fos.write(pc.usbFileData);
                        } finally {
                            fos.close();
                        }

                        progressBar.setVisibility(View.GONE);

                        Intent printIntent = new Intent(FileSystemGallery.this, PreviewActivity.class);
                        printIntent.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, tempFile.getAbsolutePath());
                        printIntent.putExtra(Constants.SUPPRESS_RESOLUTION_WARNING, true);
                        startActivity(printIntent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // A write or launch failure falls through to the "Unable to get data"
                        // toast.
                        sendEmptyMessage(2);
                    }
                }

                progressBar.setVisibility(View.GONE);
            } else if (msg.what == 0) {
                // Message 0 ends a request; it only hides the spinner and logs when no results
                // ever arrived.
                progressBar.setVisibility(View.GONE);
                if (!gotResults) {
                    Log.d("test", "No results...");
                }
            } else if (msg.what == 2) {
                Toast.makeText(getApplicationContext(), "Unable to get data", Toast.LENGTH_LONG).show();
            } else if (msg.what == 3) {
                Toast.makeText(getApplicationContext(), "Printer crash. Please restart printer.", Toast.LENGTH_LONG).show();
            } else if(msg.what == 4) {
                // Get data!
                try {
                    progressBar.setVisibility(View.VISIBLE);
                    // Set before the latch check so that a thumbnail task that has not yet sent
                    // its request sees the flag and backs out.
                    stopOthers = true;
                    synchronized (FileSystemGallery.this) {
                        // A pending thumbnail download fetches the file on message 5 instead
                        if (latch == null) {
                            pc.fileSystemGet(currentDirectory, printFile, false);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if(msg.what == 5) {
                if(latch != null) {
                    // Releases the thumbnail thread that is blocked in await.
                    latch.countDown();
                }
                // When a file was picked while the thumbnail fetch was pending, message 4 skipped
                // the request, so it is made here.
                if(printFile != null) {
                    pc.fileSystemGet(currentDirectory, printFile, false);
                }
            }
        }
    };
}
