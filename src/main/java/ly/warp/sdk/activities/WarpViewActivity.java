/*
 * A full-screen web page. Callers build the start intent with createIntentFromURL, onCreate loads
 * that URL in a WebView, and the back arrow closes the screen.
 */
package ly.warp.sdk.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ly.warp.sdk.R;
import ly.warp.sdk.utils.WarpUtils;

/**
 * Shows the web page of the URL it is started with.
 */
public class WarpViewActivity extends Activity implements View.OnClickListener {

    /**
     * Private; createIntentFromURL writes this key and onCreate reads it.
     */
    private static final String EXTRA_URL = "url";

    private WebView mWebView;

    public static Intent createIntentFromURL(Context context, String url) {
        Intent intent = new Intent(context, WarpViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warp_view);

        findViewById(R.id.iv_back).setOnClickListener(this);

        mWebView = findViewById(R.id.wv_page);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps links the page follows inside this WebView instead of
        // handing them to a browser app.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(getIntent().getStringExtra(EXTRA_URL));

        // Only the header is padded, by the top inset; the WebView gets no bottom padding.
        WarpUtils.applyEdgeToEdge(this, findViewById(R.id.header_layout), null);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            onBackPressed();
        }
    }
}
