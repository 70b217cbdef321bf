package com.dralario.pogodowyalert.ui.main;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dralario.pogodowyalert.Notyfikacja;
import com.dralario.pogodowyalert.R;
import com.dralario.pogodowyalert.Utils.Globalne;
import com.dralario.pogodowyalert.maps.Burze;
import com.dralario.pogodowyalert.pageEnum;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.osmdroid.util.GeoPoint;

/**
 * Pobiera raport burzowy dla lokacji i promienia. Strona serwera podaje elementy o id "lat", "lon"
 * (środek pomiaru) i "opis" (np. "12 wyładowań atmosferycznych w promieniu 25 km").
 */
public class BurzeTask extends AsyncTask<String, String, String> {
    private static final String TAG = "BurzeTask";
    private final Context ctx;
    private final Burze b;

    public BurzeTask(Context ctx, Burze b) {
        this.ctx = ctx;
        this.b = b;
    }

    @Override
    protected String doInBackground(String... params) {
        return parseURL(params[0], params[1]);
    }

    // pobierz raport i zapisz go w b; przy błędzie b zostaje bez zmian i wynik to null
    public String parseURL(String place, String radiusKm) {
        String text;
        GeoPoint loc;
        try {
            // data() URL-encodes the query: ?lokacja=Hala+G%C4%85sienicowa&promien=5
            Document doc = Jsoup.connect("http://weather-monitor.example/burze/burze_mobi.php")
                    .data("lokacja", place).data("promien", radiusKm).get();
            text = doc.getElementById("opis").text();
            loc = new GeoPoint(Double.parseDouble(doc.getElementById("lat").text()), Double.parseDouble(doc.getElementById("lon").text()));
        } catch (Exception e) {
            Log.e(TAG, place + ": " + e);
            return null;
        }
        boolean changed = b.lastText.compareTo(text) != 0;
        b.loc = loc;
        b.lastText = text;
        b.oldInfo = text;
        if (changed) {
            b.setbStateChanged(true);
            if (!text.startsWith("Brak wyładowań"))
                Notyfikacja.showNotification(ctx.getString(R.string.Burze) + ": " + place, text, "ALARM BURZOWY", (String) null, R.color.red, pageEnum.BURZE.val);
        }
        if (Globalne.map != null) b.setMarkerColor(Globalne.parseAlert(text), ctx.getResources());
        Log.i(TAG, place + " " + text);
        return text;
    }
}
