/*
 * Shows the help screen, with the Wi-Fi connection text rebranded to the current device brand
 * name; closing and Back both slide the screen down.
 */
package com.calravio.pickit;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.print.ppvp.P2PService;
import com.skymall.mobileprinter.R;

public class HelpActivity extends PickitActivity {

    TextView tvHelpNoNFC;
    TextView tvHelpWiFi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        tvHelpNoNFC = findViewById(R.id.text_help_no_nfc);
        tvHelpWiFi = findViewById(R.id.text_help_connect_wifi);

        String connectToWiFi = getString(R.string.help_page_connect_to_wifi);
        // String.replace is case-sensitive, so each capitalisation of the word is replaced
        // separately.
        connectToWiFi = connectToWiFi.replace("CUBE", P2PService.brandName);
        connectToWiFi = connectToWiFi.replace("Cube", P2PService.brandName);
        connectToWiFi = connectToWiFi.replace("cube", P2PService.brandName);
        tvHelpWiFi.setText(connectToWiFi);
    }

    public void close(View v) {
        finish();
        // Same slide-down exit as onBackPressed, so the close button and Back look alike.
        overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
    }
}
