package ch.garnefen.watson.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import ch.garnefen.watson.R;
import ch.garnefen.watson.model.PushTag;

import com.onesignal.OneSignal;

import java.util.ArrayList;

/**
 * One row a push topic. Its switch subscribes the topic as a OneSignal tag keyed by the topic's ID,
 * the way PushSettingsActivity reads subscriptions back.
 */
public class PushTagsAdapter extends ArrayAdapter<PushTag> {

    public PushTagsAdapter(Context context, ArrayList<PushTag> pushTags) {
        super(context, 0, pushTags);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_push_tag, parent, false);
        }
        final PushTag pushTag = getItem(position);
        ((TextView) convertView.findViewById(R.id.pushTagName)).setText(pushTag.pName);
        ((TextView) convertView.findViewById(R.id.pushTagDescription)).setText(pushTag.pDescription);

        Switch pushSwitch = convertView.findViewById(R.id.pushTagSwitch);
        // A recycled row must not report its old topic when its switch is set for this one.
        pushSwitch.setOnCheckedChangeListener(null);
        pushSwitch.setChecked(pushTag.isActive);
        pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                pushTag.isActive = isChecked;
                if (isChecked) {
                    OneSignal.sendTag(String.valueOf(pushTag.pID), "1");
                } else {
                    OneSignal.deleteTag(String.valueOf(pushTag.pID));
                }
            }
        });
        return convertView;
    }
}
