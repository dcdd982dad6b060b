/*
 * Shows the web page at the address that newCustomLicenseInstance put into the intent.
 */
package com.xiaomi.passport.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows a licence page (such as a phone operator's) from its address.
 */
public class LicenseActivity extends Activity {
    private static final String EXTRA_URL = "license_url";

    public static Intent newCustomLicenseInstance(Context context, String url) {
        return new Intent(context, LicenseActivity.class).putExtra(EXTRA_URL, url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        // Reads the same extra key that newCustomLicenseInstance writes; the page loads into a
        // WebView that fills the whole content view.
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
