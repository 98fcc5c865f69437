package uk.co.elvilia.androidapp.activity;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import uk.co.elvilia.androidapp.R;

/**
 * Plays the trailer of the "trailerURL" extra in a web view.
 */
public class FilmTrailer extends Base {

    private android.webkit.WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        initView();
        setActionBarTitle(R.string.film_trailer_title);

        webView = (android.webkit.WebView) findViewById(R.id.webview);
        // The video player of the trailer page needs JavaScript and starts without a tap.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("trailerURL"));
    }

    @Override
    protected void onPause() {
        // Pauses the trailer page's playback and scripts while the activity is hidden; onResume
        // below resumes them.
        webView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onDestroy() {
        // Releases the page and its player when the activity ends; the view must not be used after
        // this call.
        webView.destroy();
        super.onDestroy();
    }
}
