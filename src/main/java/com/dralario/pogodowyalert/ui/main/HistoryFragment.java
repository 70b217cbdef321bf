/*
 * Shows the stored routes as a table with one header row and one row per route read through
 * RouteSQLHelper. Each row has an editable name that renames the route, summary columns and a
 * checkbox. Ticked checkboxes collect routes in selectedRoutes, which the Delete and Export
 * buttons act on. drawTable rebuilds the whole table and empties that list, and it runs on view
 * creation, on resume, after deleting and during export. Tapping a row stores the route in
 * Globalne and opens the map activity, while Export writes each selected route to KML on a worker
 * thread and then posts a dialog listing the file paths.
 */
package com.dralario.pogodowyalert.ui.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dralario.pogodowyalert.OKDialogHist;
import com.dralario.pogodowyalert.R;
import com.dralario.pogodowyalert.RouteSQLHelper;
import com.dralario.pogodowyalert.Utils.Globalne;
import com.dralario.pogodowyalert.YesNoDialog;
import com.dralario.pogodowyalert.maps.OSMActivity;
import com.dralario.pogodowyalert.maps.Route;
import com.dralario.pogodowyalert.maps.RouteManager;
import com.dralario.pogodowyalert.pageEnum;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link HistoryFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HistoryFragment extends Fragment implements IFrag {

    /**
     * Callback the host activity may implement to receive a Uri from onButtonPressed; onAttach
     * installs a no-op one when the host does not.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
    private static final String TAG = "HISTORY FRAGMENT";
    private static int position=pageEnum.HISTORIA.val;
    private static pageEnum pg = pageEnum.HISTORIA;
    /**
     * Also the default value passed when initRowHeader reads the pref_rank_sorting_order
     * preference.
     */
    public static String ARROW_DOWN = " \u21e9";
    private OnFragmentInteractionListener mListener;
    private String mParam1="";

    /**
     * Routes whose checkbox is ticked, in tick order and without duplicates; the checkbox listener
     * fills it, drawTable clears it, and Delete and Export read it.
     */
    LinkedList<Route> selectedRoutes = new LinkedList<>();

    // the fragment initialization parameter
    private static final String ARG_PAGE = "ARG_PAGE_NUMBER";
    /**
     * Root view set in onCreateView; initRowHeader and addRow find both tables through it, so they
     * can run only after inflation.
     */
    private View view =null;

    /**
     * Reports the HISTORIA page type from the static pg, the same for every instance.
     */
    @Override
    public pageEnum getType(){
        return pg;
    }

    public HistoryFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the page number in the arguments under ARG_PAGE and also in the static position
     * field, which the last call sets for every instance.
     */
    static HistoryFragment newInstance(int p) {
        HistoryFragment fragment = new HistoryFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, p);
        HistoryFragment.position=p;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Empties both the data table tly and the header table tbHeader, then adds one bold white
     * header row of seven cells. Each cell has width 0 and a weight, and the weights 0.18, 0.19,
     * 0.18, 0.14, 0.11, 0.11 and 0.09 add up to 1.0, so each cell takes that share of the row.
     * addRow uses the same weights so header and data columns line up, and the last cell holds two
     * spaces as the title over the checkbox column.
     */
    private void initRowHeader() {
        TableRow.LayoutParams layoutParams;
        TableRow tbrow = new TableRow( this.getContext() );
        layoutParams = new TableRow.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT);
        tbrow.setLayoutParams(layoutParams);

        TableLayout stk = view.findViewById(R.id.tly);
        stk.removeAllViews();

        TableLayout stkHeader = view.findViewById(R.id.tbHeader);

        stkHeader.removeAllViews();
        // requireNonNull throws if the fragment is not attached to an activity at this point.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
                Objects.requireNonNull( getActivity() ).getApplicationContext());
        sp.getString( "pref_rank_sorting_order", ARROW_DOWN );

        TextView tv0 = new TextView( this.getContext() );
        TextView tv1 = new TextView( this.getContext() );
        TextView tv2 = new TextView( this.getContext() );
        TextView tv3 = new TextView( this.getContext() );
        TextView tv4 = new TextView( this.getContext() );
        TextView tv5 = new TextView( this.getContext() );
        TextView tv6 = new TextView( this.getContext() );


        tv0.setGravity( Gravity.CENTER );
        tv0.setLayoutParams(new TableRow.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 0.18f));

        tv1.setGravity( Gravity.CENTER );
        tv1.setLayoutParams(new TableRow.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 0.19f));

        tv2.setGravity( Gravity.CENTER );
        tv2.setLayoutParams(new TableRow.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 0.18f));

        tv3.setGravity( Gravity.CENTER );
        tv3.setLayoutParams(new TableRow.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 0.14f));

        tv4.setGravity( Gravity.CENTER );
        tv4.setLayoutParams(new TableRow.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 0.11f));

        tv5.setGravity( Gravity.CENTER );
        tv5.setLayoutParams(new TableRow.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 0.11f));

        tv6.setGravity( Gravity.CENTER );
        tv6.setLayoutParams(new TableRow.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 0.09f));

        tv0.setTextColor(Color.WHITE);
        tv0.setTypeface(null, Typeface.BOLD);
        tv1.setTextColor(Color.WHITE);
        tv1.setTypeface(null, Typeface.BOLD);
        tv2.setTextColor(Color.WHITE);
        tv2.setTypeface(null, Typeface.BOLD);
        tv3.setTextColor(Color.WHITE);
        tv3.setTypeface(null, Typeface.BOLD);
        tv4.setTextColor(Color.WHITE);
        tv4.setTypeface(null, Typeface.BOLD);
        tv5.setTextColor(Color.WHITE);
        tv5.setTypeface(null, Typeface.BOLD);
        tv6.setTextColor(Color.WHITE);
        tv6.setTypeface(null, Typeface.BOLD);

        tbrow.setBackgroundColor(ContextCompat.getColor(Objects.requireNonNull(this.getContext()),
                R.color.cast_intro_overlay_background_color));
        Resources res = this.getResources();
        tv0.setText(getString(R.string.tab_name));

        tv0.setTextSize( 14.0f );
        tv1.setText(res.getString(R.string.tab_date));
        tv1.setTextSize( 14.0f );
        tv2.setText( res.getString( R.string.tab_time ) );
        tv2.setTextSize( 14.0f );
        tv3.setText(res.getString(R.string.tab_distance));
        tv3.setTextSize( 14.0f );
        tv4.setText( res.getString( R.string.tab_alt_up ) );
        tv4.setTextSize( 14.0f );
        tv5.setText( res.getString( R.string.tab_alt_down ) );
        tv5.setTextSize( 14.0f );
        tv6.setText( "  " );
        tv6.setTextSize( 14.0f );
        tbrow.addView( tv0 );
        tbrow.addView( tv1 );
        tbrow.addView( tv2 );
        tbrow.addView( tv3 );
        tbrow.addView( tv4 );
        tbrow.addView( tv5 );
        tbrow.addView( tv6 );
        stkHeader.addView( tbrow );
    }

    /**
     * Rebuilds the table every time the fragment resumes, so routes changed elsewhere show up;
     * this also drops any ticked selection.
     */
    @Override
    public void onResume(){
        super.onResume();

        drawTable();

    }

    /**
     * lp is the 1-based row number from drawTable and picks the colours: odd rows, starting with
     * the first, get ciemniejszy with white text, and even rows get ciemny with black text. r is
     * the route that fills the row and that its checkbox, name field and click act on.
     */
    private void addRow(final int lp, final Route r) {
        TableRow.LayoutParams layoutParams;
        int tlo=0;
        int txtColor=0;
        if ( (lp % 2) == 0) {
            tlo= getResources().getColor(R.color.ciemny);
            txtColor = getResources().getColor(R.color.black);
        } else {
            tlo= getResources().getColor(R.color.ciemniejszy);
            txtColor = getResources().getColor(R.color.white);
        }

        TableRow tbrow = new TableRow( this.getContext() );
        layoutParams = new TableRow.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT );
        tbrow.setLayoutParams(layoutParams);
        // Rows go into tly, the table initRowHeader has just emptied.
        TableLayout stk = view.findViewById(R.id.tly);

        final EditText et0 = new EditText( this.getContext() );
        final TextView tv1 = new TextView( this.getContext() );
        final TextView tv2 = new TextView( this.getContext() );
        final TextView tv3 = new TextView( this.getContext() );
        final TextView tv4 = new TextView( this.getContext() );
        final TextView tv5 = new TextView( this.getContext() );
        final CheckBox cb = new CheckBox( this.getContext() );

        et0.setGravity( Gravity.CENTER );
        et0.setLayoutParams(new TableRow.LayoutParams
                (0,TableLayout.LayoutParams.MATCH_PARENT, 0.18f));

        tv1.setGravity( Gravity.CENTER );
        tv1.setLayoutParams(new TableRow.LayoutParams
                (0,TableLayout.LayoutParams.MATCH_PARENT, 0.19f));

        tv2.setGravity( Gravity.CENTER );
        tv2.setLayoutParams(new TableRow.LayoutParams
                (0,TableLayout.LayoutParams.MATCH_PARENT, 0.18f));

        tv3.setGravity( Gravity.CENTER );
        tv3.setLayoutParams(new TableRow.LayoutParams
                (0,TableLayout.LayoutParams.MATCH_PARENT, 0.14f));

        tv4.setGravity( Gravity.CENTER );
        tv4.setLayoutParams(new TableRow.LayoutParams
                (0,TableLayout.LayoutParams.MATCH_PARENT, 0.11f));


        tv5.setGravity( Gravity.CENTER );
        tv5.setLayoutParams(new TableRow.LayoutParams
                (0,TableLayout.LayoutParams.MATCH_PARENT, 0.11f));


        cb.setGravity( Gravity.CENTER );
        cb.setLayoutParams(new TableRow.LayoutParams
                (0,TableLayout.LayoutParams.MATCH_PARENT, 0.09f));




        // Keeps selectedRoutes in step with the box: ticking adds r once, with the contains check
        // stopping duplicates, and unticking removes it.
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
               @Override
               public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                   if(b) {
                       if (!selectedRoutes.contains(r)) {
                           selectedRoutes.add(r);
                       }
                   } else {
                       if (selectedRoutes.contains(r)) {
                           selectedRoutes.remove(r);
                       }
                   }

               }
           }
        );


        et0.setSingleLine();
        et0.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // On the keyboard Done action, shows the new text beside the old name, passes the new name
        // to r.setName, then drops focus and hides the keyboard. Returning true marks Done as
        // consumed, and any other action returns false.
        et0.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Toast.makeText(HistoryFragment.this.getActivity().getApplicationContext(), et0.getText() + ":"+r.getName(), Toast.LENGTH_LONG).show();
                    r.setName(et0.getText().toString(), HistoryFragment.this.getActivity().getApplicationContext());
                    et0.clearFocus();
                    InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });

        et0.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
            }
        });


        tbrow.setBackgroundColor(tlo);
        et0.setBackgroundColor(tlo);
        et0.setTextColor(txtColor);
        et0.setTypeface(null, Typeface.NORMAL);
        tv1.setTextColor(txtColor);
        tv1.setTypeface(null, Typeface.NORMAL);
        tv2.setTextColor(txtColor);
        tv2.setTypeface(null, Typeface.NORMAL);
        tv3.setTextColor(txtColor);
        tv3.setTypeface(null, Typeface.NORMAL);
        tv4.setTextColor(txtColor);
        tv4.setTypeface(null, Typeface.NORMAL);
        tv5.setTextColor(txtColor);
        tv5.setTypeface(null, Typeface.NORMAL);

        et0.setText( r.getName() );
        et0.setTextSize( 12.0f );
        tv1.setText( CalendarUtils.ConvertMilliSecondsToFormattedDate( r.getTimStart() ) );
        tv1.setTextSize( 12.0f );
        tv2.setText( r.getRouteTime() );
        tv2.setTextSize( 12.0f );
        // Example: a distance of 1500 prints as "1.5km", with up to two decimals from the pattern,
        // while exactly 1000 takes the else branch and prints as "1000m".
        DecimalFormat df = new DecimalFormat("####.##");
        if(r.getDistance() > 1000) {
            tv3.setText(String.format("%skm", df.format( r.getDistance()/1000.0 ) ) );
        } else {
            tv3.setText(String.format("%dm", r.getDistance()));
        }
        tv3.setTextSize( 12.0f );
        tv4.setText( String.format("%dm", r.getAltUp()));
        tv4.setTextSize( 12.0f );
        tv5.setText(String.format("%dm", r.getAltDown()));
        tv5.setTextSize( 12.0f );

        tbrow.addView( et0 );
        tbrow.addView( tv1 );
        tbrow.addView( tv2 );
        tbrow.addView( tv3 );
        tbrow.addView( tv4 );
        tbrow.addView( tv5 );
        tbrow.addView( cb );

        stk.addView(tbrow);
        // Tapping a row hands r to the map activity through shared globals, with bHistoria marking
        // that it came from history; the Intent is created on the first tap and reused after that.
        tbrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Globalne.currentRouteToDisplay = r;
                Globalne.bHistoria = true;

                if(Globalne.mapIntent == null ) {
                    Globalne.mapIntent = new Intent(HistoryFragment.this.getActivity().getApplicationContext(), OSMActivity.class);
                }
                HistoryFragment.this.startActivity(Globalne.mapIntent);
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_history, container, false);
        // Builds the table as soon as the view exists; onResume draws it again.
        drawTable();
        Button btDelete=view.findViewById(R.id.btnDelete);
        Button btEksport=view.findViewById(R.id.btEksport);
        // Delete asks for confirmation first. Only the Yes button deletes each selected route from
        // the database and redraws the table, which also empties the selection, while any button
        // closes the dialog.
        btDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final YesNoDialog ynd = new YesNoDialog(HistoryFragment.this.getActivity(),
                        "", getString( R.string.pytanie_czy_usunac_wycieczki), null);
                ynd.setListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if( view.getId() == R.id.btYes) {
                            // A fresh helper is opened for each confirmation and closed once every
                            // deletion is done.
                            RouteSQLHelper helper = new RouteSQLHelper(HistoryFragment.this.getActivity().getApplication().getBaseContext(), "alertpogodowy.bd", null, Globalne.SQLVer );
                            for(Route r:selectedRoutes){
                                helper.deleteRoute(r);
                            }
                            helper.close();

                            drawTable();
                        }
                        ynd.dismiss();
                    }
                });
                ynd.show();
            }
        });

        // Gives each selected route a callable that calls exportToKML and returns the route, and
        // runs them on one worker thread.
        btEksport.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ExecutorService executorService = Executors.newSingleThreadExecutor();
                // A HashSet keeps no order, so results come back in the set's iteration order, not
                // in tick order.
                Set<Callable<Route>> callables = new HashSet<>();
                for( final Route r : selectedRoutes ) {
                    callables.add(new Callable<Route>() {
                        @Override
                        public Route call() {
                            r.exportToKML( HistoryFragment.this.getResources() );
                            return r;
                        }
                    });
                }
                // drawTable empties selectedRoutes and rebuilds the rows here, but the callables
                // already hold their routes, so the export still covers the earlier selection.
                drawTable();
                // One-element array so the Runnable posted below can read the text that the loop
                // appends to.
                final String[] listaSciezekPlikow = {"\n"};
                try {
                    // invokeAll blocks the click handler until every export has finished, and then
                    // each future gives back its route. The listed path is the storage root, the
                    // app name, then the name and start time, e.g. a route "Walk" with start time
                    // 12345 ends in "/Walk_12345.kml".
                    for (Future<Route> future : executorService.invokeAll(callables))
                    {
                        Log.e(TAG, "future.get = " + (future.get().getName()));
                        listaSciezekPlikow[0] += Environment.getExternalStorageDirectory().getPath() + "/" +
                                HistoryFragment.this.getResources().getString(R.string.app_name) + "/" +
                                future.get().getName() + "_" + future.get().getTimStart()+".kml\n";

                    }

                }
                catch (InterruptedException | ExecutionException e) {
                    // An interrupt or a failed export ends the loop, so the dialog lists only the
                    // paths collected before it.
                    Log.e(TAG, e.getMessage());
                }
                // Lets the worker thread end now that its tasks are done.
                executorService.shutdown();

                // Posts to the main looper so the dialog is shown on the UI thread.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        OKDialogHist okdlg = new OKDialogHist( HistoryFragment.this.getActivity(), listaSciezekPlikow[0], getString( R.string.dlg_export_title ) );
                        okdlg.show();

                    }
                });
            }
        });

        return view;
    }

    /**
     * Rebuilds the header, then adds one row per stored route, numbered from 1 in the order
     * getRoutes returns them. Each row shows manager.getSumRoute(). The new rows start unticked, so
     * the selection starts empty too.
     */
    private void drawTable(){

        // The header goes first, because initRowHeader also empties the data table before the rows
        // are added.
        initRowHeader();
        selectedRoutes.clear();
        RouteSQLHelper helper = new RouteSQLHelper(this.getActivity().getApplication().getBaseContext(), "alertpogodowy.bd", null, Globalne.SQLVer );

        int nb=0;
        for (RouteManager manager : helper.getRoutes()) {
            nb++;
            addRow(nb, manager.getSumRoute());
        }
        helper.close();
    }

    /**
     * Forwards uri to the host listener; after onDetach the listener is null and the call does
     * nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Uses the host as the listener when it implements the interface, and otherwise a no-op one,
     * so mListener is non-null while the fragment is attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            mListener = new OnFragmentInteractionListener(){

                @Override
                public void onFragmentInteraction(Uri uri) {

                }
            };
        }
    }
    /**
     * Formats millisecond timestamps for the date column as "dd-MM-yyyy HH:mm", day first and in
     * 24-hour time, in the default time zone from Calendar.getInstance. Every call shares the one
     * static SimpleDateFormat.
     */
    static public class CalendarUtils {
        static String dateFormat = "dd-MM-yyyy HH:mm";
        private static SimpleDateFormat simpleDateFormat= new SimpleDateFormat(dateFormat);
        static String ConvertMilliSecondsToFormattedDate(long milliSeconds) {
            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(milliSeconds);
            return simpleDateFormat.format(calendar.getTime());
        }
    }
    /**
     * Clears the listener so the detached fragment keeps no reference to the host.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Gives code that holds an IFrag the Fragment itself.
     */
    @Override
    public Fragment getFragment(){
        return this;
    }

}
