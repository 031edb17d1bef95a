package ch.garnefen.watson;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * The app's start: the site in a WebView under a bar whose menu button opens the side menu. A push
 * or search link passes its page as the "url" extra.
 */
public class MainActivity extends AppCompatActivity {

    private WebView myWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.menu);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MainActivity.this, SideMenuActivity.class), 1);
            }
        });

        myWebView = findViewById(R.id.webView);
        myWebView.setWebViewClient(new WebViewClient());
        myWebView.getSettings().setJavaScriptEnabled(true);

        String url = getIntent().getStringExtra("url");
        myWebView.loadUrl(WUtils.hasContent(url) ? url : WUtils.getUrl());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK && data != null && WUtils.hasContent(data.getStringExtra("URL"))) {
            String url = data.getStringExtra("URL");
            // The side menu returns site paths such as "/u/impressum".
            myWebView.loadUrl(url.startsWith("/") ? WUtils.getUrl() + url : url);
        }
    }
}
