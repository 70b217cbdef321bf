/*
 * Shows a remote weather forecast page in a WebView and lets the user turn a weather alert on or
 * off. onCreateView inflates the layout and sets up the switch from the POGODA_ALERT preference.
 * It then loads the page with a ProgressWebViewClient, which drives the progress bar. Toggling the
 * switch updates its text and colour, writes the preference, starts or stops the alert through
 * Alerts and reports the state to MainActivity under the page position.
 */
package com.dralario.pogodowyalert.ui.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dralario.pogodowyalert.R;
import com.dralario.pogodowyalert.Utils.LocaleHelper;
import com.dralario.pogodowyalert.pageEnum;

public class PogodaFragment extends Fragment implements IFrag {

    private OnFragmentInteractionListener mListener;
    public static final int titleId = R.string.pogoda;
    private String mParam1;
    private String mParam2;
    private static final String TAG = "AKTUALNIE_W_TATRACH";
    private View view;
    private WebView webView = null;
    /**
     * Static, so every instance shares it. newInstance sets it, and onCreate sets it again from
     * the arguments.
     */
    private static int position;


    public PogodaFragment() {
        // Required empty public constructor
    }

    @Override
    public pageEnum getType() {
        return pageEnum.POGODA;
    }

    public static PogodaFragment newInstance(int i) {
        PogodaFragment fragment = new PogodaFragment();
        Bundle args = new Bundle();
        args.putInt("ARG_PAGE_NUMBER", i);
        fragment.setArguments(args);
        position = i;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
            position = getArguments().getInt("ARG_PAGE_NUMBER");

    }

    /**
     * Needs view to be inflated first. If the saved value is true, the alert is started at once,
     * and this happens on every view creation.
     */
    private void initSwitch() {
        Switch sw = view.findViewById(R.id.switchPogoda);
        if (isSwitchPogodaEnabled()) {
            activateWeatherAlert(getContext());
        }

        // The listener is attached before setChecked below. So when the restored value differs
        // from the switch's current state, the listener fires: it activates or deactivates the
        // alert again and reports the state to MainActivity.
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    getString(R.string.switchInfo);
                    sw.setTextColor(getResources().getColor(R.color.titleColor));
                    sw.setText(R.string.dezaktywuj_monit_pogodowy);
                    activateWeatherAlert(getContext());
                } else {
                    sw.setTextColor(getResources().getColor(R.color.textColor));
                    sw.setText(R.string.aktywuj_monit_pogodowy);
                    deactivateWeatherAlert();
                }
                ((MainActivity) getActivity()).setChecked(position, isChecked);
            }
        });
        // Text and colour are also set directly, because no listener call sets them when the
        // checked state does not change.
        sw.setChecked(isSwitchPogodaEnabled());
        if (isSwitchPogodaEnabled()) {
            sw.setTextColor(getResources().getColor(R.color.titleColor));
            sw.setText(R.string.dezaktywuj_monit_pogodowy);
        } else {
            sw.setTextColor(getResources().getColor(R.color.textColor));
            sw.setText(R.string.aktywuj_monit_pogodowy);
        }
    }

    /**
     * A missing key reads as false, so the weather alert starts out disabled on first run.
     */
    private boolean isSwitchPogodaEnabled() {
        SharedPreferences prefs = getContext().getSharedPreferences("com.dralario.pogodowyalert", Context.MODE_PRIVATE);
        return prefs.getBoolean("POGODA_ALERT", false);
    }

    /**
     * Writes POGODA_ALERT as true with apply(), which saves in the background, and then starts the
     * alert with the given context.
     */
    private void activateWeatherAlert(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.dralario.pogodowyalert", Context.MODE_PRIVATE).edit();
        editor.putBoolean("POGODA_ALERT", true);
        editor.apply();
        Alerts.startWeatherAlert(context);
    }

    private void deactivateWeatherAlert() {
        SharedPreferences.Editor editor = getContext().getSharedPreferences("com.dralario.pogodowyalert", Context.MODE_PRIVATE).edit();
        editor.putBoolean("POGODA_ALERT", false);
        editor.apply();
        Alerts.stopWeatherAlert(getContext());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_pogoda, container, false);
        // Applies the stored language to the view's context before initSwitch picks the switch
        // texts.
        LocaleHelper.setLocale(view.getContext(), LocaleHelper.getLanguage(getContext()));
        final ProgressBar pb = view.findViewById(R.id.progressBarPogoda);
        initSwitch();
        // Any exception while setting up the WebView is shown as a toast and logged. The view is
        // still returned, without the forecast page.
        try {
            webView = view.findViewById(R.id.pogodaWeb);
            webView.setWebViewClient(new ProgressWebViewClient(pb));
            // JavaScript is turned on before loading, so scripts on the remote page can run.
            webView.getSettings().setJavaScriptEnabled(true);
             webView.loadUrl("http://weather-forecast.example/prognoza_imgw/index_mk.php");
            webView.setBackgroundColor(Color.BLACK);
        } catch (Exception ex) {
            Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
            Log.e(TAG, ex.toString());
            Log.e(TAG, "" + ex.getMessage());
        }

        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Uses the host as the listener when it implements the interface, and otherwise a no-op
     * listener. onDetach sets it back to null, which is why onButtonPressed checks for null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
    public Fragment getFragment() {
        return this;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
