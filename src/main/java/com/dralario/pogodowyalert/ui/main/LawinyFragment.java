/*
 * Shows a page with two web views and a switch that turns the LAWINY_ALERT preference on or off.
 * When the switch changes, it starts or stops the matching alert through Alerts. onCreateView
 * reads the preference to set the switch's state, colour and label. The switch listener writes the
 * preference back, calls Alerts and reports the new state to the hosting MainActivity, which puts
 * a check mark in the tab title. The web views are paused and resumed with the fragment. When the
 * overlay-permission screen returns with REQUEST_CODE, onActivityResult either starts the alert or
 * asks again through a yes/no dialog, and a refusal turns the switch off.
 */
package com.dralario.pogodowyalert.ui.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dralario.pogodowyalert.R;
import com.dralario.pogodowyalert.WebViewOnTouchListener;
import com.dralario.pogodowyalert.YesNoDialog;
import com.dralario.pogodowyalert.pageEnum;

import java.util.Iterator;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class LawinyFragment extends Fragment implements IFrag {
    /**
     * The page's enum value sets both the tab identity returned by getType and the log tag.
     */
    private static final pageEnum pg = pageEnum.LAWINY;
    /**
     * Static, so every instance of this class shares it. newInstance and onCreate overwrite it,
     * and the switch listener passes it to MainActivity.setChecked, which matches it against
     * adapter item ids.
     */
    private static int position = pg.val;

    private int mParam1;
    private OnFragmentInteractionListener mListener;
    private View view = null;
    private WebView webViewSL = null;
    private WebView webViewPL = null;

    private static final String TAG = pg.toString();


    @Override
    public void onResume() {
        // Each web view is resumed before the superclass and paused after it. Both calls are
        // guarded because the views stay null until onCreateView has run.
        if (webViewPL != null) webViewPL.onResume();
        if (webViewSL != null) webViewSL.onResume();
        super.onResume();
    }

    @Override
    public pageEnum getType() {
        return pg;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webViewPL != null) webViewPL.onPause();
        if (webViewSL != null) webViewSL.onPause();
    }

    public LawinyFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param mPage Parameter 1.
     * @return A new instance of fragment LawinyFragment.
     */
    public static LawinyFragment newInstance(int mPage) {
        LawinyFragment fragment = new LawinyFragment();
        Bundle args = new Bundle();
        args.putInt("ARG_PAGE_NUMBER", mPage);
        // Stored here as well as in the arguments, so the value exists even before onCreate reads
        // the bundle back.
        position = mPage;
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns false when the flag was never written. requireNonNull throws if the fragment has no
     * context, for example before attach.
     */
    public boolean isSwitchLawinyEnabled() {
        SharedPreferences prefs = Objects.requireNonNull(getContext()).getSharedPreferences("com.dralario.pogodowyalert", Context.MODE_PRIVATE);
        return prefs.getBoolean("LAWINY_ALERT", false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            position = getArguments().getInt("ARG_PAGE_NUMBER");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_lawiny2, container, false);
        final Switch sw = view.findViewById(R.id.switchLawiny);
        // The state is set before the listener is attached, so restoring the saved value does not
        // run the start/stop logic again.
        sw.setChecked(isSwitchLawinyEnabled());
        if (isSwitchLawinyEnabled()) {
            sw.setTextColor(getResources().getColor(R.color.titleColor));
            sw.setText(R.string.dezaktywuj_monit_lawinowy);
        } else {
            sw.setTextColor(getResources().getColor(R.color.textColor));
            sw.setText(R.string.aktywuj_monit_lawinowy);
        }
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean enabled) {
                // On a user change, the new state is stored and the alert started or stopped
                // first, and only then does the host update the tab title. The cast throws if the
                // host activity is not a MainActivity.
                if (enabled) {
                    activateAvalancheAlert();
                    Alerts.snackAlert(view, getString(R.string.switchInfo));
                } else
                    deactivateAvalancheAlert();
                ((MainActivity)getActivity()).setChecked(position, enabled);
            }

            // After false is saved, the switch is reset from the preference. It is already
            // unchecked, so setting the same value does not call this listener again.
            private void deactivateAvalancheAlert() {
                setSwitchPref(R.color.textColor, R.string.aktywuj_monit_lawinowy, false, sw);
                Alerts.stopAvalancheAlert(getContext());
                sw.setChecked(isSwitchLawinyEnabled());
            }

            private void activateAvalancheAlert() {
                setSwitchPref(R.color.titleColor, R.string.dezaktywuj_monit_lawinowy, true, sw);
                Alerts.startAvalancheAlert(getContext());
            }

            // Both branches use this to update the label and colour and to write LAWINY_ALERT.
            // apply writes to disk in the background, but the in-memory value changes at once, so
            // isSwitchLawinyEnabled sees the new value right away.
            private void setSwitchPref(int id_color_resource, int id_string_resource, boolean enabled_preference, Switch sw) {
                sw.setTextColor(getResources().getColor(id_color_resource));
                sw.setText(id_string_resource);
                SharedPreferences prefs = Objects.requireNonNull(getContext()).getSharedPreferences("com.dralario.pogodowyalert", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("LAWINY_ALERT", enabled_preference);
                editor.apply();
            }
        });
        ProgressBar pb = view.findViewById(R.id.progressBarLawiny);
        // Any exception while the web views are set up is shown as a long toast, and the inflated
        // view is still returned.
        try {
            webViewPL = view.findViewById(R.id.lawinyWeb);
            webViewSL = view.findViewById(R.id.lawinyWebSlowakia);
            // Only the second web view gets the progress client, so the progress bar tracks only
            // that page's loading.
            webViewSL.setWebViewClient(new ProgressWebViewClient(pb));//progressBar
            webViewPL.getSettings().setJavaScriptEnabled(true);
            webViewPL.loadUrl("https://avalanche-maps.example/lawiny/pl/index_mobi.php");
            webViewPL.setClickable(false);
            webViewSL.getSettings().setJavaScriptEnabled(true);
            webViewSL.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webViewSL.loadUrl("https://avalanche-maps.example/lawiny/sk/index_mobi_sk.php");
            webViewSL.setOnTouchListener(new WebViewOnTouchListener());
        } catch (Exception ex) {
            Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
        }
        return view;
    }

    /**
     * Identifies the result of the overlay-permission settings screen opened by
     * checkDrawOverlayPermission.
     */
    private static final int REQUEST_CODE = 59998;


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            // Reached when the user comes back from the overlay-permission screen. With the
            // permission granted, the alert starts. Without it, a dialog offers to open the screen
            // again, and declining turns the switch off.
            if (Settings.canDrawOverlays(getContext())) {
                Alerts.startAvalancheAlert(getContext());
            } else {
                Log.e(TAG, "Brak pozwolenia");
                YesNoDialog dlg = new YesNoDialog(getActivity(), getString(R.string.drawingPermitInfo), getString(R.string.warning), null);
                dlg.setListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view.getId() == R.id.btYes) {
                            checkDrawOverlayPermission();
                            dlg.dismiss();
                        } else {
                            // Looks up the switch through the fragment's stored root view, not the
                            // clicked button. Unchecking it fires the switch listener, which
                            // stores false, stops the alert and clears the tab's check mark.
                            Switch sw = LawinyFragment.this.view.findViewById(R.id.switchLawiny);
                            sw.setChecked(false);
                            dlg.dismiss();
                        }
                    }
                });
                dlg.show();
            }
        }
    }

    /**
     * Below API 23 drawing overlays needs no runtime grant, so the alert starts at once. From API
     * 23 on, a missing permission opens the settings screen, and the answer arrives in
     * onActivityResult.
     */
    private void checkDrawOverlayPermission() {
        /** check if we already  have permission to draw over other apps */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getContext())) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + Objects.requireNonNull(getActivity()).getPackageName()));
                startActivityForResult(intent, REQUEST_CODE);
            } else
                Alerts.startAvalancheAlert(getContext());
        } else
            Alerts.startAvalancheAlert(getContext());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface gets an empty listener, so mListener is
        // non-null from attach until onDetach clears it.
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

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /** Beeps and logs the values of the JSON object passed from the web page */
        @JavascriptInterface
        public void showToast(String json) {
                // Plays a 200 ms tone on the alarm stream at volume 70 of 100, then logs each key
                // with its value read as an int. A non-numeric value makes getInt throw
                // JSONException, which ends the loop and prints the stack trace.
                ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 70);
                toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
                try {
                    JSONObject jObject  = new JSONObject(json);
                    Iterator<String> keys = jObject.keys();
                    while( keys.hasNext() ){
                        String key = keys.next();
                        Log.e(TAG, key+" = "+jObject.getInt(key));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }
    }
}
