/*
 * Checks the screens that need no printer: the help text, the info screen and its test print, the
 * product links chosen by language, and the web page screen.
 */
package com.calravio.pickit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.calravio.pickit.preview.PreviewActivity;
import com.calravio.pickit.print.ppvp.P2PService;
import com.skymall.mobileprinter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void helpNamesTheBrandForEachCasingOfCubeAndCloses() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();

        String text = ((TextView) help.findViewById(R.id.text_help_connect_wifi)).getText().toString();
        // Lowercasing counts every casing alike, and the -1 limit keeps empty pieces at the ends,
        // so pieces minus one counts each occurrence, even a final one; "cube and cube" gives 3
        // pieces, so 2 occurrences.
        int cubes = help.getString(R.string.help_page_connect_to_wifi).toLowerCase().split("cube", -1).length - 1;
        assertEquals(3, cubes);
        // The shown text must hold the brand name once for each "cube" in the resource, and no
        // "cube" may be left.
        assertEquals(cubes, text.split(P2PService.brandName, -1).length - 1);
        assertFalse(text.toLowerCase().contains("cube"));

        help.findViewById(R.id.button_close).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void infoShowsTheVersionAndTestPrintOpensThePreview() {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();

        assertEquals("Version: 1.0", ((TextView) info.findViewById(R.id.textview_info_version)).getText().toString());

        info.findViewById(R.id.button_test_print).performClick();
        Intent preview = shadowOf(info).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        // No extras is what makes PreviewActivity show the test image.
        assertNull(preview.getExtras());
    }

    @Test
    public void productButtonOpensTheImageForTheLanguage() {
        Locale locale = Locale.getDefault();
        try {
            ProductActivity products = Robolectric.buildActivity(ProductActivity.class).setup().get();

            // The locale changes after the screen is built, so the address is chosen when the
            // button is clicked, not when the screen was created.
            Locale.setDefault(Locale.KOREA);
            products.findViewById(R.id.button_m1).performClick();
            Intent korean = shadowOf(products).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), korean.getComponent().getClassName());
            assertEquals("http://www.photoprinter.example/mobile_photo_printer/admin/product/3068133849_s9OmiExq_m1.png",
                    korean.getStringExtra("url"));

            Locale.setDefault(Locale.UK);
            products.findViewById(R.id.button_m1).performClick();
            assertEquals("http://www.photoprinter.example/mobile_photo_printer/admin/product/3068133849_MdVguBnE_m1.png",
                    shadowOf(products).getNextStartedActivity().getStringExtra("url"));
        } finally {
            // Restored because the default locale is shared by the whole JVM and would otherwise
            // carry into later tests.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void webPageLoadsTheAddressGiven() {
        Intent intent = new Intent().putExtra("url", "http://www.photoprinter.example/m1.png");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();

        // The WebView is the content view itself, so it is the only child of android.R.id.content.
        ViewGroup content = (ViewGroup) page.findViewById(android.R.id.content);
        assertEquals("http://www.photoprinter.example/m1.png", shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
    }
}
