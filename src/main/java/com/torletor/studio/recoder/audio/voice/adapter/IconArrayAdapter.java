/*
 * Shows a dialog list where each row has a text label with an icon to its left. The labels and the
 * drawable resource ids are two parallel arrays. The platform's dialog row layout supplies the
 * text view, and getView adds the icon at the same index, spaced 12 dp from the text.
 */
package com.torletor.studio.recoder.audio.voice.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

public class IconArrayAdapter extends ArrayAdapter<String> {

    /**
     * Matched to the labels by index, so it needs at least as many entries as there are strings.
     */
    private List<Integer> icons;

    public IconArrayAdapter(Context context, String[] strings, Integer[] icons) {
        super(context, android.R.layout.select_dialog_item, strings);
        this.icons = Arrays.asList(icons);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        //Put the image on the TextView
        textView.setCompoundDrawablesWithIntrinsicBounds(icons.get(position), 0, 0, 0);

        //Add margin between image and text (support various screen densities)
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getContext().getResources().getDisplayMetrics());
        textView.setCompoundDrawablePadding(padding);

        return view;
    }
}
