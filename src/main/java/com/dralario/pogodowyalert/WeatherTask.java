/*
 * Downloads the mountain weather page text, hashes it, and notifies the user only when the hash
 * differs from the one stored last time. doInBackground calls parseURL on the worker thread and
 * compares the md5 with PREF_HTML_WEATHER in the app's preferences. On a change it posts a
 * notification and stores the new hash. Nothing here uses the returned text, since onPostExecute
 * is not overridden.
 */
package com.dralario.pogodowyalert;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.dralario.pogodowyalert.Utils.Globalne;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Klasa AsyncTask do ściągania zawartości strony z pogodą
 */

class WeatherTask extends AsyncTask<String, String, String> {
    private final Context ctx;

    WeatherTask(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected String doInBackground(String... uri) {
        String pages = parseURL();
        Log.e("WEATHERRECEIVER_BEFORE", "" + pages);
        // Null text (fetch failed) or empty text ends the task without a notification.
        if (pages != null && pages.length() > 0) {

            final String WEATHER = "PREF_HTML_WEATHER";
            SharedPreferences prefs = ctx.getSharedPreferences("com.dralario.pogodowyalert", Context.MODE_PRIVATE);
            // The default "" means the first successful fetch always differs from the stored value
            // and so notifies.
            String html_weather = prefs.getString(WEATHER, "");
            String weather_md5 = Globalne.md5(pages);
            Log.e("WEATHERRECEIVER", "" + weather_md5);

            if (html_weather == null || weather_md5 == null || html_weather.compareTo(weather_md5) != 0) {

                // A null hash returns without notifying or storing anything.
                if (weather_md5 == null) {
                    return null;
                } else {
                    Notyfikacja.showNotification(ctx.getString(R.string.komunikatPOGODA), ctx.getString(R.string.new_weather_info), "ALARM BURZOWY", (String) null, R.color.blue, pageEnum.POGODA.val);
                    SharedPreferences.Editor editor = prefs.edit();
                    // The hash is saved after notifying, so the same page content will not notify
                    // again.
                    editor.putString(WEATHER, weather_md5);
                    editor.apply();
                }


            } else {
                return null;
            }
            return pages;
        } else {
            return null;
        }

    }

    // pobierz stronę i zwróć jej tekst
    public String parseURL() {
        // Returns the page body as plain text with tags stripped, or null after logging any
        // failure.
        String bodyText = null;
        try {
            Document document = Jsoup.connect("http://203.0.113.10/lawiny/pogo_gory.php").get();
            bodyText = document.body().text();
            Log.e("URI", bodyText);
        } catch (Exception e1) {
            Log.e("URI", e1.toString());
        }
        return bodyText;
    }
}
