/*
 * Shows a web page inside the app: onCreate reads the address from the intent, puts it in the
 * toolbar title and loads it into the WebView, and the up arrow closes the screen.
 */
package com.beldafen.mobile.activity.c_main;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.beldafen.mobile.R;
import com.beldafen.mobile.utils.Tools;

/**
 * Opens the page passed under EXTRA_URL inside the app. Links on the page open here as well.
 */
public class ActivityWebView extends AppCompatActivity {

    /**
     * Callers must put the address under this exact key string, since the constant is private to
     * this class.
     */
    private static final String EXTRA_URL = "key.EXTRA_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        String url = getIntent().getStringExtra(EXTRA_URL);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(url);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Tools.setSystemBarColor(this);

        WebView webView = findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
