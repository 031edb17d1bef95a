/*
 * Shows the side menu with three parts: stacked buttons for navigation tags, a wrapped list of
 * topic tags under "Aktuelle Themen", and a footer of fixed links. On every onResume, tag data
 * from the JSON cached in preferences is shown at once. A Volley request then fetches fresh data,
 * and parseTagCloud rebuilds the views and stores the new JSON. Choosing a tag or an internal
 * footer link hands URL, name and related extras back to the caller through setResult(RESULT_OK)
 * and closes the menu. The search, push-settings, privacy and developer buttons open other
 * screens; a RESULT_OK from the last three (request code 1) resends the screen-view hit.
 */
package ch.garnefen.watson;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ch.garnefen.watson.model.WTags;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SideMenuActivity extends AppCompatActivity {

    /**
     * Preferences key under which the raw tag-cloud JSON is cached between launches.
     */
    public static final String WA_TAG_CLOUD = "WA_TAG_CLOUD";
    public static final String WA_OBSERVER_TAG_CLOUD = "WA_OBSERVER_TAG_CLOUD";
    public static final String WA_OBSERVER_SEARCH_RESULT = "WA_OBSERVER_SEARCH_RESULT";

    /**
     * Preferences key for the time, in milliseconds, at which parseTagCloud last stored tag-cloud
     * JSON.
     */
    public static final String WA_LAST_TAG_CLOUD_SYNC = "lastTagCloudSync";

    public static final int WA_SPECIAL_STORIES_TAG = -333;
    public static final int WA_SPECIAL_SEARCH_NO_RESULT = -444;

    private SharedPreferences sharedPreferences;

    /**
     * Items in tags become the clickable text list, and items in naviTags become the stacked
     * buttons. Both lists are replaced on every successful parse.
     */
    private ArrayList<WTags> tags = new ArrayList<WTags>(0);
    private ArrayList<WTags> naviTags = new ArrayList<WTags>(0);

    private ScrollView scrollView;
    private RelativeLayout viewNav;
    private TextView viewTags;
    private TextView viewFooter;

    /**
     * Context handed to each WAButton created in createTags.
     */
    private AppCompatActivity activity;

    /**
     * Sizes in sp, set in onCreate from the device type. bigTextSize also drives the negative
     * padding of the tag buttons.
     */
    private float bigTextSize;
    private float smallTextSize;

    private TextView versionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_side_menu);

        sharedPreferences = WUtils.getSharedPreferences(this);

        activity = this;
        viewNav = findViewById(R.id.viewNav);
        viewTags = findViewById(R.id.viewTags);
        viewFooter = findViewById(R.id.viewFooter);
        scrollView = findViewById(R.id.scrollView);

        versionText = findViewById(R.id.appVersionText);
        versionText.setText("(App-Version " + getString(R.string.app_version_number) + ")");

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        ImageView menuView = findViewById(R.id.menuView);
        // The menu icon sends a "Fold" event and closes the menu. Because no result is set, the
        // caller receives RESULT_CANCELED.
        menuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker customTracker = ((GlobalApplication)getApplication()).getDefaultTracker();
                customTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Navigation")
                        .setAction("Sidemenu")
                        .setLabel("Fold")
                        .build());

                finish();
            }
        });

        // Pads get 27/16 sp and other devices get 21/12 sp, for the navigation buttons and the
        // text lists respectively.
        if (WUtils.isPad()) {
            bigTextSize = 27;
            smallTextSize = 16;
        } else {
            bigTextSize = 21;
            smallTextSize = 12;
        }

        Typeface regularFont = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");

        viewTags.setTypeface(regularFont);
        viewTags.setLineSpacing(0.0f, 1.2f);
        viewTags.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallTextSize);
        // LinkMovementMethod is what delivers taps to the ClickableSpans set on this text; without
        // it the tag names would not react.
        viewTags.setMovementMethod(LinkMovementMethod.getInstance());

        viewFooter.setTypeface(regularFont);
        viewFooter.setLineSpacing(0.0f, 1.2f);
        viewFooter.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallTextSize);
        viewFooter.setMovementMethod(LinkMovementMethod.getInstance());

        // Each footer item has a link and a name. A link starting with "http" is opened outside
        // the app, and any other link is treated as a site path and returned to the caller.
        ArrayList<HashMap<String, String>> footerItems = new ArrayList<HashMap<String, String>>();

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("link", "/u/newsletter_register_daily");
        map.put("name", "Newsletter");
        footerItems.add(map);

        HashMap<String, String> map2 = new HashMap<String, String>();
        map2.put("link", "https://www.stroeer.de/digitale-werbung.html");
        map2.put("name", "Werbung");
        footerItems.add(map2);

        HashMap<String, String> map3 = new HashMap<String, String>();
        map3.put("link", "/!492053040");
        map3.put("name", "Über uns");
        footerItems.add(map3);

        HashMap<String, String> map4 = new HashMap<String, String>();
        map4.put("link", "/u/impressum");
        map4.put("name", "Impressum");
        footerItems.add(map4);

        HashMap<String, String> map5 = new HashMap<String, String>();
        map5.put("link", "/w/agb.html");
        map5.put("name", "AGB");
        footerItems.add(map5);

        ArrayList<WASpannableTextItem> spanItems = new ArrayList<WASpannableTextItem>();

        for (final HashMap<String, String> footerItem : footerItems) {
            // Each span captures its own footerItem. Two German names are swapped for English ones
            // in the analytics label only; the NAME extra keeps the original name.
            WatsonClickableSpan clickableSpan = new WatsonClickableSpan() {
                @Override
                public void onClick(View widget) {
                    String name = footerItem.get("name");
                    switch (name) {
                        case "Werbung":
                            name = "Advertising";
                            break;
                        case "Über uns":
                            name = "About Us";
                            break;
                    }

                    Tracker customTracker = GlobalApplication.getInstance().getDefaultTracker();
                    customTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Navigation")
                            .setAction("Sidemenu")
                            .setLabel(name)
                            .build());

                    // The prefix check covers both http and https links. These open in a viewer
                    // app while the menu stays open.
                    if (footerItem.get("link").startsWith("http")) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(footerItem.get("link")));
                        startActivity(i);
                    } else {
                        Intent data = new Intent();
                        data.putExtra("URL", footerItem.get("link"));
                        data.putExtra("NAME", footerItem.get("name"));

                        // Relative links end the menu with RESULT_OK, so the caller can open the
                        // returned path.
                        setResult(Activity.RESULT_OK, data);
                        finish();
                    }
                }
            };

            // The two-argument constructor gives footer items color -1, so createSpanText adds no
            // color span to them.
            spanItems.add(new WASpannableTextItem(WUtils.stringWithNonBreakingSpaces(footerItem.get("name")), clickableSpan));
        }

        // The footer has no heading, so its text starts directly with the first link.
        createSpanText(spanItems, viewFooter);

        Button searchButton = findViewById(R.id.searchButton);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchRequested();
            }
        });

        final Button pushSettingsButton = findViewById(R.id.pushSettingsButton);
        pushSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SideMenuActivity.this, PushSettingsActivity.class);
                // Request code 1 is shared with the privacy and developer screens, so a RESULT_OK
                // from any of them retriggers trackView in onActivityResult.
                startActivityForResult(intent, 1);
            }
        });

        // Privacy button opens the privacy activity
        final Button privacyBtn = findViewById(R.id.privacyButton);
        // developer button
        final Button developerBtn = findViewById(R.id.developerButton);
        developerBtn.setOnClickListener(new DeveloperButtonClickListener(this));

        // The privacy intent is built once and reused for every click.
        final Intent privacyActivity = new Intent(SideMenuActivity.this, PrivacyActivity.class);
        privacyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivityForResult(privacyActivity, 1);
            }
        });

        // One screen-view hit is sent at creation, and trackView sends more after returning from
        // child screens.
        trackView();
    }

    private void refreshView() {
            scrollView.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results from the child screens started with code 1 count, and only when they report
        // RESULT_OK.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            trackView();
        }
    }

    private void trackView() {
        Tracker customTracker = ((GlobalApplication)getApplication()).getDefaultTracker();

        customTracker.setScreenName("Side Menu");
        customTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Tags are reloaded on every resume, so returning to the menu shows cached data first and
        // then fresh data.
        loadTags();
    }

    private void loadTags() {
        // If a cache exists, it is drawn before the network answers. If none exists, the tag areas
        // stay empty until a response arrives.
        String JSONString = sharedPreferences.getString(WA_TAG_CLOUD, null);

        if (JSONString != null) {
            parseTagCloud(JSONString);
        }

            String tagCloudUrl = WUtils.getUrl() + "/api/1.0/tags.json?filter=navitags";

            // On success the fresh JSON is parsed. On error, parseTagCloud(null) falls back to the
            // cache, so a cached cloud is then drawn a second time.
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, tagCloudUrl, null, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    parseTagCloud(response.toString());
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    parseTagCloud(null);
                }
            });

            // The request goes onto the shared Volley queue, which delivers both callbacks on the
            // main thread, where the views can be touched.
            MySingleton.getInstance(this).addToRequestQueue(jsObjRequest);
    }

    private void parseTagCloud(String JSONString) {
        // This flag decides whether the parsed JSON is written back to preferences. It stays true
        // whenever the caller passed content, including the cached string passed from loadTags,
        // which is therefore rewritten with a new timestamp.
        boolean isNewTagCloudAvailible = true;

        // Null or empty input falls back to the cached JSON. With no cache either, the method
        // returns and leaves the current views unchanged.
        if (!WUtils.hasContent(JSONString)) {
            JSONString = sharedPreferences.getString(WA_TAG_CLOUD, null);
            isNewTagCloudAvailible = false;

            if (JSONString == null) {
                return;
            }
        }

        // Unparsable JSON leaves jsonObject null, so the method returns before touching the views
        // or the cache.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(JSONString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (jsonObject == null) {
            return;
        }

        // A missing "items" object yields null here. getJSONTagsByParentName then returns empty
        // lists, and only the fixed extra entry is shown.
        JSONObject jsonItems = jsonObject.optJSONObject("items");

        tags = getJSONTagsByParentName(jsonItems, "tags");
        naviTags = getJSONTagsByParentName(jsonItems, "navitags");

        try {
            // A fixed "Alle Themen" entry linking to /u/tag_list is appended after the parsed
            // tags, so it is always last in the text list.
            final String tag999 = "{\"navi_tag\":false,\"id\":999,\"name\":\"Alle Themen\",\"link\":\"\\/u\\/tag_list\",\"font_color\":\"#009ccc\"}";
            // tag999 carries its default link and font color
            WTags vo999 = WTags.jsonToVo(new JSONObject(tag999));
            tags.add(vo999);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Views are rebuilt before saving, so the cache is written only for JSON that parsed.
        createTags(naviTags, tags);

        Calendar calendar = GregorianCalendar.getInstance();
        if (isNewTagCloudAvailible) {
            // Wenn neue Tag Cloud zur Verfügung steht: Speichere Daten ab.

            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The timestamp and JSON are saved together, and apply() writes them to disk
            // asynchronously.
            editor.putLong(WA_LAST_TAG_CLOUD_SYNC, calendar.getTimeInMillis());
            editor.putString(WA_TAG_CLOUD, JSONString);
            editor.apply();
        }
    }

    /**
     * Reads items[name][i]["Tag"] for every array index and converts each with WTags.jsonToVo,
     * keeping the server's order. A missing object or array yields an empty list.
     */
    private ArrayList<WTags> getJSONTagsByParentName(JSONObject jsonItems, String name) {
        ArrayList<WTags> tagArray = new ArrayList<WTags>();

        if (jsonItems == null) {
            return tagArray;
        }

        JSONArray jsonItemsArray = jsonItems.optJSONArray(name);
        if (jsonItemsArray != null) {
            for (int i = 0; i < jsonItemsArray.length(); i++) {
                JSONObject jsonTag = jsonItemsArray.optJSONObject(i).optJSONObject("Tag");
                WTags tag = WTags.jsonToVo(jsonTag);

                tagArray.add(tag);
            }
        }

        return tagArray;
    }

    private void createTags(ArrayList<WTags> naviTags, ArrayList<WTags> tags) {
        // Old buttons are cleared because createTags can run twice per resume, once for the cache
        // and once for the network data.
        viewNav.removeAllViews();

        WAButton lastButton = null;

        for (final WTags naviTag : naviTags) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            // Each button is anchored BELOW the previous one, which is why every button needs a
            // unique id from WUtils.generateViewId. The first button has no rule and sits at the
            // top.
            if (lastButton != null) {
                lp.addRule(RelativeLayout.BELOW, lastButton.getId());
            }

            WAButton tagButton = new WAButton(activity);

            // Zeroing the minimum sizes lets each button shrink to its text, so the buttons stack
            // tightly.
            tagButton.setMinHeight(0);
            tagButton.setMinimumHeight(0);
            tagButton.setMinWidth(0);
            tagButton.setMinimumWidth(0);
            tagButton.setId(WUtils.generateViewId());
            tagButton.setLayoutParams(lp);
            tagButton.setText(naviTag.tag.toUpperCase());
            tagButton.setTextColor(naviTag.color);
            tagButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, bigTextSize);
            tagButton.setTypeface(Typeface.createFromAsset(getAssets(), "OpenSans-Bold.ttf"));

            // For example, on a phone 21 * 0.14 = 2.94 dp, which WUtils.dpToPxRounded turns into
            // rounded pixels. Applying that value as negative top and bottom padding pulls the
            // stacked buttons closer together.
            int realPadding = WUtils.dpToPxRounded(bigTextSize * 0.14f);

            tagButton.setPadding(0, -realPadding, 0, -realPadding);

            tagButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleTagClick(naviTag);
                }
            });

            viewNav.addView(tagButton);

            lastButton = tagButton;
        }

        ArrayList<WASpannableTextItem> spanItems = new ArrayList<WASpannableTextItem>();

        // Each tag gets its own span, which captures that tag and uses the tag's color.
        for (final WTags tag : tags) {
            WatsonClickableSpan clickableSpan = new WatsonClickableSpan() {
                @Override
                public void onClick(View widget) {
                    handleTagClick(tag);
                }
            };

            spanItems.add(new WASpannableTextItem(tag.getTagWithNonBreakingSpaces(), tag.color, clickableSpan));
        }

        // The heading "Aktuelle Themen" is placed on its own line above the tag list.
        createSpanText(spanItems, viewTags, "Aktuelle Themen");
    }

    private void handleTagClick(final WTags tag) {
        String name = tag.getTagWithNonBreakingSpaces();
        // "Startseite" is relabeled for analytics only. Every other name is sent unchanged, and
        // the NAME extra always holds the original name.
        switch (name) {
            case "Startseite":
                name = "Main Front";
                break;
        }

        Log.d("SideMenu EVENT:", name);

        Tracker customTracker = GlobalApplication.getInstance().getDefaultTracker();
        customTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Navigation")
                .setAction("Sidemenu")
                .setLabel(name)
                .build());

        Log.d("SideMenu", "handleTagClick: ");

        // The caller receives the tag's link, name, front-page flag and color, and RESULT_OK
        // closes the menu.
        Intent data = new Intent();
        data.putExtra("URL", tag.link);
        data.putExtra("NAME", tag.getTagWithNonBreakingSpaces());
        data.putExtra("ISFRONT", tag.isFront);
        data.putExtra("COLOR", tag.color);

        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private void createSpanText(ArrayList<WASpannableTextItem> spanTextItems, TextView textView) {
        createSpanText(spanTextItems, textView, null);
    }

    private void createSpanText(ArrayList<WASpannableTextItem> spanTextItems, TextView textView, String prefix) {
        if (WUtils.hasContent(prefix)) {
            prefix += "\n";
        } else {
            prefix = "";
        }

        SpannableString spanText;

        String completeText = prefix;

        ArrayList<Integer> foregroundStarts = new ArrayList<Integer>();
        ArrayList<Integer> foregroundEnds = new ArrayList<Integer>();

        ArrayList<Integer> colorStarts = new ArrayList<Integer>();
        ArrayList<Integer> colorEnds = new ArrayList<Integer>();

        ArrayList<ForegroundColorSpan> colorSpans = new ArrayList<ForegroundColorSpan>();

        for (int i = 0; i < spanTextItems.size(); i++) {
            WASpannableTextItem item = spanTextItems.get(i);

            int fs = completeText.length();
            completeText += item.getText();
            int fe = completeText.length();

            // No separator follows the last item.
            if (i < spanTextItems.size() - 1) {
                completeText +=  "\u00a0| ";

                colorStarts.add(fe);
                colorEnds.add(completeText.length());
            }

            ForegroundColorSpan colorSpan = new ForegroundColorSpan(item.getColor());

            foregroundStarts.add(fs);
            foregroundEnds.add(fe);
            colorSpans.add(colorSpan);
        }

        // Text is set only if at least one item added characters. With no items, the TextView
        // keeps whatever it showed before.
        if (completeText.length() > prefix.length()) {
            spanText = new SpannableString(completeText);

            for (int i = 0; i < spanTextItems.size(); i++) {
                spanText.setSpan(spanTextItems.get(i).getClickableSpan(), foregroundStarts.get(i), foregroundEnds.get(i), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                ForegroundColorSpan foregroundColorSpan = colorSpans.get(i);
                // The value -1 marks "no color". It equals opaque white (0xFFFFFFFF), so an item
                // with that color also gets no color span and shows in the TextView's own color.
                if (foregroundColorSpan.getForegroundColor() != -1) {
                    spanText.setSpan(colorSpans.get(i), foregroundStarts.get(i), foregroundEnds.get(i), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            textView.setText(spanText);
        }
    }

    /**
     * Base span whose onClick does nothing; each list item overrides it. updateDrawState does not
     * call super, so neither the default link color nor an underline is applied, and items keep
     * their foreground span color or the TextView color.
     */
    public class WatsonClickableSpan extends ClickableSpan {
        @Override
        public void onClick(View widget) {

        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }
    }

    /**
     * Holds the text of one list entry, its color (-1 when none was given) and the span that
     * handles taps on it.
     */
    private class WASpannableTextItem {
        private String text;
        private int color;
        private WatsonClickableSpan clickableSpan;

        public WASpannableTextItem(String text, WatsonClickableSpan clickableSpan) {
            this(text, -1, clickableSpan);
        }

        public WASpannableTextItem(String text, int color, WatsonClickableSpan clickableSpan) {
            this.text = text;
            this.color = color;
            this.clickableSpan = clickableSpan;
        }

        public String getText() {
            return text;
        }

        public int getColor() {
            return color;
        }

        public WatsonClickableSpan getClickableSpan() {
            return clickableSpan;
        }
    }
}
