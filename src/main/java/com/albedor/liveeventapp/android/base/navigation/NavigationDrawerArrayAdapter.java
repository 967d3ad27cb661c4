/*
 * Fills the drawer list with one string label per row, built by ArrayAdapter from the given row
 * layout, then re-fonted on each request.
 */
package com.albedor.liveeventapp.android.base.navigation;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.albedor.liveeventapp.android.base.font.FontUtils;

import java.util.List;

/**
 * The drawer's rows: one label each, in the app's fonts.
 */
public class NavigationDrawerArrayAdapter extends ArrayAdapter<String> {

    public NavigationDrawerArrayAdapter(Context context, int layout, List<String> labels) {
        super(context, layout, labels);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // No text view id is passed, so super needs the row layout to be a TextView; fonts are
        // applied on every call, recycled rows included.
        View view = super.getView(position, convertView, parent);
        FontUtils.changeFont(view);
        return view;
    }
}
