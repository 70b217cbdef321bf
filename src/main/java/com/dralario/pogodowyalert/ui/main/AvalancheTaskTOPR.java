/*
 * Fetches a TOPR avalanche danger level and forecast as one "level:forecast" string, and posts a
 * notification whenever either value differs from the one saved in shared preferences.
 * doInBackground passes on only bodies that split into exactly two parts; onPostExecute hands each
 * part to its own handler. toprLawiny and toprLawinyPrognoza follow the same steps with separate
 * preference keys and notification titles: map 1 to 5 to a text and colour, add an arrow from a
 * numeric comparison, notify, then save the new value.
 */
package com.dralario.pogodowyalert.ui.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.dralario.pogodowyalert.Notyfikacja;
import com.dralario.pogodowyalert.R;
import com.dralario.pogodowyalert.pageEnum;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class AvalancheTaskTOPR extends AsyncTask<String, String, String> {
    private static final String TAG = "AvalancheTask";

    private final Context mContext;
    final Pattern pat = Pattern.compile("[\\d+]");
    final String[] strNames = {"Vysoké Tatry", "Nízke Tatry", "Západné Tatry", "Malá Fatra", "Veľká Fatra"};
    List<Lokacje> oLokacje = new ArrayList<Lokacje>();

    public AvalancheTaskTOPR(Context aContext) {
        mContext = aContext;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        Document doc = null;
        try {
            doc = Jsoup.connect("http://weather-monitor.example/lawiny/pl/alert_mobi.php").get();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Returns null when the fetch fails or the body does not split into exactly two parts
        // around ':'.
        if (doc == null) return null;
        String str =  doc.select("body").html();
        if(str == null) return null;
        // split drops trailing empty strings, so "3:" gives one part and is rejected, "1:2:3"
        // gives three and is rejected, and "3:2" gives ["3", "2"].
        String[] sParts = str.split(":");
        if(sParts.length != 2) return null;
        return str;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // A non-null value has passed the two-part check in doInBackground, so sParts[0] and
        // sParts[1] both exist.
        if (s != null && !s.isEmpty()) {
            String[] sParts = s.split(":");
            toprLawiny(sParts[0]);
            toprLawinyPrognoza(sParts[1]);
        }
    }

    /**
     * Stores the last announced level under PREF_JSON_LAWINY_TOPR, which toprLawiny reads back on
     * the next run.
     */
    private void saveStanTOPR(final String sStan) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("com.dralario.pogodowyalert", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("PREF_JSON_LAWINY_TOPR", sStan);
        editor.apply();
    }

    private void saveStanTOPRPrognoza(final String sPrognoza) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("com.dralario.pogodowyalert", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("PREF_JSON_PROGNOZA_TOPR", sPrognoza);
        editor.apply();
    }

    private void toprLawiny(final String sBuf) {
        Log.i(TAG, "toprLawiny READ... " + sBuf);
        if (sBuf == null) return;
        String strTxt;
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("com.dralario.pogodowyalert", Context.MODE_PRIVATE);
        int nColor = 0;
        // "0" when nothing was saved, so any first fetched value other than "0" produces a
        // notification.
        String sLawinyTatryPrev = sharedPreferences.getString("PREF_JSON_LAWINY_TOPR", "0");
        // Trimmed and lower-cased before comparing and saving, so whitespace around the value does
        // not count as a change.
        String sBufTrim = sBuf.trim().toLowerCase();
        HashMap<String, String> alertLawinowe  = new HashMap<>();
        alertLawinowe.put("1", "niskie");
        alertLawinowe.put("2", "umiarkowane");
        alertLawinowe.put("3", "znaczne");
        alertLawinowe.put("4", "wysokie");
        alertLawinowe.put("5", "bardzo wysokie");

        HashMap<String, Integer> alertLawinoweColors  = new HashMap<>();
        alertLawinoweColors.put("1", R.color.green);
        alertLawinoweColors.put("2", R.color.yellow);
        alertLawinoweColors.put("3", R.color.orange);
        alertLawinoweColors.put("4", R.color.red);
        alertLawinoweColors.put("5", R.color.red);

        // An unchanged value ends here without notifying or saving.
        if (sLawinyTatryPrev.compareTo(sBufTrim) == 0) return;

        // Values outside "1" to "5" get empty text and green.
        if(alertLawinowe.containsKey(sBufTrim)) {
            strTxt = alertLawinowe.get(sBufTrim);
            nColor = alertLawinoweColors.get(sBufTrim);
        }
        else {
            strTxt = "";
            nColor = R.color.green;
        }
        // The arrow compares both values as integers; a non-numeric one, like the fallback above,
        // gets no arrow.
        String strArrow = "";
        try {
            // Prev "2" and now "3" gives " ↗"; equal strings already returned above, but "03" and
            // "3" differ as strings and, being equal as numbers, get " ↗".
            int iActual = Integer.parseInt(sBufTrim);
            int iPrev = Integer.parseInt(sLawinyTatryPrev);
            strArrow = (iActual < iPrev)? " ↘":" ↗";
        } catch (NumberFormatException e) {
            // no arrow
        }
        // The message joins the localized prefix, the upper-cased value, the level text in
        // parentheses and the arrow.
        Notyfikacja.showNotification(
                mContext.getString(R.string.komunikatTOPR),
                mContext.getString(R.string.zagrozenie_lawinowe) + sBufTrim.toUpperCase() + "(" + strTxt + ") " + strArrow,
                "ALARM BURZOWY",
                (String) null,
                nColor,
                pageEnum.LAWINY.val);
        // Saved only after the notification, so the next run compares against the value just
        // announced.
        saveStanTOPR(sBufTrim);
    }

    /**
     * Same steps as toprLawiny, but compares against PREF_JSON_PROGNOZA_TOPR and uses the forecast
     * title, so level and forecast changes are tracked independently.
     */
    private void toprLawinyPrognoza(final String sBuf) {
        Log.i(TAG, "toprLawinyPrognoza READ... " + sBuf);
        if (sBuf == null) return;
        String strTxt;
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("com.dralario.pogodowyalert", Context.MODE_PRIVATE);
        int nColor = 0;
        // Defaults to "0", as the level does, so a first forecast other than "0" is announced.
        String sLawinyTatryPrev = sharedPreferences.getString("PREF_JSON_PROGNOZA_TOPR", "0");
        String sBufTrim = sBuf.trim().toLowerCase();
        HashMap<String, String> alertLawinowe  = new HashMap<>();
        alertLawinowe.put("1", "niskie");
        alertLawinowe.put("2", "umiarkowane");
        alertLawinowe.put("3", "znaczne");
        alertLawinowe.put("4", "wysokie");
        alertLawinowe.put("5", "bardzo wysokie");

        HashMap<String, Integer> alertLawinoweColors  = new HashMap<>();
        alertLawinoweColors.put("1", R.color.green);
        alertLawinoweColors.put("2", R.color.yellow);
        alertLawinoweColors.put("3", R.color.orange);
        alertLawinoweColors.put("4", R.color.red);
        alertLawinoweColors.put("5", R.color.red);

        if (sLawinyTatryPrev.compareTo(sBufTrim) == 0) return;

        if(alertLawinowe.containsKey(sBufTrim)) {
            strTxt = alertLawinowe.get(sBufTrim);
            nColor = alertLawinoweColors.get(sBufTrim);
        }
        else {
            strTxt = "";
            nColor = R.color.green;
        }
        String strArrow = "";
        try {
            int iActual = Integer.parseInt(sBufTrim);
            int iPrev = Integer.parseInt(sLawinyTatryPrev);
            strArrow = (iActual < iPrev)? " ↘":" ↗";
        } catch (NumberFormatException e) {
            // no arrow
        }
        Notyfikacja.showNotification(
                mContext.getString(R.string.komunikatTOPRPrognoza),
                mContext.getString(R.string.zagrozenie_lawinowe) + sBufTrim.toUpperCase() + "(" + strTxt + ") " + strArrow,
                "ALARM BURZOWY",
                (String) null,
                nColor,
                pageEnum.LAWINY.val);
        // Stores under the forecast key, leaving the saved level untouched.
        saveStanTOPRPrognoza(sBufTrim);
    }
}
