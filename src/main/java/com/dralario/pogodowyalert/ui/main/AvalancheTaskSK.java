/*
 * Fetches avalanche data for five named regions in the background and raises a notification for
 * each region whose danger level or forecast differs from the previous fetch. doInBackground
 * returns the page body as a string, which onPostExecute hands to parse only when non-empty. parse
 * compares it with the copy kept in shared preferences, reads the new and stored JSON per region
 * through loadSKLocations, and notifies about changes with a colour and an up or down arrow. It
 * then stores the new data as the next baseline; the very first response is stored without any
 * notification.
 */
package com.dralario.pogodowyalert.ui.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseIntArray;

import androidx.annotation.Nullable;

import com.dralario.pogodowyalert.Notyfikacja;
import com.dralario.pogodowyalert.R;
import com.dralario.pogodowyalert.pageEnum;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class AvalancheTaskSK extends AsyncTask<String, String, String> {
    private static final String TAG = "AvalancheTask";

    private final Context mContext;
    /**
     * A character class, so each match is a single character, a digit or '+'; for example "level
     * 3" yields "3" and "12" yields only "1".
     */
    final Pattern pat = Pattern.compile("[\\d+]");
    /**
     * Each name is the JSON key for that region's level and, with "_prognoza" appended, the key
     * for its forecast.
     */
    final String[] strNames = {"Vysoké Tatry", "Nízke Tatry", "Západné Tatry", "Malá Fatra", "Veľká Fatra"};
    List<Lokacje> oLokacje = new ArrayList<>();

    public AvalancheTaskSK(Context aContext) {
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
            // A network or HTTP failure leaves doc null, and the task returns null, which
            // onPostExecute ignores.
            doc = Jsoup.connect("http://weather-monitor.example/lawiny/sk/alert_mobi_sk.php").get();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (doc == null) return null;
        // The body's inner HTML is returned unchanged; parse expects it to be a JSON object.
        return doc.select("body").html();
    }

    /**
     * Funkcja do parsowania danych o Lokacjach
     *
     * @param aSt JSON string
     * @param aLoc nazwa lokacji
     * @return wskaznik na klase
     */
    private Lokacje loadSKLocations(final String aSt, final String aLoc) {
        // parse checks both strings with new JSONObject before calling this, so jsonObject is set;
        // a missing key makes getString throw JSONException, caught below, and the method returns
        // null.
        final String strPrognozaSuffix = "_prognoza";
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(aSt);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Lokacje oLok = null;
        try {
            String strLocLevel = jsonObject.getString(aLoc);
            String strLocPrognoza = jsonObject.getString(aLoc + strPrognozaSuffix);
            int iLoc = -1;
            int iPrognoza = -1;
            // A level image path is reduced to its file-name number: "a/b/23.png" loses ".png" to
            // become "a/b/23", then everything up to the last '/' to leave "23", giving 23. A
            // value not ending in ".png", or not numeric, keeps -1.
            if (strLocLevel != null && strLocLevel.toLowerCase().endsWith(".png")) {
                strLocLevel = strLocLevel.substring(0, strLocLevel.length() - 4);
                strLocLevel = strLocLevel.substring(1 + strLocLevel.lastIndexOf('/'));
                try {
                    iLoc = Integer.parseInt(strLocLevel);
                } catch (NumberFormatException err) {
                    iLoc = -1;
                    Log.e(TAG, "Stopein parser error: " + strLocLevel);
                }
            }
            if (strLocPrognoza != null) {
                try {
                    // Only the first matching character is parsed; if that character is '+',
                    // parseInt throws NumberFormatException and the forecast stays -1.
                    Matcher m = pat.matcher(strLocPrognoza);
                    if (m.find()) {
                        iPrognoza = Integer.parseInt(m.group(0));
                    }
                } catch (NumberFormatException err) {
                    Log.e(TAG, "Prognoza parser error: " + strLocPrognoza);
                }
            }
            oLok = new Lokacje(aLoc, iLoc, iPrognoza);
            oLokacje.add(oLok);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (oLok != null) Log.i(TAG, oLok.toString());
        return oLok;
    }


    @Override
    protected void onPostExecute(String jsonStr) {
        super.onPostExecute(jsonStr);
        // Null means the fetch failed; an empty body is skipped too, so nothing is compared or
        // stored.
        if (jsonStr != null && !jsonStr.isEmpty()) parse(jsonStr);
    }

    private void saveStanTOPR(final String sStan) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("com.dralario.pogodowyalert", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("PREF_JSON_LAWINY_TOPR", sStan);
        editor.apply();
    }

    public void parse(final String jsonStr) {
        // A response identical to the stored copy, or the first response ever, ends here with no
        // notification.
        if (jsonCmp(jsonStr) == 0) return;
        try {
            // Sprawdzenie poprawnosci obu JSON-ow
            new JSONObject(jsonStr);
            // Not null here, since jsonCmp returns 0, and so stops parse, whenever nothing was
            // stored.
            String strBuf = getPreviousJSON();
            new JSONObject(strBuf);
            Lokacje oLokacjaAktual, oLokacjaPrev;

            // Maps a level or forecast number to a colour resource; 4 to 6 share red, and any
            // other number falls back to colorPrimaryDark below.
            SparseIntArray cdsColors = new SparseIntArray();
            cdsColors.put(0, R.color.lightGreen);
            cdsColors.put(1, R.color.green);
            cdsColors.put(2, R.color.yellow);
            cdsColors.put(3, R.color.orange);
            cdsColors.put(4, R.color.red);
            cdsColors.put(5, R.color.red);
            cdsColors.put(6, R.color.red);

            for (int i = 0; i < strNames.length; i++) {
                oLokacjaAktual = loadSKLocations(jsonStr, strNames[i]);
                oLokacjaPrev = loadSKLocations(strBuf, strNames[i]);
                // A region missing from the new data is skipped; the others are still compared and
                // the new data is stored below, so their changes are not reported again.
                if (oLokacjaAktual == null) {
                    Log.e(TAG, "loadSKLocations() Error " + jsonStr);
                    continue;
                }
                // With no stored entry for this region, prev equals current, so neither check
                // below fires.
                if (oLokacjaPrev == null) oLokacjaPrev = oLokacjaAktual;

                /**
                 * Poziom lawinowy
                 */
                if (oLokacjaPrev.iLevel != oLokacjaAktual.iLevel) {
                    String strTxt;
                    int nColor;

                    strTxt = oLokacjaAktual.name + ":\t " + oLokacjaAktual.getLevel();
                    // Only the last decimal digit picks the colour: level 23 uses key 3, orange;
                    // -1 % 10 is -1, which is not in the map, so colorPrimaryDark is used.
                    nColor = cdsColors.get(oLokacjaAktual.iLevel % 10, -1);
                    if (nColor == -1) nColor = R.color.colorPrimaryDark;
                    // Down arrow when the level fell, up arrow otherwise; for example prev 3 and
                    // now 2 gives " ↘", and prev -1 and now 2 gives " ↗".
                    strTxt = strTxt + " (" + ((oLokacjaAktual.iLevel < oLokacjaPrev.iLevel)? " ↘":" ↗" )+ ")";
                    Notyfikacja.showNotification(
                            mContext.getString(R.string.komunikatHZS),
                            strTxt,
                            "ALARM BURZOWY",
                            (String) null,
                            nColor,
                            pageEnum.LAWINY.val);
                }

                /**
                 * Prognoza lawinowa
                 */
                 if (oLokacjaPrev.iPrognoza != oLokacjaAktual.iPrognoza) {
                    String strTxt;
                    int nColor;

                    strTxt = oLokacjaAktual.name + ":\t " + oLokacjaAktual.iPrognoza;
                    // Unlike the level, the forecast number is looked up whole, so 7 or -1 gets
                    // colorPrimaryDark.
                    nColor = cdsColors.get(oLokacjaAktual.iPrognoza, -1);
                    if (nColor == -1) nColor = R.color.colorPrimaryDark;
                    strTxt = strTxt + " (" + ((oLokacjaAktual.iPrognoza < oLokacjaPrev.iPrognoza)? " ↘":" ↗" )+ ")";
                    Notyfikacja.showNotification(
                            mContext.getString(R.string.prognozaLawinowaHZS),
                            strTxt,
                            "ALARM BURZOWY",
                            (String) null,
                            nColor,
                            pageEnum.LAWINY.val);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after success and after a JSONException alike, so the latest response becomes the
        // baseline for the next run.
        setPrefJson(jsonStr);
    }

    /**
     * Returns 0 when the stored copy equals aBuf, or when none exists, in which case aBuf is
     * stored first.
     */
    private int jsonCmp(String aBuf) {
        String strRead = getPreviousJSON();
        if (strRead == null) {
            setPrefJson(aBuf);
            return 0;
        } else {
            return strRead.compareTo(aBuf);
        }
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so
     * getPreviousJSON sees the new value immediately.
     */
    private void setPrefJson(String aJson) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("com.dralario.pogodowyalert", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        editor = sharedPreferences.edit();
        editor.putString("LAWINY_SK_JSON_DATA", aJson);
        editor.apply();
    }

    /**
     * Bufor uzywany do notyfikacji zmian
     */
    @Nullable
    private String getPreviousJSON() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("com.dralario.pogodowyalert", Context.MODE_PRIVATE);
        if (sharedPreferences == null) return null;
        return sharedPreferences.getString("LAWINY_SK_JSON_DATA", null);
    }
}
