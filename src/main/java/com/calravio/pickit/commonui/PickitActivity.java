package com.calravio.pickit.commonui;

import android.app.Activity;

/**
 * The base of the app's screens.
 */
public class PickitActivity extends Activity {
}
