/*
 * Shows weather warnings for one area from two RSS feeds and lets the user turn a wind alert on or
 * off. onCreateView inflates the layout, prepares the WebView and the switch, restores the switch
 * from shared preferences, and then starts the feed chain. rssRegion fetches the first feed and
 * keeps its first article in strTatry. It then fetches the second feed, and when that returns it
 * posts one HTML page holding both articles to the main thread and reveals the legend button. The
 * switch writes PREF_WIND, starts or stops the wind alert through Alerts and reports its state to
 * MainActivity under the page position.
 */
package com.dralario.pogodowyalert.ui.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dralario.pogodowyalert.OKDialog;
import com.dralario.pogodowyalert.R;
import com.dralario.pogodowyalert.WebViewOnTouchListener;
import com.dralario.pogodowyalert.pageEnum;
import com.prof.rssparser.Article;
import com.prof.rssparser.OnTaskCompleted;
import com.prof.rssparser.Parser;

import java.util.ArrayList;
import java.util.List;

public class MeteoFragment extends Fragment implements IFrag {

    private static final String TAG = "WIND";
    private OnFragmentInteractionListener mListener;
    /**
     * Static, so every instance of this class shares it. newInstance and onCreate overwrite it,
     * and the switch listener passes the current value to MainActivity.
     */
    private static int position = pageEnum.METEO.val;
    /**
     * Refers to the same WebView as webViewRSS once the view exists. onResume and onPause forward
     * to it and skip it while it is still null, before onCreateView has run.
     */
    private WebView webView = null;
    private WebView webViewRSS = null;
    private View view = null;
    /**
     * Holds the first feed's first article as title, publication date and description at indexes
     * 0, 1 and 2. Its size tells rssRegion which feed has just completed.
     */
    public ArrayList<String> strTatry = new ArrayList<>();

    public MeteoFragment() {
    }

