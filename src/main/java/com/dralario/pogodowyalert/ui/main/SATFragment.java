/*
 * Shows a chooser of weather imagery in a WebView. A main spinner picks one of six views, and
 * views 4 and 5 also reveal a second spinner that picks one of fourteen sub-pages. onCreateView
 * hides the secondary controls and calls showSAT, which builds the HTML map and the three label
 * lists, restores the last main choice from SharedPreferences and attaches the main listener.
 * Every load goes through updateCameraView(id, idMore): ids 0 to 3 load embedded HTML from
 * mapLink, and ids 4 and 5 load a bundled asset page named after the sub-index. The main listener
 * saves each chosen index under SAT_VIEW, and loadDefaultView reads it back the next time the
 * fragment is created.
 */
package com.dralario.pogodowyalert.ui.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.dralario.pogodowyalert.R;
import com.dralario.pogodowyalert.pageEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SATFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SATFragment extends Fragment implements IFrag {

    /**
     * Both maps are keyed by main spinner position and filled in showSAT. mapToView holds the
     * label shown at that position, and mapLink holds the HTML loaded for it, with entries only
     * for positions 0 to 3.
     */
    SparseArray<String> mapToView = new SparseArray<>();
    SparseArray<String> mapLink = new SparseArray<>();

    /**
     * Holds the labels of the secondary spinner for main view 4, keyed by the same position the
     * spinner reports.
     */
    SparseArray<String> mapToView24 = new SparseArray<>();

    /**
     * Holds the labels for main view 5, in the same order as dataAdapter25 and as the poziomPoster
     * and poziomSource arrays.
     */
    SparseArray<String> mapToView25 = new SparseArray<>();
    private static final String ARG_PARAM1 = "param1";

    /**
     * Both fields are static, so every instance shares them, and each call to newInstance
     * overwrites position for all of them.
     */
    private static int mParam1;
    private static int position = 3;
    private static final String TAG = "SAT";
    /**
     * Built once in showSAT. reinitForPionPoziom swaps them into spinnerSAT2, so they are null
     * until showSAT has run.
     */
    private ArrayAdapter<String> dataAdapter24 = null;
    private ArrayAdapter<String> dataAdapter25 = null;

    private OnFragmentInteractionListener mListener;
    /**
     * Every findViewById in this class goes through view, so no method here may run before
     * onCreateView has assigned it. satWeb stays null until the first updateCameraView call, which
     * is why the lifecycle callbacks check it.
     */
    private View view = null;
    private WebView satWeb = null;

    public SATFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @return A new instance of fragment SATFragment.
     */
    public static SATFragment newInstance(int param1) {
        // The value is stored both in the arguments bundle, read back in onCreate, and in the
        // static position field.
        SATFragment fragment = new SATFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, param1);
        position = param1;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mParam1 is only set when the fragment was created with arguments, as newInstance does.
        if (getArguments() != null) {
            mParam1 = getArguments().getInt(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_sat, container, false);
        // The secondary controls start hidden. loadDefaultView, called inside showSAT, shows them
        // again when the restored view is 4 or 5.
        Spinner spinner = view.findViewById(R.id.spinnerSAT2);
        Button btn = view.findViewById(R.id.btReloadSAT2);
        spinner.setVisibility(View.INVISIBLE);
        btn.setVisibility(View.INVISIBLE);
        showSAT();
        return view;
    }

    /**
     * Builds all lookup tables and adapters, wires the main spinner and its reload button, then
     * restores the saved selection. The listener is attached last, after the restored index has
     * been applied.
     */
    private void showSAT(){
        // Keys match main spinner positions. Entries 0 to 2 are full HTML documents holding an
        // animated image inside a link, loaded with loadData. Positions 4 and 5 have no entry
        // because they load asset files instead.
        mapLink.put(0,"<!DOCTYPE HTML>\n" +
                "<html>\n" +
                "    <head>\n" +
                "            <meta charset = \"utf-8\">\n" +
                "            <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n" +
                "    </head>\n" +
                "    <body >\n" +
                "        <a href=\"http://pl.sat24.com/pl\" target=\"sat24\" rel=\"noopener noreferrer\"><img src=\"https://api.sat24.com/animated/PL/visual/3/Central%20European%20Standard%20Time/7728792\" width=\"445\" height=\"324\"></a>\n" +
                "    </body>\n" +
                "</html>");
        mapLink.put(1,"<!DOCTYPE HTML><html>    <head>            <meta charset = \"utf-8\">            <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">    </head>    <body>        <a href='http://en.sat24.com/en' target='sat24' rel=\"noopener noreferrer\"><image src='https://api.sat24.com/animated/EU/infraPolair/2/Central%20European%20Standard%20Time/2623144' width=445 height=324></a>    </body></html>");
        mapLink.put(2,"<!DOCTYPE HTML><html>    <head>            <meta charset = \"utf-8\">            <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">    </head>    <body>        <a href='http://en.sat24.com/en' target='sat24'><image src='https://api.sat24.com/animated/EU/rainTMC/3/Central%20European%20Standard%20Time/2725312' width=445 height=324></a>    </body></html>");
        // Entry 3 is a bare iframe fragment rather than a full document, and it is loaded the same
        // way through loadData.
        mapLink.put(3," <iframe style=\"border: 0; height: 50vh;\" src=\"https://embed.windy.com/embed2.html?lat=49.264&lon=19.932&zoom=9&level=surface&overlay=radar&menu=&message=&marker=&calendar=&pressure=&type=map&location=coordinates&detail=&detailLat=49.335&detailLon=20.805&metricWind=default&metricTemp=default&radarRange=-1\" width=\"100%\" frameborder=\"0\" allowfullscreen=\"allowfullscreen\"></iframe>");

        // The order of this list fixes the ids. Position 4 is the vertical cross-section view and
        // position 5 the horizontal one, the two that open the secondary spinner.
        List<String> list = new ArrayList<String>();
        list.add("Zdjęcie satelitarne Polska");
        list.add("Zdjęcie satelitarne Europa");
        list.add("Radar opadów Europa");
        list.add("windy.com");
        list.add("Przekroje pionowe Tatr");
        list.add("Przekroje poziome Tatr");
        // mapToView mirrors the list, so position 2 maps to the third label.
        int index = 0;
        for (String str: list)
        {
            mapToView.put(index, str);
            index++;
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        final Spinner spinner = view.findViewById(R.id.spinnerSAT);
        spinner.setAdapter(dataAdapter);
        Button btn = view.findViewById(R.id.btReloadSAT);
        // Reload re-runs the current main selection with idMore set to -1. For views 4 and 5 this
        // rebuilds the secondary spinner and starts it at its first entry again.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(spinner!=null)
                updateCameraView(spinner.getSelectedItemPosition(),-1);
            }
        });
        // Adds fourteen labels for view 4. Secondary position n ends up as asset pion(n+1).html,
        // so position 0 loads pion1.html.
        list = new ArrayList<String>();

        list.add("Przekrój temperatury na 20E");
        list.add("Przekrój wiatru na 20E");
        list.add("Przekrój zachmurzenia na 20E");
        list.add("Przekrój odbiciowości (kolory) zachmurzenie czarne kontury");
        list.add("Przekrój temperatury dla Bystrej");
        list.add("Przekrój wiatru dla Bystrej");
        list.add("Przekrój zachmurzenia dla Bystrej");
        list.add("Przekrój temperatury dla Ciemniaka");
        list.add("Przekrój wiatru dla Ciemniaka");
        list.add("Przekrój zachmurzenia dla Ciemniaka");
        list.add("Przekrój temperatury dla Kopy Kondrackiej");
        list.add("Przekrój wiatru dla Kopy Kondrackiej");
        list.add("Przekrój zachmurzenia dla Kopy Kondrackiej");
        list.add("Przekrój temperatury dla Kasprowego Wierchu");

        index = 0;
        for (String str: list)
        {
            mapToView24.put(index, str);
            index++;
        }
        dataAdapter24 = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, list);
        dataAdapter24.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Adds fourteen labels for view 5. The repeated label at positions 4 and 5 still gives two
        // separate entries, mapped to poziom5.html and poziom6.html.
        List<String> list25 = new ArrayList<String>();

        list25.add("Temperatura na 2m");
        list25.add("Wiatr [m/s]");
        list25.add("Porywy wiatru [m/s]");
        list25.add("Rodzaj opadu deszcz>0, śnieg>1");
        list25.add("Całkowita suma opadów [mm]");
        list25.add("Całkowita suma opadów [mm]");
        list25.add("Opad śniegu TAK/NIE");
        list25.add("Temperatura na 2m");
        list25.add("Wiatr [m/s]");
        list25.add("Porywy wiatru [m/s]");
        list25.add("Świeżo spadły śnieg [cm]");
        list25.add("Temperatura 850hPa około 1500mnpm [C]");
        list25.add("Maksymalna odbiciowość w całym profilu [dBz]");
        list25.add("Cape");

        index = 0;
        for (String str: list25)
        {
            mapToView25.put(index, str);
            index++;
        }
        // Neither secondary adapter is attached here. reinitForPionPoziom picks one of them when
        // view 4 or 5 is opened.
        dataAdapter25 = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, list25);
        dataAdapter25.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // loadDefaultView returns the saved index, or 0 when nothing has been stored yet, and may
        // reveal the secondary controls as a side effect. A stored 5 selects the sixth main entry.
        spinner.setSelection(loadDefaultView());
        spinner.setOnItemSelectedListener(new SATItemSelectedListener());
    }
    /**
     * Handles the main spinner. It skips positions with no item, persists the position as the
     * default, and loads it with idMore -1 so that views 4 and 5 rebuild their secondary spinner.
     */
    private class SATItemSelectedListener implements AdapterView.OnItemSelectedListener {

        public SATItemSelectedListener(){
        }
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            if(adapterView.getItemAtPosition(position) == null)
                return;
            saveDefaultSAT(position);
            updateCameraView(position, -1);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }

    /**
     * Reads SAT_VIEW from the same preferences file and key that saveDefaultSAT writes. For views
     * 4 and 5 it makes the secondary spinner and button visible before anything loads, and
     * attaches the view-4 listener. The later updateCameraView(id, -1) call installs the adapter
     * and listener that match the id.
     */
    private int loadDefaultView(){
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.dralario.pogodowyalert",Context.MODE_PRIVATE);
        Log.i(TAG,"loaded ID = " + sharedPreferences.getInt("SAT_VIEW",0));
        int viewType = sharedPreferences.getInt("SAT_VIEW",0);
        Spinner spinner = view.findViewById(R.id.spinnerSAT2);
        Button btn = view.findViewById(R.id.btReloadSAT2);
        if(viewType == 4 || viewType == 5) {
            spinner.setSelection(0);
            spinner.setOnItemSelectedListener(new SATItemSelectedListener24());
            spinner.setVisibility(View.VISIBLE);
            btn.setVisibility(View.VISIBLE);
        }
        return viewType;
    }

    /**
     * Forwards the uri to the attached listener. This is a no-op between onDetach and the next
     * onAttach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // When the host does not implement the interface, a do-nothing listener is installed, so
        // mListener is non-null while the fragment is attached.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            mListener = new OnFragmentInteractionListener() {
                @Override
                public void onFragmentInteraction(Uri uri) { // empty interface
                }
            }; // must be present to work
        }
    }

    @Override
    public void onPause() {
        // Passes pause and resume through to the WebView so that its page, including autoplaying
        // video, follows the fragment's lifecycle.
        super.onPause();
        if(satWeb!=null)
            satWeb.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(satWeb!=null)
            satWeb.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference means the host is not held after detach.
        mListener = null;
    }

    @Override
    public pageEnum getType() {
        return pageEnum.SAT;
    }

    /**
     * Loads main view id. idMore is the secondary position, or -1 when the call comes from the
     * main spinner or the main reload button. The WebView settings and the client that drives the
     * progress bar are applied again on every call.
     */
    private void updateCameraView(int id, int idMore){
        Log.i(TAG,"updateCameraView: " + id + "." + idMore);
        satWeb = view.findViewById(R.id.webViewSAT);
        ProgressBar pb = view.findViewById(R.id.progressBarSAT);
        satWeb.setWebViewClient(new ProgressWebViewClient(pb));
        satWeb.getSettings().setJavaScriptEnabled(true);
        satWeb.getSettings().setAllowContentAccess(true);
        satWeb.setClickable(false);
        satWeb.setBackgroundColor(Color.WHITE);
        satWeb.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        satWeb.setWebChromeClient(new WebChromeClient());
        satWeb.getSettings().setLoadWithOverviewMode(true);
        satWeb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // This is null for ids 4 and 5, but only the id 0 to 3 branch uses it.
        String link = mapLink.get(id);
        satWeb.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        Spinner spinner24 = view.findViewById(R.id.spinnerSAT2);
        Button btn = view.findViewById(R.id.btReloadSAT2);
        // Example: id 4 with idMore -1 rebuilds the secondary spinner, sets idMore to 0 and loads
        // pion1.html. Id 5 with idMore 13 keeps the spinner as it is and loads poziom14.html.
        if(id == 4 || id == 5){
            // Only -1 triggers the rebuild. The secondary listeners and reload button pass a real
            // position, so the adapter is not swapped and the user's sub-choice is not reset to 0.
            if(idMore ==-1) {
                reinitForPionPoziom(id, spinner24, btn);
                idMore =0;
            }
            spinner24.setVisibility(View.VISIBLE);
            btn.setVisibility(View.VISIBLE);
            String page = getPionPoziomHTML(id, idMore);
            // the cross-section pages are bundled as local assets
            satWeb.loadUrl("file:///android_asset/"+pionpoziom[id-4]+(idMore+1)+".html");
            return;
        }else{
            // For ids 0 to 3 the secondary controls are hidden and the HTML snippet is rendered as
            // text/html in UTF-8. If loadData throws, the error is logged and the WebView keeps
            // its previous content.
            spinner24.setVisibility(View.INVISIBLE);
            btn.setVisibility(View.INVISIBLE);
            try {
                satWeb.loadData(link, "text/html", "UTF-8");
            }catch(Exception e){
                Log.e(TAG,"HTML Błąd: " + e.toString() );
            }
            // Logs the WebView height right after loadData is called.
            Log.i(TAG,"link: " +satWeb.getHeight());
        }
    }

    /**
     * Holds the asset name prefixes, indexed by id minus 4: index 0 for view 4 and index 1 for
     * view 5.
     */
    final String[] pionpoziom = {"pion", "poziom"};
    /**
     * pionPoster and pionSource are parallel arrays. The same index pairs a poster image with its
     * webm video. Each holds 28 entries, while the view-4 spinner only reaches index 13.
     */
    String[] pionPoster = {"http://weather-data.example/Politechnika/Dane7/CROSST20_2.PNG?token=1839624832","http://weather-data.example/Politechnika/Dane8/CROSSW20_2.PNG?token=1031901486","http://weather-data.example/Politechnika/Dane11/CROSSRH20_2.PNG?token=1386643290","http://weather-data.example/Politechnika/Dane9/CROSSDBZ20_2.PNG?token=0014275801","http://weather-data.example/Politechnika/DaneI/CROSST19,85_2.PNG?token=0696042022","http://weather-data.example/Politechnika/DaneG/CROSSW19,85_2.PNG?token=0398016599","http://weather-data.example/Politechnika/Dane10/CROSSRH19,85_2.PNG?token=1948007815","http://weather-data.example/Politechnika/DaneI/CROSST19,90_2.PNG?token=1313619989","http://weather-data.example/Politechnika/DaneG/CROSSW19,90_2.PNG?token=1296868805","http://weather-data.example/Politechnika/Dane10/CROSSRH19,90_2.PNG?token=0669374698","http://weather-data.example/Politechnika/DaneI/CROSST19,95_2.PNG?token=1051915735","http://weather-data.example/Politechnika/DaneG/CROSSW19,95_2.PNG?token=2107711080","http://weather-data.example/Politechnika/Dane10/CROSSRH19,95_2.PNG?token=1967213729","http://weather-data.example/Politechnika/DaneI/CROSST20,00_2.PNG?token=1717905031","http://weather-data.example/Politechnika/DaneG/CROSSW20,00_2.PNG?token=0645158439","http://weather-data.example/Politechnika/Dane10/CROSSRH20,00_2.PNG?token=0985921924","http://weather-data.example/Politechnika/DaneI/CROSST20,05_2.PNG?token=0554996094","http://weather-data.example/Politechnika/DaneG/CROSSW20,05_2.PNG?token=1517247351","http://weather-data.example/Politechnika/Dane10/CROSSRH20,05_2.PNG?token=1184732784","http://weather-data.example/Politechnika/DaneI/CROSST20,10_2.PNG?token=0348049596","http://weather-data.example/Politechnika/DaneG/CROSSW20,10_2.PNG?token=0889757637","http://weather-data.example/Politechnika/Dane10/CROSSRH20,10_2.PNG?token=2144745152","http://weather-data.example/Politechnika/DaneI/CROSST20,15_2.PNG?token=1777604821","http://weather-data.example/Politechnika/DaneG/CROSSW20,15_2.PNG?token=0211959991","http://weather-data.example/Politechnika/Dane10/CROSSRH20,15_2.PNG?token=1805331425","http://weather-data.example/Politechnika/DaneI/CROSST49,24_2.PNG?token=1424977278","http://weather-data.example/Politechnika/DaneG/CROSSW49,24_2.PNG?token=0421857704","http://weather-data.example/Politechnika/Dane10/CROSSRH49,24_2.PNG?token=0392240470",};
    String[] pionSource = {"http://weather-data.example/Politechnika/skrypt_nowy/video/TEMP_PION_DUZY.webm?token=1839624832","http://weather-data.example/Politechnika/skrypt_nowy/video/Wiatr_PION_DUZY.webm?token=1031901486","http://weather-data.example/Politechnika/skrypt_nowy/video/ZACHM_PION_DUZY.webm?token=1386643290","http://weather-data.example/Politechnika/skrypt_nowy/video/ZACHM_KON_PION_DUZY.webm?token=0014275801","http://weather-data.example/Politechnika/skrypt_nowy/video/TEMP_BYSTRA.webm?token=0696042022","http://weather-data.example/Politechnika/skrypt_nowy/video/WIATR_BYSTRA.webm?token=0398016599","http://weather-data.example/Politechnika/skrypt_nowy/video/Zachmu_BYSTRA.webm?token=1948007815","http://weather-data.example/Politechnika/skrypt_nowy/video/TEMP_ciemniak.webm?token=1313619989","http://weather-data.example/Politechnika/skrypt_nowy/video/WIATR_ciemnaik.webm?token=1296868805","http://weather-data.example/Politechnika/skrypt_nowy/video/Zachmu_Ciemniak.webm?token=0669374698","http://weather-data.example/Politechnika/skrypt_nowy/video/TEMP_KOPA.webm?token=1051915735","http://weather-data.example/Politechnika/skrypt_nowy/video/WIATR_Kopa.webm?token=2107711080","http://weather-data.example/Politechnika/skrypt_nowy/video/Zachmu_KOPA.webm?token=1967213729","http://weather-data.example/Politechnika/skrypt_nowy/video/TEMP_KASPROWY.webm?token=1717905031","http://weather-data.example/Politechnika/skrypt_nowy/video/WIATR_KASPROWY.webm?token=0645158439","http://weather-data.example/Politechnika/skrypt_nowy/video/Zachmu_KASPROWY.webm?token=0985921924","http://weather-data.example/Politechnika/skrypt_nowy/video/TEMP_KOPORWY.webm?token=0554996094","http://weather-data.example/Politechnika/skrypt_nowy/video/WIATR_KOPROWY.webm?token=1517247351","http://weather-data.example/Politechnika/skrypt_nowy/video/Zachmu_KOPROWY.webm?token=1184732784","http://weather-data.example/Politechnika/skrypt_nowy/video/TEMP_RYSY.webm?token=0348049596","http://weather-data.example/Politechnika/skrypt_nowy/video/WIATR_RYSY.webm?token=0889757637","http://weather-data.example/Politechnika/skrypt_nowy/video/Zachmu_RYSY.webm?token=2144745152","http://weather-data.example/Politechnika/skrypt_nowy/video/TEMP_Gerlach.webm?token=1777604821","http://weather-data.example/Politechnika/skrypt_nowy/video/WIATR_Gerlach.webm?token=0211959991","http://weather-data.example/Politechnika/skrypt_nowy/video/Zachmu_Gerlacha.webm?token=1805331425","http://weather-data.example/Politechnika/skrypt_nowy/video/TEMP_49_Giewont.webm?token=1424977278","http://weather-data.example/Politechnika/skrypt_nowy/video/WIATR_49_Giewont.webm?token=0421857704","http://weather-data.example/Politechnika/skrypt_nowy/video/Zachmu_49_Giewont.webm?token=0392240470",};

    /**
     * poziomPoster and poziomSource are parallel too, with fourteen entries each, one for every
     * dataAdapter25 label in order.
     */
    String[] poziomPoster = {


            "http://weather-data.example/Politechnika/Dane1/T2M_2.PNG?token=1781105212","http://weather-data.example/Politechnika/Dane2/Wind10_2.PNG?token=1805577121","http://weather-data.example/Politechnika/Dane5/GUST_2.PNG?token=1287125544","http://weather-data.example/Politechnika/Dane3/PTYPE_2.PNG?token=0451309054","http://weather-data.example/Politechnika/DaneS/RRTOT_2.PNG?token=1714551928","http://weather-data.example/Politechnika/Dane4/RRTOT_2.PNG?token=1038533749","http://weather-data.example/Politechnika/Dane6/csnow_2.PNG?token=0144848500","http://weather-data.example/Politechnika/DaneA/T2M_2.PNG?token=1131153467","http://weather-data.example/Politechnika/DaneB/Wind10_2.PNG?token=0351189332","http://weather-data.example/Politechnika/DaneE/GUST_2.PNG?token=1557519603","http://weather-data.example/Politechnika/DaneF/snownew_2.PNG?token=2080726367","http://weather-data.example/Politechnika/DaneO/T850_2.PNG?token=0449678346","http://weather-data.example/Politechnika/DaneP/DBZ_2.PNG?token=0092932842","http://weather-data.example/Politechnika/DaneR/cape_2.PNG?token=0105600676"
            , };
    String[] poziomSource = {

            "http://weather-data.example/Politechnika/skrypt_nowy/video/Temp_2m.webm?token=1781105212","http://weather-data.example/Politechnika/skrypt_nowy/video/Wiatr_10.webm?token=1805577121","http://weather-data.example/Politechnika/skrypt_nowy/video/Wiatr_max.webm?token=1287125544","http://weather-data.example/Politechnika/skrypt_nowy/video/Rodzaj_opad.webm?token=0451309054","http://weather-data.example/Politechnika/skrypt_nowy/video/Calkowita_suma.webm?token=1714551928","http://weather-data.example/Politechnika/skrypt_nowy/video/Suma_opad_malo.webm?token=1038533749","http://weather-data.example/Politechnika/skrypt_nowy/video/Opad_sniegu_Tak.webm?token=0144848500","http://weather-data.example/Politechnika/skrypt_nowy/video/Temp_2m_Podhale.webm?token=1131153467","http://weather-data.example/Politechnika/skrypt_nowy/video/Wiatr_10_Podhale.webm?token=0351189332","http://weather-data.example/Politechnika/skrypt_nowy/video/Wiatr_max_Podhale.webm?token=1557519603","http://weather-data.example/Politechnika/skrypt_nowy/video/Snieg_podhale.webm?token=2080726367","http://weather-data.example/Politechnika/skrypt_nowy/video/T850.webm?token=0449678346","http://weather-data.example/Politechnika/skrypt_nowy/video/DBZ_Podhale.webm?token=0092932842","http://weather-data.example/Politechnika/skrypt_nowy/video/Cape_Podhale.webm?token=0105600676",};

    /**
     * Builds a black-background HTML page with a looping, autoplaying, inline video. When id is 4
     * the poster and source come from the pion arrays, otherwise from the poziom arrays, both at
     * the same index. For example, id 5 and position 2 use poziomPoster[2] and poziomSource[2].
     */
    private String getPionPoziomHTML(int id, int position){
        return "<!DOCTYPE HTML>" +
                "<html>" +
                "    <head>" +
                "            <meta charset = \"utf-8\">" +
                "            <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"+
                "<style>" +
                ".video { width: 100%; background-color: #000; color: #FFF;}" +
                " h3 { font-size:14px } h5 { fint-size:16px }" +
                "</style>" +
                    "    </head>" +
                "    <body style =\"background-color: #000; color: #FFF;\">" +
                "                    <div class=\"video-container\">" +
                "            <video controls=\"\" loop=\"\" autoplay=\"\" playsinline=\"\" class=\"video\" poster=\""+
                (id==4? pionPoster[position] : poziomPoster[position])+
                "\">" +
                "            <source src=\""+
                (id==4? pionSource[position] : poziomSource[position])+
                "\" type=\"video/webm\">" +
                "            </video>" +
                "            </div>" +
                "    </body>" +
                "</html>";
    }

    /**
     * Installs the secondary adapter and listener that match id, plus a reload button bound to
     * that id, then resets the secondary selection. The listener is set before setSelection(0), so
     * that selection goes through it.
     */
    private void reinitForPionPoziom(int id, Spinner spinner24, Button btn){
        if(id == 4) {
            spinner24.setAdapter(dataAdapter24);
            spinner24.setOnItemSelectedListener(new SATItemSelectedListener24());
        }else{
            spinner24.setAdapter(dataAdapter25);
            spinner24.setOnItemSelectedListener(new SATItemSelectedListener25());
        }
        // The captured id keeps reload on the same main view, and it passes the current secondary
        // position so the rebuild step is skipped.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(spinner24!=null) {
                    updateCameraView(id, spinner24.getSelectedItemPosition());
                }
            }
        });
        spinner24.setSelection(0);
    }
    /**
     * The secondary listeners do not save anything. Only the main position is persisted, and the
     * sub-choice always restarts at 0.
     */
    private class SATItemSelectedListener24 implements AdapterView.OnItemSelectedListener {

        public SATItemSelectedListener24(){
        }
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            if(adapterView.getItemAtPosition(position) == null)
                return;
            Log.i(TAG,"updateCameraView 4, "+position);
            // The id is fixed at 4 because this listener is only installed while dataAdapter24 is
            // the secondary adapter.
            updateCameraView(4, position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }
    private class SATItemSelectedListener25 implements AdapterView.OnItemSelectedListener {

        public SATItemSelectedListener25(){
        }
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            if(adapterView.getItemAtPosition(position) == null)
                return;
            Log.i(TAG,"updateCameraView 4, "+position);
            // The id is fixed at 5 because this listener is only installed together with
            // dataAdapter25.
            updateCameraView(5, position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }

    /**
     * Stores the main spinner position under SAT_VIEW. apply() writes asynchronously, and
     * loadDefaultView reads the value back on the next creation.
     */
    private void saveDefaultSAT(int viewId){
        SharedPreferences.Editor editor = getContext().getSharedPreferences("com.dralario.pogodowyalert",Context.MODE_PRIVATE).edit();
        editor.putInt("SAT_VIEW",viewId);
        Log.i(TAG,"saved ID = " + viewId);
        editor.apply();
    }
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called by onButtonPressed with the uri it was given.
         */
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public Fragment getFragment() {
        // Returns this instance so that IFrag holders can use it as a Fragment.
        return this;
    }
}
