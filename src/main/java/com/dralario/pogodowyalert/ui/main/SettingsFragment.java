/*
 * Builds the settings page: a language switch, an emergency-call switch, a button that closes the
 * app, and a table with one checkbox per pageEnum that shows or hides that tab. Every choice lives
 * in the private preference file "com.dralario.pogodowyalert", under PREF_SETTINGS, PHONE_PERMIT
 * and each page's enum name. The page keys are the ones SectionsPagerAdapter reads when it
 * rebuilds its tabs. Each switch is set from its stored value before its listener is attached. The
 * phone and page listeners write the new value before refreshing labels or tabs.
 */
package com.dralario.pogodowyalert.ui.main;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dralario.pogodowyalert.R;
import com.dralario.pogodowyalert.Utils.Globalne;
import com.dralario.pogodowyalert.Utils.LocaleHelper;
import com.dralario.pogodowyalert.pageEnum;

import java.util.Objects;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SettingsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SettingsFragment extends Fragment implements IFrag {

    private static int position = pageEnum.USTAWIENIA.val;
    public static final String TAG ="USTAWIENIA";
    private View view = null;
    /**
     * Lets SectionsPagerAdapter derive this page's item id from pageEnum.USTAWIENIA.val.
     */
    public pageEnum getType(){return pageEnum.USTAWIENIA;}

    private OnFragmentInteractionListener mListener;

    public SettingsFragment() {
    }

    /**
     * The index goes into the arguments bundle under ARG_PAGE_NUMBER, which the framework keeps
     * when it recreates the fragment.
     */
    public static SettingsFragment newInstance(int index) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("ARG_PAGE_NUMBER", index);
        fragment.setArguments(bundle);

        position = index;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Kept in the field so switchPhoneON and switchPhoneOFF can find the phone switch again
        // through it.
        view = inflater.inflate(R.layout.fragment_settings, container, false);

        Switch swSettings = view.findViewById(R.id.switchLang);
        // Checked state is set before the listener below is attached, so restoring it does not
        // trigger a language change.
        swSettings.setChecked(isSwitchSettingsEnabled());

        Switch switchPhone = view.findViewById(R.id.switchPhone);
        switchPhoneLabel(switchPhone);
        // Set before its listener exists, so showing a stored true does not request the call
        // permission again.
        switchPhone.setChecked(isSwitchPhoneSettingsEnabled());

        switchPhone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    switchPhoneON();
                } else {
                    switchPhoneOFF();
                }
            }

        });

        Button buttonStop = view.findViewById(R.id.btStopApp);
        buttonStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Acts only when hosted by MainActivity; closingFlag is set before closingApp()
                // runs, and finishAffinity() then finishes this activity and those below it in the
                // task that share its affinity.
                if (getActivity() instanceof MainActivity){
                    MainActivity activity = (MainActivity) getActivity();
                    activity.closingFlag = true;
                    activity.closingApp();
                    activity.finishAffinity();
                }
            }
        });

        switchLabel(swSettings);

        swSettings.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // A change event arriving while the flag is set is dropped and clears the flag, so
                // at most one event is swallowed per window.
                if(Globalne.isSwitchedLang){
                    Globalne.isSwitchedLang = false;
                    return;
                }
                if (isChecked) {
                    switchEnglishLang();
                } else {
                    switchPolishLang();
                }

                // ignore change events fired while the activity is being recreated
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The flag stays set for about 200 ms after a switch; an interrupt ends
                        // the sleep early and the flag is cleared at once.
                        Globalne.isSwitchedLang = true;
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Globalne.isSwitchedLang = false;
                    }
                }).start();

                // Stored after recreate() has been requested; isSwitchSettingsEnabled reads it on
                // the next onCreateView to place the switch and pick the label colors.
                setSwitchPref(isChecked);
            }

            private void switchEnglishLang() {

                // recreate() rebuilds the activity so its resources load under the new locale.
                LocaleHelper.setLocale(getActivity().getBaseContext(), "en");
                getActivity().recreate();
                Log.i(TAG, "EN");
            }

            private void switchPolishLang() {

                LocaleHelper.setLocale(getActivity().getBaseContext(), "pl");
                getActivity().recreate();
                Log.i(TAG, "PL");
            }



            private void setSwitchPref(boolean val) {

                // requireNonNull throws if the fragment is no longer attached when the event
                // arrives.
                SharedPreferences.Editor prefEditor = Objects.requireNonNull(getContext()).getSharedPreferences("com.dralario.pogodowyalert", Context.MODE_PRIVATE).edit();
                prefEditor.putBoolean("PREF_SETTINGS", val);
                prefEditor.apply();
            }
        });

        TableLayout tableSettings = view.findViewById(R.id.tableSettings);
        for (pageEnum page : pageEnum.values()) {
            addRow(tableSettings, page, page.val);
        }

        return view;
    }




    /**
     * Stores false, redraws the label from it, then asks MainActivity to hide its phone view with
     * View.INVISIBLE.
     */
    private void switchPhoneOFF() {

        SharedPreferences.Editor prefEditor = getActivity().getSharedPreferences("com.dralario.pogodowyalert", Context.MODE_PRIVATE).edit();
        prefEditor.putBoolean("PHONE_PERMIT", false);
        prefEditor.apply();
        switchPhoneLabel(view.findViewById(R.id.switchPhone));
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) activity.displayPhone(View.INVISIBLE);
    }

    /**
     * PHONE_PERMIT is stored as true before the permission dialog is answered; the outcome arrives
     * in the activity's permission callback under Globalne.MY_PERMISSIONS_REQUEST_CALL_PHONE.
     */
    private void switchPhoneON() {

        SharedPreferences.Editor prefEditor = getActivity().getSharedPreferences("com.dralario.pogodowyalert", Context.MODE_PRIVATE).edit();
        prefEditor.putBoolean("PHONE_PERMIT", true);
        prefEditor.apply();
        // handle permission
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE},
                Globalne.MY_PERMISSIONS_REQUEST_CALL_PHONE);

        switchPhoneLabel(view.findViewById(R.id.switchPhone));
    }

    private boolean isSwitchPhoneSettingsEnabled() {
        SharedPreferences prefs = Objects.requireNonNull(getContext()).getSharedPreferences("com.dralario.pogodowyalert", Context.MODE_PRIVATE);
        // A missing key reads as false, so the emergency-call function starts off.
        return prefs.getBoolean("PHONE_PERMIT", false);
    }

    private void addRow(TableLayout tableLay, final pageEnum page, int position) {

        // Rows alternate by page value: even values get ciemny with black text, odd ones
        // ciemniejszy with white; for example, value 0 is ciemny/black and value 1 is
        // ciemniejszy/white.
        int backgoundColor = (position%2 == 0)?this.getResources().getColor(R.color.ciemny):this.getResources().getColor(R.color.ciemniejszy);
        int textclr = (position%2 == 0)?this.getResources().getColor(R.color.black):this.getResources().getColor(R.color.white);
        TableRow row = new TableRow(getContext());
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
        final TextView label = new TextView(getContext());
        final CheckBox chkSelect = new CheckBox(getContext());
        label.setGravity(Gravity.CENTER);
        // Zero widths with weights 0.4 and 0.3 make the label and checkbox share the row in a 4:3
        // ratio.
        label.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT,0.4f));
        chkSelect.setGravity(Gravity.CENTER);
        chkSelect.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT,0.3f));
        chkSelect.setGravity(Gravity.CENTER);
        chkSelect.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT,0.3f));
        SharedPreferences prefs = getContext().getSharedPreferences("com.dralario.pogodowyalert", Context.MODE_PRIVATE);
        // Default true matches SectionsPagerAdapter.initTabs, so a page never toggled shows both
        // as checked and as a tab.
        chkSelect.setChecked(prefs.getBoolean(page.name(), true));
        chkSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Both branches write the key with apply(), which updates the in-memory
                // preferences before returning, so any read of it during Globalne.addTab or
                // removeTab already sees the new value; SectionsPagerAdapter rebuilds its tabs
                // from exactly these keys.
                if (isChecked) {
                    Log.e(TAG,"PAGE ON");
                    SharedPreferences.Editor prefEditor = getContext().getSharedPreferences("com.dralario.pogodowyalert", Context.MODE_PRIVATE).edit();
                    prefEditor.putBoolean(page.name(), true);
                    prefEditor.apply();
                    Globalne.addTab(getActivity(), page);
                } else {
                    Log.e(TAG,"PAGE OFF");
                    SharedPreferences.Editor prefEditor = getContext().getSharedPreferences("com.dralario.pogodowyalert", Context.MODE_PRIVATE).edit();
                    prefEditor.putBoolean(page.name(), false);
                    prefEditor.apply();
                    Globalne.removeTab(getActivity(), page);

                }
            }
        });

        row.setBackgroundColor(backgoundColor);
        label.setTextColor(textclr);
        label.setTypeface(null, Typeface.NORMAL);
        // Shows the enum constant's name, not a localized title, so it does not change with the
        // language switch.
        label.setText(page.name());
        label.setTextSize(16);

        row.addView(label);
        row.addView(chkSelect);

        tableLay.addView(row);

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chkSelect.callOnClick();
            }
        });

    }

    /**
     * Colors come from ARGB ints: toHexString gives "ff336699" for 0xFF336699, and substring(2)
     * drops the alpha pair, leaving "336699" for the font tag. With English on, "Lang EN/" uses
     * textColor and "PL" uses blue; with it off, only "EN/" is blue.
     */
    private void switchLabel(Switch swSettings) {

        if (isSwitchSettingsEnabled()) {
            swSettings.setTextColor(this.getResources().getColor(R.color.textColor));
            String str = "<font color=\"#" + Integer.toHexString(ContextCompat.getColor(Globalne.ctx, R.color.textColor)).substring(2) + "\">Lang EN/</font><font color=\"#" + Integer.toHexString(ContextCompat.getColor(Globalne.ctx, R.color.blue)).substring(2) + "\">PL</font>";
            Log.e(TAG, str);
            swSettings.setText(Html.fromHtml(str));
        } else {
            swSettings.setTextColor(this.getResources().getColor(R.color.textColor));
            String color = Integer.toHexString(ContextCompat.getColor(Globalne.ctx, R.color.textColor)).substring(2);
            String str = "<font color=\"#" + color + "\">Lang </font>" +
                    "<font color=\"#" + Integer.toHexString(ContextCompat.getColor(Globalne.ctx, R.color.blue)).substring(2) + "\">EN/" + "</font><font color=\"#" + color + "\">PL</font>";
            Log.e(TAG, str);
            swSettings.setText(Html.fromHtml(str));
        }
    }

    /**
     * Label and color follow the stored PHONE_PERMIT value, not the switch's own state, so callers
     * refresh it after writing the preference.
     */
    private void switchPhoneLabel(Switch switchPhone) {

        if (isSwitchPhoneSettingsEnabled()) {
            switchPhone.setTextColor(this.getResources().getColor(R.color.titleColor));
            switchPhone.setText(R.string.turn_on_emergency_call_function);
        } else {
            switchPhone.setTextColor(this.getResources().getColor(R.color.textColor));
            switchPhone.setText(R.string.turn_off_emergency_call_function);
        }
    }

    private boolean isSwitchSettingsEnabled() {
        SharedPreferences prefs = Objects.requireNonNull(getContext()).getSharedPreferences("com.dralario.pogodowyalert", Context.MODE_PRIVATE);
        // A missing key reads as false, the unchecked state, which the listener maps to Polish.
        return prefs.getBoolean("PREF_SETTINGS", false);
    }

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
        // Drops the reference to the host taken in onAttach once the fragment is detached.
        mListener = null;
    }

    @Override
    public Fragment getFragment() {

        // Returning the instance itself makes SectionsPagerAdapter.getItem hand this fragment to
        // the pager rather than a PlaceholderFragment.
        return this;
    }

    /**
     * Optional callback for the hosting activity; when the activity does not
     * implement it, a no-op listener is used.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
