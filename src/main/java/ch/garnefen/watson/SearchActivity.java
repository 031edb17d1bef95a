/*
 * Shows search results in a WebView. onCreate reads the stored advertising id and limit-tracking
 * flag, sets up the WebView, and loads results only when the activity was started by a search
 * intent. doMySearch builds the search URL and loads it with custom app headers. From then on
 * MyWebViewClient takes over each link the page follows: same-host pages open in MainActivity,
 * watson-scheme links open the dashboard or the gallery, and other links go to outside apps. The
 * lifecycle overrides pause, resume and destroy the WebView alongside the activity.
 */
package ch.garnefen.watson;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {

    private WebView myWebView;

    /**
     * Both fields are filled in onCreate before any search runs, and they are used only to build
     * the X-App-Ad header in doMySearch.
     */
    private String AdId;
    private boolean isLat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        AdId = prefs.getString("advertisingIdClient", "");
        // Defaults to true when nothing is stored, so in that case the header carries is_lat "1".
        isLat = prefs.getBoolean("isLat", true);

        setContentView(R.layout.activity_search);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        if (toolbar != null) {
            toolbar.setTitle("Suchergebnis");

            setSupportActionBar(toolbar);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // A resource boolean chosen per device configuration decides whether the screen is locked
        // to portrait.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        myWebView = findViewById(R.id.webView);
        // Without this client, link taps would be loaded inside the WebView instead of being
        // routed by shouldOverrideUrlLoading.
        myWebView.setWebViewClient(new MyWebViewClient());

        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // Both calls need API 21. Plain-http subresources are blocked on https pages, and
        // third-party cookies are accepted for this WebView only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(myWebView,true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote inspection of the page is switched on only when the running app build carries
            // the debuggable flag (API 19 and up).
            if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        Intent intent = getIntent();
        // Any other start action leaves the WebView empty, because nothing is loaded.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            doMySearch(query);
        }
    }

    private void doMySearch(String query) {
        // Uri.encode escapes the raw query, so "a b&c" becomes "a%20b%26c" and cannot break the q
        // parameter.
        String searchUrl = WUtils.getUrl() + "/u/search?q=" + Uri.encode(query);

        Map<String, String> headers = new HashMap<>();
        // If building the JSON throws, only X-App-Ad is left out; the other headers are still
        // sent.
        try {
            JSONObject objAppAd = new JSONObject();
            objAppAd.put("rdid", AdId);
            objAppAd.put("is_lat", isLat ? "1" : "0");
            objAppAd.put("idtype", "adid");

            headers.put("X-App-Ad", objAppAd.toString());
        } catch (Exception e) {
        }

        headers.put("X-App", getString(R.string.x_header_field));

        // If the package lookup fails, versionName stays "", and the header is then sent with an
        // empty value.
        String versionName = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        headers.put("X-App-Version", versionName);

        // The extra headers are passed only with this load call.
        myWebView.loadUrl(searchUrl, headers);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like the back key.
        onBackPressed();

        return true;
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The application context is used for the toast, so the message does not depend on
            // this activity's window.
            Context appContext = getApplicationContext();

            // Returning true stops the WebView from loading the mail link itself. If no mail app
            // is installed, the tap is silently ignored.
            if (url.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException exception) {
                }

                return true;
            }

            // This is handled like mailto, except that a missing handler app produces a short
            // toast.
            if (url.startsWith("whatsapp:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException exception) {
                    Toast.makeText(appContext, "whatsapp ist nicht installiert", Toast.LENGTH_SHORT).show();
                }

                return true;
            }

            if (Uri.parse(url).getHost() != null && Uri.parse(url).getHost().equals(WUtils.gethost())) {
                Bundle bundle = new Bundle();

                if(Uri.parse(url).getQuery() != null) {
                    bundle.putString("url", url + "&_appversion=" + getString(R.string.app_version_number));
                }else {
                    bundle.putString("url", url + "?_appversion=" + getString(R.string.app_version_number));
                }


                Intent intent = new Intent(SearchActivity.this, MainActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, 2);

                return true;
            } else if (Uri.parse(url).getScheme().equals("watson")) {
                String pathSegment = Uri.parse(url).getLastPathSegment();

                if (pathSegment.equals("w_bubble_click")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("url", WUtils.getUrl() + "/users/dashboard/?_appversion=" + getString(R.string.app_version_number));

                    Intent intent = new Intent(SearchActivity.this, DashboardActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 3);
                } else if (pathSegment.equals("open_gallery_by_id")) {
                    // Both query parameters are passed on as strings and are null if absent from
                    // the link.
                    String GID = Uri.parse(url).getQueryParameter("id");
                    String GINDEX = Uri.parse(url).getQueryParameter("slide_index");
                    Log.d("MainActivity", "GID: " + GID);
                    Log.d("MainActivity", "GINDEX: " + GINDEX);

                    Bundle bundle = new Bundle();
                    bundle.putString("GID", GID);
                    bundle.putString("GINDEX", GINDEX);

                    Intent intent = new Intent(SearchActivity.this, FullscreenActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 1);
                }

                return true;
            } else {
                // All other links leave the app. Http and https links go to the system viewer, and
                // other schemes get no action. Because every branch returns true, the WebView
                // never navigates by itself.
                if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    startActivity(intent);
                } else if (url.startsWith("whatsapp:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    startActivity(intent);
                } else if (url.startsWith("https://") || url.startsWith("http://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }

                return true;
            }
        }
    }

    @Override
    public void onPause() {
        // pauseTimers applies to all WebViews in the process, not only this one. onResume undoes
        // both steps in reverse order.
        myWebView.onPause();
        myWebView.pauseTimers();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The WebView is released here, and the field is cleared so the released instance is no
        // longer referenced.
        myWebView.destroy();
        myWebView = null;

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        myWebView.resumeTimers();
        myWebView.onResume();
    }
}
