/*
 * Fragment page that shows a remote web page inside a WebView, with a progress bar driven by
 * ProgressWebViewClient while it loads. newInstance packs the page number into the arguments
 * bundle, and onCreate reads it back after applying the saved language through LocaleHelper. The
 * host activity becomes the interaction listener if it implements OnFragmentInteractionListener;
 * otherwise a do-nothing listener is installed. getType and getFragment let callers treat the page
 * through the IFrag interface.
 */
package com.dralario.pogodowyalert.ui.main;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dralario.pogodowyalert.R;
import com.dralario.pogodowyalert.Utils.LocaleHelper;
import com.dralario.pogodowyalert.WebViewOnTouchListener;
import com.dralario.pogodowyalert.pageEnum;

public class AktualnieFragment extends Fragment implements IFrag {


    private static final String TAG = "AKTUALNIE_W_TATRACH";
    private static final String ARG_PAGE_NUMBER = "ARG_PAGE_NUMBER";

    /**
     * Static, so every instance shares one value: whichever of newInstance or onCreate ran last
     * decides it.
     */
    private static int position = pageEnum.AKTUALNIE.val;
    private OnFragmentInteractionListener mListener;
    public static pageEnum pg = pageEnum.AKTUALNIE;

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    public AktualnieFragment() {
    }

    /**
     * Stores the position both in the arguments bundle, which is kept when the system re-creates
     * the fragment, and in the shared static field.
     */
    public static AktualnieFragment newInstance(int pos) {
        AktualnieFragment fragment = new AktualnieFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE_NUMBER, pos);
        fragment.setArguments(args);
        position = pos;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView inflates the layout, so strings loaded there use the saved
        // language.
        LocaleHelper.setLocale(getActivity().getBaseContext(), LocaleHelper.getLanguage(getContext()));
        if (getArguments() != null) {
            position = getArguments().getInt(ARG_PAGE_NUMBER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_aktualnie, container, false);
        final ProgressBar progressBarAktualnie = view.findViewById(R.id.progressBarAktualnie);
        // Any failure while setting up the WebView is shown as a long toast and logged; the
        // inflated view is still returned, so the page appears without web content.
        try {
            WebView webView = view.findViewById(R.id.aktualnieWeb);
            // The client gets the progress bar so it can follow the loading of the page.
            webView.setWebViewClient(new ProgressWebViewClient(progressBarAktualnie));
            webView.getSettings().setJavaScriptEnabled(true); // enable javascript
            webView.loadUrl("http://weather-monitor.example/Monitor_Pogodynka/aktualna_mk.php");
            webView.setBackgroundColor(Color.BLACK);
            webView.setOnTouchListener(new WebViewOnTouchListener());
        } catch (Exception err) {
            Toast.makeText(getContext(), err.getMessage(), Toast.LENGTH_LONG).show();
            Log.e(TAG, err.toString());
            Log.e(TAG, err.getMessage());
        }
        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both branches set a non-null listener, so onButtonPressed skips the call only after
        // onDetach has cleared it.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            mListener = new OnFragmentInteractionListener() {
                @Override
                public void onFragmentInteraction(Uri uri) {

                }
            };
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns the static pg, fixed at AKTUALNIE, whatever the position field holds.
     */
    @Override
    public pageEnum getType() {
        return pg;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }
}
