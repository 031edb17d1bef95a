/*
 * Builds the site's gallery address from the GID and GINDEX extras and loads it in a WebView that
 * fills the window.
 */
package ch.garnefen.watson;

import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A gallery over the whole screen, opened with its GID and, optionally, the slide GINDEX.
 */
public class FullscreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);

        // Both extras are percent-encoded. GID "42" with GINDEX "3" gives
        // <site>/u/gallery?id=42&slide_index=3, and without GINDEX the slide parameter is left
        // out.
        String url = WUtils.getUrl() + "/u/gallery?id=" + Uri.encode(getIntent().getStringExtra("GID"));
        String slideIndex = getIntent().getStringExtra("GINDEX");
        if (slideIndex != null) {
            url += "&slide_index=" + Uri.encode(slideIndex);
        }
        webView.loadUrl(url);
    }
}
