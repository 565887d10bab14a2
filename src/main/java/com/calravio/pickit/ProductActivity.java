/*
 * Product info screen whose buttons each open a product image in WebViewActivity. The device
 * language picks the image: "ko" selects the Korean one and any other language selects the
 * alternative. Closing and Back slide the screen down, and opening a product uses the same
 * animation.
 */
package com.calravio.pickit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calravio.pickit.commonui.PickitActivity;
import com.skymall.mobileprinter.R;

import java.util.Locale;

public class ProductActivity extends PickitActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);
    }

    public void close(View v) {
        finish();
        overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
    }

    /**
     * Hands the address to WebViewActivity under the "url" extra; the activity argument is not
     * used and the intent is built from this.
     */
    void goToUrl(Activity activity, String url) {
        Intent webViewIntent = new Intent(this, WebViewActivity.class);
        webViewIntent.putExtra("url", url);
        startActivity(webViewIntent);
        overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
    }

    public void onClickM1(View v) {
        // getLanguage gives the ISO code, so any Korean locale (for example ko_KR) matches,
        // whatever its region.
        if(Locale.getDefault().getLanguage().contentEquals("ko")) {
            goToUrl(this, "http://www.photoprinter.example/mobile_photo_printer/admin/product/3068133849_s9OmiExq_m1.png");
        } else {
            goToUrl(this, "http://www.photoprinter.example/mobile_photo_printer/admin/product/3068133849_MdVguBnE_m1.png");
        }
    }

    public void onClickM2(View v) {
        if(Locale.getDefault().getLanguage().contentEquals("ko")) {
            goToUrl(this, "http://www.photoprinter.example/mobile_photo_printer/admin/product/3068133849_YnNZw5Jg_m2.png");
        } else {
            goToUrl(this, "http://www.photoprinter.example/mobile_photo_printer/admin/product/990651125_BH3zTvpK_M2_EC8381EC84B8EC84A4EBAA85_ED8E98EC9DB4ECA780_EN.jpg");
        }
    }

    public void onClickS1(View v) {
        if(Locale.getDefault().getLanguage().contentEquals("ko")) {
            goToUrl(this, "http://www.photoprinter.example/mobile_photo_printer/admin/product/990651125_XLxm9MCs_Stickit.jpg");
        } else {
            goToUrl(this, "http://www.photoprinter.example/mobile_photo_printer/admin/product/990651125_yYk0WweU_Stickit_EN.jpg");
        }
    }
}
