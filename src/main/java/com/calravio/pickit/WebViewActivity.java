/*
 * Fills the screen with a bare WebView and loads the address from the "url" extra once, when the
 * screen is created.
 */
package com.calravio.pickit;

import android.os.Bundle;
import android.webkit.WebView;

import com.calravio.pickit.commonui.PickitActivity;

/**
 * Shows the web page whose address is passed under "url".
 */
public class WebViewActivity extends PickitActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