    /**
     * Stores the page number in the arguments, which are kept when the fragment is recreated, and
     * also in the static position at once.
     */
    public static MeteoFragment newInstance(int i) {
        MeteoFragment fragment = new MeteoFragment();
        Bundle args = new Bundle();
        args.putInt("ARG_PAGE_NUMBER", i);
        position = i;
        fragment.setArguments(args);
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

        view = inflater.inflate(R.layout.fragment_wind, container, false);
        final ProgressBar pb = view.findViewById(R.id.pgMeteo);
        // Hides the progress bar when the feed page finishes loading. The null check covers a
        // layout that has no such bar.
        WebViewClient progressClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (pb != null) {
                    pb.setVisibility(View.INVISIBLE);
                }
            }
        };


        final Switch sw = view.findViewById(R.id.switchWind);

        // JavaScript stays off because the page shown here is static HTML built in rssRegion.
        webView = webViewRSS = view.findViewById(R.id.webViewRSSTatry);
        WebSettings settings = webViewRSS.getSettings();

        settings.setJavaScriptEnabled(false);
        webViewRSS.setOnTouchListener(new WebViewOnTouchListener());
        webViewRSS.setBackgroundColor(Color.BLACK);
        webViewRSS.setWebViewClient(progressClient);


        // The change listener is registered only after this, so restoring the saved state here
        // neither fires it nor reports to MainActivity.
        if (isSwitchWindEnabled()) {
            activateWindAlert(sw);
        } else {
            deactivateWindAlert(sw);
        }

        // Each toggle updates the switch's colour and text, stores the preference, and starts or
        // stops the wind alert. It then passes the state to MainActivity; the cast throws
        // ClassCastException if the host is another activity.
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Alerts.snackAlert(view, getString(R.string.switchInfo));
                    activateWindAlert(sw);
                } else {

                    deactivateWindAlert(sw);
                }
                ((MainActivity) getActivity()).setChecked(position, isChecked);
            }
        });
        initRSSPMeteoParser();
        return view;
    }

    private void initRSSPMeteoParser() {

        // Sets the attribution line as a link. LinkMovementMethod is needed so that tapping the
        // anchor opens it.
        TextView mTextView = view.findViewById(R.id.txtMETEOCopyrights);
        Spanned sp = Html.fromHtml("Źródło danych: <a href='https://www.meteoalarm.eu/'>EUMETNET</a>");
        mTextView.setMovementMethod(LinkMovementMethod.getInstance());
        mTextView.setText(sp);

        // A view made again for the same fragment starts the chain from the first feed.
        strTatry.clear();
        // Only the first feed is requested here; the second is requested from the first one's
        // completion callback.
        rssRegion("https://www.meteoalarm.eu/documents/rss/pl/PL1217.rss", R.id.webViewRSSTatry);

    }

    /**
     * Fetches one feed asynchronously.
     */
    private void rssRegion(String adr, int id) {

        // A new Parser is created for each call. Its result arrives in the onFinish callback, so
        // the two feeds are fetched as nested callbacks and not one after the other in this
        // method.
        Parser parser = new Parser();
        parser.execute(adr);
        parser.onFinish(new OnTaskCompleted() {
            // The first feed is stored, then the second one is fetched and both are shown together
            @Override
            public void onTaskCompleted(List<Article> list) {

                // An empty feed ends the chain. The page is then never built, and the legend
                // button is not made visible.
                if (list.isEmpty()) {
                    return;
                }

                String title = list.get(0).getTitle();
                String pubDate = list.get(0).getPubDate();
                String description = list.get(0).getDescription();
                // Fewer than three entries means this is the first feed. It stores three entries
                // and requests the second feed, so the next completion sees size 3 and goes on to
                // build the page.
                if (strTatry.size() < 3) {
                    strTatry.add(title);
                    strTatry.add(pubDate);
                    strTatry.add(description);
                    rssRegion("https://www.meteoalarm.eu/documents/rss/pl/PL1211.rss", R.id.webViewRSSTatry);

                    return;
                }

               // Title and date are HTML-escaped, while each description is inserted as markup so
               // that its HTML formatting renders. The white text shows against the black
               // background set in onCreateView.
               final String data = "<!DOCTYPE HTML>\n" +
                        "<html>" +
                        "    <head>" +
                        "            <meta charset = \"utf-8\">"+
                        "    </head>"+
                        "    <body style=\"color: white;\">" +
                        "<div id=\"title\"> <strong>" + TextUtils.htmlEncode(String.valueOf(strTatry.get(0)))   + "</strong></div>" +
                        " <hr>" +
                        "<div id=\"pubDate\"> <i>" + TextUtils.htmlEncode(String.valueOf(strTatry.get(1))) + "</i>" + "</div>" +
                        "<div id=\"description\"> " + strTatry.get(2) + "</div>" +
                        " <br> " +

                        "<div id=\"title\"> <strong>" + TextUtils.htmlEncode(String.valueOf(title)) + "</strong></div>" +
                        " <hr>" +
                        "<div id=\"pubDate\"> <i>" + TextUtils.htmlEncode(String.valueOf(pubDate)) + "</i></div>" +
                        "<div id=\"description\"> " + description + "</div>" +
                        "    </body>" +
                        "</html>";


                 // Posts to the main looper so the view work runs on the UI thread, whichever
                 // thread delivers the parser callback.
                 Handler handler = new Handler(Looper.getMainLooper());
                 handler.post(new Runnable() {
                     @Override
                     public void run() {
                         // Looks the WebView up again by the id passed to rssRegion; both calls
                         // pass the same id.
                         webViewRSS = view.findViewById(id);

                         webViewRSS.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
                         // The legend button is made visible only after both feeds have been
                         // rendered.
                         Button btn = view.findViewById(R.id.btnLegend);
                         btn.setVisibility(View.VISIBLE);
                         btn.setOnClickListener(new View.OnClickListener() {
                             @Override
                             public void onClick(View v) {
                                 // Legend text in Polish describing the five warning colours, from
                                 // white to red. It is shown in an OKDialog.
                                 String info = "<div>\n" +
                                         "            <div><div><font color=\"#FFFFFF\">Biały:</font></div>Brak danych, dane niepełne, nieaktualne lub niewiarygodne.</div>\n" +
                                         "    \n" +
                                         "            <p><div><font color=\"#99FF99\">Zielony:</font></div>Oznacza normalny stan meteorologiczny, ostrzeżenia nie są wydawane.</p>\n" +
                                         "    \n" +
                                         "            <p><div><font color=\"#FFFF01\">Żółty:</font></div>Przewidywane jest wystąpienie groźnych zjawisk hydrologiczno-meteorologicznych, które mogą powodować szkody materialne, możliwe zagrożenie życia. Prowadzenie działań w warunkach narażenia na działanie tych czynników jest utrudnione i niebezpieczne. Zalecana ostrożność, potrzeba śledzenia komunikatów i rozwoju sytuacji pogodowej.</p>\n" +
                                         "    \n" +
                                         "            <p><div><font color=\"#FF8B4C\">Pomarańczowy:</font></div>Przewidywane jest wystąpienie groźnych zjawisk meteorologicznych powodujących duże straty materialne i zagrożenie życia. Groźne zjawiska w silnym stopniu ograniczają prowadzenie działalności. Zalecana ostrożność, potrzeba śledzenia komunikatów i rozwoju sytuacji pogodowej. Należy być świadomym zagrożeń, które mogą okazać się nieuniknione i stosować się do wszelkich komunikatów wydanych przez władze.</p>\n" +
                                         "    \n" +
                                         "            <p><div><font color=\"#FE0104\">Czerwony:</font></div>Przewidywane jest wystąpienie bardzo groźnych zjawisk meteorologicznych powodujących na znacznym obszarze bardzo duże szkody lub szkody o rozmiarach katastrof oraz zagrożenie życia. Groźne zjawiska uniemożliwią prowadzenie działalności. Zalecana najwyższa ostrożność, potrzeba częstego śledzenia komunikatów i rozwoju sytuacji pogodowej.</p>\n" +
                                         "        </div>";
                                 Spanned sp = Html.fromHtml(info);
                                 OKDialog okDialog = new OKDialog(getActivity(), sp);
                                 okDialog.show();
                             }
                         });
                    }
                 });
            }

            // Failures are ignored, so a network or parse error stops the chain and nothing is
            // shown.
            @Override
            public void onError(Exception e) {
            }
        });
    }

    private void activateWindAlert(Switch sw) {
        sw.setTextColor(getResources().getColor(R.color.titleColor));
        sw.setText(R.string.dezaktywuj_monit_wind);
        SharedPreferences.Editor editor = getContext().getSharedPreferences("com.dralario.pogodowyalert", Context.MODE_PRIVATE).edit();
        editor.putBoolean("PREF_WIND", true);
        editor.apply();
        Alerts.startWindAlert(getContext());
    }

    /**
     * Also forces the switch off, so the switch matches the stored value when this is called at
     * startup. When the user has just unchecked it, the switch is already off, and this call does
     * not fire the listener again.
     */
    private void deactivateWindAlert(Switch sw) {
        sw.setTextColor(getResources().getColor(R.color.textColor));
        sw.setText(R.string.aktywuj_monit_wind);
        SharedPreferences.Editor editor = getContext().getSharedPreferences("com.dralario.pogodowyalert", Context.MODE_PRIVATE).edit();
        editor.putBoolean("PREF_WIND", false);
        editor.apply();
        sw.setChecked(false);
        Alerts.stopWindAlert(getContext());
    }

    /**
     * A missing key reads as false, so the wind alert starts out disabled on first run.
     */
    private boolean isSwitchWindEnabled() {
        SharedPreferences prefs = getContext().getSharedPreferences("com.dralario.pogodowyalert", Context.MODE_PRIVATE);
        return prefs.getBoolean("PREF_WIND", false);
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

    /**
     * The WebView is paused and resumed together with the fragment.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (webView != null)
            webView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public pageEnum getType() {
        return pageEnum.METEO;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
