package com.solnovio.browserdown;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

/**
 * Spinner adapter over a map, in the map's order: getItem gives the position's Map.Entry, and each
 * row, closed and in the drop-down, shows the entry's value.
 */
public class LinkedHashMapAdapter extends ArrayAdapter<Map.Entry<String, String>> {

    public LinkedHashMapAdapter(Context context, int resource, Map<String, String> map) {
        super(context, resource, new ArrayList<>(map.entrySet()));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return showValue(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return showValue(position, super.getDropDownView(position, convertView, parent));
    }

    private View showValue(int position, View view) {
        ((TextView) view).setText(getItem(position).getValue());
        return view;
    }
}
