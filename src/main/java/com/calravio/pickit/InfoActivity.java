/*
 * Shows the app's version name on the info screen, and offers a test print that opens the preview
 * screen with no image extras. Closing or pressing Back slides the screen down.
 */
package com.calravio.pickit;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.preview.PreviewActivity;
import com.skymall.mobileprinter.R;

public class InfoActivity extends PickitActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        try {
            // The activity looks up its own package, so the name is normally found; a failure is
            // only logged and the text view keeps its layout text.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            TextView tv = findViewById(R.id.textview_info_version);
            tv.setText("Version: " + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void close(View v) {
        finish();
        overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
    }

    public void testPrint(View v) {
        Log.d("test", "Test print");
        // No file extras are passed, so PreviewActivity starts from its own defaults.
        Intent printIntent = new Intent(this, PreviewActivity.class);
        startActivity(printIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
    }
}
