/*
 * Adapts a list of strings to a Spinner, using the platform's simple item layout for the closed
 * view and its dropdown layout for the open list.
 */
package com.example.edgar.app_alertacafe;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class SpinnerAdapter extends ArrayAdapter<String> {

    public SpinnerAdapter(Context context, List<String> elementos) {
        super(context, android.R.layout.simple_spinner_item, elementos);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
