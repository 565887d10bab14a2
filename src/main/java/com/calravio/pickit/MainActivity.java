/*
 * The app's start screen: each time it comes to the front it refreshes which printer to use and
 * makes sure a connection for the printer's button and drive is running. Its buttons open the
 * help, info, product and USB drive screens.
 */
package com.calravio.pickit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calravio.pickit.FileSystem.FileSystemGallery;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.print.ppvp.DeviceButtonListener;
import com.calravio.pickit.print.ppvp.P2PService;
import com.skymall.mobileprinter.R;

/**
 * The launcher, also opened when the phone is docked on the printer. Each time it shows, it looks
 * for the printer and keeps a connection to it for the printer's button and USB drive.
 */
public class MainActivity extends PickitActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This must run before listen, because listen starts its controller on the printer that
        // findPrinters has just stored; listen does nothing while the controller from an earlier
        // resume still runs.
        P2PService.findPrinters(this);
        DeviceButtonListener.listen(this);
    }

    public void openHelp(View v) {
        startActivity(new Intent(this, HelpActivity.class));
    }

    public void openInfo(View v) {
        startActivity(new Intent(this, InfoActivity.class));
    }

    public void openProducts(View v) {
        startActivity(new Intent(this, ProductActivity.class));
    }

    public void openUsbDrive(View v) {
        startActivity(new Intent(this, FileSystemGallery.class));
    }
}
