/*
 * Screen that shows the app host's terms page in an IOLWebView, with a switch that turns audience
 * measurement on or off. The switch's checked state is the inverse of the "IOLOptOut" preference
 * that GlobalApplication reads at launch. Each change stores the flag, sends an analytics event
 * and starts or terminates the IOLSession. It also loads the matching opt-out URL in a separate
 * web view and runs a script in the page view that sets or removes a stop marker in its storage.
 * The page view is paused, resumed and destroyed along with the activity.
 */
package ch.garnefen.watson;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.infonline.lib.IOLSession;
import de.infonline.lib.IOLWebView;

import java.util.HashMap;
import java.util.Map;

public class PrivacyActivity extends AppCompatActivity {

    /**
     * Displays the terms page and receives the opt-out scripts; it is null after onDestroy.
     */
    private IOLWebView myWebView;
    /**
     * Recreated on every toggle only to load the opt-out URL; it is never added to the layout
     * here.
     */
    private IOLWebView ioWeb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        // The orientation lock is controlled per device configuration through a boolean resource.
        if(getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        trackView();

        myWebView = findViewById(R.id.webView);
        myWebView.setWebViewClient(new privacyViewClient());

        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Mixed content mode exists from API 21; older devices keep the WebView default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        String privacyUrl = "https://" + getString(R.string.app_host) + "/w/agb.html";
        // These headers go only with this initial loadUrl request, not with links followed later
        // inside the view.
        Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("X-App", "100 android Phone");
        String version;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
            e.printStackTrace();
        }
        extraHeaders.put("X-App-Version", version);

        myWebView.loadUrl(privacyUrl, extraHeaders);

        final Switch simpleSwitch = findViewById(R.id.pSwitch);
        // The listener is attached before setChecked below. So restoring the stored state calls
        // setOptOut whenever it differs from the switch's current state, which sends an event and
        // loads the opt-out page as soon as the screen opens.
        simpleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Log.v("Switch State=", ""+b);
                setOptOut(b);
            }
        });
        Boolean optedOut = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("IOLOptOut", false);
        // Checked means measurement is enabled, so a stored IOLOptOut of true leaves the switch
        // unchecked.
        simpleSwitch.setChecked(!optedOut);
    }

    private void setOptOut(boolean state) {
        Tracker t = ((GlobalApplication) getApplication()).getDefaultTracker();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Stored inverted: switching on (state true) writes IOLOptOut false. apply saves
        // asynchronously, which is enough because the value is only read again when this screen or
        // the Application is next created.
        prefs.edit().putBoolean("IOLOptOut", !state).apply();
        ioWeb = new IOLWebView(this);
        ioWeb.setWebViewClient(new WebViewClient());

        String ScriptCmd;

        if (state) {
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Privacy")
                    .setAction("IVW Selector")
                    .setLabel("Activate")
                    .build());
            Log.d("INFOnline", "changed to ON");
            IOLSession.startSession();

            // The opt-out URL is loaded in the detached view, while the script below runs in the
            // page view.
            ioWeb.loadUrl("https://optout.ioam.de/optout.php?optout=no");
            // Removes the ioam_aid_stop localStorage entry. On user agents matching Maple_2011
            // that provide FileSystem, it also empties a common file. All errors are swallowed by
            // the try/catch.
            ScriptCmd = "try {" +
                    "    if (typeof localStorage === 'object' && typeof localStorage.getItem === 'function') {" +
                    "      localStorage.removeItem(\"ioam_aid_stop\");" +
                    "    }" +
                    "    if (/Maple_2011/.test(window.navigator.userAgent)) {" +
                    "      if (typeof FileSystem == \"function\") {" +
                    "        var fileSysObj = new FileSystem();" +
                    "        var commonDir = fileSysObj.isValidCommonPath('ioam_id');" +
                    "        if (commonDir) {" +
                    "          var fileName = \"ioam_localStorage_3.db\";" +
                    "          fileObj = fileSysObj.openCommonFile(fileName, \"w\");" +
                    "          if (fileObj !== null) {" +
                    "            fileObj.writeAll(\"\");" +
                    "            fileSysObj.closeCommonFile(fileObj);" +
                    "          }" +
                    "        }" +
                    "      }" +
                    "    }" +
                    "  } catch (err) {" +
                    "}";
        } else {
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Privacy")
                    .setAction("IVW Selector")
                    .setLabel("Deactivate")
                    .build());
            Log.d("INFOnline", "changed to OFF");
            IOLSession.terminateSession();

            ioWeb.loadUrl("https://optout.ioam.de/optout.php?optout=yes");
            // Mirror of the enable script: it sets ioam_aid_stop to "stop" and, on matching user
            // agents, creates the directory if needed and writes "stop" to the file.
            ScriptCmd = "try {" +
                    "    if (typeof localStorage === 'object' && typeof localStorage.getItem === 'function') {" +
                    "      localStorage.setItem(\"ioam_aid_stop\", \"stop\");" +
                    "    }" +
                    "    if (/Maple_2011/.test(window.navigator.userAgent)) {" +
                    "      if (typeof FileSystem == \"function\") {" +
                    "        var fileSysObj = new FileSystem();" +
                    "        var commonDir = fileSysObj.isValidCommonPath('ioam_id');" +
                    "        if (!commonDir) {" +
                    "          fileSysObj.createCommonDir('ioam_id');" +
                    "        }" +
                    "        var fileName = \"ioam_localStorage_3.db\";" +
                    "        var fileObj = fileSysObj.openCommonFile(fileName, \"w\");" +
                    "        fileObj.writeAll(\"stop\");" +
                    "        fileSysObj.closeCommonFile(fileObj);" +
                    "      }" +
                    "    }" +
                    "  } catch (err) {" +
                    "}";
        }

        // evaluateJavascript exists from API 19; earlier versions run the script through a
        // javascript: URL. Either way it runs against the page myWebView currently shows, so the
        // storage entry belongs to that page's origin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            myWebView.evaluateJavascript(ScriptCmd, null);
        } else {
            myWebView.loadUrl("javascript:"+ScriptCmd);
        }
    }

    @Override
    public void onPause(){
        // pauseTimers pauses JavaScript timers for all WebViews in the process, so onResume must
        // call resumeTimers to undo it.
        myWebView.onPause();
        myWebView.pauseTimers();

        super.onPause();
    }

    @Override
    protected void onDestroy(){
        // Destroyed and cleared before super.onDestroy, so any later use of the field finds null.
        myWebView.destroy();
        myWebView = null;
        super.onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();

        myWebView.resumeTimers();
        myWebView.onResume();
    }

    private void trackView() {
        Tracker t = ((GlobalApplication) getApplication()).getDefaultTracker();
        t.setScreenName("Privacy Settings");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves exactly like Back, returning to the previous screen.
        onBackPressed();
        return true;
    }

    /**
     * Keeps app host pages inside the view, opens other http(s) links in an external app and
     * blocks every other scheme.
     */
    private class privacyViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links with no host, such as mailto:, give a null host here. They fail this
            // comparison and are then blocked below because they are not http(s).
            if (getString(R.string.app_host).equals(Uri.parse(url).getHost())) {
                // This is my Webpage, so do not override; let my WebView load the page
                return false;
            }
            // Otherwise only http(s) links are handed to another app, everything else is blocked
            if(url != null && (url.startsWith("https://") || url.startsWith("http://"))) {
                // Create an Intent to begin the Activity
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Start the Activity, so the system can decide what to do with it
                startActivity(i); // Launch the Activity based on the new Intent
                return true; // The WebView does not load the page itself
            } else {
                return true;
            }
        }
    }
}
