/*
 * Builds the storm alert page from preferences and turns its switch into storm tasks. onCreateView
 * adds one checkbox per entry of the lokacje_Tatry array; each box saves its own boolean
 * preference on click and is disabled while a running entry in Globalne.burze has the same text.
 * Two number fields save the radius and the interval. Switching on creates a Burze entry for every
 * ticked box and then starts the alarm; switching off stops the alarm, kills each entry's timer,
 * re-enables its checkbox and empties Globalne.burze. The lokacje list links onCreateView to
 * activateStormTasks, so the switch acts on the boxes of the current view.
 */
package com.dralario.pogodowyalert.ui.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import com.dralario.pogodowyalert.OKDialog;
import com.dralario.pogodowyalert.R;
import com.dralario.pogodowyalert.Utils.Globalne;
import com.dralario.pogodowyalert.maps.Burze;
import com.dralario.pogodowyalert.pageEnum;

import java.util.LinkedList;
import java.util.List;

/**
 * Page of the storm alert: locations (each a boolean preference under its name), radius, check
 * interval, the BURZE_ALERT switch and the status of every location.
 */
public class BurzeFragment extends Fragment implements IFrag {
    private static final String TAG = "BURZE_FRAGMENT";
    /**
     * Static, so every instance shares it; newInstance and onCreate overwrite it, and the switch
     * listener reports it to MainActivity.
     */
    private static int position = pageEnum.BURZE.val;
    private View view = null;
    private final List<CheckBox> lokacje = new LinkedList<>();

    public BurzeFragment() {
    }

    @Override
    public pageEnum getType() {
        return pageEnum.BURZE;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    public static BurzeFragment newInstance(int i) {
        BurzeFragment fragment = new BurzeFragment();
        Bundle args = new Bundle();
        args.putInt("ARG_PAGE_NUMBER", i);
        fragment.setArguments(args);
        // Also set here at once, so the value holds even before onCreate runs.
        position = i;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            position = getArguments().getInt("ARG_PAGE_NUMBER");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_burze, container, false);
        // A location that has never been stored reads as unticked.
        SharedPreferences prefs = getContext().getSharedPreferences("com.dralario.pogodowyalert", Context.MODE_PRIVATE);
        LinearLayout layout = view.findViewById(R.id.layoutLokacje);
        // Cleared so that a recreated view does not keep the boxes of the previous one.
        lokacje.clear();
        for (final String s : getResources().getStringArray(R.array.lokacje_Tatry)) {
            final CheckBox chk = new CheckBox(getContext());
            chk.setText(s);
            chk.setChecked(prefs.getBoolean(s, false));
            chk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The preference key is the location's visible text, the same string
                    // activateStormTasks passes to Burze.
                    Globalne.savePreferences(getContext(), s, chk.isChecked());
                }
            });
            // a running storm task keeps its location ticked until the alert is switched off
            for (Burze b : Globalne.burze)
                if (b.sLocation.equals(s) && b.isActiveTask()) {
                    // The running task is given this new checkbox so that it follows the current
                    // view rather than an old one.
                    b.setCheckbox(chk);
                    chk.setEnabled(false);
                }
            layout.addView(chk);
            lokacje.add(chk);
        }
        // The defaults of 5 and 15 apply until a value is saved, and activateStormTasks reads with
        // the same defaults.
        initNumber(R.id.editPromien, Globalne.DIST_RADAR, prefs.getInt(Globalne.DIST_RADAR, 5));
        initNumber(R.id.editCzestotliwosc, Globalne.TIME_FREQ, prefs.getInt(Globalne.TIME_FREQ, 15));

        final Switch sw = view.findViewById(R.id.switchBurze);
        sw.setChecked(prefs.getBoolean(Globalne.PREF_BURZE, false));
        // State and text are set before the listener is attached, so this setChecked saves nothing
        // and starts nothing.
        setSwitchText(sw, sw.isChecked());
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Globalne.savePreferences(getContext(), Globalne.PREF_BURZE, isChecked);
                setSwitchText(sw, isChecked);
                // Entries are added to Globalne.burze before startStormAlert is called.
                if (isChecked) {
                    activateStormTasks();
                    Alerts.startStormAlert(getContext());
                } else {
                    Alerts.stopStormAlert(getContext());
                    for (Burze b : Globalne.burze) {
                        b.killTimer();
                        b.setCheckEnabled(true);
                    }
                    // The list is emptied only after the loop, so every entry has its timer killed
                    // and its box re-enabled first.
                    Globalne.burze.clear();
                }
                ((MainActivity) getActivity()).setChecked(position, isChecked);
            }
        });

        view.findViewById(R.id.btnStatusBurze).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each dialog line is the location, a newline, then its last report.
                List<String> lista = new LinkedList<>();
                // OKDialog needs text after the newline, so locations without a report yet are left out
                for (Burze b : Globalne.burze)
                    if (!b.lastText.isEmpty()) lista.add(b.sLocation + "\n" + b.lastText);
                new OKDialog(getActivity(), lista, getString(R.string.Burze)).show();
            }
        });
        return view;
    }

    private void setSwitchText(Switch sw, boolean on) {
        sw.setTextColor(getResources().getColor(on ? R.color.titleColor : R.color.textColor));
        sw.setText(on ? R.string.dezaktywuj_monit_burzowy : R.string.aktywuj_monit_burzowy);
    }

    /**
     * One entry per ticked location with the stored radius and interval; the alarm started next
     * checks them at once.
     */
    private void activateStormTasks() {
        SharedPreferences prefs = getContext().getSharedPreferences("com.dralario.pogodowyalert", Context.MODE_PRIVATE);
        for (CheckBox chk : lokacje) {
            if (!chk.isChecked()) continue;
            // The location name is taken from the checkbox text, which is also its preference key.
            Burze b = new Burze(chk.getText().toString(), getResources());
            b.setiRadius(prefs.getInt(Globalne.DIST_RADAR, 5));
            b.minTime = prefs.getInt(Globalne.TIME_FREQ, 15);
            b.setCheckbox(chk);
            b.addTo(Globalne.burze);
            b.setActiveTask();
        }
    }

    // pole liczbowe zapisywane jako int pod kluczem key; puste lub 0 nie jest zapisywane
    private void initNumber(int id, final String key, int value) {
        EditText ed = view.findViewById(id);
        ed.setText("" + value);
        ed.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each keystroke is parsed: retyping "25" after clearing logs an error for "",
                // saves 2, then saves 25; text that is not a number only logs.
                try {
                    int v = Integer.parseInt(s.toString());
                    if (v > 0) Globalne.savePreferences(getContext(), key, v);
                } catch (NumberFormatException e) {
                    Log.e(TAG, e.toString());
                }
            }
        });
    }
}
