/*
 * Shows a list of string arrays as rows, using element 0 as the name and element 1 as the info
 * text, and builds a fresh row for both the normal and the drop-down view.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belnono.axvippro.R;

import java.util.ArrayList;

public class ServerListAdapter extends ArrayAdapter<String[]> {
    public View buildView(int position, ViewGroup parent) {
        View view = LayoutInflater.from(this.getContext()).inflate(R.layout.server_item, parent, false);
        TextView name = view.findViewById(R.id.name);
        TextView info = view.findViewById(R.id.info);
        // Each item needs at least two elements; a shorter array throws
        // ArrayIndexOutOfBoundsException here.
        name.setText(super.getItem(position)[0]);
        info.setText(super.getItem(position)[1]);
        return view;
    }

    @Override
    public String[] getItem(int position) {
        return super.getItem(position);
    }

    public ServerListAdapter(Context context, ArrayList<String[]> servers) {
        super(context, R.layout.server_item, servers);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return this.buildView(position, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so every call inflates a new row.
        return this.buildView(position, parent);
    }
}
