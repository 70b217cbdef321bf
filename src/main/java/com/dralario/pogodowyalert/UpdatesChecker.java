/*
 * Checks a server for a newer app build and offers the user an update. doInBackground fetches the
 * version text off the main thread and hands it to onPostExecute, or hands it null on any failure.
 * onPostExecute parses that text and compares its build number with the installed versionCode and
 * with a build the user has already declined. When the server build is higher than both, it shows
 * a YesNoDialog. Declined builds are kept in the APPLICATION_UPDATE preferences under
 * PHONE_PERMIT, so a refused build is not offered again.
 */
package com.dralario.pogodowyalert;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdatesChecker extends AsyncTask<String, String, String> {
    private static final String TAG = "UPDATE_CHECK";
    /**
     * Used for package info, preferences, the dialog and starting the store activity, so this
     * Activity must still be alive when onPostExecute runs.
     */
    private Activity ctx = null;

    public UpdatesChecker(Activity ctx) {
        this.ctx = ctx;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);


        try {
            // doInBackground returns null after any fetch error, so that case is only logged.
            if (result == null) {
                Log.i(TAG, "Pusty string. Nie ma połączenia z netem?");
            } else {
                // The reply must be a JSON array and only element 0 is read; an empty array throws
                // JSONException, which the catch below logs. getString and getInt also throw when
                // os, build, release or description is missing, so all four keys are required
                // although only build and description are used.
                JSONArray array = new JSONArray(result);
                JSONObject obj = array.getJSONObject(0);
                String os = obj.getString("os");
                int build = obj.getInt("build");
                String release = obj.getString("release");
                String description = obj.getString("description");

                PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                SharedPreferences prefsUpdate = ctx.getSharedPreferences("APPLICATION_UPDATE", Context.MODE_PRIVATE); //private
                int declinedBuild = prefsUpdate.getInt("PHONE_PERMIT", 0);

                // Example: installed versionCode 12 and declined build 14 give 14, so a server
                // build of 14 shows nothing and a build of 15 shows the dialog.
                int newestKnownBuild = Math.max(packageInfo.versionCode, declinedBuild);

                if (build > newestKnownBuild) {
                    YesNoDialog dlg = new YesNoDialog(ctx, description + "\nCzy aktualizować aplikację?", "Info", null);
                    // The listener must be set before show, because YesNoDialog.onCreate copies
                    // its current listener onto both buttons.
                    dlg.setListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v.getId() == R.id.btYes) {
                                String appPackageName = ctx.getPackageName(); // getPackageName() from Context or Activity object
                                try {
                                    // Tries the store app's market URI first; if no activity
                                    // handles it, the catch opens the same package page in a
                                    // browser.
                                    ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                                dlg.dismiss();
                            } else {
                                // Any click other than Yes counts as declining; the preferences
                                // are read again here because the value may have changed while the
                                // dialog was open.
                                SharedPreferences prefsUpdate = ctx.getSharedPreferences("APPLICATION_UPDATE", Context.MODE_PRIVATE); //private
                                int declinedBuild = prefsUpdate.getInt("PHONE_PERMIT", 0);
                                // Only raises the stored build, so declining an older build never
                                // lowers it.
                                if (declinedBuild < build) {
                                    SharedPreferences.Editor edit = prefsUpdate.edit();
                                    edit.putInt("PHONE_PERMIT", build);
                                    edit.apply();
                                }
                                dlg.dismiss();
                            }
                        }
                    });
                    dlg.show();

                }
            }


        } catch (PackageManager.NameNotFoundException e) {
        } catch (JSONException e) {
            Log.e(TAG, "" + e.getMessage());
        }
    }

    @Override
    protected String doInBackground(String... f_url) {
        // The f_url arguments are ignored and the address is fixed. Returns the whole response
        // body, or null after logging any exception, including the IOException that getInputStream
        // throws on an error status.
        HttpURLConnection urlConnection;

        try {
            URL url = new URL("http://203.0.113.10/lawiny/version");
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestMethod("GET");

            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            return convertStreamToString(in);
        } catch (MalformedURLException e) {
            Log.e(TAG, "MalformedURLException: " + e.getMessage());
        } catch (ProtocolException e) {
            Log.e(TAG, "ProtocolException: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.toString());
        }
        return null;
    }

    /**
     * Reads line by line and appends '\n' after each line, the last included, so lines "a" and "b"
     * give "a\nb\n". A read failure returns what was read so far, and the stream is closed in
     * either case.
     */
    private String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
