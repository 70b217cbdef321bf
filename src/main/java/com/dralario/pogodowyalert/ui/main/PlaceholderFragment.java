/*
 * Shows a tab's number as plain text; newInstance puts the position into the arguments and
 * onCreateView reads it back.
 */
package com.dralario.pogodowyalert.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Plain page for a tab that has no fragment of its own.
 */
public class PlaceholderFragment extends Fragment {

    private static final String ARG_SECTION_NUMBER = "section_number";

    public static PlaceholderFragment newInstance(int position) {
        PlaceholderFragment fragment = new PlaceholderFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_SECTION_NUMBER, position);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView textView = new TextView(getContext());
        // requireArguments throws IllegalStateException when the fragment was created without
        // arguments, so newInstance is the way to build it.
        textView.setText("" + requireArguments().getInt(ARG_SECTION_NUMBER));
        return textView;
    }
}
