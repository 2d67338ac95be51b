/*
 * Opens the dialer with the "phone" extra as a tel: number and then finishes at once. If no app
 * handles ACTION_DIAL, the error is only logged and the activity still finishes, so no empty
 * screen is left behind.
 */
package com.zalsano.vanoord.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * No screen of its own (translucent): hands the "phone" extra to the dialer and finishes.
 */
public class MakeCallActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getIntent().getStringExtra("phone"))));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        finish();
    }
}
