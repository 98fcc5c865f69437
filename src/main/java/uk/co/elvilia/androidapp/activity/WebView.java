/*
 * Shows a web page in an in-app web view, titled by an extra or else the app name, with JavaScript
 * off unless the caller asks for it.
 */
package uk.co.elvilia.androidapp.activity;

import android.os.Bundle;
import android.webkit.WebViewClient;

import uk.co.elvilia.androidapp.R;

/**
 * Shows the page of the "webviewURL" extra under the "webviewTitle" extra, with JavaScript only
 * when "enableJS" is set. Links open inside the page.
 */
public class WebView extends Base {

    private android.webkit.WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        initView();
        String title = getIntent().getStringExtra("webviewTitle");
        setActionBarTitle(title != null ? title : getString(R.string.app_name));

        webView = (android.webkit.WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(getIntent().getBooleanExtra("enableJS", false));
        // A plain WebViewClient keeps clicked links loading in this view instead of handing them
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("webviewURL"));
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first; only when there is no earlier page does it close the
        // activity, with the slide animation of a return.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }
}
