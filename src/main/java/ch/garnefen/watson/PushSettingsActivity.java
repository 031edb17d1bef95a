/*
 * Screen listing push topics, with the ones this device is subscribed to marked active. onCreate
 * calls loadOneSignalTags, which collects the numeric keys of the device's OneSignal tags into
 * subscribedIDs and only then calls loadTags. That order guarantees the IDs are known before
 * parseTagArray marks each topic. loadTags fetches the topic list as JSON through the shared
 * Volley queue, and parseTagArray turns it into PushTag objects shown by a PushTagsAdapter.
 */
package ch.garnefen.watson;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ch.garnefen.watson.adapter.PushTagsAdapter;
import ch.garnefen.watson.model.PushTag;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushSettingsActivity extends AppCompatActivity {

    private String listItems[] = null;
    private ListView mListView;
    private ArrayList<PushTag> pushList = new ArrayList<>();
    /**
     * Tag keys parsed as IDs, compared with each topic's id in parseTagArray.
     */
    private ArrayList<Long> subscribedIDs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_push_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mListView = findViewById(R.id.push_settings_list_view);
        trackView();

        loadOneSignalTags();
    }

    public void loadOneSignalTags() {
        try {
            // Reset on each call so that repeated loads do not duplicate IDs.
            subscribedIDs = new ArrayList<>();

            OneSignal.getTags(new OneSignal.GetTagsHandler() {
                @Override
                public void tagsAvailable(JSONObject tags) {
                    try {
                        Iterator<String> iterator = tags.keys();
                        String key = "";
                        // Parsing stops at the first non-numeric key: IDs parsed before it are
                        // kept and later keys are skipped. A null tags object also ends in the
                        // catch. In each case loadTags still runs.
                        while(iterator.hasNext()){
                            key = iterator.next();
                            subscribedIDs.add(Long.parseLong(key));
                        }
                    } catch (Exception ex){
                        // Missing or non-numeric tags are ignored
                    }
                    loadTags();
                }
            });
        } catch (Exception ex){
        }
    }

    public void loadTags(){
        String targetUrl = WUtils.getUrl()+"/api/1.0/tags/push.json";
        // GET with no body. The error listener does nothing, so after a failed request the list
        // stays as it was.
        final JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, targetUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    // A missing items array gives null, which makes parseTagArray throw; the catch
                    // below leaves the list unchanged.
                    JSONArray tags = jsonObject.optJSONArray("items");
                    parseTagArray(tags);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        MySingleton.getInstance(this).addToRequestQueue(jsObjRequest);
    }

    private void parseTagArray(JSONArray ja){
        listItems = new String[ja.length()];
        pushList = new ArrayList<>();

        for (int i = 0; i < ja.length(); i++) {
            try {
                // Each entry must wrap its fields under "Tag". An entry missing id, name or
                // description is skipped on its own, and the rest are still shown.
                JSONObject jsonTag = ja.getJSONObject(i).getJSONObject("Tag");
                PushTag tag = new PushTag();
                tag.pID = jsonTag.getLong("id");
                tag.pName = jsonTag.getString("name");
                tag.pDescription = jsonTag.getString("description");
                tag.isActive = subscribedIDs.contains(tag.pID);
                pushList.add(tag);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A new adapter replaces the old one on every parse.
        PushTagsAdapter adapter = new PushTagsAdapter(this,pushList);
        mListView.setAdapter(adapter);
        mListView.invalidateViews();
    }

    private void trackView() {
        Tracker t = ((GlobalApplication) getApplication()).getDefaultTracker();
        t.setScreenName("Push Settings");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
