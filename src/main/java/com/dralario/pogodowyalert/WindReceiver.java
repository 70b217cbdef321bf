/*
 * On each broadcast, fetches a regional warning RSS feed and posts a notification when the newest
 * item's description has changed. The parser callback strips the image markup and compares the
 * result with the text stored for the region. When they differ it notifies, then saves the new
 * text through saveWind. The Context from onReceive is kept in a field because the callback reads
 * preferences through it.
 */
package com.dralario.pogodowyalert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.prof.rssparser.Article;
import com.prof.rssparser.OnTaskCompleted;
import com.prof.rssparser.Parser;

import java.util.List;
import java.util.regex.Pattern;

public class WindReceiver extends BroadcastReceiver {

    private static final String TAG = "WIND_RECEIVER";
    private Context ctx = null;
    @Override
    public void onReceive(Context context, Intent intent) {
        ctx = context;
        // The webViewId here only selects which preference key this region uses.
        rssRegion("https://www.meteoalarm.eu/documents/rss/pl/PL1217.rss", R.id.webViewRSSTatry);
    }

    private void rssRegion(String URL, final int webViewId) {
        Parser parser = new Parser();
        parser.execute(URL);
        parser.onFinish(new OnTaskCompleted() {

            @Override
            public void onTaskCompleted(List<Article> list) {
                // Only the first article is read.
                if (list.isEmpty()) return;             // jak pusta lista to wyjdz

                String title = list.get(0).getTitle();
                String notyfikacja_image = list.get(0).getImage();
                String notyfikacja_date = list.get(0).getPubDate();
                String notyfikacja_desc = list.get(0).getDescription();

                Log.e(TAG, "Wind:" + title + ": " + notyfikacja_desc);

                // The greedy .* removes everything from the first <img up to the last </td></tr>
                // and replaces it with one tab.
                Pattern p = Pattern.compile("<img.*></td></tr>");
                String dehtmlDesc = p.matcher(notyfikacja_desc).replaceAll("\t");  //remove <img> tag ze string html

                final String PREF_WIND_TATRY = "PREF_WIND_TATRY";
                final String PREF_WIND_NOWY_TARG = "PREF_WIND_NOWY_TARG";
                SharedPreferences prefs = ctx.getSharedPreferences("com.dralario.pogodowyalert", Context.MODE_PRIVATE);

                Log.e(TAG, "Wind:" + title + ": " + dehtmlDesc);


                // R.id.webViewRSSTatry maps to PREF_WIND_TATRY and any other id maps to
                // PREF_WIND_NOWY_TARG. The first run reads "", so it notifies unless the
                // description is empty.
                String prefWind = (webViewId == R.id.webViewRSSTatry) ? prefs.getString(PREF_WIND_TATRY, "") : prefs.getString(PREF_WIND_NOWY_TARG, "");
                Log.e(TAG, "Wind:" + title + ": " + dehtmlDesc);
                // An unchanged description was already notified, so it is skipped.
                if (prefWind.compareTo(dehtmlDesc) == 0)
                    return;  //nic nie zrobione

                Notyfikacja.showNotificationBigText(title, "" + dehtmlDesc, "ALARM BURZOWY", notyfikacja_image, R.color.colorPrimaryDark, pageEnum.METEO.val);
                saveWind(dehtmlDesc, webViewId);

            }

            @Override
            public void onError(Exception e) {
            }

            // These key strings must match the ones read in onTaskCompleted, or the change check
            // never finds a match.
            private void saveWind(String dehtmlDesc, int webViewId) {
                final String PREF_WIND_TATRY = "PREF_WIND_TATRY";
                final String PREF_WIND_NOWY_TARG = "PREF_WIND_NOWY_TARG";

                SharedPreferences prefs = ctx.getSharedPreferences("com.dralario.pogodowyalert", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                editor.putString((webViewId == R.id.webViewRSSTatry) ? PREF_WIND_TATRY : PREF_WIND_NOWY_TARG, dehtmlDesc);
                editor.apply();
            }
        });
    }
}
