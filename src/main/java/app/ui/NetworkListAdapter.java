/*
 * Shows a list of JSON objects as rows with an icon, a name and an info text, in both the closed
 * and the drop-down view of a list or spinner. getView and getDropDownView both hand off to
 * buildView, which inflates a new row on every call instead of reusing convertView. buildView
 * reads three string fields from the object at the given position and picks the icon by searching
 * the lowercased third field for keywords in a fixed order. Any failure while filling the row is
 * swallowed, so the row is still returned with whatever was set before the failure.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnono.axvippro.R;

import java.util.List;

import org.json.JSONObject;

import text.StringDecoder;

public class NetworkListAdapter extends ArrayAdapter {
    /**
     * Returns a new row that is not attached; since attachToRoot is false, parent only supplies
     * the layout parameters.
     */
    public View buildView(int position, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.network_item, parent, false);
        ImageView icon = view.findViewById(R.id.icon);
        TextView name = view.findViewById(R.id.name);
        TextView info = view.findViewById(R.id.info);

        try {
            // A bad position, or a key missing in the JSON object, throws inside this try and ends
            // in the empty catch below instead of crashing the list.
            JSONObject object = networks.get(position);
            name.setText(object.getString(StringDecoder.decode("", "")));
            info.setText(object.getString(StringDecoder.decode("", "")));
            // Lowercasing makes the keyword checks below ignore the case of the label, as far as
            // the keywords themselves are lowercase.
            String label = object.getString(StringDecoder.decode("", "")).toLowerCase();
            // A label containing either of these two keywords always gets the generic data icon
            // and skips the whole chain below.
            if(!label.contains(StringDecoder.decode("", "")) && !label.contains(StringDecoder.decode("", ""))) {
                // The chain is tested top to bottom and the first keyword found wins, so a label
                // containing two keywords gets the icon of the earlier branch; reordering branches
                // changes which icon is shown.
                if(label.contains(StringDecoder.decode("", ""))) {
                    icon.setImageResource(R.drawable.ic_etisalat);
                } else if(label.contains(StringDecoder.decode("", ""))) {
                    icon.setImageResource(R.drawable.ic_du);
                } else if(label.contains(StringDecoder.decode("", ""))) {
                    icon.setImageResource(2131231184);
                } else if(label.contains(StringDecoder.decode("", ""))) {
                    icon.setImageResource(R.drawable.ic_stc);
                } else if(label.contains(StringDecoder.decode("", ""))) {
                    icon.setImageResource(R.drawable.ic_mobily);
                } else if(label.contains(StringDecoder.decode("", "")) || label.contains(StringDecoder.decode("", ""))) {
                    icon.setImageResource(2131231179);
                } else if(label.contains(StringDecoder.decode("", ""))) {
                    icon.setImageResource(2131231180);
                } else if(label.contains(StringDecoder.decode("", ""))) {
                    icon.setImageResource(2131231141);
                } else if(label.contains(StringDecoder.decode("", ""))) {
                    icon.setImageResource(R.drawable.ic_dhiraagu);
                } else if(label.contains(StringDecoder.decode("", ""))) {
                    icon.setImageResource(R.drawable.ic_lebera);
                } else if(label.contains(StringDecoder.decode("", ""))) {
                    icon.setImageResource(2131231125);
                } else if(label.contains(StringDecoder.decode("", ""))) {
                    icon.setImageResource(2131231082);
                } else if(label.contains(StringDecoder.decode("", ""))) {
                    icon.setImageResource(2131231099);
                } else if(label.contains(StringDecoder.decode("", ""))) {
                    icon.setImageResource(R.drawable.ic_starhub);
                } else if(label.contains(StringDecoder.decode("", ""))) {
                    icon.setImageResource(R.drawable.ic_imagin);
                } else if(label.contains(StringDecoder.decode("", ""))) {
                    icon.setImageResource(R.drawable.ic_whatsapp);
                } else if(label.contains(StringDecoder.decode("", ""))) {
                    icon.setImageResource(R.drawable.ic_facebook);
                } else if(label.contains(StringDecoder.decode("", ""))) {
                    icon.setImageResource(R.drawable.ic_twitter);
                } else if(label.contains(StringDecoder.decode("", ""))) {
                    icon.setImageResource(R.drawable.ic_youtube);
                } else if(label.contains(StringDecoder.decode("", ""))) {
                    icon.setImageResource(R.drawable.ic_wechat);
                } else if(label.contains(StringDecoder.decode("", ""))) {
                    icon.setImageResource(R.drawable.ic_netflix);
                } else if(label.contains(StringDecoder.decode("", ""))) {
                    icon.setImageResource(R.drawable.ic_tiktok);
                } else {
                    // Fallback when no keyword of the chain occurs in the label.
                    icon.setImageResource(R.drawable.ic_launcher);
                }
            } else {
                icon.setImageResource(R.drawable.ic_data);
            }
        } catch (Exception e) {
        }

        // Reached after success and after a swallowed exception alike, so a failed row may show
        // empty text or the layout's default icon.
        return view;
    }

    /**
     * The same list instance is handed to the superclass, so getCount and getItem here read what
     * ArrayAdapter also holds; changes made to it from outside need notifyDataSetChanged before
     * the list shows them.
     */
    public List<JSONObject> networks;

    @Override
    public Object getItem(int position) {
        // Returns the JSONObject straight from the list, throwing for a position out of range.
        return networks.get(position);
    }

    @Override
    public int getPosition(Object item) {
        return super.getPosition(item);
    }

    /**
     * Used by the LayoutInflater in buildView.
     */
    public Context context;

    public NetworkListAdapter(Context context, List<JSONObject> networks) {
        super(context, R.layout.network_item, networks);
        this.networks = networks;
        this.context = context;
    }

    @Override
    public int getCount() {
        // Reads the list directly, so a null list passed to the constructor fails here.
        return this.networks.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so drop-down rows are never recycled either.
        return this.buildView(position, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return this.buildView(position, parent);
    }
}
